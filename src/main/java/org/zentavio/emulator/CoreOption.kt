package org.zentavio.emulator

import android.content.Context
import androidx.annotation.StringRes

private val OFF_ON = listOf(0L to R.string.disabled, 1L to R.string.enabled)

/**
 * Emulation options the core reads by [property] (NativeBridge.nativeSetOption), each with its
 * default, its [choices] (value to label string) in stepping order, and its settings texts.
 */
enum class CoreOption(
    val property: String,
    val default: Long,
    @StringRes private val titleRes: Int,
    @StringRes private val descriptionRes: Int,
    val choices: List<Pair<Long, Int>>,
) {
    /** Per mille of the native resolution. */
    ResolutionScale(
        "resolution_scale", 1000L, R.string.option_resolution, R.string.option_resolution_desc,
        listOf(
            1000L to R.string.resolution_native,
            750L to R.string.resolution_75,
            500L to R.string.resolution_50,
            250L to R.string.resolution_25,
        ),
    ),
    /** Per mille of the full shadow-map size. */
    ShadowScale(
        "shadow_scale", 1000L, R.string.option_shadows, R.string.option_shadows_desc,
        listOf(1000L to R.string.shadows_full, 500L to R.string.shadows_half, 250L to R.string.shadows_quarter),
    ),
    EarlyDepth("early_depth", 1L, R.string.option_early_depth, R.string.option_early_depth_desc, OFF_ON),
    AsyncShaders("async_shaders", 1L, R.string.option_async_shaders, R.string.option_async_shaders_desc, OFF_ON),
    /** Frames per second; 0 is no limit. */
    FrameLimit(
        "frame_limit", 0L, R.string.option_frame_limit, R.string.option_frame_limit_desc,
        listOf(0L to R.string.frame_limit_off, 20L to R.string.frame_limit_20, 30L to R.string.frame_limit_30),
    ),
    /** Presented frames per rendered frame; 1 is off. */
    FrameGen(
        "frame_gen", 1L, R.string.option_frame_gen, R.string.option_frame_gen_desc,
        listOf(
            1L to R.string.disabled,
            2L to R.string.frame_gen_x2,
            3L to R.string.frame_gen_x3,
            4L to R.string.frame_gen_x4,
        ),
    ),
    /** A console-language value, or [AUTO_LANGUAGE] for the device's (see deviceConsoleLanguage). */
    Language(
        "language", AUTO_LANGUAGE, R.string.option_language, R.string.option_language_desc,
        listOf(
            AUTO_LANGUAGE to R.string.language_auto,
            0L to R.string.language_ja,
            1L to R.string.language_en_us,
            2L to R.string.language_fr,
            3L to R.string.language_es,
            4L to R.string.language_de,
            5L to R.string.language_it,
            6L to R.string.language_nl,
            7L to R.string.language_pt,
            8L to R.string.language_ru,
            9L to R.string.language_ko,
            10L to R.string.language_zh_t,
            11L to R.string.language_zh_s,
            12L to R.string.language_fi,
            13L to R.string.language_sv,
            14L to R.string.language_da,
            15L to R.string.language_no,
            16L to R.string.language_pl,
            17L to R.string.language_pt_br,
            18L to R.string.language_en_gb,
            19L to R.string.language_tr,
            20L to R.string.language_es_la,
            21L to R.string.language_ar,
            22L to R.string.language_fr_ca,
            23L to R.string.language_cs,
            24L to R.string.language_hu,
            25L to R.string.language_el,
            26L to R.string.language_ro,
            27L to R.string.language_th,
            28L to R.string.language_vi,
            29L to R.string.language_id,
        ),
    );

    fun title(context: Context): String = context.getString(titleRes)

    fun description(context: Context): String = context.getString(descriptionRes)

    /** The label of [value]; a value outside the choices shows as its number. */
    fun label(context: Context, value: Long): String =
        choices.firstOrNull { it.first == value }?.let { context.getString(it.second) } ?: value.toString()
}
