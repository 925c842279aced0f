/*
 * Stand-in for the native parametric equalizer renderer (libParametricEQGL2) that
 * com.fenredex.parametriceq.ParametricEQGL2JNILib loads. It draws nothing; it keeps five bands
 * (frequency, gain, quality factor), the gain limits, the view size and margins, the colour and
 * the orientation. Each band has a handle at its frequency (log scale, 20 Hz..20 kHz across the
 * width) and gain (max at the top); a touch near one selects it (edition mode), and drags and
 * pinches then change the selected band.
 */
#include <jni.h>
#include <math.h>

#define BANDS 5

static jlong freqs[BANDS] = { 60, 250, 1000, 4000, 12000 };
static jdouble gains[BANDS], qs[BANDS] = { 1, 1, 1, 1, 1 };
static float minGain = -12, maxGain = 12;
static int width, height, padLeft, padTop, padRight, padBottom, color, active = -1;
static jboolean landscape;

static float plot_w(void) { float w = width - padLeft - padRight; return w > 1 ? w : 1; }
static float plot_h(void) { float h = height - padTop - padBottom; return h > 1 ? h : 1; }

JNIEXPORT void JNICALL Java_com_fenredex_parametriceq_ParametricEQGL2JNILib_init(JNIEnv *env, jclass c) {}

JNIEXPORT void JNICALL Java_com_fenredex_parametriceq_ParametricEQGL2JNILib_dispose(JNIEnv *env, jclass c) {
    active = -1;
}

JNIEXPORT void JNICALL Java_com_fenredex_parametriceq_ParametricEQGL2JNILib_on_1surface_1created(JNIEnv *env, jclass c) {}

JNIEXPORT void JNICALL Java_com_fenredex_parametriceq_ParametricEQGL2JNILib_on_1draw_1frame(JNIEnv *env, jclass c) {}

JNIEXPORT void JNICALL Java_com_fenredex_parametriceq_ParametricEQGL2JNILib_on_1surface_1changed(JNIEnv *env, jclass c,
        jint w, jint h, jfloat left, jfloat right, jint pl, jint pt, jint pr, jint pb) {
    width = w; height = h;
    padLeft = pl; padTop = pt; padRight = pr; padBottom = pb;
}

JNIEXPORT void JNICALL Java_com_fenredex_parametriceq_ParametricEQGL2JNILib_readResources(JNIEnv *env, jclass c, jobject mgr) {}

JNIEXPORT void JNICALL Java_com_fenredex_parametriceq_ParametricEQGL2JNILib_resetGain(JNIEnv *env, jclass c) {
    for (int i = 0; i < BANDS; i++)
        gains[i] = 0;
}

JNIEXPORT jdoubleArray JNICALL Java_com_fenredex_parametriceq_ParametricEQGL2JNILib_getCurrentGains(JNIEnv *env, jclass c) {
    jdoubleArray a = (*env)->NewDoubleArray(env, BANDS);
    if (a) (*env)->SetDoubleArrayRegion(env, a, 0, BANDS, gains);
    return a;
}

JNIEXPORT jlongArray JNICALL Java_com_fenredex_parametriceq_ParametricEQGL2JNILib_getCurrentFrequencies(JNIEnv *env, jclass c) {
    jlongArray a = (*env)->NewLongArray(env, BANDS);
    if (a) (*env)->SetLongArrayRegion(env, a, 0, BANDS, freqs);
    return a;
}

JNIEXPORT jdoubleArray JNICALL Java_com_fenredex_parametriceq_ParametricEQGL2JNILib_getCurrentQualityFactors(JNIEnv *env, jclass c) {
    jdoubleArray a = (*env)->NewDoubleArray(env, BANDS);
    if (a) (*env)->SetDoubleArrayRegion(env, a, 0, BANDS, qs);
    return a;
}

JNIEXPORT jint JNICALL Java_com_fenredex_parametriceq_ParametricEQGL2JNILib_hitTest(JNIEnv *env, jclass c, jfloat x, jfloat y) {
    float reach = (width > height ? width : height) / 10.f;
    active = -1;
    for (int i = 0; i < BANDS; i++) {
        float hx = padLeft + plot_w() * (float) (log(freqs[i] / 20.0) / log(1000.0));
        float hy = padTop + plot_h() * (maxGain - (float) gains[i]) / (maxGain - minGain);
        if (hypotf(x - hx, y - hy) <= reach)
            active = i;
    }
    return active;
}

/* dx, dy: the drag's scroll distances in pixels; dr: the pinch's change, which scales the quality factor. */
JNIEXPORT void JNICALL Java_com_fenredex_parametriceq_ParametricEQGL2JNILib_updateTopCoords(JNIEnv *env, jclass c,
        jfloat dx, jfloat dy, jfloat dr) {
    if (active < 0)
        return;
    double f = freqs[active] * pow(1000.0, -dx / plot_w());
    double g = gains[active] + dy / plot_h() * (maxGain - minGain);
    double q = qs[active] * (1 + dr);
    freqs[active] = llround(f < 20 ? 20 : f > 20000 ? 20000 : f);
    gains[active] = g < minGain ? minGain : g > maxGain ? maxGain : g;
    qs[active] = q < 0.1 ? 0.1 : q > 20 ? 20 : q;
}

JNIEXPORT void JNICALL Java_com_fenredex_parametriceq_ParametricEQGL2JNILib_setEQParams(JNIEnv *env, jclass c,
        jlongArray f, jdoubleArray g, jdoubleArray q) {
    (*env)->GetLongArrayRegion(env, f, 0, BANDS, freqs);
    (*env)->GetDoubleArrayRegion(env, g, 0, BANDS, gains);
    (*env)->GetDoubleArrayRegion(env, q, 0, BANDS, qs);
}

JNIEXPORT void JNICALL Java_com_fenredex_parametriceq_ParametricEQGL2JNILib_setOrientationMode(JNIEnv *env, jclass c, jboolean isLandscape) {
    landscape = isLandscape;
}

JNIEXPORT void JNICALL Java_com_fenredex_parametriceq_ParametricEQGL2JNILib_setMinMaxGainsDB(JNIEnv *env, jclass c, jfloat min, jfloat max) {
    minGain = min;
    maxGain = max;
}

JNIEXPORT void JNICALL Java_com_fenredex_parametriceq_ParametricEQGL2JNILib_updateViewWithColor(JNIEnv *env, jclass c, jint col) {
    color = col;
}

JNIEXPORT jboolean JNICALL Java_com_fenredex_parametriceq_ParametricEQGL2JNILib_isEditionMode(JNIEnv *env, jclass c) {
    return active >= 0;
}

JNIEXPORT jint JNICALL Java_com_fenredex_parametriceq_ParametricEQGL2JNILib_getCurrentActiveTop(JNIEnv *env, jclass c) {
    return active;
}

JNIEXPORT jlong JNICALL Java_com_fenredex_parametriceq_ParametricEQGL2JNILib_getCurrentFrequency(JNIEnv *env, jclass c) {
    return active < 0 ? 0 : freqs[active];
}

JNIEXPORT jdouble JNICALL Java_com_fenredex_parametriceq_ParametricEQGL2JNILib_getCurrentGain(JNIEnv *env, jclass c) {
    return active < 0 ? 0 : gains[active];
}

JNIEXPORT jdouble JNICALL Java_com_fenredex_parametriceq_ParametricEQGL2JNILib_getCurrentQualityFactor(JNIEnv *env, jclass c) {
    return active < 0 ? 0 : qs[active];
}
