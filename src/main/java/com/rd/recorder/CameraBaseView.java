package com.rd.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.AudioFilter;
import com.rd.recorder.api.RecorderCore;
import com.rd.recorder.config.AudioConfig;
import com.rd.recorder.config.VideoConfig;
import com.rd.recorder.utils.CameraHelper;
import com.rd.recorder.utils.LogWriter;
import com.rd.recorder.utils.PathUtils;

import java.io.IOException;
import java.util.List;

abstract class CameraBaseView extends FrameLayout implements Handler.Callback {

    /**
     * The preview params used while recording.
     */
    private VideoConfig previewParams;
    /**
     * The opened camera.
     */
    protected Camera camera;
    /**
     * The id of the camera to open.
     */
    protected int cameraId;
    /**
     * <code>true</code> once the recorder has started.
     */
    protected boolean recordingStarted;
    /**
     * The current Video recorder instance.
     */
    protected final Recorder recorder;
    /**
     * The current color effect.
     */
    private String colorEffect = "none";
    /**
     * The output path.
     */
    protected String outputPath = "";
    /**
     * Receives the messages of the recorder.
     */
    private Handler callbackHandler;
    /**
     * The OSD View.
     */
    View osdView;
    /**
     * The OSD builder in use.
     */
    protected OSDBuilder osdBuilder;
    /**
     * The orientation offset to apply.
     */
    protected int rotationOffset = 0;
    /**
     * The current Camera zoom handler instance.
     */
    protected ICameraZoomHandler zoomHandler;
    /**
     * The default preview size.
     */
    private int[] defaultPreviewSize = null;
    protected ICustomData customData;
    protected boolean ready = true;
    /**
     * <code>true</code> to start the audio thread and the OSD updates when recording.
     */
    protected boolean audioRecording = false;
    protected int displayOrientation = 90;
    private FaceDetectionCallback faceCallback;
    /**
     * <code>true</code> when this view is a {@link CameraTextureView}.
     */
    private boolean useTextureView = true;

    protected abstract void setCustomData(ICustomData data);

    protected abstract void onInit();

    protected abstract void onRefresh();

    public abstract boolean switchCamera();

    public abstract void setFilterId(String id);

    /**
     * Stops the preview, applies the configuration again and restarts it.
     */
    public abstract void restartPreview();

    /**
     * Captures the next drawn frame as the photo set by {@link #setPhotoPath(String)}.
     */
    protected abstract void prepareSnapshot();

    public boolean isSwapped() {
        if (getOrientationDegree() % 180 != 0) {
            return true;
        }
        return false;
    }

    /**
     * @hide
     * @see OSDBuilder#onOriChange(View)
     */
    public void onOrientationChange() {
        if (osdBuilder != null) {
            osdBuilder.onOriChange(osdView);
        }
    }

    /**
     * Refresh views display.
     */
    public void refreshDisplay() {
        if (osdBuilder != null) {
            osdBuilder.relayout(osdView, isSwapped());
        }
        if (osdUpdater != null) {
            osdUpdater.updateParams();
        }
    }

    /**
     * @return the expected record size.
     */
    protected abstract RecorderManager.RecordSize getRecordSize();

    /**
     * Refreshes the OSD and the face helper.
     */
    protected Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshDisplay();
            updateFaceHelper();
        }
    };

    /**
     * Whether auto focus is enabled while previewing or while recording.
     */
    private boolean autoFocusAny = false;
    private boolean autoFocusEnabled = false;
    private boolean autoFocusRecording = false;

    /**
     * Creates the view and reads the focus and camera options of the recorder configuration.
     */
    public CameraBaseView(Context context) {
        super(context);
        // Transparent background.
        setBackgroundColor(0);
        bringToFront();
        useTextureView = this instanceof CameraTextureView;
        if (RecorderManager.getInstance().orientationEnabled) {
            orientationListener = new OrientationListener(context.getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL);
        }
        autoFocusEnabled = RecorderManager.getInstance().getConfig().isEnableAutoFocus();
        autoFocusRecording = RecorderManager.getInstance().getConfig().isEnableAutoFocusRecording();
        autoFocusAny = autoFocusEnabled || autoFocusRecording;
        recordPending = false;
        faceHandler = new FaceMessageHandler();
        // Default preview size, used when preparePreview() falls back after an error.
        if (useTextureView) {
            defaultPreviewSize = new int[]{1280, 720};
        } else {
            defaultPreviewSize = new int[]{640, 480};
        }
        callbackHandler = new Handler(this);
        recorder = new Recorder(context, RecorderCore.RECORDER_SOURCE_TYPE_CAMERA, callbackHandler);
        faceCallback = new FaceDetectionCallback(faceHandler);
        // The front camera is chosen only when more than one camera exists and the configuration
        // enables it.
        if (getCameraCount() > 1) {
            if (RecorderManager.getInstance().getConfig().isEnableFront()) {
                cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            } else {
                cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            }
        } else {
            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
    }

    protected FaceMessageHandler faceHandler = null;
    /**
     * The face bitmap created from the last detected faces.
     */
    protected Bitmap faceBitmap = null;
    private FaceDetectRunnable faceRunnable;

    /**
     * Clears the face detection state.
     *
     * @see FaceHelper#clear()
     */
    public void clearFaces() {
        FaceHelper.clear();
    }

    class FaceMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Message 501 carries a Camera.Face[] array. Faces that arrive before
            // startFaceDetection() has created faceRunnable are dropped.
            switch (msg.what) {
                case 501://Handle face detected callback.
                    Camera.Face[] arrays = (Camera.Face[]) msg.obj;
                    if (faceRunnable != null) {
                        faceRunnable.setFaces(arrays);
                        // Removing and reposting merges bursts of detections: only the latest face
                        // array is turned into a bitmap.
                        removeCallbacks(faceRunnable);
                        post(faceRunnable);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    private class FaceDetectRunnable implements Runnable {

        Camera.Face[] faces;

        public void setFaces(Camera.Face[] faces) {
            this.faces = faces;
        }

        @Override
        public void run() {
            // Runs on the looper of faceHandler, which was created in the view constructor.
            faceBitmap = FaceHelper.createFaceBitmap(faces);
        }
    }

    /**
     * To zoom the preview camera.
     *
     * @param zoomHandler the zoom handler
     */
    public void setZoomHandler(ICameraZoomHandler zoomHandler) {
        this.zoomHandler = zoomHandler;
    }

    /**
     * @return <code>true</code> the recorder is working.
     */
    public boolean isRecording() {
        if (recorder == null) {
            return false;
        }
        return recorder.isRecording();
    }

    /**
     * @return <code>true</code> while the audio thread runs, else whether the recorder is preparing.
     */
    public boolean isAudioBusy() {
        if (audioThread != null) {
            return audioThread.isRunning();
        }
        if (recorder == null) {
            return false;
        }
        return recorder.isPreparing();
    }

    public boolean isRecorderPaused() {
        if (recorder == null) {
            return false;
        }
        return recorder.isPaused();
    }

    /**
     * Subclass resolved.
     */
    protected abstract void setBeautify(boolean beautify);

    /**
     * @return the preview params, loaded from the configuration when not set.
     */
    protected VideoConfig getRecordParams() {
        if (previewParams == null) {
            previewParams = RecorderManager.getInstance().getConfig().getVideoConfig();
        }
        return previewParams;
    }

    /**
     * Drops the preview params so that they are loaded again.
     */
    void resetRecordParams() {
        previewParams = null;
    }

    @TargetApi(9)
    public int getCameraCount() {
        // Devices failing this check are treated as having a single camera.
        if (CoreUtils.hasFroyo()) {
            return android.hardware.Camera.getNumberOfCameras();
        }
        return 1;
    }

    /**
     * Opens the camera and applies the recorder settings.
     */
    protected void openCamera() {
        try {
            // Cleared so that getRecordParams() reloads the configuration for the new camera.
            previewParams = null;
            if (CoreUtils.hasFroyo()) {
                camera = android.hardware.Camera.open(cameraId);
            } else {
                camera = android.hardware.Camera.open();
            }
            // Parameters are applied before the preview starts, and zoom is set up only once the
            // preview is running.
            configureRecorder();
            startPreview();
            if (zoomHandler != null) {
                zoomHandler.setMainCamera(camera);
                zoomHandler.initializeZoom();
            }
        } catch (Exception e) {
            // Any failure leaves camera null and reports error -2. The other camera methods check
            // for null.
            camera = null;
            RecorderManager.getInstance().reportCameraError(getContext(), 0, new RecorderStateException(-2, e.getMessage()));
        }
    }

    protected abstract void onPreviewStart();

    /**
     * Attach current camera to preview layers.
     */
    protected abstract void startPreview() throws IOException;

    /**
     * Prepares the preview and passes the camera settings to the recorder.
     */
    protected void configureRecorder() {
        // preparePreview() must run first, because it picks the preview size and front flag that
        // are copied into the encode settings below.
        preparePreview();
        setCameraParameters();
        VideoConfig source = getRecordParams();
        // getRecordParams() returns the same cached object both times. The lines below therefore
        // change the preview params in place: the encode size takes the preview size, and the
        // frame rate is capped at 30 (60 becomes 30, 25 stays 25).
        VideoConfig dest = getRecordParams();
        dest.setEncodeSize(source.getPreviewWidth(), source.getPreviewHeight(), false);
        dest.setFrontCamera(source.isFrontCamera());
        dest.setFrameRate(Math.min(30, dest.getFrameRate()));
        dest.setVideoSize(source.getVideoWidth(), dest.getVideoHeight());
        recorder.setVideoConfig(dest);
        recorder.enableHWEncode(RecorderManager.getInstance().getConfig().isEnableHW());
        recorder.setAudioConfig(RecorderManager.getInstance().getConfig().getAudioConfig());
        recorder.setOrientation(getOrientationDegree());
    }

    protected void preparePreview() {
        VideoConfig expectedPreview = getRecordParams();
        int width = defaultPreviewSize[0];
        int height = defaultPreviewSize[1];
        try {
            Camera.Parameters param = camera.getParameters();
            param.setRecordingHint(RecorderManager.getInstance().getConfig().isEnableRecordingHint());
            Camera.Size size = null;
            // The low-preview path forces a 640-wide size from findPreviewSize(). The other path
            // fits the configured preview size to the nearest supported one.
            if (RecorderManager.getInstance().getConfig().isEnableLowPreview() || RecorderManager.getInstance().isDeviceLowBeautifyEnabled()) {
                size = findPreviewSize(camera, param.getSupportedPreviewSizes());
                if (size != null) {
                    param.setPreviewSize(size.width, size.height);
                    expectedPreview.setPreviewSize(size.width, size.height);
                } else {
                    param.setPreviewSize(width, height);
                    expectedPreview.setPreviewSize(width, height);
                }
            } else {
                size = camera.new Size(expectedPreview.getPreviewWidth(), expectedPreview.getPreviewHeight());
                CameraHelper.fitPreviewSize(size, param.getSupportedPreviewSizes());
                expectedPreview.setPreviewSize(size.width, size.height);
                param.setPreviewSize(expectedPreview.getPreviewWidth(), expectedPreview.getPreviewHeight());
            }
            camera.setParameters(param);
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.writeLog(toString() + "preparePreview-Exception" + e.getMessage() + "..");
            LogUtil.e("CameraCoderBaseView", "preparePreview->" + e.getMessage() + "..");
            // Fallback after any failure: restart from the default size (1280x720 for texture
            // views, 640x480 otherwise). An exception thrown here reaches openCamera(), which
            // reports it.
            Camera.Size size = camera.new Size(width, height);
            Camera.Parameters param = camera.getParameters();
            param.setRecordingHint(RecorderManager.getInstance().getConfig().isEnableRecordingHint());
            if (RecorderManager.getInstance().getConfig().isEnableLowPreview() || RecorderManager.getInstance().isDeviceLowBeautifyEnabled()) {
                Camera.Size bestSize = findPreviewSize(camera, param.getSupportedPreviewSizes());
                if (bestSize != null) {
                    param.setPreviewSize(bestSize.width, bestSize.height);
                    expectedPreview.setPreviewSize(bestSize.width, bestSize.height);
                } else {
                    CameraHelper.fitPreviewSize(size, param.getSupportedPreviewSizes());
                    param.setPreviewSize(size.width, size.height);
                    expectedPreview.setPreviewSize(size.width, size.height);
                }
            } else {
                CameraHelper.fitPreviewSize(size, param.getSupportedPreviewSizes());
                param.setPreviewSize(size.width, size.height);
                expectedPreview.setPreviewSize(size.width, size.height);
            }
            camera.setParameters(param);
        }
        // The front flag comes from the camera's facing, not from the configuration. Devices
        // failing the hasFroyo check are always treated as back-facing.
        if (CoreUtils.hasFroyo()) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(cameraId, info);
            expectedPreview.setFrontCamera(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            expectedPreview.setFrontCamera(false);
        }
        setBeautify(RecorderManager.getInstance().getConfig().isEnableBeautify());
        RecorderManager.getInstance().onPreviewPrepared();
    }

    /**
     * Notifies the recorder manager that the preview was prepared.
     */
    protected Runnable previewPreparedRunnable = new Runnable() {
        @Override
        public void run() {
            RecorderManager.getInstance().onPreviewPrepared();
        }
    };

    /**
     * @return 640x360 when the camera supports it, else 640x480.
     */
    static Camera.Size findPreviewSize(Camera camera, List<Camera.Size> sizes) {
        // Never returns null. The width is always 640, and the height becomes 360 only when a
        // supported size is exactly 640x360, otherwise 480. The camera argument is used only to
        // build the Size.
        int size = sizes.size();
        Camera.Size itemSize = camera.new Size(640, 480);
        for (int i = 0; i < size; i++) {
            Camera.Size s = sizes.get(i);
            if (s.width == 640 && s.height == 360) {
                itemSize.height = s.height;
                break;
            }
        }
        return itemSize;
    }

    /**
     * Starts face detection.
     */
    Runnable startFaceRunnable = new Runnable() {
        @Override
        public void run() {
            startFaceDetection();
        }
    };

    /**
     * Whether face detection has been started successfully.
     */
    protected boolean faceDetectionActive = false;

    public boolean isFaceDetectionActive() {
        return faceDetectionActive;
    }

    public void updateFaceHelper() {
        VideoConfig params = getRecordParams();
        // At 90 or 270 degrees the face helper gets the preview size turned. For example, a
        // 1280x720 preview is passed as 720 by 1280.
        if (getCameraRotation() % 180 != 0) {
            FaceHelper.setup(getContext(), cameraId, getOrientationDegree(), params.getPreviewHeight(), params.getPreviewWidth());
        } else {
            FaceHelper.setup(getContext(), cameraId, getOrientationDegree(), params.getPreviewWidth(), params.getPreviewHeight());
        }
    }

    public boolean startFaceDetection() {
        try {
            if (camera != null) {
                updateFaceHelper();
                // Detection starts only once. Later calls only refresh the face helper setup and
                // return the current active flag.
                if (!faceDetecting) {
                    try {
                        camera.setFaceDetectionListener(faceCallback);
                        camera.startFaceDetection();
                        faceDetecting = true;
                        faceDetectionActive = true;
                        faceRunnable = new FaceDetectRunnable();
                    } catch (Exception e) {
                        e.printStackTrace();
                        faceDetecting = false;
                        faceDetectionActive = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            faceDetecting = false;
            faceDetectionActive = false;
        }
        return faceDetectionActive;
    }

    private boolean faceDetecting = false;

    protected boolean stopFaceDetection() {
        // The camera is touched only if detection was started. The flags and face state are
        // cleared in every case.
        if (camera != null && faceDetecting && faceDetectionActive) {
            try {
                camera.stopFaceDetection();
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera.setFaceDetectionListener(null);
        }
        faceDetecting = false;
        faceDetectionActive = false;
        releaseFaceResources();
        clearFaces();
        return true;
    }

    protected abstract void releaseFaceResources();

    public boolean isFaceDetectionStarted() {
        return faceDetecting;
    }

    /**
     * @return The record status. -1 for no recorder. -2 for not recording. -3 for paused.
     * @see Recorder#getStatus()
     */
    public int getRecordStatus() {
        if (recorder == null) {
            return -1;
        }
        if (!recorder.isRecording()) {
            return -2;
        }
        if (recorder.isPaused()) {
            return -3;
        }
        return recorder.getStatus();
    }

    /**
     * @return The record duration while paused. -1 for no recorder. -2 for not recording. -3 for not paused.
     * @see Recorder#getDuration()
     */
    public int getRecordDuration() {
        if (recorder == null) {
            return -1;
        }
        if (!recorder.isRecording()) {
            return -2;
        }
        if (!recorder.isPaused()) {
            return -3;
        }
        return recorder.getDuration();
    }

    /**
     * To start the video record.
     *
     * @param type       the record type, 1 for live streaming.
     * @param livePath   the live url, it must start with "rtmp" for live streaming.
     * @param path       the output path.
     * @param musicRatio the music volume.
     * @throws RecorderStateException if the recorder is busy, the live url is invalid or there's no network.
     */
    public void startRecord(int type, String livePath, String path, double musicRatio) throws RecorderStateException {
        // The type is stored before the busy checks, so it changes even when this method throws.
        recorder.setRecordType(type);
        if (recorder.isPreparing()) {
            throw new RecorderStateException(-4, "录制准备中..");
        } else if (recorder.isRecording()) {
            throw new RecorderStateException(-4, "录制进行中..");
        }
        if (type == 1 && (TextUtils.isEmpty(livePath) || !livePath.startsWith("rtmp"))) {
            throw new RecorderStateException(-9, "直播地址无效!");
        }
        if (!recordingStarted && !isPrepared()) {
            recordingStarted = false;
        }
        // Live streaming needs a network connection.
        if (type == 1 && CoreUtils.checkNetworkInfo(getContext()) == 0) {
            throw new RecorderStateException(-6, "无网络连接!");
        }
        // Everything that can throw is checked before prepare(), so a rejected call leaves the
        // recorder unprepared.
        recorder.prepare(livePath, path, musicRatio);
        recorder.setOrientation(getOrientationDegree());
        // Marks the recording as pending until the recorder has started.
        recordPending = true;
        // recordPending stays true until MSG_START_RECORD has started the recorder. While it is
        // set, onResume() calls restartRecording() again.
        if (audioRecording) {
            onStartRecording();
            restartRecording();
        }
    }

    /**
     * Called by {@link #startRecord} before the audio thread starts.
     */
    protected abstract void onStartRecording();

    /**
     * Whether a recording was requested but not yet started.
     */
    private boolean recordPending = false;


    /**
     * Starts a pending recording and attaches the OSD.
     */
    public void onResume() {
        // The preview is up: from now on a recording starts its audio thread and the OSD updates.
        audioRecording = true;
        if (recordPending) {
            try {
                restartRecording();
            } catch (RecorderStateException e) {
                e.printStackTrace();
            }
        }
        attachOsd();
    }

    /**
     * Starts the audio thread and the recorder.
     */
    protected void restartRecording() throws RecorderStateException {
        // Does nothing unless audioRecording is set. When a new audio thread is started, the
        // recorder start is queued only after it.
        if (audioRecording) {
            if (recorder != null) {
                recorder.setStopping(false);
                recorder.setAudioRecording(true);
            }
            // A start is queued without a new thread when there is no audio config or an audio
            // thread already exists.
            if (RecorderManager.getInstance().getConfig().getAudioConfig() != null && audioThread == null) {
                try {
                    if (recorder != null) {
                        recorder.setAudioRecording(true);
                    }
                    audioThread = new AudioRecordThread();
                    audioThread.init(RecorderManager.getInstance().getConfig().getAudioConfig());
                    audioThread.startRecording();
                    // Removing first keeps at most one start message queued.
                    recordHandler.removeMessages(MSG_START_RECORD);
                    recordHandler.obtainMessage(MSG_START_RECORD).sendToTarget();
                } catch (Exception e) {
                    // On an audio start failure the recorder is stopped and its audio flag cleared
                    // before error -3 is thrown.
                    recorder.stop(true);
                    audioThread = null;
                    if (recorder != null) {
                        recorder.setAudioRecording(false);
                    }
                    throw new RecorderStateException(-3, "Audio recorder start failed!！", e);
                }
            } else {
                recordHandler.removeMessages(MSG_START_RECORD);
                recordHandler.obtainMessage(MSG_START_RECORD).sendToTarget();
            }
        }
    }

    protected abstract boolean isPrepared();

    protected abstract boolean isRecordSupported();

    /**
     * The start record msg.
     */
    private final int MSG_START_RECORD = 100;
    /**
     * The audio recorder has failed.
     */
    private final int MSG_AUDIO_FAILED = 101;
    /**
     * Built with the default constructor, so messages run on the looper of the thread that created
     * the view.
     */
    private Handler recordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_RECORD:
                    try {
                        recorder.start();
                        // The pending and started flags change only when start() succeeds. A
                        // failure is reported and recordPending stays set.
                        recordPending = false;
                        recordingStarted = true;
                    } catch (RecorderStateException e) {
                        e.printStackTrace();
                        Log.e("CameraCoderBaseView", "startRecord", e);
                        RecorderManager.getInstance().reportRecordError(e);
                    }
                    break;
                case MSG_AUDIO_FAILED:
                    // Marks the recorder as stopping before stop(), then stops and drops the
                    // failed audio thread.
                    recorder.setStopping(true);
                    recorder.setAudioRecording(false);
                    recorder.stop(true);
                    if (audioThread != null) {
                        audioThread.stopRecording();
                    }
                    audioThread = null;
                    RecorderManager.getInstance().reportRecordError(new RecorderStateException(-3, "Audio recorder start failed!"));
                    break;
            }
        }
    };

    protected boolean busy;

    /**
     * @return <code>true</code> when the preview params are set for the front camera.
     * @see #getRecordParams()
     */
    public boolean isFrontCamera() {
        previewParams = getRecordParams();
        return previewParams.isFrontCamera();
    }

    /**
     * Sets the rotation offset, ignored while recording.
     *
     * @see #rotationOffset
     */
    public void setRotationOffset(int rotation) {
        // Offset changes made while recording are ignored, so the orientation passed to prepare()
        // stays in effect for the whole recording.
        if (recorder.isRecording()) {
            return;
        }
        if (rotationOffset != rotation) {
            rotationOffset = rotation;
            if (osdBuilder != null) {
                osdBuilder.layoutOsd(rotationOffset, osdView);
            }
        }
    }

    /**
     * @return the rotation offset plus the camera rotation, modulo 360.
     */
    public int getOrientationDegree() {
        // Example: offset 90 plus camera rotation 270 gives 360 % 360 = 0.
        return (rotationOffset + getCameraRotation()) % 360;
    }

    private AudioRecordThread audioThread;

    /**
     * To stop the video record.
     *
     * @return <code>false</code> if nothing was recording.
     */
    public boolean stopRecord() {
        // The audio thread stops first, and stopRecording() waits for its loop to end, so no audio
        // reaches the recorder after this point.
        if (audioThread != null) {
            audioThread.stopRecording();
            audioThread = null;
        }

        // Stopping is flagged even when nothing is recording.
        recorder.setStopping(true);
        if (!recorder.isRecording()) {
            return false;
        }

        if (camera != null) {
            camera.addCallbackBuffer(null);
        }
        recordingStarted = false;
        return recorder.stop(true);
    }

    /**
     * Resets the zoom state to 0.
     *
     * @return <code>false</code> if the zoom handler failed.
     */
    protected boolean resetZoom() {
        try {
            if (zoomHandler != null) {
                zoomHandler.setZoomState(0);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @return the minimum exposure compensation, 0 without camera.
     */
    int getMinExposure() {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params != null) {
                return params.getMinExposureCompensation();
            }
        }
        return 0;
    }

    int getExposureCompensation() {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params != null) {
                return params.getExposureCompensation();
            }
        }
        return 0;
    }

    /**
     * set exposure compensation.
     *
     * @param value
     * @return always <code>false</code>
     */
    boolean setExposureCompensation(int value) {
        if (camera != null) {
            RecorderManager.getInstance().getConfig().setExposureCompensation(value);
            CameraHelper.setExposure(camera, value);
        }
        return false;
    }

    int getMaxExposure() {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params != null) {
                return params.getMaxExposureCompensation();
            }
        }
        return 0;
    }

    /**
     * Applies the default camera parameters.
     *
     * @hide
     */
    @SuppressLint("NewApi")
    protected boolean setCameraParameters() {
        if (camera == null) {
            LogUtil.i("CameraCoderBaseView", "The Camera is closed the time!");
            return false;
        }
        try {
            Camera.Parameters param = camera.getParameters();
            // Vendor-specific key, written again further down. Unknown keys are passed to the
            // driver as plain strings.
            param.set("max-num-detected-faces-hw", 2);
            CameraHelper.setPreviewFps(param, 30000);
            param.setRecordingHint(RecorderManager.getInstance().getConfig().isEnableRecordingHint());
            List<String> modes = param.getSupportedFocusModes();
            // Auto focus is preferred over continuous video focus. When neither is supported, the
            // focus mode is left unchanged.
            if (CameraHelper.isSupported(Camera.Parameters.FOCUS_MODE_AUTO, modes)) {
                param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            } else if (CameraHelper.isSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, modes)) {
                param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            param.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            // Spot metering is requested only for the front camera, and only if the vendor key
            // lists it.
            if (isFrontCamera()) {
                String auto = param.get("auto-exposure-values");
                if (auto != null && auto.indexOf("spot-metering") >= 0) {
                    param.set("auto-exposure", "spot-metering");
                }
            }
            if (param.isZoomSupported()) {
                if (zoomHandler != null) {
                    param.setZoom(zoomHandler.getZoomValue());
                }
            }
            List<String> colors = param.getSupportedColorEffects();
            if (CameraHelper.isSupported(colorEffect, colors)) {
                param.setColorEffect(colorEffect);
            }
            // As in setFlashOn(), the flash mode is written only when the camera has a torch.
            if (CameraHelper.isSupported(Camera.Parameters.FLASH_MODE_TORCH, param.getSupportedFlashModes())) {
                param.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            }
            param.set("max-num-detected-faces-hw", 2);
            if (RecorderManager.getInstance().getConfig().isToggleVideoStabilization() && param.isVideoStabilizationSupported()) {
                param.setVideoStabilization(true);
            }
            camera.setParameters(param);
            // Reapplies the exposure stored by setExposureCompensation(), so it carries over to a
            // newly opened camera. It comes after the write above, which would overwrite it.
            CameraHelper.setExposure(camera, RecorderManager.getInstance().getConfig().getExposureCompensation());
        } catch (Exception e) {
            LogWriter.writeLog("setCameraParameters->" + e.getMessage() + "..");
            return false;
        }
        return true;
    }

    /**
     * The flash on state.
     */
    private boolean flashOn = false;

    public boolean setFlashOn(boolean isOn) {
        // The flag is kept even without a camera and is applied by setCameraParameters() on the
        // next open. Torch is set now only when supported. The method always returns true.
        flashOn = isOn;
        if (camera != null) {
            Camera.Parameters cp = null;
            try {
                cp = camera.getParameters();
                List<String> modes = cp.getSupportedFlashModes();
                if (CameraHelper.isSupported(Camera.Parameters.FLASH_MODE_TORCH, modes)) {
                    cp.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(cp);
                }
            } catch (Exception e) {
                LogUtil.e("CameraCoderBaseView", "setFlashMode->" + e.getMessage() + "..");
                e.printStackTrace();
            }
        }
        return true;
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    /**
     * Get the supported color effects.
     *
     * @hide
     */
    public abstract List<String> getSupportedEffects();

    /**
     * Set colorEffect to the preview camera.
     *
     * @param colorEffect
     * @hide
     */
    public void setColorEffect(String colorEffect) {
        // Stored and applied again by setCameraParameters() on the next open. An unsupported
        // effect keeps the current one, but the parameters are still written.
        this.colorEffect = colorEffect;
        if (camera != null) {
            try {
                Camera.Parameters cp = camera.getParameters();
                List<String> colors = cp.getSupportedColorEffects();
                if (CameraHelper.isSupported(this.colorEffect, colors)) {
                    LogUtil.i("CameraCoderBaseView", "setColorEffect:" + this.colorEffect);
                    cp.setColorEffect(this.colorEffect);
                }
                camera.setParameters(cp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Focus at center of this view.
     */
    public void focusCenter() {
        focusAt(getWidth() / 2, getHeight() / 2);
    }

    /**
     * Focus at the location of x,y. Points outside the view focus at its center.
     *
     * @param x
     * @param y
     */
    public void focusAt(int x, int y) {
        // Points on the edge, such as x == 0 or x == getWidth(), also focus at the center.
        // Focusing is posted to run on the UI thread.
        if (x <= 0 || x >= getWidth() || y <= 0 || y >= getHeight()) {
            x = getWidth() / 2;
            y = getHeight() / 2;
        }
        final int finalX = x;
        final int finalY = y;
        post(new Runnable() {
            @Override
            public void run() {
                autoFocusAt(finalX, finalY);
            }
        });
    }

    protected void autoFocusAt(float x, float y) {
        if (camera == null) {
            return;
        }
        // The front camera and any focus mode other than auto only clear the photo taking flag.
        // Only auto mode triggers a focus, and its result is ignored.
        if (getRecordParams().isFrontCamera()) {
            photoState.taking = false;
        } else {
            try {
                Camera.Parameters param = camera.getParameters();
                String mode = param.getFocusMode();
                if (mode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, android.hardware.Camera camera) {
                        }
                    });
                } else {
                    photoState.taking = false;
                }
            } catch (Exception e) {
                photoState.taking = false;
            }
        }
    }

    protected abstract void onStopRecording();

    private boolean audioMuted = false;

    public void setAudioMute(boolean mute) {
        audioMuted = mute;
        recorder.setAudioMute(mute);
    }

    /**
     * Unlike setAudioMute(), this leaves audioMuted unchanged, so isAudioMuted() does not reflect
     * it.
     */
    public void setRecorderAudioMute(boolean mute) {
        recorder.setAudioMute(mute);
    }

    protected abstract void releaseRecorder();

    /**
     * Release: stop the audio thread and the recorder, detach the OSD and the orientation listener.
     */
    public void onPause() {
        // Teardown order: the audio thread first, then the recorder, then the subclass resources
        // and pending face work.
        if (audioThread != null) {
            audioThread.stopRecording();
            audioThread = null;
        }
        if (recorder != null) {
            recorder.release();
        }
        releaseRecorder();
        if (faceRunnable != null && faceHandler != null) {
            faceHandler.removeCallbacks(faceRunnable);
            faceRunnable = null;
        }
        removeAllViews();
        // Clearing previewParams stops OsdUpdater.run() and makes getRecordParams() reload the
        // configuration.
        previewParams = null;
        detachOsd();
        CameraLifecycleHub.from(getContext()).release();
        // The listener is created only in the constructor, so after this the view stops tracking
        // orientation.
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
        LogUtil.i("onPause", toString());
    }

    /**
     * Whether the OSD should be shown.
     */
    private boolean osdShown = false;

    /**
     * Set enable state for OSD, if we set OSD key, but do not need to show it in some case.
     *
     * @param value
     * @see #attachOsd()
     * @see #detachOsd()
     * @see #osdShown
     */
    public void setAttached(boolean value) {
        osdShown = value;
        if (osdShown) {
            attachOsd();
        } else {
            detachOsd();
        }
    }

    private boolean osdOwned = true;

    void attachOsd() {
        // Detaching first means only one builder and one updater are active at a time.
        detachOsd();
        osdBuilder = RecorderManager.getInstance().createOSDBuilder(getContext());
        if (osdBuilder != null) {
            osdOwned = true;
        } else {
            // A shared builder from getOSDBuilder() is marked as not owned, so detachOsd() leaves
            // it and its view alive.
            osdOwned = false;
            osdBuilder = RecorderManager.getInstance().getOSDBuilder();
        }
        if (osdBuilder != null) {
            osdBuilder.setUseDeviceRatio(useTextureView);
            osdView = osdBuilder.addOsd(this, isSwapped(), rotationOffset);
            osdUpdater = new OsdUpdater();
            osdBuilder.postOsd(osdUpdater);
        }
    }

    void detachOsd() {
        if (osdBuilder != null) {
            osdBuilder.removeOsd(osdView, this, osdUpdater);
            if (osdOwned) {/** Recycle the builder if we created it.*/
                osdView = null;
                osdBuilder.cleanUp();
                osdBuilder = null;
            }
        }
        // Reset so that the next attach assumes ownership until it learns otherwise.
        osdOwned = true;
        // Clear the OSD image of the recorder.
        if (recorder != null) {
            recorder.updateOSD(null, -1, -1, -1, -1);
        }
    }

    protected boolean previewing = false;

    /**
     * Stops face detection and the preview and releases the camera.
     */
    public void closeCamera() {
        // The queued face start is removed before the camera is released, so it cannot run on a
        // null camera.
        if (faceHandler != null) {
            faceHandler.removeCallbacks(startFaceRunnable);
        }
        if (camera != null) {
            stopFaceDetection();
            camera.setPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);
            // stopPreview() is called only when the subclass has set previewing.
            if (previewing) {
                camera.stopPreview();
                previewing = false;
            }
            camera.release();
            camera = null;
        }
        faceDetecting = false;
    }

    public boolean handleMessage(Message msg) {
        // Message 1 comes through callbackHandler, which was given to the Recorder. The audio
        // thread is stopped only if the recorder is no longer recording.
        if (msg.what == 1) {
            if (!recorder.isRecording() && audioThread != null) {
                audioThread.stopRecording();
                audioThread = null;
            }
            onStopRecording();
            return true;
        }
        return false;
    }

    int sequence = 0;
    /**
     * The OSD view updater.
     */
    private OsdUpdater osdUpdater;

    private class OsdUpdater implements Runnable {
        private Rect rect = new Rect();
        private int width = 0;
        private int height = 0;
        /**
         * The video size, passed to createOsdBitmap().
         */
        private int videoWidth = 1;
        private int videoHeight = 1;
        private VideoConfig videoConfig;

        public OsdUpdater() {
            updateParams();
        }

        private boolean swapped = true;

        /**
         * Reads the current params again.
         */
        public void updateParams() {
            videoConfig = getRecordParams();
            swapped = isSwapped();
            videoWidth = videoConfig.getVideoWidth();
            videoHeight = videoConfig.getVideoHeight();
            // Texture views use the preview size, turned when not swapped. Other views use the
            // view's own size in both cases.
            if (useTextureView) {
                if (swapped) {
                    width = videoConfig.getPreviewWidth();
                    height = videoConfig.getPreviewHeight();
                } else {
                    width = videoConfig.getPreviewHeight();
                    height = videoConfig.getPreviewWidth();
                }
            } else {
                if (swapped) {
                    width = getWidth();
                    height = getHeight();
                } else {
                    width = getWidth();
                    height = getHeight();
                }
            }
        }

        private int[] location = new int[2];
        private RectF bounds = new RectF();

        @Override
        public void run() {
            // Returning here does not reschedule, so updates end after onPause() until attachOsd()
            // starts them again.
            if (osdBuilder == null || previewParams == null) {
                return;
            }
            // Holds the recorder's monitor while the OSD bitmap is built and handed over.
            synchronized (recorder) {
                if (audioRecording) {
                    osdBuilder.refreshOsd(osdView);
                    // The OSD bitmap is sent only while recording and not paused. The view itself
                    // is updated either way.
                    if (recorder.isRecording() && !recorder.isPaused()) {
                        updateParams();
                        rect.set(0, 0, width, height);
                        Bitmap bitmap = osdBuilder.createOsdBitmap(osdView, width, height, videoConfig.getPreviewWidth(), videoConfig.getPreviewHeight(), swapped, videoWidth, videoHeight, bounds);
                        if (bitmap != null) {
                            recorder.updateOSD(bitmap, bounds.left, bounds.top, bounds.right, bounds.bottom);
                        }
                    }
                    // Reschedules every 100 ms, but only while audioRecording is set.
                    osdBuilder.postOsdDelayed(osdView, this, 100L);
                }
            }
        }
    }

    /**
     * @return the camera rotation
     * @hide
     */
    public int getDisplayRotation() {
        return getCameraRotation();
    }

    public int getCameraRotation() {
        return CameraHelper.getCameraRotation(getContext(), cameraId);
    }

    /**
     * The photo params is used photographing.
     */
    protected PhotoState photoState = new PhotoState();

    /**
     * @return the photo output path.
     */
    public String getPhotoPath() {
        synchronized (this) {
            return photoState.photoPath;
        }
    }

    /**
     * Set the photo output path.
     *
     * @param path The file name you want to save as. If it's empty, a path is generated.
     */
    public void setPhotoPath(String path) {
        if (TextUtils.isEmpty(path)) {
            // A null or empty path gets a generated jpg path.
            photoState.photoPath = PathUtils.generatePath("jpg");
        } else {
            photoState.photoPath = path;
        }
    }

    /**
     * Set the photo params. Including width and height, photo quality and mirror.
     *
     * @param width   The photo width.
     * @param height  The photo height.
     * @param quality The photo's quality.
     * @param mirror  Whether mirror photo or not.
     */
    public void setPhotoParams(int width, int height, int quality, boolean mirror) {
        photoState.photoWidth = width;
        photoState.photoHeight = height;
        photoState.photoQuality = quality;
        photoState.mirrored = mirror;
    }

    /**
     * @return <code>true</code> while a photo is being taken.
     */
    public boolean isTakingPhoto() {
        return photoState.taking;
    }

    public void setTakingPhoto(boolean b) {
        this.photoState.taking = b;
    }

    /**
     * @return the photo ready flag.
     */
    public boolean isPhotoReady() {
        return photoState.ready;
    }

    public void setPhotoReady(boolean ready) {
        this.photoState.ready = ready;
    }

    /**
     * @return <code>true</code> we save the photo successful.
     */
    public boolean isPhotoSaved() {
        return photoState.isSaved();
    }

    /**
     * The photo state which has some params for photograph method.
     */
    protected static class PhotoState {
        /**
         * Only saved is guarded by this object's monitor. The other fields are read and written
         * without locking.
         */
        public boolean mirrored = false;
        public boolean ready;
        public boolean taking;
        public int photoQuality = 80;
        public String photoPath;
        private boolean saved = false;
        public int photoWidth = 0;
        public int photoHeight = 0;

        public void setSaved(boolean saved) {
            synchronized (this) {
                this.saved = saved;
            }
        }

        public boolean isSaved() {
            synchronized (this) {
                return this.saved;
            }
        }
    }

    /**
     * @return whether the audio is muted.
     */
    protected boolean isAudioMuted() {
        return audioMuted;
    }

    /**
     * Reads microphone audio and passes it to the recorder.
     */
    protected class AudioRecordThread extends Thread {
        private AudioRecord audioRecord = null;
        private Boolean running = false;
        private int bufferSize = 0;
        private final String THREAD_NAME = "AudioRecordThread";
        private int sampleRate = 44100;
        long startTime = 0;

        private void setRunning(Boolean running) {
            synchronized (this.running) {
                this.running = running;
            }
        }

        private boolean isRunning() {
            synchronized (running) {
                return running;
            }
        }

        public void init(AudioConfig format) {
            int audio_format = AudioFormat.ENCODING_PCM_16BIT;
            // 8 bits per sample selects 8-bit PCM. Any other value uses 16-bit. Capture is always
            // mono from the camcorder source.
            if (format.getBitPerSample() == 8) {
                audio_format = AudioFormat.ENCODING_PCM_8BIT;
            }
            bufferSize = AudioRecord.getMinBufferSize(format.getInSamplerate(), AudioFormat.CHANNEL_IN_MONO, audio_format);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, format.getInSamplerate(), AudioFormat.CHANNEL_IN_MONO, audio_format, bufferSize);
            this.sampleRate = format.getInSamplerate();
        }

        public void startRecording() {
            try {
                // A failed start is only logged. The thread still starts, and its first failed
                // read ends it.
                audioRecord.startRecording();
                startTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // running is set before start(), so the loop condition is already true when run()
            // begins.
            setRunning(true);
            start();
        }

        /**
         * Stops the read loop and waits until run() has returned, however the loop ended. Only
         * after that is the AudioRecord stopped and released, so a read never uses a released
         * instance.
         */
        public void stopRecording() {
            setRunning(false);
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }//wait until the read loop has ended.
            recorder.setAudioReady(false);
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
        }

        long frameCount = 0;

        long elapsedTime = 0;
        long readTime = 0;

        public void run() {
            short[] audioData = new short[bufferSize];
            int readSize = 0;
            recorder.setAudioReady(false);
            frameCount = 0;
            boolean first = true;
            int ignoreFrame = 3;
            while (isRunning()) {
                try {
                    long readStart;
                    long readEnd;
                    if (frameCount == 0) {
                        readStart = System.currentTimeMillis();
                        readSize = audioRecord.read(audioData, 0, bufferSize);
                        readEnd = System.currentTimeMillis();
                        // Converts the time since startRecording() into a sample count. For
                        // example, 200 ms at 44100 Hz gives 200 * 44100 / 1000 = 8820 samples.
                        elapsedTime = (int) (System.currentTimeMillis() - this.startTime) * sampleRate / 1000;
                    } else {
                        readStart = System.currentTimeMillis();
                        readSize = audioRecord.read(audioData, 0, bufferSize);
                        readEnd = System.currentTimeMillis();
                    }
                    // Reads returning faster than half the buffered time skip more starting frames.
                    if (readEnd - readStart < readSize * 1000 / sampleRate / 2) {
                        // Example: 2048 samples at 44100 Hz is 2048 * 1000 / 44100 = 46 ms of
                        // audio in integer math, and half is 23 ms. A read that returns in under
                        // 23 ms raises the skip count from 3 to 5 for the rest of the loop.
                        ignoreFrame = 5;
                    }
                    // A failed read ends the loop. MSG_AUDIO_FAILED is sent only when no frame was
                    // counted yet, so a failure after recording began just stops the audio.
                    if (readSize <= 0) {
                        LogUtil.e(THREAD_NAME, frameCount + "Read PCM data failed! result = " + Integer.toString(readSize));
                        setRunning(false);
                        recorder.setAudioReady(false);
                        if (frameCount == 0) {
                            recordHandler.removeMessages(MSG_AUDIO_FAILED);
                            recordHandler.obtainMessage(MSG_AUDIO_FAILED).sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    recorder.setAudioReady(false);
                    LogWriter.writeLog(toString() + ".exception.audio." + "Read PCM data failed! result = " + Integer.toString(readSize));
                    recordHandler.removeMessages(MSG_AUDIO_FAILED);
                    recordHandler.obtainMessage(MSG_AUDIO_FAILED).sendToTarget();
                }
                // Frames are counted only while the recorder is recording. Frame 0 only sends the
                // started status. Frames 1 up to ignoreFrame - 1 are dropped. With ignoreFrame 3,
                // encoding starts at frame 3, and the first encoded frame marks the audio ready.
                if (recorder.isRecording()) {
                    if (frameCount == 0) {
                        RecorderManager.getInstance().notifyStatus(2, 1, "开始录制");
                    } else if (frameCount >= ignoreFrame && readSize > 0) {
                        if (first) {
                            first = false;
                            recorder.setAudioReady(true);
                        }
                        recorder.audioEncodeAndTransmit(audioData, readSize);
                    }
                    frameCount++;
                }
            }
        }
    }

    /**
     * <code>true</code> mixing audio. <code>false</code> not.
     *
     * @see Recorder#enableMixAudio(boolean)
     */
    public void setMixAudio(boolean mix) {
        if (recorder != null) {
            recorder.enableMixAudio(mix);
        }
    }

    /**
     * @param volume
     * @see Recorder#setVolume(int)
     */
    public void setAudioVolume(int volume) {
        if (recorder != null) {
            recorder.setVolume(volume);
        }
    }

    /**
     * @param filter the audio filter, ignored when null.
     * @see Recorder#setAudioFilter(int)
     */
    public void setAudioFilter(AudioFilter filter) {
        if (recorder != null && filter != null) {
            // The recorder gets the enum ordinal, so reordering the AudioFilter constants changes
            // the value it receives.
            recorder.setAudioFilter(filter.ordinal());
        }
    }

    /**
     * Sets the noise suppression level.
     *
     * @param level the noise suppression level
     * @return <code>true</code> if the recorder accepted the level.
     * @see Recorder#setAudioNsLevel(int)
     */
    public boolean setNoiseSuppression(int level) {
        if (recorder != null) {
            // A negative result from the recorder means the level was rejected.
            return recorder.setAudioNsLevel(level) >= 0;
        }
        return false;
    }

    /**
     * To bind all player.
     */
    public void bindPlayers() {
        RdMediaPlayer[] players = RecorderManager.getInstance().getMediaPlayers();
        if (players != null && recorder != null) {
            recorder.onBind(players);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (autoFocusAny) {
            CameraLifecycleHub.from(getContext()).pause();
            CameraLifecycleHub.from(getContext()).setCallback(null);
        }
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            if (orientationListener != null) {
                orientationListener.enable();
            }

            if (autoFocusAny) {
                // The callback is attached before resume and detached before pause.
                CameraLifecycleHub.from(getContext()).setCallback(lifecycleCallback);
                CameraLifecycleHub.from(getContext()).resume();
            }
        } else {
            if (orientationListener != null) {
                orientationListener.disable();
            }
            if (autoFocusAny) {
                CameraLifecycleHub.from(getContext()).setCallback(null);
                CameraLifecycleHub.from(getContext()).pause();
            }
        }
    }

    private CameraLifecycleHub.LifecycleCallback lifecycleCallback = new CameraLifecycleHub.LifecycleCallback() {
        @Override
        public void onVisible() {
            // While recording, focus follows the recording option. Otherwise it follows the
            // preview option.
            if (RecorderManager.getInstance().isRecording()) {
                if (autoFocusRecording) {
                    RecorderManager.getInstance().cameraAutoFocus();
                }
            } else {
                if (autoFocusEnabled) {
                    RecorderManager.getInstance().cameraAutoFocus();
                }
            }
        }
    };
    private OrientationListener orientationListener;

    private int displayRotation = 0;

    /**
     * @return the last display rotation.
     * @hide
     */
    public int getOrientation() {
        return displayRotation;
    }

    /**
     * Tracks the device orientation: notifies the recorder manager when the display rotation
     * changes and updates the face mirroring otherwise.
     */
    private class OrientationListener extends OrientationEventListener {

        int lastRotation = -1;
        private int orientation;

        public OrientationListener(Context context, int rate) {
            super(context, rate);
        }

        private int rotation = 0;

        /**
         * @return the computed device rotation plus the display rotation, modulo 360.
         */
        private int updateRotation() {
            // The previous result is passed back into computeRotation(). The value returned here
            // is unused; the caller reads the rotation field.
            lastRotation = CameraHelper.computeRotation(orientation, lastRotation);
            rotation = CameraHelper.getDisplayRotation(getContext().getApplicationContext());
            return (lastRotation + rotation) % 360;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // ORIENTATION_UNKNOWN is reported when the device lies flat. Those events are skipped
            // and the last state is kept.
            if (orientation == ORIENTATION_UNKNOWN) {
                return;
            }
            this.orientation = orientation;
            updateRotation();
            if (displayRotation != rotation) {
                // The manager is told about a display rotation change only while not recording,
                // but displayRotation is updated either way.
                if (!isRecording()) {
                    LogUtil.i("change", orientation + "---tdisplayRotation--" + displayRotation);
                    RecorderManager.getInstance().onOrientationChanged();
                }
                displayRotation = rotation;
            } else {
                // Decides the face mirroring from how far the device is tilted.
                int degree = orientation + displayRotation;
                // At display rotation 0, faces are mirrored when the orientation is under 30 or
                // over 325, that is, within about 35 degrees of upright.
                if (displayRotation == 0) {
                    if (orientation >= 30 && orientation <= 325) {
                        FaceHelper.setMirror(false);
                    } else {
                        FaceHelper.setMirror(true);
                    }
                } else {
                    // Example: at display rotation 90, an orientation of 270 gives degree 360 and
                    // is mirrored. An orientation of 200 gives 290, which is 70 from 360, so it is
                    // not mirrored.
                    if (Math.abs(degree - 360) > 35) {
                        FaceHelper.setMirror(false);
                    } else {
                        FaceHelper.setMirror(true);
                    }
                }
            }
        }
    }
}
