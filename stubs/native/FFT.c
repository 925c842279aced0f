/*
 * Replacement for the missing native level meter (libFFT) that fft.function.MicrophoneInput
 * loads. getSPL returns the level of 16-bit samples in dB: 20 * log10(RMS), so silence gives 0
 * and a full-scale signal about 90.
 */
#include <jni.h>
#include <math.h>

JNIEXPORT jint JNICALL Java_fft_function_MicrophoneInput_getSPL(JNIEnv *env, jclass c, jdoubleArray buf, jlong len) {
    jsize n = (*env)->GetArrayLength(env, buf);
    if (len < n)
        n = (jsize) len;
    if (n <= 0)
        return 0;
    jdouble *s = (*env)->GetDoubleArrayElements(env, buf, NULL);
    if (!s)
        return 0;
    double sum = 0;
    for (jsize i = 0; i < n; i++)
        sum += s[i] * s[i];
    (*env)->ReleaseDoubleArrayElements(env, buf, s, JNI_ABORT);
    double rms = sqrt(sum / n);
    return rms <= 1 ? 0 : (jint) lround(20 * log10(rms));
}
