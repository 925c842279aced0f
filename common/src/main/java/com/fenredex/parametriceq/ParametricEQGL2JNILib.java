/*
 * Static-only binding to the native library ParametricEQGL2, which is loaded when the class
 * initializes. Its methods cover the GL surface lifecycle, touch handling through hitTest and
 * updateTopCoords, and reading or writing the equalizer as parallel arrays of frequencies, gains
 * and quality factors. There are also getters for the currently active point and one setter each
 * for layout, orientation, gain range and colour.
 */
package com.fenredex.parametriceq;

import android.content.res.AssetManager;

public class ParametricEQGL2JNILib {

    static {
        System.loadLibrary("ParametricEQGL2");
    }


    /**
     * The private constructor blocks instantiation, so callers only use the static native methods.
     */
    private ParametricEQGL2JNILib() {

    }

    public static native void init();

    public static native void dispose();

    public static native void on_surface_created();

    public static native void on_draw_frame();

    /**
     * Passes the surface size together with left and right floats and four paddings, all in one
     * call.
     */
    public static native void on_surface_changed(final int width, final int height, final float left, final float right, final int leftPadding, final int topPadding, final int rightPadding, final int bottomPadding);

    public static native void readResources(AssetManager mgr);

    public static native void resetGain();

    public static native double[] getCurrentGains();

    public static native long[] getCurrentFrequencies();

    public static native double[] getCurrentQualityFactors();

    public static native int hitTest(final float x, final float y);

    public static native void updateTopCoords(final float x, final float y, final float radius);

    /**
     * Takes three separate arrays that the native side reads together, the reverse of the three
     * getCurrent array getters.
     */
    public static native void setEQParams(long frequencies[], double gains[], double qualityFactors[]);

    public static native void setOrientationMode(boolean isLandscape);

    public static native void setMinMaxGainsDB(float min, float max);

    public static native void updateViewWithColor(final int color);

    public static native boolean isEditionMode();

    public static native int getCurrentActiveTop();

    public static native long getCurrentFrequency();

    public static native double getCurrentGain();

    public static native double getCurrentQualityFactor();
}
