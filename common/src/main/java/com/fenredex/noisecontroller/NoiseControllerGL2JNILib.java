/*
 * Java binding to the native library NoiseControllerGL2, which is loaded once when the class is
 * first used. Every method is a static native call: GL surface callbacks, reading assets, pushing
 * the noise value and the auto mode, and getting or setting the cancellation mode as an int.
 * NoiseMode ties five named modes to the integer constants that are passed to that native code.
 */
package com.fenredex.noisecontroller;

import android.content.res.AssetManager;

public class NoiseControllerGL2JNILib {
    public static final int ANC_MODE       = 2;
    public static final int AOC_MODE       = 4;
    public static final int ANC_MODE_MAX   = 1;
    public static final int AOC_MODE_MAX   = 5;
    public static final int OFF_MODE		=  3;

    static {
        // Runs in the static initializer, so a missing library fails on first use of the class
        // with UnsatisfiedLinkError.
        System.loadLibrary("NoiseControllerGL2");
    }

    public static native void init(boolean isNcBackEnabledInApp);

    public static native void dispose();

    public static native void on_surface_created();

    public static native void on_surface_changed(int width, int height,float density, int mode);

    public static native void on_draw_frame();

    public static native void readResources(AssetManager mgr);

    public static native void setNoise( float prpc);

    public static native int getCurrentNoiseCancellationMode();

    public static native void setNoiseCancellationMode(final int  noiseCancellationMode);

    public static native void updateViewWithColor(int color);

    public static native void setAutoNCEnabled(boolean autoNCEnabled);

    public static native void updateNoiseCancellationMode(final float noisePercentage, final boolean mIsAutoNCEnabled);

    public enum NoiseMode{

        /**
         * In declaration order the indices run 1 to 5, so getIndex equals ordinal plus one; for
         * example IDLE_MODE has ordinal 2 and index 3 through OFF_MODE.
         */
        ANC_MODE_2(ANC_MODE_MAX),ANC_MODE_1(ANC_MODE), IDLE_MODE(OFF_MODE),AOC_MODE_1(AOC_MODE), AOC_MODE_2(AOC_MODE_MAX);

        private int indexOpenGL;

        NoiseMode(final int indexOpenGL){

            this.indexOpenGL = indexOpenGL;
        }

        /**
         * Returns the int sent to native code, not the ordinal; ANC_MODE_2 gives 1, not 0.
         */
        public int getIndex(){

            return indexOpenGL;
        }
    }



}
