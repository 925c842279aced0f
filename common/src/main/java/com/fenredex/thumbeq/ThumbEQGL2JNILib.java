/*
 * Static-only binding to the native library ThumbEQGL2. Every method except readResources takes a
 * side int first, which is forwarded to native code with each call. Assets are read once through
 * readResources, with no side argument.
 */
package com.fenredex.thumbeq;

import android.content.res.AssetManager;

public class ThumbEQGL2JNILib {

    static {
    	System.loadLibrary("ThumbEQGL2");
    }
        
    /**
     * The private constructor blocks instantiation of this static-only binding.
     */
    private ThumbEQGL2JNILib() {
    	
    }
    
    public static native void init(final int side);

    public static native void dispose(final int side);

    public static native void on_surface_created(final int side);

    public static native void on_draw_frame(final int side);

    public static native void on_surface_changed(final int side, final int width, final int height, float density, int mode);

    public static native void readResources(AssetManager mgr);
    
    public static native void resetGain(final int side);

    /**
     * Returns a float array built by native code for the given side.
     */
    public static native float[] getCurrentGainsRadiusAngle(final int side);
    
    public static native void setOrangeCircle(final int side, final float radiusCM, final float angleDeg, final boolean animate);
    
    public static native void setDotRadius(final int side, final float dotRadiusCM);
    
    public static native void setGains(final int side, final int leftGain, final int rightGain);

    public static native void updateViewWithColor(final int side, final int color);

}
