/*
 * Drives a Renderer from a dedicated GL thread that owns an EGL display, context and window
 * surface bound to this view's SurfaceTexture. The thread starts when the texture becomes
 * available, or on onResume while it is available. It stops from onPause or when the texture is
 * destroyed, and stopping blocks the caller until the thread has run its teardown. The UI thread
 * passes the surface size to the thread through volatile fields and a size-changed flag.
 * setVersion, setEGLConfigChooser and setRenderer take effect only for a thread started after they
 * are called.
 */
package com.alvavia.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView that renders continuously with its Renderer on a GL thread of its own. The
 * thread runs while the surface texture is available and the view is not paused; before it ends,
 * onSurfaceDestroyed runs on it with the context still current.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * clientVersion is the value given to EGL_CONTEXT_CLIENT_VERSION when the GL thread creates
     * its context; OPEN_GLES_20 gives 2.
     */
    public enum GLESVersion {
        OPEN_GLES_20(2);

        private final int clientVersion;

        GLESVersion(int clientVersion) {
            this.clientVersion = clientVersion;
        }
    }

    /**
     * Every callback runs on the GL thread with the context current: onSurfaceCreated once,
     * onSurfaceChanged before the first frame and after each size change, onDrawFrame on each loop
     * pass, and onSurfaceDestroyed when the loop is stopped.
     */
    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);

        void onSurfaceDestroyed(GL10 gl);
    }

    private GLESVersion mVersion = GLESVersion.OPEN_GLES_20;
    private GLSurfaceView.EGLConfigChooser mConfigChooser;
    private Renderer mRenderer;
    private GLThread mThread;
    private boolean mPaused;
    /**
     * Written on the UI thread and read on the GL thread, hence volatile.
     */
    private volatile int mWidth, mHeight;

    public GLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setVersion(GLESVersion version) {
        mVersion = version;
    }

    public void setEGLConfigChooser(GLSurfaceView.EGLConfigChooser configChooser) {
        mConfigChooser = configChooser;
    }

    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
    }

    public void onPause() {
        mPaused = true;
        stopThread();
    }

    public void onResume() {
        mPaused = false;
        if (isAvailable()) {
            startThread(getSurfaceTexture());
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Records the size first, so a thread started just below sees the real width and height in
        // its first onSurfaceChanged.
        onSurfaceTextureSizeChanged(surface, width, height);
        if (!mPaused) {
            startThread(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        mWidth = width;
        mHeight = height;
        if (mThread != null) {
            // A running thread reads this flag at the top of its next loop pass and calls
            // onSurfaceChanged with the new size.
            mThread.mSizeChanged = true;
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The join in stopThread completes the GL thread's teardown before true is returned and
        // the view may release the texture.
        stopThread();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private void startThread(SurfaceTexture surface) {
        // With no renderer nothing starts, so setRenderer must come before the texture is
        // available or onResume is called; a call while a thread exists does nothing.
        if (mThread == null && mRenderer != null) {
            mThread = new GLThread(surface);
            mThread.start();
        }
    }

    private void stopThread() {
        if (mThread != null) {
            mThread.mRunning = false;
            try {
                // Blocks the UI thread until the loop ends and the EGL objects are released; if
                // interrupted, the interrupt flag is restored and the field is cleared anyway.
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
    }

    /**
     * A chooser set through setEGLConfigChooser replaces the default request for RGBA 8888, 16-bit
     * depth and ES 2 rendering; only one matching config is asked for.
     */
    private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        if (mConfigChooser != null) {
            return mConfigChooser.chooseConfig(egl, display);
        }
        int[] spec = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Throws when the call fails or matches nothing, with the EGL error code in hex.
        if (!egl.eglChooseConfig(display, spec, configs, 1, count) || count[0] == 0) {
            throw new EglException("eglChooseConfig found no RGBA config: 0x" + Integer.toHexString(egl.eglGetError()));
        }
        return configs[0];
    }

    private class GLThread extends Thread {
        private final SurfaceTexture mSurface;
        volatile boolean mRunning = true;
        /**
         * Starts true, so the first loop pass always calls onSurfaceChanged.
         */
        volatile boolean mSizeChanged = true;

        GLThread(SurfaceTexture surface) {
            super("GLThread");
            mSurface = surface;
        }

        @Override
        public void run() {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            // This failure is thrown before the try block, so no cleanup runs for it.
            if (display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2])) {
                throw new EglException("eglInitialize failed: 0x" + Integer.toHexString(egl.eglGetError()));
            }
            EGLContext context = EGL10.EGL_NO_CONTEXT;
            EGLSurface surface = EGL10.EGL_NO_SURFACE;
            try {
                EGLConfig config = chooseConfig(egl, display);
                // mVersion is read here, once per thread.
                context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                        new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, mVersion.clientVersion, EGL10.EGL_NONE});
                if (context == EGL10.EGL_NO_CONTEXT) {
                    throw new EglException("eglCreateContext failed: 0x" + Integer.toHexString(egl.eglGetError()));
                }
                surface = egl.eglCreateWindowSurface(display, config, mSurface, null);
                // The surface must be current before any renderer call, because the callbacks
                // issue GL commands on this thread.
                if (surface == EGL10.EGL_NO_SURFACE || !egl.eglMakeCurrent(display, surface, surface, context)) {
                    throw new EglException("eglCreateWindowSurface/eglMakeCurrent failed: 0x" + Integer.toHexString(egl.eglGetError()));
                }
                GL10 gl = (GL10) context.getGL();
                mRenderer.onSurfaceCreated(gl, config);
                // Frames are drawn back to back; once mRunning turns false, the loop ends after
                // the current frame's swap.
                while (mRunning) {
                    if (mSizeChanged) {
                        // Cleared before the callback, so a size change arriving during it sets
                        // the flag again and is handled on the next pass.
                        mSizeChanged = false;
                        mRenderer.onSurfaceChanged(gl, mWidth, mHeight);
                    }
                    mRenderer.onDrawFrame(gl);
                    if (!egl.eglSwapBuffers(display, surface)) {
                        throw new EglException("eglSwapBuffers failed: 0x" + Integer.toHexString(egl.eglGetError()));
                    }
                }
                // Reached only when the loop ends normally; an exception skips it, but the finally
                // block still releases EGL.
                mRenderer.onSurfaceDestroyed(gl);
            } finally {
                // The context is unbound first, then the surface and context are destroyed, each
                // only if it was created.
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                if (surface != EGL10.EGL_NO_SURFACE) {
                    egl.eglDestroySurface(display, surface);
                }
                if (context != EGL10.EGL_NO_CONTEXT) {
                    egl.eglDestroyContext(display, context);
                }
                egl.eglTerminate(display);
            }
        }
    }
}
