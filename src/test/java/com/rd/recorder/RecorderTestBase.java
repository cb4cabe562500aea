/*
 * Sets up each test's fake device and provides helpers that move the asynchronous recorder
 * forward. Recorder callbacks become short strings in a shared events list, which tests search;
 * openPreview and showPreview play the window system's surface callbacks and then poll until the
 * camera, audio and renderer are running. waitFor is the only clock: each round idles the main
 * looper and sleeps so the GL, audio and encoder threads can progress, and drawUntil adds a camera
 * frame each round. Private state of the view, renderer and GL thread is read by reflection.
 */
package com.rd.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.rd.recorder.api.IRecorderCallBack;
import com.rd.recorder.api.RecorderCore;
import com.rd.recorder.widget.GLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The device for the tests: two cameras, pass-through codecs, an Activity whose layout takes the
 * preview, and the window system's surface callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RecorderTestBase {
    /**
     * Synchronized because callbacks arrive on recorder threads while the test thread reads;
     * entries look like "status 2 1" or "end 1 <path>".
     */
    protected final List<String> events = Collections.synchronizedList(new ArrayList<>());
    protected final IRecorderCallBack callBack = new IRecorderCallBack() {
        public void onInfo(int what, String msg) {
            events.add("info " + what);
        }

        public void onStatus(int what, int result, String msg) {
            events.add("status " + what + " " + result);
        }

        public void onError(int code, String msg) {
            events.add("error " + code);
        }

        public void onRecordEnd(int result, String path) {
            events.add("end " + result + " " + path);
        }

        public void onScreenshot(int result, String path) {
            events.add("screenshot " + result + " " + path);
        }
    };
    protected Activity activity;
    protected RelativeLayout layout;
    protected CameraTextureView view;
    protected ShadowSurfaceView.FakeSurfaceHolder holder;

    @Before
    public void setUpDevice() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // Codecs copy input to output unchanged with 1 MiB buffers, which is why recording tests
        // can read raw sample values back out of the file.
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder("video/avc", passThrough);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", passThrough);
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", passThrough);
        activity = Robolectric.setupActivity(Activity.class);
        // The recorder is initialized with this activity before any test calls onPrepare.
        RecorderCore.initialize(activity, null, null, null);
        layout = new RelativeLayout(activity);
        activity.setContentView(layout);
    }

    @After
    public void tearDownRecorder() {
        // RecorderCore is used through static calls, so without this one test's recorder would
        // carry over into the next.
        RecorderCore.onDestory();
    }

    /**
     * Registers a camera with the shadow camera list; setup adds back camera 0 at 90 degrees and
     * front camera 1 at 270.
     */
    protected static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Prepares the preview as an app does, lets the window system make the GL surface and waits
     * until the camera previews and the renderer draws.
     */
    protected CameraTextureView openPreview() {
        RecorderCore.onPrepare(layout, callBack);
        // onPrepare adds the preview to the layout, and it is taken as the last child.
        return showPreview((CameraTextureView) layout.getChildAt(layout.getChildCount() - 1));
    }

    protected CameraTextureView showPreview(CameraTextureView view) {
        this.view = view;
        // The GL surface view is the preview's first child; its fake holder acts as the window
        // system.
        holder = shadowOf((GLSurfaceView) view.getChildAt(0)).getFakeSurfaceHolder();
        // Iterates over a copy so a callback that adds or removes callbacks cannot break the loop.
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            cb.surfaceCreated(holder);
        }
        // A 720x1280 portrait surface; the camera then fits its preview size against it.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 720, 1280);
        // Frames are driven only after the camera is open, previewing and the audio thread is
        // recording.
        waitFor(() -> view.camera != null && view.previewing && view.audioRecording);
        drawUntil(() -> renderStage() == 3);
        return view;
    }

    /**
     * Waits until the GL thread has drawn what was asked and sleeps.
     */
    protected void waitForGlIdle() {
        Thread gl = ReflectionHelpers.getField(view.getChildAt(0), "glThread");
        // The GL thread counts as idle when it is waiting and its dirty flag is clear.
        waitFor(() -> gl.getState() == Thread.State.WAITING && !(boolean) ReflectionHelpers.getField(gl, "dirty"));
    }

    protected GL2Renderer renderer() {
        return ReflectionHelpers.getField(view, "renderer");
    }

    protected int renderStage() {
        return ReflectionHelpers.getField(renderer(), "stage");
    }

    /**
     * Delivers camera frames until the condition holds.
     */
    protected void drawUntil(BooleanSupplier condition) {
        waitFor(() -> {
            // Nothing under the shadows produces camera frames, so each round signals one by hand.
            view.onFrameAvailable(renderer().getSurfaceTexture());
            return condition.getAsBoolean();
        });
    }

    /**
     * Runs the main looper and lets the GL, audio and encoder threads work until the condition holds.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // Up to 500 rounds of 20 ms looper time plus 10 ms real sleep; the condition is checked
        // after each idle, and the loop fails with "timed out" after the last round.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * The counterpart of the surfaceCreated calls in showPreview, played on the same holder.
     */
    protected void closeSurface() {
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            cb.surfaceDestroyed(holder);
        }
    }
}
