/*
 * Hosts a dedicated render thread for each surface. surfaceCreated starts a GLThread that sets up
 * EGL14 on the view's Surface, calls the Renderer's onSurfaceCreated, and then sleeps until work
 * arrives. Size changes are queued as events, so the viewport call and onSurfaceChanged run on
 * that thread with its context current; requestRender sets a dirty flag that yields one
 * onDrawFrame and one buffer swap. surfaceDestroyed and detaching from the window both go through
 * stopThread, which signals exit and waits for the thread to call onSurfaceDestroyed and tear down
 * EGL. The Renderer is captured when the thread starts, and the thread's flags and event list are
 * guarded by its monitor.
 */
package com.rd.recorder.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * A SurfaceView that renders on its own GL thread through EGL14, drawing only when
 * {@link #requestRender()} marks it dirty. The thread lives from surfaceCreated to
 * surfaceDestroyed.
 */
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "GLSurfaceView";
    /**
     * The EGL renderable-type bit for OpenGL ES 2, needed because the config attributes are built
     * by hand.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;
    /** Lets the config feed a video encoder's input Surface. */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Called on the GL thread. gl and config are always null.
     */
    public interface Renderer {
        void onSurfaceCreated(javax.microedition.khronos.opengles.GL10 gl, javax.microedition.khronos.egl.EGLConfig config);

        void onSurfaceChanged(javax.microedition.khronos.opengles.GL10 gl, int width, int height);

        void onDrawFrame(javax.microedition.khronos.opengles.GL10 gl);

        void onSurfaceDestroyed(javax.microedition.khronos.opengles.GL10 gl);
    }

    /**
     * Decides the alpha size of the EGL config and whether the view sits above another surface as
     * a media overlay.
     */
    private final boolean translucent;
    private Renderer renderer;
    private GLThread glThread;
    private int textureId;

    public GLSurfaceView(Context context, boolean translucent) {
        super(context);
        this.translucent = translucent;
        getHolder().addCallback(this);
        if (translucent) {
            // With alpha, transparent pixels show what lies below; setZOrderMediaOverlay places
            // this surface above a normal SurfaceView but below the window.
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
            setZOrderMediaOverlay(true);
        }
    }

    /**
     * Takes effect for the next surface created.
     */
    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Marks the view dirty so the GL thread draws one frame. Ignored while there is no surface.
     */
    public void requestRender() {
        GLThread thread = glThread;
        if (thread != null) {
            thread.requestRender();
        }
    }

    /**
     * Stores the texture id reported by the renderer.
     */
    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Ends any thread left from an earlier surface, so two threads never draw to the same
        // holder.
        stopThread();
        // Captures the current renderer for this thread's whole life, which is why a later
        // setRenderer waits for the next surface.
        GLThread thread = new GLThread(holder, renderer, translucent);
        glThread = thread;
        thread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
        final GLThread thread = glThread;
        if (thread == null) {
            return;
        }
        // The viewport and the renderer call need the GL context, which is current only on the GL
        // thread, so they run there as a queued event.
        thread.queue(new Runnable() {
            @Override
            public void run() {
                GLES20.glViewport(0, 0, width, height);
                if (thread.renderer != null) {
                    thread.renderer.onSurfaceChanged(null, width, height);
                }
            }
        });
        // Draws a frame at the new size; the event runs before the draw because the loop drains
        // events first.
        thread.requestRender();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopThread();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopThread();
        super.onDetachedFromWindow();
    }

    /**
     * Asks the GL thread to release the renderer and EGL, and waits for it up to 2 seconds.
     */
    private void stopThread() {
        GLThread thread = glThread;
        // Cleared first, so requestRender calls made during shutdown find no thread and do
        // nothing.
        glThread = null;
        if (thread == null) {
            return;
        }
        thread.requestExit();
        // stopThread can run on the GL thread itself, and joining the current thread would only
        // wait out the full timeout.
        if (thread != Thread.currentThread()) {
            try {
                // The join is capped at 2 seconds, so the UI thread is not held by a draw that
                // hangs; after a timeout the old thread may still finish and release EGL later.
                thread.join(2000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that join cleared, so callers can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static class GLThread extends Thread {
        private final SurfaceHolder holder;
        final Renderer renderer;
        private final boolean translucent;
        /**
         * A FIFO list of work to run on the GL thread; it is guarded by this thread's monitor like
         * dirty and exit.
         */
        private final List<Runnable> events = new ArrayList<>();
        /**
         * A single flag, not a counter, so several requestRender calls before a draw collapse into
         * one frame.
         */
        private boolean dirty;
        private boolean exit;

        private EGLDisplay display;
        private EGLContext context;
        private EGLSurface surface;

        GLThread(SurfaceHolder holder, Renderer renderer, boolean translucent) {
            super("GLThread");
            this.holder = holder;
            this.renderer = renderer;
            this.translucent = translucent;
        }

        synchronized void requestRender() {
            dirty = true;
            notifyAll();
        }

        synchronized void queue(Runnable r) {
            events.add(r);
            notifyAll();
        }

        synchronized void requestExit() {
            exit = true;
            notifyAll();
        }

        @Override
        public void run() {
            try {
                if (!initEgl()) {
                    Log.w(TAG, "EGL setup failed, rendering without a GL surface");
                }
                if (renderer != null) {
                    // Called even when initEgl failed, in which case no context is current and the
                    // renderer's GL calls have no effect.
                    renderer.onSurfaceCreated(null, null);
                }
                loop();
            } catch (Throwable t) {
                Log.e(TAG, "GL thread failed", t);
            } finally {
                // Runs before releaseEgl so the renderer can delete its GL objects while the
                // context is still current; a failure here still lets releaseEgl run.
                try {
                    if (renderer != null) {
                        renderer.onSurfaceDestroyed(null);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "onSurfaceDestroyed failed", t);
                }
                releaseEgl();
            }
        }

        /**
         * Runs queued events first, then draws once per render request, until exit is asked.
         */
        private void loop() throws InterruptedException {
            while (true) {
                Runnable event = null;
                synchronized (this) {
                    // Loops around wait() so a spurious wakeup goes back to sleep.
                    while (!exit && events.isEmpty() && !dirty) {
                        wait();
                    }
                    // exit is checked before the events, so events still queued at shutdown are
                    // dropped, not run.
                    if (exit) {
                        return;
                    }
                    // Events take priority over drawing, and dirty is cleared only when a draw is
                    // taken, so a pending draw still happens once the queue is empty.
                    if (!events.isEmpty()) {
                        event = events.remove(0);
                    } else {
                        dirty = false;
                    }
                }
                // Runs outside the lock, so requestRender and queue calls from other threads never
                // wait on a draw.
                try {
                    if (event != null) {
                        event.run();
                    } else {
                        if (renderer != null) {
                            renderer.onDrawFrame(null);
                        }
                        // Without a surface, onDrawFrame is still called but nothing is presented.
                        if (surface != null && display != null) {
                            EGL14.eglSwapBuffers(display, surface);
                        }
                    }
                } catch (RuntimeException e) {
                    // A RuntimeException from one event or frame is logged and the loop goes on;
                    // an Error leaves the loop and run's finally block tears down.
                    Log.e(TAG, "GL event failed", e);
                }
            }
        }

        private boolean initEgl() {
            try {
                display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                // display is set back to null here, so releaseEgl skips everything; after later
                // failures display stays set, so releaseEgl frees what was made.
                if (display == null || display.equals(EGL14.EGL_NO_DISPLAY)) {
                    display = null;
                    return false;
                }
                int[] version = new int[2];
                // Writes the major and minor version into slots 0 and 1 of the same array.
                if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                    return false;
                }
                // Asks for 8-bit RGB, 8-bit alpha only when translucent, ES 2 rendering, and a
                // surface that a video encoder's input Surface can use.
                int[] attribs = {
                        EGL14.EGL_RED_SIZE, 8,
                        EGL14.EGL_GREEN_SIZE, 8,
                        EGL14.EGL_BLUE_SIZE, 8,
                        EGL14.EGL_ALPHA_SIZE, translucent ? 8 : 0,
                        EGL14.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                        EGL_RECORDABLE_ANDROID, 1,
                        EGL14.EGL_NONE
                };
                EGLConfig[] configs = new EGLConfig[1];
                int[] count = new int[1];
                // Requests at most one config and takes the first match.
                if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0)
                        || count[0] <= 0 || configs[0] == null) {
                    return false;
                }
                int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
                // Creates an ES 2 context that shares no objects with any other context.
                context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
                if (context == null || context.equals(EGL14.EGL_NO_CONTEXT)) {
                    context = null;
                    return false;
                }
                surface = EGL14.eglCreateWindowSurface(display, configs[0], holder.getSurface(),
                        new int[]{EGL14.EGL_NONE}, 0);
                if (surface == null || surface.equals(EGL14.EGL_NO_SURFACE)) {
                    surface = null;
                    return false;
                }
                // Binds the surface and context to this thread; a false result keeps the objects
                // so that releaseEgl destroys them.
                return EGL14.eglMakeCurrent(display, surface, surface, context);
            } catch (Throwable t) {
                Log.e(TAG, "EGL setup failed", t);
                return false;
            }
        }

        private void releaseEgl() {
            if (display == null) {
                return;
            }
            try {
                // Unbinds first, because a surface or context still current is not freed at once.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (surface != null) {
                    EGL14.eglDestroySurface(display, surface);
                }
                if (context != null) {
                    EGL14.eglDestroyContext(display, context);
                }
                EGL14.eglTerminate(display);
            } catch (Throwable t) {
                Log.e(TAG, "EGL release failed", t);
            }
            // Cleared after release, so a second releaseEgl call returns at the null check.
            surface = null;
            context = null;
            display = null;
        }
    }
}
