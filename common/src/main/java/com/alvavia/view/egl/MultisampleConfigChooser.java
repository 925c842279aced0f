/*
 * Picks an EGL config for OpenGL ES 2 with RGBA 8888 and 16-bit depth, first asking for 4 samples
 * and then for none; it throws EglException when neither request matches.
 */
package com.alvavia.view.egl;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import com.alvavia.view.EglException;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an RGBA 8888 config for OpenGL ES 2 with 4x multisampling, or the same config without
 * multisampling when the display has none.
 */
public class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        EGLConfig config = choose(egl, display, 4);
        if (config == null) {
            // With samples 0, the spec asks for 0 sample buffers and 0 samples.
            config = choose(egl, display, 0);
        }
        if (config == null) {
            throw new EglException("eglChooseConfig found no RGBA config");
        }
        return config;
    }

    private static EGLConfig choose(EGL10 egl, EGLDisplay display, int samples) {
        int[] spec = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SAMPLE_BUFFERS, samples > 0 ? 1 : 0, EGL10.EGL_SAMPLES, samples, EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!egl.eglChooseConfig(display, spec, configs, 1, count)) {
            throw new EglException("eglChooseConfig failed: 0x" + Integer.toHexString(egl.eglGetError()));
        }
        // A successful call with no match returns null so the caller can fall back; a failed call
        // throws instead.
        return count[0] > 0 ? configs[0] : null;
    }
}
