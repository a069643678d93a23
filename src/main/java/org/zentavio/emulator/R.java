package org.zentavio.emulator;

public final class R {

    private R() { }

    public static final class color {
        public static int capy_primary     = 0x7f030006;
        public static int capy_primary_dark = 0x7f030007;
        public static int capy_accent      = 0x7f030004;
        public static int capy_background  = 0x7f030005;
        public static int capy_surface     = 0x7f030008;
        public static int capy_surface_variant = 0x7f030009;
        public static int capy_text        = 0x7f03000a;
        public static int capy_text_secondary = 0x7f03000b;
        public static int ic_launcher_background = 0x7f03000c;

        private color() { }
    }

    public static final class string {
        public static int app_name          = 0x7f0a0001;
        public static int exit              = 0x7f0a0032;
        public static int resume            = 0x7f0a00de;
        public static int play              = 0x7f0a00d7;
        public static int open_executable   = 0x7f0a00c3;
        public static int settings          = 0x7f0a00e2;
        public static int log_saved_in      = 0x7f0a0083;
        public static int log_saved_in_multiline = 0x7f0a0084;
        public static int log_save_failed   = 0x7f0a0082;
        public static int shader_cache_cleared = 0x7f0a00e3;
        public static int shader_cache_empty = 0x7f0a00e4;
        public static int gpu_driver_installed = 0x7f0a0049;
        public static int gpu_driver_import_failed = 0x7f0a0048;
        public static int update_downloading = 0x7f0a0113;
        public static int update_failed = 0x7f0a0114;
        public static int update_retry  = 0x7f0a0118;
        public static int update_install = 0x7f0a0115;
        public static int update_later  = 0x7f0a0116;
        public static int update_permission = 0x7f0a0117;
        public static int crash_title   = 0x7f0a001b;
        public static int error_elf_missing = 0x7f0a002f;
        public static int error_elf_start = 0x7f0a0030;
        public static int error_start_title = 0x7f0a0031;
        public static int option_async_shaders = 0x7f0a00c4;
        public static int option_async_shaders_desc = 0x7f0a00c5;
        public static int close             = 0x7f0a0016;
        public static int category_system   = 0x7f0a0012;
        public static int category_graphics = 0x7f0a0010;
        public static int category_performance = 0x7f0a0011;
        public static int category_controls = 0x7f0a000e;
        public static int category_folders  = 0x7f0a000f;
        public static int category_about    = 0x7f0a000d;
        public static int global_value      = 0x7f0a0040;
        public static int game_options      = 0x7f0a003e;
        public static int game_options_of   = 0x7f0a003f;
        public static int enabled           = 0x7f0a002e;
        public static int disabled          = 0x7f0a001f;
        public static int back_to_home_a    = 0x7f0a0002;
        public static int close_b           = 0x7f0a0017;
        public static int gpu_driver        = 0x7f0a0041;
        public static int gpu_driver_system = 0x7f0a004a;
        public static int driver_loading    = 0x7f0a002a;
        public static int driver_list_failed = 0x7f0a0029;
        public static int driver_no_packages = 0x7f0a002b;
        public static int driver_none_for_gpu = 0x7f0a002c;
        public static int driver_downloading = 0x7f0a0024;
        public static int driver_error_no_library = 0x7f0a0026;
        public static int driver_error_missing = 0x7f0a0025;
        public static int driver_error_unreadable = 0x7f0a0028;
        public static int driver_error_open = 0x7f0a0027;
        public static int driver_download   = 0x7f0a0021;
        public static int driver_download_desc = 0x7f0a0022;
        public static int option_language   = 0x7f0a00cc;
        public static int option_language_desc = 0x7f0a00cd;
        public static int option_frame_gen  = 0x7f0a00c8;
        public static int option_frame_gen_desc = 0x7f0a00c9;
        public static int layout_nintendo   = 0x7f0a007c;
        public static int layout_standard   = 0x7f0a007d;
        public static int touch_controls    = 0x7f0a00f9;
        public static int touch_controls_desc = 0x7f0a00fa;
        public static int ime_keyboard_toggle = 0x7f0a0053;
        public static int update_skip       = 0x7f0a0119;
        public static int update_checks     = 0x7f0a0110;
        public static int update_checks_desc = 0x7f0a0111;
        public static int folder_main        = 0x7f0a0036;
        public static int folder_add         = 0x7f0a0033;
        public static int folder_add_a       = 0x7f0a0034;
        public static int folder_add_desc    = 0x7f0a0035;
        public static int folder_remove      = 0x7f0a0037;
        public static int perf_overlay       = 0x7f0a00d5;
        public static int perf_overlay_desc  = 0x7f0a00d6;
        public static int update_download    = 0x7f0a0112;
        public static int mode_auto          = 0x7f0a00bf;
        public static int mode_always        = 0x7f0a00be;
        public static int mode_never         = 0x7f0a00c0;
        public static int overlay_off        = 0x7f0a00d4;
        public static int overlay_compact    = 0x7f0a00d2;
        public static int overlay_full       = 0x7f0a00d3;
        public static int layers             = 0x7f0a007a;
        public static int layers_desc        = 0x7f0a007b;
        public static int layer_draws        = 0x7f0a0076;
        public static int layer_targets      = 0x7f0a0079;
        public static int layer_pass         = 0x7f0a0078;
        public static int layer_not_drawn    = 0x7f0a0077;
        public static int touchpad_overlay   = 0x7f0a00fb;
        public static int touchpad_overlay_desc = 0x7f0a00fc;
        public static int controls_opacity   = 0x7f0a001a;
        public static int gpu_driver_desc    = 0x7f0a0044;
        public static int gpu_driver_game_desc = 0x7f0a0045;
        public static int gpu_driver_import  = 0x7f0a0046;
        public static int gpu_driver_import_desc = 0x7f0a0047;
        public static int gpu_driver_delete  = 0x7f0a0042;
        public static int gpu_driver_delete_desc = 0x7f0a0043;
        public static int clear_game_shader_cache = 0x7f0a0013;
        public static int clear_shader_cache      = 0x7f0a0014;
        public static int clear_shader_cache_desc = 0x7f0a0015;
        public static int ue_resolution      = 0x7f0a010d;
        public static int ue_resolution_desc = 0x7f0a010e;
        public static int ue_value           = 0x7f0a010f;
        public static int frame_gen_x2       = 0x7f0a0038;
        public static int frame_gen_x3       = 0x7f0a0039;
        public static int frame_gen_x4       = 0x7f0a003a;
        public static int hint_choose        = 0x7f0a0050;
        public static int hint_back          = 0x7f0a004c;
        public static int hint_back_b        = 0x7f0a004d;
        public static int hint_back_to_game  = 0x7f0a004e;
        public static int hint_change        = 0x7f0a004f;
        public static int hint_enable_all    = 0x7f0a0051;
        public static int hint_accept        = 0x7f0a004b;
        public static int hint_toggle        = 0x7f0a0052;
        public static int update_versions    = 0x7f0a011b;
        public static int device             = 0x7f0a001e;
        public static int license            = 0x7f0a0080;
        public static int license_desc       = 0x7f0a0081;
        public static int tab_games          = 0x7f0a00f3;
        public static int tab_library        = 0x7f0a00f4;
        public static int library_empty      = 0x7f0a007e;
        public static int library_empty_desc = 0x7f0a007f;
        public static int support_title      = 0x7f0a00f0;
        public static int support_description = 0x7f0a00ed;
        public static int support_kofi       = 0x7f0a00ef;
        public static int support_discord    = 0x7f0a00ee;
        public static int support_buymeacoffee = 0x7f0a00ec;
        public static int kofi_link          = 0x7f0a0056;
        public static int discord_link       = 0x7f0a0020;
        public static int buymeacoffee_link  = 0x7f0a0005;
        public static int update_title       = 0x7f0a011a;
        public static int driver_download_title = 0x7f0a0023;
        public static int trophies           = 0x7f0a00fd;
        public static int trophies_desc      = 0x7f0a0100;
        public static int trophies_share     = 0x7f0a0104;
        public static int trophies_share_text = 0x7f0a0105;
        public static int trophies_loading   = 0x7f0a0101;
        public static int trophies_none      = 0x7f0a0102;
        public static int trophies_progress  = 0x7f0a0103;
        public static int trophies_card_recent = 0x7f0a00ff;
        public static int trophies_card_next = 0x7f0a00fe;
        public static int trophy_hidden      = 0x7f0a0108;
        public static int trophy_hidden_desc = 0x7f0a0109;
        public static int trophy_unlocked_on = 0x7f0a010c;
        public static int trophy_platinum    = 0x7f0a010a;
        public static int trophy_gold        = 0x7f0a0107;
        public static int trophy_silver      = 0x7f0a010b;
        public static int trophy_bronze      = 0x7f0a0106;
        public static int tabs               = 0x7f0a00f5;
        public static int button_layout      = 0x7f0a0003;
        public static int button_layout_desc = 0x7f0a0004;
        public static int option_frame_limit = 0x7f0a00ca;
        public static int option_frame_limit_desc = 0x7f0a00cb;
        public static int frame_limit_off    = 0x7f0a003d;
        public static int frame_limit_20     = 0x7f0a003b;
        public static int frame_limit_30     = 0x7f0a003c;
        public static int option_resolution   = 0x7f0a00ce;
        public static int option_resolution_desc = 0x7f0a00cf;
        public static int resolution_native   = 0x7f0a00dd;
        public static int resolution_75       = 0x7f0a00dc;
        public static int resolution_50       = 0x7f0a00db;
        public static int resolution_25       = 0x7f0a00da;
        public static int option_shadows      = 0x7f0a00d0;
        public static int option_shadows_desc = 0x7f0a00d1;
        public static int shadows_full        = 0x7f0a00e5;
        public static int shadows_half        = 0x7f0a00e6;
        public static int shadows_quarter     = 0x7f0a00e7;
        public static int option_early_depth  = 0x7f0a00c6;
        public static int option_early_depth_desc = 0x7f0a00c7;
        public static int language_ar           = 0x7f0a0057;
        public static int language_auto         = 0x7f0a0058;
        public static int language_en_gb        = 0x7f0a005d;
        public static int language_en_us        = 0x7f0a005e;
        public static int language_fr           = 0x7f0a0062;
        public static int language_es           = 0x7f0a005f;
        public static int language_es_la        = 0x7f0a0060;
        public static int language_de           = 0x7f0a005b;
        public static int language_ro           = 0x7f0a006e;
        public static int language_cs           = 0x7f0a0059;
        public static int language_da           = 0x7f0a005a;
        public static int language_it           = 0x7f0a0066;
        public static int language_fr_ca        = 0x7f0a0063;
        public static int language_el           = 0x7f0a005c;
        public static int language_fi           = 0x7f0a0061;
        public static int language_hu           = 0x7f0a0064;
        public static int language_id           = 0x7f0a0065;
        public static int language_nl           = 0x7f0a0069;
        public static int language_no           = 0x7f0a006a;
        public static int language_pl           = 0x7f0a006b;
        public static int language_pt           = 0x7f0a006c;
        public static int language_pt_br        = 0x7f0a006d;
        public static int language_ru           = 0x7f0a006f;
        public static int language_sv           = 0x7f0a0070;
        public static int language_th           = 0x7f0a0071;
        public static int language_tr           = 0x7f0a0072;
        public static int language_vi           = 0x7f0a0073;
        public static int language_zh_s         = 0x7f0a0074;
        public static int language_zh_t         = 0x7f0a0075;
        public static int language_ko           = 0x7f0a0068;
        public static int language_ja           = 0x7f0a0067;
        public static int save_log              = 0x7f0a00df;
        public static int save_log_desc         = 0x7f0a00e0;
        public static int whats_new_title       = 0x7f0a011c;

        private string() { }
    }

    public static final class array {
        public static int whats_new_items     = 0x7f010000;

        private array() { }
    }

    public static final class xml {
        public static int update_paths        = 0x7f0d0001;
        public static int locales_config      = 0x7f0d0000;

        private xml() { }
    }

    public static final class drawable {
        public static int capy_logo           = 0x7f050001;
        public static int capy_bg             = 0x7f050000;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher         = 0x7f090000;
        public static int ic_launcher_round   = 0x7f090002;
        public static int ic_launcher_foreground = 0x7f090001;

        private mipmap() { }
    }

    public static final class style {
        public static int Theme_ZentaVio       = 0x7f0b000a;

        private style() { }
    }
}
