/*
 * Stand-in for the native noise control renderer (libNoiseControllerGL2) that
 * com.fenredex.noisecontroller.NoiseControllerGL2JNILib loads. It draws nothing; it keeps the
 * mode (1 strongest ANC .. 3 off .. 5 strongest AOC), the noise level, auto NC, the colour and
 * the view size. A vertical drag moves the mode by one step per fifth of the view height.
 */
#include <jni.h>
#include <math.h>

static int mode = 3, width, height, bottom, color;
static float pos = 3, noise, density;
static jboolean autoNC, ncBack;

JNIEXPORT void JNICALL Java_com_fenredex_noisecontroller_NoiseControllerGL2JNILib_init(JNIEnv *env, jclass c, jboolean isNcBackEnabledInApp) {
    ncBack = isNcBackEnabledInApp;
}

JNIEXPORT void JNICALL Java_com_fenredex_noisecontroller_NoiseControllerGL2JNILib_dispose(JNIEnv *env, jclass c) {}

JNIEXPORT void JNICALL Java_com_fenredex_noisecontroller_NoiseControllerGL2JNILib_on_1surface_1created(JNIEnv *env, jclass c) {}

JNIEXPORT void JNICALL Java_com_fenredex_noisecontroller_NoiseControllerGL2JNILib_on_1surface_1changed(JNIEnv *env, jclass c,
        jint w, jint h, jfloat d, jint m) {
    width = w;
    height = h;
    density = d;
    bottom = m;
}

JNIEXPORT void JNICALL Java_com_fenredex_noisecontroller_NoiseControllerGL2JNILib_on_1draw_1frame(JNIEnv *env, jclass c) {}

JNIEXPORT void JNICALL Java_com_fenredex_noisecontroller_NoiseControllerGL2JNILib_readResources(JNIEnv *env, jclass c, jobject mgr) {}

JNIEXPORT void JNICALL Java_com_fenredex_noisecontroller_NoiseControllerGL2JNILib_setNoise(JNIEnv *env, jclass c, jfloat prpc) {
    noise = prpc;
}

JNIEXPORT jint JNICALL Java_com_fenredex_noisecontroller_NoiseControllerGL2JNILib_getCurrentNoiseCancellationMode(JNIEnv *env, jclass c) {
    return mode;
}

JNIEXPORT void JNICALL Java_com_fenredex_noisecontroller_NoiseControllerGL2JNILib_setNoiseCancellationMode(JNIEnv *env, jclass c, jint m) {
    mode = m < 1 ? 1 : m > 5 ? 5 : m;
    pos = mode;
}

JNIEXPORT void JNICALL Java_com_fenredex_noisecontroller_NoiseControllerGL2JNILib_updateViewWithColor(JNIEnv *env, jclass c, jint col) {
    color = col;
}

JNIEXPORT void JNICALL Java_com_fenredex_noisecontroller_NoiseControllerGL2JNILib_setAutoNCEnabled(JNIEnv *env, jclass c, jboolean enabled) {
    autoNC = enabled;
}

/* The screens pass the drag distance (up is positive) and set the flag when the finger lifts,
   which settles on the nearest mode. */
JNIEXPORT void JNICALL Java_com_fenredex_noisecontroller_NoiseControllerGL2JNILib_updateNoiseCancellationMode(JNIEnv *env, jclass c,
        jfloat distance, jboolean settle) {
    pos -= distance / (height > 0 ? height / 5.f : 100.f);
    pos = pos < 1 ? 1 : pos > 5 ? 5 : pos;
    mode = (int) lroundf(pos);
    if (settle)
        pos = mode;
}
