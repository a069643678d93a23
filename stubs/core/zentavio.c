/*
 * Stand-in for the emulator core (libzentavio), which cannot be had here: a small JNI library for
 * every `external fun` of org.zentavio.emulator.NativeBridge. It runs no game. It keeps the state
 * the calls give it and answers from it: options, GPU driver, surface, the running game (only an
 * existing file with the ELF or SELF magic starts), counters that advance with wall-clock time
 * while a game runs, a few render passes with skip flags, and a text prompt opened at game start
 * when <filesDir>/core-prompt.txt exists (first line title, the rest the text). Every call appends
 * one line, its name and arguments, to <filesDir>/core-stand-in.log.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_OPTIONS 32
#define PASS_COUNT 3

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char files_dir[4096];
static struct { char name[64]; long long value; } options[MAX_OPTIONS];
static int option_count;
static int running;
static long long start_ns;
static char *prompt_title, *prompt_text;
static int prompt_active;

/* Shader hash, full-size width and height, draws per frame, render targets of each pass. */
static const long long pass_shader[PASS_COUNT] = {0x5EED0001LL, 0x5EED0002LL, 0x5EED0003LL};
static const int pass_width[PASS_COUNT] = {1920, 960, 1920};
static const int pass_height[PASS_COUNT] = {1080, 540, 1080};
static const int pass_draws[PASS_COUNT] = {412, 36, 1};
static const int pass_targets[PASS_COUNT] = {3, 1, 1};
static int pass_skipped[PASS_COUNT];

static long long now_ns(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

static char *copy_string(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *out = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return out;
}

/* Appends one line to the call log; before nativeInit there is no folder to write to. */
static void log_call(const char *fmt, ...) __attribute__((format(printf, 1, 2)));
static void log_call(const char *fmt, ...) {
    if (!files_dir[0]) return;
    char path[4200];
    snprintf(path, sizeof path, "%s/core-stand-in.log", files_dir);
    FILE *f = fopen(path, "a");
    if (!f) return;
    va_list args;
    va_start(args, fmt);
    vfprintf(f, fmt, args);
    va_end(args);
    fputc('\n', f);
    fclose(f);
}

static long long option(const char *name, long long fallback) {
    for (int i = 0; i < option_count; i++)
        if (strcmp(options[i].name, name) == 0) return options[i].value;
    return fallback;
}

static void close_prompt(void) {
    free(prompt_title);
    free(prompt_text);
    prompt_title = prompt_text = NULL;
    prompt_active = 0;
}

static void open_prompt_if_asked(void) {
    char path[4200];
    snprintf(path, sizeof path, "%s/core-prompt.txt", files_dir);
    FILE *f = fopen(path, "r");
    if (!f) return;
    char buf[8192];
    size_t n = fread(buf, 1, sizeof buf - 1, f);
    fclose(f);
    buf[n] = 0;
    char *nl = strchr(buf, '\n');
    if (nl) *nl = 0;
    close_prompt();
    prompt_title = strdup(buf);
    prompt_text = strdup(nl ? nl + 1 : "");
    prompt_active = 1;
}

/* 1 for a file that begins with the ELF magic 7F 45 4C 46 or the SELF magic 4F 15 3D 1D. */
static int is_executable(const char *path) {
    unsigned char magic[4];
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    size_t n = fread(magic, 1, 4, f);
    fclose(f);
    if (n != 4) return 0;
    return memcmp(magic, "\x7F" "ELF", 4) == 0 || memcmp(magic, "\x4F\x15\x3D\x1D", 4) == 0;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_org_zentavio_emulator_NativeBridge_##name
#define TF(b) ((b) ? "true" : "false")

FN(jstring, nativeGetVersion)(JNIEnv *env, jobject self) {
    (void) self;
    pthread_mutex_lock(&lock);
    log_call("nativeGetVersion");
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, "core stand-in 1.0");
}

FN(void, nativeInit)(JNIEnv *env, jobject self, jstring files, jstring cache) {
    (void) self;
    char *f = copy_string(env, files), *c = copy_string(env, cache);
    pthread_mutex_lock(&lock);
    snprintf(files_dir, sizeof files_dir, "%s", f);
    option_count = 0;
    running = 0;
    memset(pass_skipped, 0, sizeof pass_skipped);
    close_prompt();
    log_call("nativeInit \"%s\" \"%s\"", f, c);
    pthread_mutex_unlock(&lock);
    free(f);
    free(c);
}

FN(jboolean, nativeStartGame)(JNIEnv *env, jobject self, jstring game, jstring elf) {
    (void) self;
    char *g = copy_string(env, game), *e = copy_string(env, elf);
    pthread_mutex_lock(&lock);
    int ok = is_executable(e);
    if (ok) {
        running = 1;
        start_ns = now_ns();
        open_prompt_if_asked();
    }
    log_call("nativeStartGame \"%s\" \"%s\" -> %s", g, e, TF(ok));
    pthread_mutex_unlock(&lock);
    free(g);
    free(e);
    return ok ? JNI_TRUE : JNI_FALSE;
}

FN(void, nativeStopGame)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    running = 0;
    close_prompt();
    log_call("nativeStopGame");
    pthread_mutex_unlock(&lock);
}

FN(void, nativeSetSurface)(JNIEnv *env, jobject self, jobject surface) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    log_call("nativeSetSurface %s", surface ? "surface" : "null");
    pthread_mutex_unlock(&lock);
}

FN(void, nativeDestroySurface)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    log_call("nativeDestroySurface");
    pthread_mutex_unlock(&lock);
}

FN(void, nativeSetGpuDriver)(JNIEnv *env, jobject self, jstring libDir, jstring driverDir, jstring library) {
    (void) self;
    char *l = copy_string(env, libDir), *d = copy_string(env, driverDir), *n = copy_string(env, library);
    pthread_mutex_lock(&lock);
    log_call("nativeSetGpuDriver \"%s\" \"%s\" \"%s\"", l, d, n);
    pthread_mutex_unlock(&lock);
    free(l);
    free(d);
    free(n);
}

FN(void, nativeSetOption)(JNIEnv *env, jobject self, jstring name, jlong value) {
    (void) self;
    char *n = copy_string(env, name);
    pthread_mutex_lock(&lock);
    int i = 0;
    while (i < option_count && strcmp(options[i].name, n) != 0) i++;
    if (i < MAX_OPTIONS) {
        snprintf(options[i].name, sizeof options[i].name, "%s", n);
        options[i].value = value;
        if (i == option_count) option_count++;
    }
    log_call("nativeSetOption \"%s\" %lld", n, (long long) value);
    pthread_mutex_unlock(&lock);
    free(n);
}

FN(void, nativeSetPassSkipped)(JNIEnv *env, jobject self, jlong shader, jboolean skipped) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < PASS_COUNT; i++)
        if (pass_shader[i] == shader) pass_skipped[i] = skipped ? 1 : 0;
    log_call("nativeSetPassSkipped 0x%llx %s", (long long) shader, TF(skipped));
    pthread_mutex_unlock(&lock);
}

FN(void, nativeClearSkippedPasses)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    memset(pass_skipped, 0, sizeof pass_skipped);
    log_call("nativeClearSkippedPasses");
    pthread_mutex_unlock(&lock);
}

FN(void, nativeOverlaySetText)(JNIEnv *env, jobject self, jstring text) {
    (void) self;
    char *t = copy_string(env, text);
    pthread_mutex_lock(&lock);
    log_call("nativeOverlaySetText \"%s\"", t);
    if (prompt_active) {
        free(prompt_text);
        prompt_text = t;
        t = NULL;
    }
    pthread_mutex_unlock(&lock);
    free(t);
}

FN(jboolean, nativeOverlayActive)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    int active = prompt_active;
    log_call("nativeOverlayActive -> %s", TF(active));
    pthread_mutex_unlock(&lock);
    return active ? JNI_TRUE : JNI_FALSE;
}

FN(void, nativeOverlayMouse)(JNIEnv *env, jobject self, jfloat x, jfloat y, jboolean down) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    log_call("nativeOverlayMouse %.1f %.1f %s", x, y, TF(down));
    pthread_mutex_unlock(&lock);
}

FN(void, nativeOverlayAccept)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    log_call("nativeOverlayAccept \"%s\"", prompt_text ? prompt_text : "");
    close_prompt();
    pthread_mutex_unlock(&lock);
}

FN(void, nativeOverlayCancel)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    log_call("nativeOverlayCancel");
    close_prompt();
    pthread_mutex_unlock(&lock);
}

FN(jstring, nativeOverlayTitle)(JNIEnv *env, jobject self) {
    (void) self;
    pthread_mutex_lock(&lock);
    jstring s = (*env)->NewStringUTF(env, prompt_title ? prompt_title : "");
    log_call("nativeOverlayTitle");
    pthread_mutex_unlock(&lock);
    return s;
}

FN(jstring, nativeOverlayText)(JNIEnv *env, jobject self) {
    (void) self;
    pthread_mutex_lock(&lock);
    jstring s = (*env)->NewStringUTF(env, prompt_text ? prompt_text : "");
    log_call("nativeOverlayText");
    pthread_mutex_unlock(&lock);
    return s;
}

/* STAT_* order: game frames, host presents, max frame ns, wait timeouts, unmapped waits, null
 * buffers, running, generated frames. Frames run at the frame limit (60 without one), and frame
 * generation adds (multiplier - 1) generated frames per game frame. */
FN(jlongArray, nativeGetStats)(JNIEnv *env, jobject self) {
    (void) self;
    jlong stats[8] = {0};
    pthread_mutex_lock(&lock);
    if (running) {
        long long fps = option("frame_limit", 0);
        if (fps <= 0) fps = 60;
        long long multiplier = option("frame_gen", 1);
        if (multiplier < 1) multiplier = 1;
        long long frames = (now_ns() - start_ns) * fps / 1000000000LL;
        stats[0] = frames;
        stats[7] = frames * (multiplier - 1);
        stats[1] = frames + stats[7];
        stats[2] = 1000000000LL / fps;
        stats[6] = 1;
    }
    log_call("nativeGetStats");
    pthread_mutex_unlock(&lock);
    jlongArray out = (*env)->NewLongArray(env, 8);
    (*env)->SetLongArrayRegion(env, out, 0, 8, stats);
    return out;
}

/* Stride 5: shader, width << 32 | height (scaled by the resolution option, 1000 = native), draw
 * count, target count, skipped flag. No game, no passes. */
FN(jlongArray, nativeGetPasses)(JNIEnv *env, jobject self) {
    (void) self;
    jlong flat[PASS_COUNT * 5];
    pthread_mutex_lock(&lock);
    int n = running ? PASS_COUNT : 0;
    long long scale = option("resolution_scale", 1000);
    for (int i = 0; i < n; i++) {
        long long w = pass_width[i] * scale / 1000, h = pass_height[i] * scale / 1000;
        flat[i * 5] = pass_shader[i];
        flat[i * 5 + 1] = (w << 32) | (h & 0xFFFFFFFFLL);
        flat[i * 5 + 2] = pass_draws[i];
        flat[i * 5 + 3] = pass_targets[i];
        flat[i * 5 + 4] = pass_skipped[i];
    }
    log_call("nativeGetPasses");
    pthread_mutex_unlock(&lock);
    jlongArray out = (*env)->NewLongArray(env, n * 5);
    (*env)->SetLongArrayRegion(env, out, 0, n * 5, flat);
    return out;
}

FN(void, nativeSendControllerInput)(JNIEnv *env, jobject self, jint buttons,
                                    jfloat lx, jfloat ly, jfloat rx, jfloat ry, jfloat l2, jfloat r2) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    log_call("nativeSendControllerInput %d %.2f %.2f %.2f %.2f %.2f %.2f", buttons, lx, ly, rx, ry, l2, r2);
    pthread_mutex_unlock(&lock);
}

FN(void, nativeSendTouch)(JNIEnv *env, jobject self, jint finger, jboolean down, jfloat x, jfloat y) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    log_call("nativeSendTouch %d %s %.2f %.2f", finger, TF(down), x, y);
    pthread_mutex_unlock(&lock);
}

FN(void, nativeSetTouchpadClick)(JNIEnv *env, jobject self, jboolean down) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    log_call("nativeSetTouchpadClick %s", TF(down));
    pthread_mutex_unlock(&lock);
}
