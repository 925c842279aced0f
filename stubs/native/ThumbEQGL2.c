/*
 * Stand-in for the native thumb equalizer renderer (libThumbEQGL2) that
 * com.fenredex.thumbeq.ThumbEQGL2JNILib loads. It draws nothing; per side it keeps the circle
 * (radius 0..100, angle in degrees), the five gains that follow from it, the dot radius, the
 * colour and the view size, and returns them from getCurrentGainsRadiusAngle.
 */
#include <jni.h>
#include <math.h>

#define SIDES 4
#define MAX_GAIN_DB 6.0

typedef struct {
    float gains[5], radius, angle, dotRadius, density;
    int width, height, mode, color;
} Side;

static Side sides[SIDES];

static Side *side_of(jint side) {
    return &sides[(side < 0 || side >= SIDES) ? 0 : side];
}

/* Band i peaks at i * 72 degrees; the radius scales all bands. */
static void set_circle(Side *s, float radius, float angle) {
    s->radius = radius < 0 ? 0 : radius > 100 ? 100 : radius;
    s->angle = fmodf(fmodf(angle, 360.f) + 360.f, 360.f);
    for (int i = 0; i < 5; i++)
        s->gains[i] = (float) (MAX_GAIN_DB * s->radius / 100.0 * cos((s->angle - 72.0 * i) * M_PI / 180.0));
}

JNIEXPORT void JNICALL Java_com_fenredex_thumbeq_ThumbEQGL2JNILib_init(JNIEnv *env, jclass c, jint side) {}

JNIEXPORT void JNICALL Java_com_fenredex_thumbeq_ThumbEQGL2JNILib_dispose(JNIEnv *env, jclass c, jint side) {}

JNIEXPORT void JNICALL Java_com_fenredex_thumbeq_ThumbEQGL2JNILib_on_1surface_1created(JNIEnv *env, jclass c, jint side) {}

JNIEXPORT void JNICALL Java_com_fenredex_thumbeq_ThumbEQGL2JNILib_on_1draw_1frame(JNIEnv *env, jclass c, jint side) {}

JNIEXPORT void JNICALL Java_com_fenredex_thumbeq_ThumbEQGL2JNILib_on_1surface_1changed(JNIEnv *env, jclass c, jint side,
        jint width, jint height, jfloat density, jint mode) {
    Side *s = side_of(side);
    s->width = width;
    s->height = height;
    s->density = density;
    s->mode = mode;
}

JNIEXPORT void JNICALL Java_com_fenredex_thumbeq_ThumbEQGL2JNILib_readResources(JNIEnv *env, jclass c, jobject mgr) {}

JNIEXPORT void JNICALL Java_com_fenredex_thumbeq_ThumbEQGL2JNILib_resetGain(JNIEnv *env, jclass c, jint side) {
    set_circle(side_of(side), 0, 0);
}

JNIEXPORT jfloatArray JNICALL Java_com_fenredex_thumbeq_ThumbEQGL2JNILib_getCurrentGainsRadiusAngle(JNIEnv *env, jclass c, jint side) {
    Side *s = side_of(side);
    float v[7] = { s->gains[0], s->gains[1], s->gains[2], s->gains[3], s->gains[4], s->radius, s->angle };
    jfloatArray a = (*env)->NewFloatArray(env, 7);
    if (a)
        (*env)->SetFloatArrayRegion(env, a, 0, 7, v);
    return a;
}

/* The screens pass the touch point in view pixels; it is taken relative to the view's centre. */
JNIEXPORT void JNICALL Java_com_fenredex_thumbeq_ThumbEQGL2JNILib_setOrangeCircle(JNIEnv *env, jclass c, jint side,
        jfloat x, jfloat y, jboolean animate) {
    Side *s = side_of(side);
    float half = (s->width < s->height ? s->width : s->height) / 2.f;
    float dx = x - s->width / 2.f, dy = s->height / 2.f - y;
    set_circle(s, hypotf(dx, dy) * 100.f / (half > 0 ? half : 1.f), atan2f(dy, dx) * 180.f / (float) M_PI);
}

JNIEXPORT void JNICALL Java_com_fenredex_thumbeq_ThumbEQGL2JNILib_setDotRadius(JNIEnv *env, jclass c, jint side, jfloat r) {
    side_of(side)->dotRadius = r;
}

/* The screens pass the circle's radius and angle here (what getCurrentGainsRadiusAngle returns at 5 and 6). */
JNIEXPORT void JNICALL Java_com_fenredex_thumbeq_ThumbEQGL2JNILib_setGains(JNIEnv *env, jclass c, jint side,
        jint radius, jint angle) {
    set_circle(side_of(side), radius, angle);
}

JNIEXPORT void JNICALL Java_com_fenredex_thumbeq_ThumbEQGL2JNILib_updateViewWithColor(JNIEnv *env, jclass c, jint side, jint color) {
    side_of(side)->color = color;
}
