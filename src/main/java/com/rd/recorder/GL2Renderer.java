/*
 * Renders the camera preview by driving a native renderer from the surface callbacks.
 * onSurfaceCreated has the native side make a texture, wraps it in a SurfaceTexture, loads filters
 * and tells the host. onSurfaceChanged and updateSize record the surface size and the rotated
 * encode size, both guarded by lock. drawFrame runs a stage machine: stage 1 samples whether a
 * preview callback exists, stage 2 waits for positive sizes and configures the native side, and
 * stage 3 latches each camera frame, renders it with the current filter ids, lookup ids and
 * intensity, and hands a shared RenderFrame to the host. Custom frame bitmaps are fetched and
 * applied on the main looper through a Handler.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.rd.lib.utils.DeviceSupportUtils;
import com.rd.lib.utils.FileUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.api.RecorderCore;
import com.rd.recorder.config.VideoConfig;
import com.rd.recorder.widget.GLSurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class GL2Renderer implements GLSurfaceView.Renderer {
    private static String TAG = "GL2Renderer";
    /**
     * Column-major 4x4 matrix refilled from SurfaceTexture on each rendered frame; renderParams
     * holds this same array, so a RenderFrame given to the host sees the values overwritten by the
     * next frame.
     */
    private final float[] transformMatrix = new float[16];
    private int textureId;
    private SurfaceTexture surfaceTexture;

    /**
     * Slot 0 holds the main filter id, and the constructor puts the beautify id in slot 1 when
     * beautify is enabled; a slot-0 id of 256 or more makes initFilters reload the lookup image.
     */
    private int[] filterIds;
    /**
     * Stays null until setFilters or setFiltersAndLookup runs; initFilters zeroes slot 0 of a
     * non-null array.
     */
    private int[] lookupIds = null;
    /**
     * Passed to the native renderer on every rendered frame, together with filterIds and
     * lookupIds.
     */
    private double intensity = 1.0;

    /**
     * Stores the caller's array itself, so later writes to that array take effect on the next
     * rendered frame.
     */
    public void setFilterIds(final int[] filterIds) {
        this.filterIds = filterIds;
    }

    /**
     * Loads the image right away under the fixed lookup id 256 and remembers the path so that
     * initFilters can reload it after the surface is recreated.
     */
    public void setLookupPath(String path) {
        loadLookup(path);
    }

    public void setFilters(final int[] filterIds,final int[] lookupIds,final double intensity) {
        this.filterIds = filterIds;
        this.lookupIds = lookupIds;
        this.intensity = intensity;
    }

    /**
     * Both arrays must be non-null and non-empty, because index 0 is read before any field
     * changes; the filter image is loaded through the lookup path under filterIds[0], and the
     * lookup image under lookupIds[0].
     */
    public void setFiltersAndLookup(final String filterPath,final int[] filterIds,final String lookupPath,final int[] lookupIds,final double intensity) {
        loadLookup(filterIds[0], filterPath);
        loadLookup(lookupIds[0], lookupPath);
        this.filterIds = filterIds;
        this.lookupIds = lookupIds;
        this.intensity = intensity;
    }

    /**
     * Returns 0 only when filterIds is null; an empty array would throw here.
     */
    public int getFilterId() {
        if (filterIds != null)
            return filterIds[0];
        return 0;
    }

    private int m_nNativeHandle;

    /**
     * After construction filterIds is never null: it is {0, beautify id} with beautify enabled, or
     * {0} otherwise.
     */
    public GL2Renderer(RendererHost host, String alienMaskPath) {
        this.alienMaskPath = alienMaskPath;
        this.host = host;
        if(this.host.isBeautifyEnabled()) {
            // second slot holds the beautify filter id
            filterIds = new int[]{0, RecorderCore.BASE_FILTER_ID_BEAUTIFY};
        }else
            filterIds = new int[1];

        // some devices do not support all key frames
        this.needsFrameSkip = !DeviceSupportUtils.checkSupportAllKeyFrame();
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * @param value Set whether using front camera.
     */
    public void setFrontFacing(boolean value) {
        // Stores the flag that stage 2 packs into the native configuration, and pushes it to the
        // native side at once with the current display rotation.
        frontFacing = value;
        setFacingFrontCamera(frontFacing, host.getDisplayRotation());
    }

    private void notifyHost(GL2Renderer renderer, int event) {
        host.onRendererStateChanged(renderer, event);
    }

    public void resetSize() {
        // Negative sizes hold drawFrame in stage 2 until updateSize stores positive values again.
        height = width = -1;
    }

    public void setCustomData(ICustomData customData) {
        this.customData = customData;
    }

    private void prepareHost() {
    }

    @Override
    @SuppressLint("NewApi")
    public void onSurfaceCreated(javax.microedition.khronos.opengles.GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {
        // The mask image is decoded each time the surface is created; when decoding fails the
        // bitmap stays null and initilizeAlienMaskBmp is skipped.
        if (!TextUtils.isEmpty(alienMaskPath)) {
            try {
                alienMaskBmp = BitmapFactory.decodeFile(alienMaskPath);
            } catch (Exception e) {
                e.printStackTrace();
                alienMaskBmp = null;
            }
        }
        // EGL14 needs API 17, so on older systems frames are rendered but never passed to
        // host.onFrameRendered.
        supportsEglContext = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
        if (host.getCallback() != null) {
            prepareHost();
        }
        // The native side must create the texture before the SurfaceTexture can wrap its id.
        textureId = initilize();
        // construct the SurfaceTexture object
        surfaceTexture = new SurfaceTexture(textureId);
        // Restarts the draw state machine, so the next drawFrame samples the callback again.
        stage = 1;

        initFilters();

        // The host receives the current EGL context only on API 17 and above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            host.onSurfaceTextureCreated(this, surfaceTexture, EGL14.eglGetCurrentContext(), textureId);
        }
        notifyHost(this, 1);

        if (alienMaskBmp != null) {
            initilizeAlienMaskBmp(alienMaskBmp);
        }

        host.onPreviewStarted();
        GLES20.glClearColor(0, 0, 0, 0);
    }

    public void reinitTexture() {
        // Makes a new texture id and restarts the stage machine, but keeps the existing
        // surfaceTexture as it is.
        textureId = initilize();
        stage = 1;
        notifyHost(this, 1);
    }

    @Override
    public void onSurfaceChanged(javax.microedition.khronos.opengles.GL10 gl, int width, int height) {
        GLES20.glClearColor(0, 0, 0, 1);
        surfaceWidth = width;
        surfaceHeight = height;

        // Pausing means the first stage-3 frame after the resize is cleared and reported as
        // skipped rather than rendered with stale sizes.
        host.setPreviewing(false);
        host.onDrawStart();
        setPaused(true);
        updateSize();
        host.onDrawEnd();
        // Players and the camera target are applied later, inside drawFrame, not from this
        // callback.
        playersPending = true;
        cameraTargetDirty = true;
    }

    private void initPlayers() {
        if (host.getMediaPlayers() != null) {
            initPlayer(host.getMediaPlayers());
        }
    }

    /**
     * Swaps the encode size for rotations that are not a multiple of 180: encode 1280x720 at
     * rotation 90 gives width 720 and height 1280, while rotation 0 keeps 1280x720.
     */
    public void updateSize() {
        synchronized (lock) {
            VideoConfig videoConfig = host.getPreviewSize();
            int rotation = host.getDisplayRotation();

            // Stage 3 falls back to 2 so that the next frame reconfigures the native side with the
            // new sizes; stage 1 is left alone.
            if (stage > 2) {
                stage = 2;
            }

            if (rotation % 180 != 0) {
                width = videoConfig.getEncodeHeight();
                height = videoConfig.getEncodeWidth();
            } else {
                width = videoConfig.getEncodeWidth();
                height = videoConfig.getEncodeHeight();
            }

            if (stage >= 2) {
                stage = 2;
            }
            notifyHost(this, 1);
        }
    }


    @Override
    public void onSurfaceDestroyed(javax.microedition.khronos.opengles.GL10 gl) {
        // The host is told first, and the frame listener is removed before the SurfaceTexture is
        // released, so no callback reaches a released texture.
        host.onRendererReleased(this);
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        release();
        if (alienMaskBmp != null){
            if (!alienMaskBmp.isRecycled()){
                alienMaskBmp.recycle();
            }
            alienMaskBmp = null;
        }
    }

    /**
     * Acts as a one-shot flag: a stage-3 frame that finds it set clears the screen, reports
     * onDrawSkipped and resets it to false.
     */
    public boolean paused = false;

    public void setPaused(boolean paused) {
        // Resetting the counter re-arms the frame skip used when needsFrameSkip is set.
        skippedFrames = 0;
        this.paused = paused;
    }

    /**
     * The last bitmap handed to the native side; it is recycled only when a different, unrecycled
     * bitmap replaces it.
     */
    private Bitmap customFrameBmp = null;
    private boolean ready = true;
    /**
     * Posted to the main looper on each stage-3 frame that has no preview callback; a missing
     * customData or a missing or recycled bitmap becomes a clear message instead of a set message.
     */
    private Runnable frameBmpFetcher = new Runnable() {
        @Override
        public void run() {
            if (customData != null) {
                Bitmap bitmap = customData.getBmp();
                if (bitmap != null && !bitmap.isRecycled()) {
                    if (customFrameBmp != null && customFrameBmp != bitmap && !customFrameBmp.isRecycled()) {
                        customFrameBmp.recycle();
                    }
                    // The message carries the new bitmap before customFrameBmp points at it, so
                    // the next fetch compares against this one.
                    handler.obtainMessage(MSG_SET_CUSTOM_FRAME, bitmap).sendToTarget();
                    customFrameBmp = bitmap;
                }else {
                    handler.obtainMessage(MSG_CLEAR_CUSTOM_FRAME).sendToTarget();
                }
            }else {
                handler.obtainMessage(MSG_CLEAR_CUSTOM_FRAME).sendToTarget();
            }
        }
    };

    public boolean customFrameSet = false;

    private final int MSG_SET_CUSTOM_FRAME = 0x38;
    private final int MSG_CLEAR_CUSTOM_FRAME = 0x39;
    /**
     * Messages run on the main thread, and the native custom-frame call is made under this
     * renderer's monitor, which is separate from lock.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_SET_CUSTOM_FRAME: {
                    synchronized (GL2Renderer.this) {
                        Bitmap bitmap = (Bitmap) msg.obj;
                        initilizeCustomFrameBmp(bitmap);
                        if (!customFrameSet) {
                            customFrameSet = true;
                        }
                    }

                    break;
                }

                case MSG_CLEAR_CUSTOM_FRAME: {
                    synchronized (GL2Renderer.this) {
                        if (customFrameSet) {
                            customFrameSet = false;
                        }
                        initilizeCustomFrameBmp(null);
                    }
                    break;
                }
            }
            // Removes fetcher runs that were queued while this message waited, so a backlog
            // collapses into the fetch already handled.
            handler.removeCallbacks(frameBmpFetcher);
        }
    };

    private boolean initialized = true;
    /**
     * 0 until onSurfaceCreated, which the default branch ignores; then 1 samples the callback, 2
     * waits for sizes and configures, and 3 renders.
     */
    private int stage;
    boolean frontFacing;
    private final Object lock = new Object();
    int surfaceWidth, surfaceHeight;//surface size
    /**
     * Encode size already oriented for the display rotation; -1 after resetSize.
     */
    int width, height;
    private ICustomData customData;
    private RendererHost host;
    /**
     * One object is reused for every frame, so the host receives the same instance each time with
     * its fields overwritten.
     */
    private RenderFrame renderParams = new RenderFrame();

    @Override
    public void onDrawFrame(javax.microedition.khronos.opengles.GL10 gl) {
        drawFrame();
    }

    private boolean cameraTargetDirty = false;

    public void markCameraTargetDirty() {
        cameraTargetDirty = true;
    }

    private boolean playersPending = false;

    public void markPlayersDirty() {
        playersPending = true;
    }

    private int skippedFrames = 0;
    private boolean needsFrameSkip = true;
    private boolean supportsEglContext = true;
    private boolean hasPreviewCallback = false;
    private String alienMaskPath;
    private Bitmap alienMaskBmp;

    /**
     * The camera target is sent to the native side only when marked dirty, while its offset is
     * sent on every frame.
     */
    @SuppressLint("NewApi")
    private void drawFrame() {

        if (cameraTargetDirty) {
            cameraTargetDirty = false;
            RectF cameraTarget = host.getCameraTarget();
            if (cameraTarget != null) {
                setCameraTarget(true, cameraTarget.left, cameraTarget.top, cameraTarget.right, cameraTarget.bottom);
            } else {
                setCameraTarget(false, 0, 0, 0, 0);
            }
        }
        setCameraTargetOffset(host.getCameraTargetOffset());

        if (playersPending) {
            playersPending = false;
            initPlayers();
        }

        switch (stage) {
            case 1:
                stage = 2;
                // hasPreviewCallback is only sampled here, so stage 3 uses the value captured when
                // the stage machine last restarted.
                hasPreviewCallback = host.getCallback() != null;
                break;
            case 2:
                // Waits without drawing until all four sizes are positive, for example after
                // resetSize sets width to -1.
                if (width > 0 && height > 0 && surfaceWidth > 0 && surfaceHeight > 0) {
                    synchronized (lock) {
                        int rotation = host.getDisplayRotation();

                        // VideoConfig packs the surface size, encode size and facing into the int
                        // array the native configuration reads; the display rotation goes in the
                        // second argument.
                        VideoConfig result = new VideoConfig();
                        result.setSize(surfaceWidth, surfaceHeight);
                        result.setEncodeSize(width, height);
                        result.setFrontCamera(frontFacing);
                        RecorderManager.RecordSize recordSize = host.getRecordSize();
                        initilizeConfiguration(result.getValues(), rotation, recordSize.width, recordSize.height);

                        GLES20.glClearColor(0, 0, 0, 1);
                        stage = 3;
                        host.setPreviewing(false);
                        // With a callback present the renderer pauses, so the first stage-3 frame
                        // only clears the screen and calls onDrawSkipped.
                        if (host.getCallback() != null) {
                            setPaused(true);
                        }
                    }
                }
                break;
            case 3:
                // Event 0 is sent on every stage-3 frame, while event 1 marks texture creation and
                // size changes.
                notifyHost(this, 0);
                if (surfaceTexture != null) {
                    // The host's lock is held while the camera frame is latched into the texture.
                    synchronized (host.getLock()) {
                        surfaceTexture.updateTexImage();
                    }

                    if (!host.isReleased()) {
                        if (!paused && !host.isPaused()) {
                            surfaceTexture.getTransformMatrix(transformMatrix);

                            renderParams.transformMatrix = transformMatrix;
                            renderParams.filterIds = filterIds;
                            renderParams.lookupIds = lookupIds;
                            renderParams.intensity = intensity;

                            if (hasPreviewCallback) {
                                int newTexId = host.getCallback().onDrawFrame(textureId, transformMatrix, 1);
                                // A different id from the callback is rendered as the frame
                                // texture; returning the camera texture id sends 0 instead, and
                                // both cases use frameType 0.
                                if (newTexId != textureId) {
                                    renderParams.frameTextureId = newTexId;
                                    renderParams.frameType = 0;
                                } else {
                                    renderParams.frameTextureId = 0;
                                    newTexId = 0;
                                    renderParams.frameType = 0;
                                }

                                renderPreivewData(filterIds, renderParams.lookupIds, renderParams.intensity, renderParams.transformMatrix, host.getMirrorMode(), newTexId, 0, host.getMaskMatrix());
                            } else {
                                // Without a callback the frame fetch is queued on the main thread,
                                // the face bitmap is drawn, and the RenderFrame is tagged
                                // frameType 1.
                                handler.post(frameBmpFetcher);
                                renderFrameFace(host.getFaceBitmap());
                                renderPreivewData(filterIds, renderParams.lookupIds, renderParams.intensity, renderParams.transformMatrix, host.getMirrorMode(), 0, 0, host.getMaskMatrix());
                                renderParams.frameTextureId = 0;
                                renderParams.frameType = 1;
                            }
                            renderParams.renderer = this;
                            if (supportsEglContext) {
                                if (hasPreviewCallback) {
                                    // Only the callback path skips frames: skippedFrames goes from
                                    // 0 to 1 on the first frame after setPaused, and later frames
                                    // reach the host.
                                    if (needsFrameSkip) {
                                        if (skippedFrames < 1) {
                                            skippedFrames++;
                                        } else {
                                            host.onFrameRendered(this, EGL14.eglGetCurrentContext(), surfaceTexture, renderParams);
                                        }
                                    } else {
                                        host.onFrameRendered(this, EGL14.eglGetCurrentContext(), surfaceTexture, renderParams);
                                    }
                                } else {
                                    host.onFrameRendered(this, EGL14.eglGetCurrentContext(), surfaceTexture, renderParams);
                                }
                            }
                        } else {
                            // A paused frame is drawn as nothing, and the renderer unpauses so the
                            // next frame renders normally.
                            GLES20.glClearColor(0, 0, 0, 1);
                            GLES20.glFlush();
                            GLES20.glFinish();
                            renderFrameFace(null);
                            host.onDrawSkipped();
                            setPaused(false);
                        }
                    } else {
                        // Once the host reports being released, every frame stays paused and is
                        // only cleared.
                        setPaused(true);
                        GLES20.glClearColor(0, 0, 0, 1);
                        GLES20.glFlush();
                        GLES20.glFinish();
                    }
                }
                break;
            default:
        }
    }

    /**
     * Draws a RenderFrame again using the host's current mirror mode and mask matrix; null input
     * is ignored.
     */
    void renderFrame(RenderFrame renderParams) {
        if (renderParams != null) {
            renderPreivewData(renderParams.filterIds, renderParams.lookupIds, renderParams.intensity, renderParams.transformMatrix, host.getMirrorMode(), renderParams.frameTextureId, renderParams.frameType, host.getMaskMatrix());
        }
    }

    /**
     * Entries are named "<id>-<rest>", e.g. "12-warm" gives id 12 loaded from "filter/12-warm";
     * entries without a numeric prefix are silently skipped, and only the first registered entry
     * passes true.
     */
    private void initFilters() {

        try {
            String[] filters = host.getFilterPaths();
            if (filters != null && filters.length > 0) {
                boolean first = true;
                for (String f : filters) {
                    try {
                        String[] ss = f.split("-");
                        if (ss.length > 0) {
                            int id = Integer.parseInt(ss[0]);
                            host.registerFilter(id,first);
                            first = false;
                            loadFilter(id, "filter/" + f);
                        }
                    } catch (Exception e) {


                    }
                }
            } else {
                // An empty or missing list makes the host drop its registered filters.
                host.clearFilters();
            }
        } catch (IOException e) {
        }

        // Map keys are parsed as decimal ids and the values are used as stream paths; this parse
        // has no try block around it.
        Map<String, String> filterMap = host.getFilterMap();
        if (filterMap != null) {
            for (String key : filterMap.keySet()) {
                loadFilter(Integer.parseInt(key), filterMap.get(key));
            }
        }

        if (lookupIds != null)
            lookupIds[0] = 0;

        // Ids of 256 or more in slot 0 mark the lookup filter, whose image is reloaded from the
        // last loaded path; before any lookup has loaded the path is null and nothing happens.
        if (filterIds != null && filterIds[0] >= 256) {
            LogUtil.i(TAG, "initializeAllFilters: " + Arrays.toString(filterIds) + "   " + lookupPath);
            loadLookup(lookupPath);
        }
    }

    /**
     * Reads the whole stream with a single read sized by available(); it returns true only when an
     * exception is thrown, and a native failure is just logged.
     */
    private boolean loadFilter(int id, String path) {
        try {
            InputStream is = host.openFilterStream(path);
            byte[] data = new byte[is.available()];
            is.read(data);
            is.close();
            int nRet = initilizeFilter(id, data);
            if (nRet < 0) {
                LogUtil.e(TAG, "Initilize camera filter failed!");
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Set only after a lookup file has been found and decoded.
     */
    private String lookupPath;
    /**
     * Pixels are copied into a width*height*4 byte array, e.g. 512x512 gives 1,048,576 bytes; a
     * missing file returns false without loading, and any exception returns true.
     */
    private boolean loadLookup(int id, String path) {
        try {

            if (!TextUtils.isEmpty(path) && FileUtils.isExist(path)) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                ByteBuffer buffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
                bitmap.copyPixelsToBuffer(buffer);
                bitmap.recycle();
                byte[] data = buffer.array();
                lookupPath = path;
                int nRet = initilizeFilterLookup(id, data);
                if (nRet < 0) {
                    LogUtil.e(TAG, "initializeFilterLookup camera filter failed!");
                }
                buffer.clear();
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    // 256 is the id of the lookup filter
    private boolean loadLookup(String path) {
        return loadLookup(256, path);
    }

    /**
     * Returns the texture id that onSurfaceCreated wraps in the SurfaceTexture.
     */
    private native int initilize();

    private native int setCameraTarget(boolean enable, float x, float y, float width, float height);

    private native void setCameraTargetOffset(float offset);

    /**
     * Called once per entry into stage 3, with the packed config, the display rotation and the
     * record size.
     */
    private native int initilizeConfiguration(int[] data, int watermarkValue, int cameraPreviewWidth, int cameraPreviewHeight);

    public native void initilizeCustomFrameBmp(Bitmap bmp);

    public native void initilizeAlienMaskBmp(Bitmap bmp);

    public native void renderFrameFace(Bitmap bmp);

    public native void renderOSD(Bitmap bmp, int left, int top);

    private native int initilizeFilter(int id, byte[] byArrData);

    private native int initilizeFilterLookup(int id, byte[] bmpdata);

    /**
     * Called for each rendered frame from drawFrame and again from renderFrame.
     */
    private native int renderPreivewData(
            int[] filterIds,
            int[] lookupIds,
            double intensity,
            float[] matrix,
            int flipmode,
            int textureId,
            int watermarkId,
            float[] alienTxtMatrix
    );

    private native int initPlayer(RdMediaPlayer[] arrayPlayer);

    private native void setFacingFrontCamera(boolean isFrontCamera, int rotateAngler);

    /**
     * Called from onSurfaceDestroyed after the SurfaceTexture has been released.
     */
    native void release();

    // Host represents the facilities provided by the caller.
    interface RendererHost {
        boolean isBeautifyEnabled();
        VideoConfig getPreviewSize();
        RecorderManager.RecordSize getRecordSize();
        boolean isPaused();
        RdMediaPlayer[] getMediaPlayers();
        int getDisplayRotation();
        RectF getCameraTarget();
        float getCameraTargetOffset();
        /**
         * The monitor held around updateTexImage on each stage-3 frame.
         */
        Object getLock();
        boolean isReleased();
        IRecorderTextureCallBack getCallback();
        Bitmap getFaceBitmap();
        void setPreviewing(boolean previewing);
        void onDrawStart();
        void onDrawSkipped();
        void onDrawEnd();
        void onPreviewStarted();
        void onSurfaceTextureCreated(GL2Renderer glRenderer, SurfaceTexture st, EGLContext eglContext, int texId);
        void onFrameRendered(GL2Renderer glRenderer, EGLContext eglContext, SurfaceTexture st, RenderFrame renderFrame);
        void onRendererReleased(GL2Renderer glRenderer);
        /**
         * Receives event 1 on texture creation and size updates, and event 0 on each stage-3
         * frame.
         */
        void onRendererStateChanged(GL2Renderer glRenderer, int event);
        int getMirrorMode();
        float[] getMaskMatrix();
        /**
         * Opened with "filter/<name>" for listed filters and with the raw value for map entries.
         */
        InputStream openFilterStream(String path) throws IOException;
        Map<String, String> getFilterMap();
        String[] getFilterPaths() throws IOException;
        void clearFilters();
        /**
         * The returned list is not used by initFilters.
         */
        List<String> registerFilter(int id, boolean allocateIds);
    }
}
