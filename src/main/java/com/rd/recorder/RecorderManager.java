/*
 * Holds one process-wide recorder state that outlives any single camera view. Settings such as
 * mute, mix factor, filters, OSD and callbacks are stored here, pushed to the current
 * CameraTextureView when one exists, and reapplied to a new view by onPreviewPrepared. onPrepare
 * creates the view inside the app's layout and registers a receiver for screenshot results once,
 * on the application context; onDestroy removes both. Most calls on the view do nothing or return
 * a neutral value while no view exists, so options may be set before preview. Results and failures
 * reach the IRecorderCallBack given to onPrepare through onRecordEnd, onScreenshot and
 * reportRecordError.
 */
package com.rd.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.AudioFilter;
import com.rd.recorder.api.ICameraPreviewer;
import com.rd.recorder.api.IRecorderCallBack;
import com.rd.recorder.api.IRecorderPreivewCallBack;
import com.rd.recorder.api.IRecorderSourceCustom;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderCore;
import com.rd.recorder.utils.LogWriter;
import com.rd.recorder.utils.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The one recorder state behind {@link RecorderCore}: the config, the app's callbacks, the registered
 * filters and OSD, and the camera view that does the work.
 */
public class RecorderManager {
    public final String TAG = "RecorderManager";
    /**
     * Created eagerly; getInstance always returns this one object, so every caller shares the
     * fields below.
     */
    private static final RecorderManager instance = new RecorderManager();

    public boolean orientationEnabled = true;
    /**
     * Mirrors whether a preview callback is set: setPreviewCallBack keeps it in step, and
     * isSupportBeautify reads its inverse.
     */
    public boolean previewFrameEnabled = false;
    public float[] maskMatrix = null;
    /**
     * Null means no target; setShowList stores the union of its rects here, or null for an empty
     * list.
     */
    public RectF cameraTarget = null;
    public float cameraTargetOffset = 0;

    private Context context;
    private RecorderConfig config = new RecorderConfig();
    private IRecorderCallBack callBack;
    private CameraTextureView cameraView;
    /**
     * Registered filter files by id; LinkedHashMap keeps registration order, so getFilterMap lists
     * them in the order they were added.
     */
    private final Map<String, String> filterMap = new LinkedHashMap<>();
    /**
     * Next id to hand out; it only grows, so an id freed by unregister is never given out again.
     */
    private int nextFilterId = RecorderCore.CUSTOM_ACV_FILTER_ID_START;
    private Class<?> osdBuilderClass;
    private OSDBuilder osdBuilder;
    private String maskFile;
    private IRecorderPreivewCallBack previewCallBack;
    private IRecorderTextureCallBack textureCallBack;
    private ICameraZoomHandler zoomHandler;
    private String musicPath;
    private String recordPath;
    private boolean mute = false;
    private boolean mixAudio = true;
    private boolean mixEncode = true;
    private int mixFactor = 100;
    private AudioFilter audioFilter = AudioFilter.NONE;
    private int nsLevel = 0;
    /**
     * Guards registerReceiver and unregisterReceiver so each runs once per pairing, however many
     * times onPrepare is called.
     */
    private boolean receiverRegistered = false;

    /**
     * Hears the screenshot results that the camera view broadcasts.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (callBack != null) {
                // A missing result extra reads as -1, the failure value.
                callBack.onScreenshot(intent.getIntExtra(RecorderBroadcast.EXTRA_RESULT, -1),
                        intent.getStringExtra(RecorderBroadcast.EXTRA_PATH));
            }
        }
    };

    public static RecorderManager getInstance() {
        return instance;
    }

    public static class RecordSize {
        public int width;
        public int height;

        public RecordSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public boolean initilize(Context context, String sizeProfile, String ffmpegPath, String psPath) {
        // Only the application context is kept, so the singleton holds no activity; the other
        // arguments are not read, and the result is always true.
        this.context = context.getApplicationContext();
        PathUtils.init(this.context);
        return true;
    }

    public void setDebugable(boolean b) {
        LogUtil.setDebug(b);
        LogWriter.setDebug(b);
    }

    public void setEncoderConfig(RecorderConfig config) {
        // The config object is held by reference, not copied; a live view resets its record params
        // to it.
        this.config = config;
        if (cameraView != null) {
            cameraView.resetRecordParams();
        }
    }

    public RecorderConfig getConfig() {
        return config;
    }

    public void onPrepare(RelativeLayout layout, IRecorderCallBack callBack) {
        // Any previous view is paused and detached first, so only one camera view exists at a
        // time.
        recycleCameraView();
        this.callBack = callBack;
        cameraView = new CameraTextureView(layout.getContext(), maskFile);
        // The mask path and zoom handler are handed over before the view is added, since both may
        // have been set while no view existed.
        cameraView.setZoomHandler(zoomHandler);
        layout.addView(cameraView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (!receiverRegistered) {
            Context app = layout.getContext().getApplicationContext();
            IntentFilter filter = new IntentFilter(RecorderBroadcast.ACTION_SNAPSHOT);
            // From API 33 a runtime receiver must state whether it is exported;
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                app.registerReceiver(receiver, filter);
            }
            // Kept so that unRegisterReceiver unregisters on the same context the receiver was
            // registered on.
            context = app;
            receiverRegistered = true;
        }
    }

    /**
     * Releases the camera, the renderer and the view.
     */
    public void recycleCameraView() {
        if (cameraView != null) {
            // The view's onPause runs before it is detached from its parent.
            cameraView.onPause();
            if (cameraView.getParent() instanceof ViewGroup) {
                ((ViewGroup) cameraView.getParent()).removeView(cameraView);
            }
            cameraView = null;
        }
    }

    public void unRegisterReceiver() {
        // Does nothing when the receiver was never registered or is already unregistered, so
        // onDestroy may be called twice.
        if (receiverRegistered) {
            context.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    public void onDestroy() {
        recycleCameraView();
        unRegisterReceiver();
    }

    /**
     * @return false with one camera or none, or while another camera change runs
     */
    public boolean switchCamera() {
        // With fewer than two cameras, as on a device with only a back camera, the view is not
        // asked and false comes back.
        if (cameraView == null || cameraView.getCameraCount() < 2) {
            LogUtil.i(TAG, "switchCamera: no other camera");
            return false;
        }
        return cameraView.switchCamera();
    }

    public void cameraAutoFocus() {
        if (cameraView != null) {
            cameraView.focusCenter();
        }
    }

    public void enableBeautify(boolean enable) {
        // Stored in the config as well, so the choice outlives the view and is what
        // isBeautifyEnabled and getBeautifyLevel report.
        config.setEnableBeautify(enable);
        if (cameraView != null) {
            cameraView.setBeautify(enable);
        }
    }

    public boolean isBeautifyEnabled() {
        return config.isEnableBeautify();
    }

    /**
     * The beautify filter joins the renderer's filters only while preview frames go to no app.
     */
    public boolean isSupportBeautify() {
        return !previewFrameEnabled;
    }

    public int getBeautifyLevel() {
        // There are only two levels: 1 when enabled, 0 when not.
        return isBeautifyEnabled() ? 1 : 0;
    }

    /**
     * No device is marked as needing the low preview for beautify here.
     */
    public boolean isDeviceLowBeautifyEnabled() {
        return false;
    }

    public void setCameraZoomHandler(ICameraZoomHandler handler) {
        zoomHandler = handler;
        if (cameraView != null) {
            cameraView.setZoomHandler(handler);
        }
    }

    public boolean isFaceFront() {
        // Before a view exists, this answers from the config's front-camera setting.
        return cameraView != null ? cameraView.isFrontCamera() : config.isEnableFront();
    }

    public boolean getFlashMode() {
        return cameraView != null && cameraView.isFlashOn();
    }

    public boolean setFlashMode(boolean flashEnable) {
        return cameraView != null && cameraView.setFlashOn(flashEnable);
    }

    /**
     * @return the ids of the renderer's filters, or null before the renderer listed them
     */
    public List<String> getSupportedColorEffects() {
        return cameraView != null ? cameraView.getSupportedEffects() : null;
    }

    public void setColorEffect(String effectName) {
        if (cameraView != null) {
            cameraView.setFilterId(effectName);
        }
    }

    public void setColorEffect(int leftId, int rightId, double offset) {
        if (cameraView != null) {
            cameraView.setTransitionFilters(leftId, rightId, offset);
        }
    }

    public void setLookupEffect(String pngPath) {
        if (cameraView != null) {
            cameraView.setFilterPath(pngPath);
        }
    }

    public void setLookupFilter(String leftPng, String rightPng, double offset) {
        if (cameraView != null) {
            cameraView.setAlienMasks(leftPng, rightPng, offset);
        }
    }

    /**
     * @return the new filter's id, which the renderer loads with the file when its surface is made
     */
    public String registerColorEffect(Context context, String filterFile) {
        // Null or empty paths get null and use up no id.
        if (TextUtils.isEmpty(filterFile)) {
            return null;
        }
        // Post-increment: with a start value of N, the first two calls return N and N+1, and after
        // N is unregistered the next call returns N+2.
        String id = Integer.toString(nextFilterId++);
        filterMap.put(id, filterFile);
        return id;
    }

    public boolean unregisterColorEffect(String id) {
        // True only when the id was registered; an unknown or already removed id gives false.
        return filterMap.remove(id) != null;
    }

    public boolean unregisterAllColorEffect() {
        filterMap.clear();
        return true;
    }

    public Map<String, String> getFilterMap() {
        // The live map itself is returned, so changes made through it alter the registrations.
        return filterMap;
    }

    public void setMute(boolean isMute) {
        // Kept so that onPreviewPrepared can reapply it to a view created later.
        mute = isMute;
        if (cameraView != null) {
            cameraView.setAudioMute(isMute);
        }
    }

    public boolean isMute() {
        return mute;
    }

    public boolean isRecording() {
        return cameraView != null && cameraView.isRecording();
    }

    public boolean isPreparing() {
        // Reads the view's recorder field directly.
        return cameraView != null && cameraView.recorder.isPreparing();
    }

    public boolean isPausing() {
        return cameraView != null && cameraView.isRecorderPaused();
    }

    /**
     * @param type null or 0 for a file, 1 to stream to livePath as well
     */
    public void startRecord(String path, String livePath, Integer type, String musicPath, double volume) {
        // Without a preview, the app's onError hears code -1 instead of an exception being thrown.
        if (cameraView == null) {
            reportRecordError(new RecorderStateException(-1, "The preview is not prepared."));
            return;
        }
        // Stored before the start call, so getMusicPath already returns it while the view starts.
        this.musicPath = musicPath;
        try {
            // A null type means 0, a file only.
            cameraView.startRecord(type == null ? 0 : type, livePath, path, volume);
            // Set only after the start succeeded, so onRecordEnd reports the last record that
            // actually began.
            recordPath = path;
        } catch (RecorderStateException e) {
            reportRecordError(e);
        }
    }

    /**
     * @return the music to mix into the record being prepared, null when mix encode is off
     */
    public String getMusicPath() {
        // With mix encode off the music is withheld: this returns null even when startRecord got a
        // path.
        return mixEncode ? musicPath : null;
    }

    public void stopRecord() {
        if (cameraView != null) {
            cameraView.stopRecord();
        }
    }

    /**
     * @return 0 when paused, negative when nothing was recording or it was paused already
     */
    public int onPauseLocal() {
        // Returns the recorder's own result, or -1 when there is no view.
        return cameraView != null ? cameraView.recorder.pause() : -1;
    }

    public int onContinueLocal() {
        return cameraView != null ? cameraView.recorder.resume() : -1;
    }

    /**
     * The camera view tells this when the recorder finished its file.
     */
    void onRecordEnd() {
        if (callBack != null) {
            // Always reports result 1 with the path kept by startRecord.
            callBack.onRecordEnd(1, recordPath);
        }
    }

    public void enableOrientation(boolean enable) {
        orientationEnabled = enable;
    }

    public void setOrientation(int orientation) {
        if (cameraView != null) {
            cameraView.setRotationOffset(orientation);
        }
    }

    /**
     * The display turned: the camera view restarts its preview for the new rotation.
     */
    public void onOrientationChanged() {
        if (cameraView != null) {
            cameraView.restartPreview();
        }
    }

    public void setPreviewCallBack(IRecorderPreivewCallBack callBack) {
        previewCallBack = callBack;
        // Setting a callback turns preview frames on and, through isSupportBeautify, beautify
        // support off; null reverses both.
        previewFrameEnabled = callBack != null;
    }

    public IRecorderPreivewCallBack getPreviewFrameCallback() {
        return previewCallBack;
    }

    /**
     * Takes effect for the renderer that starts next.
     */
    public void setTextureCallBack(IRecorderTextureCallBack callBack) {
        textureCallBack = callBack;
    }

    public IRecorderTextureCallBack getTextureCallback() {
        return textureCallBack;
    }

    public void enableFaceUnity(boolean enable) {
        if (cameraView != null) {
            if (enable) {
                cameraView.startFaceDetection();
            } else {
                cameraView.stopFaceDetection();
            }
        }
    }

    public boolean isSupportFaceUnity() {
        try {
            // Needs a view with an open camera that can detect at least one face; any
            // RuntimeException from getParameters, as a released camera throws, reads as no
            // support.
            return cameraView != null && cameraView.camera != null
                    && cameraView.camera.getParameters().getMaxNumDetectedFaces() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The next drawn frame is saved at dir, width x height, turned by the view's rotation offset
     * when rotate; the result reaches the callback's onScreenshot.
     */
    public void screenshot(boolean rotate, String dir, int width, int height, int previewFilterId) {
        if (cameraView == null) {
            if (callBack != null) {
                // Without a view, the failure is reported at once with result -1 and no path, the
                // same values the broadcast uses for failure.
                callBack.onScreenshot(-1, null);
            }
            return;
        }
        // Filter, path and size are set before the taking flags, and prepareSnapshot comes last,
        // so the snapshot starts with every parameter in place.
        cameraView.setFilterId(Integer.toString(previewFilterId));
        cameraView.setPhotoPath(dir);
        cameraView.setPhotoParams(width, height, 80, rotate);
        cameraView.setTakingPhoto(true);
        cameraView.setPhotoReady(true);
        cameraView.prepareSnapshot();
    }

    public void registerOSDBuilder(Class<?> osdBuilderCls) {
        // Class and instance registrations exclude each other: setting one clears the other before
        // the view is told.
        osdBuilderClass = osdBuilderCls;
        osdBuilder = null;
        attachOsd();
    }

    public void registerOSD(OSDBuilder builder) {
        osdBuilder = builder;
        osdBuilderClass = null;
        attachOsd();
    }

    private void attachOsd() {
        if (cameraView != null) {
            // The view learns only whether some OSD is registered, not which kind.
            cameraView.setAttached(isRegistedOsd());
        }
    }

    /**
     * @return a new builder of the registered class, or null when an instance was registered
     */
    OSDBuilder createOSDBuilder(Context context) {
        if (osdBuilderClass == null) {
            return null;
        }
        try {
            // The class needs a public constructor taking a Context; any failure, including a
            // class that is not an OSDBuilder, is logged and gives null.
            return (OSDBuilder) osdBuilderClass.getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            LogUtil.e(TAG, "createOSDBuilder: " + e);
            return null;
        }
    }

    OSDBuilder getOSDBuilder() {
        return osdBuilder;
    }

    /**
     * @return whether an OSD is laid over the preview now
     */
    public boolean isOsded() {
        View osdView = cameraView != null ? cameraView.osdView : null;
        // Counts as laid over only when the OSD view sits in a parent View that itself has a
        // parent.
        return osdView != null && osdView.getParent() instanceof View
                && ((View) osdView.getParent()).getParent() != null;
    }

    public boolean isRegistedOsd() {
        return osdBuilderClass != null || osdBuilder != null;
    }

    /**
     * Eight bytes used twice: as the repeating XOR key for the file head and as the trailer that
     * marks a file.
     */
    private static final byte[] ENCRYPT_MARK = {'R', 'D', 'E', 'N', 'C', 'V', '0', '1'};
    /**
     * At most this many leading bytes are scrambled.
     */
    private static final int ENCRYPT_LENGTH = 4096;

    /**
     * Scrambles the head of the file in place and marks it at its end.
     *
     * @return 0 when done or already done, -1 for a missing file, -2 when it could not be written
     */
    public int apiRDVideoEncypt(String path) {
        // An already marked file gives 0 and is left alone, so a second call cannot XOR the head
        // back; -1 for a missing file passes through.
        int state = apiIsRDEncyptVideo(path);
        if (state != 0) {
            return state == 1 ? 0 : state;
        }
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            // Short files are scrambled whole: a 10,000-byte file has bytes 0 to 4095 changed and
            // a 3-byte file all 3, while an empty file only gets the mark.
            byte[] head = new byte[(int) Math.min(ENCRYPT_LENGTH, file.length())];
            file.readFully(head);
            for (int i = 0; i < head.length; i++) {
                // Byte i is XORed with mark byte i mod 8, so running the same pass again restores
                // the original bytes.
                head[i] ^= ENCRYPT_MARK[i % ENCRYPT_MARK.length];
            }
            file.seek(0);
            file.write(head);
            // The mark is appended after the data, so the file grows by 8 bytes, for example from
            // 10,000 to 10,008.
            file.seek(file.length());
            file.write(ENCRYPT_MARK);
            return 0;
        } catch (IOException e) {
            return -2;
        }
    }

    /**
     * @return 1 when marked by {@link #apiRDVideoEncypt}, 0 when not, -1 for a missing file
     */
    public int apiIsRDEncyptVideo(String path) {
        // Null, empty, or a path that is not a regular file all count as missing.
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return -1;
        }
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            // A file shorter than the 8-byte mark cannot carry it, so it reads as unmarked.
            if (file.length() < ENCRYPT_MARK.length) {
                return 0;
            }
            byte[] tail = new byte[ENCRYPT_MARK.length];
            // Only the last 8 bytes are compared; any file whose tail equals the mark reads as 1.
            file.seek(file.length() - tail.length);
            file.readFully(tail);
            return java.util.Arrays.equals(tail, ENCRYPT_MARK) ? 1 : 0;
        } catch (IOException e) {
            // A read failure counts as missing.
            return -1;
        }
    }

    public void enableMixAudio(boolean enable) {
        mixAudio = enable;
        if (cameraView != null) {
            cameraView.setMixAudio(enable);
        }
    }

    public boolean isEnableMixAudio() {
        return mixAudio;
    }

    /**
     * @param factor the microphone's share beside the music, in percent
     */
    public void setMixFactor(int factor) {
        // Stored even without a view; onPreviewPrepared applies it to the next one.
        mixFactor = factor;
        if (cameraView != null) {
            cameraView.setAudioVolume(factor);
        }
    }

    public int getMixFactor() {
        return mixFactor;
    }

    public void setCameraTarget(RectF target) {
        cameraTarget = target;
        if (cameraView != null) {
            // A live view refreshes at once to show the new target.
            cameraView.onRefresh();
        }
    }

    public void setCameraTargetOffset(float val) {
        cameraTargetOffset = val;
    }

    /**
     * The renderer shows one target: the rect that covers all of them.
     *
     * @return false, with the target cleared, for no targets
     */
    public boolean setShowList(ArrayList<RectF> targets) {
        // Grows from a copy of the first rect, so the caller's rects stay unchanged; for example
        // (0,0,10,10) and (5,5,20,20) give (0,0,20,20).
        RectF union = null;
        if (targets != null) {
            for (RectF target : targets) {
                if (union == null) {
                    union = new RectF(target);
                } else {
                    union.union(target);
                }
            }
        }
        // A null or empty list clears the target.
        setCameraTarget(union);
        return union != null;
    }

    public int getMinExposureCompensation() {
        // Both bounds are 0 while no view exists.
        return cameraView != null ? cameraView.getMinExposure() : 0;
    }

    public int getMaxExposureCompensation() {
        return cameraView != null ? cameraView.getMaxExposure() : 0;
    }

    public boolean setExposureCompensation(int value) {
        return cameraView != null && cameraView.setExposureCompensation(value);
    }

    public int getExposureCompensation() {
        // Falls back to the config's value before a view exists.
        return cameraView != null ? cameraView.getExposureCompensation() : config.getExposureCompensation();
    }

    /**
     * Whether the music of a record is mixed into its file; a running record keeps its choice.
     *
     * @return false while recording
     */
    public boolean enableMixEncode(boolean enable) {
        // A running record keeps its choice: the flag is left as it is and false is returned.
        if (isRecording()) {
            return false;
        }
        mixEncode = enable;
        return true;
    }

    /**
     * A recorder with no camera, already started on a new file; the app feeds it and stops it, and
     * the callback hears the end with the path.
     *
     * @return null when the recorder could not start; the callback hears why
     */
    public IRecorderSourceCustom setCustomSourceAndPrepare(Context context) {
        // Each call records to a freshly generated mp4 path, which is the path onRecordEnd later
        // reports.
        final String path = PathUtils.generatePath("mp4");
        Recorder recorder = new Recorder(context, RecorderCore.RECORDER_SOURCE_TYPE_CUSTOM,
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 1 && callBack != null) {
                            callBack.onRecordEnd(1, path);
                        }
                    }
                });
        // Video, audio and hardware-encode settings come from the current config.
        recorder.setVideoConfig(config.getVideoConfig());
        recorder.setAudioConfig(config.getAudioConfig());
        recorder.enableHWEncode(config.isEnableHW());
        // Cleared so that getMusicPath gives no music for this record, matching the null music
        // passed to prepare.
        musicPath = null;
        recorder.prepare(null, path, 1.0);
        try {
            recorder.start();
            return recorder;
        } catch (RecorderStateException e) {
            // A failed start releases the recorder before the error is reported, and null is
            // returned.
            recorder.release();
            reportRecordError(e);
            return null;
        }
    }

    /**
     * A previewer on the same camera view as {@link #onPrepare}.
     */
    public ICameraPreviewer createCameraPreviewer() {
        return new ICameraPreviewer() {
            @Override
            public void startPreview(RelativeLayout layout) {
                // Uses the callback held when startPreview runs, not the one held when the
                // previewer was made.
                onPrepare(layout, callBack);
            }

            @Override
            public void stopPreview() {
                recycleCameraView();
            }
        };
    }

    public void setAudioFilter(AudioFilter filter) {
        audioFilter = filter;
        if (cameraView != null) {
            cameraView.setAudioFilter(filter);
        }
    }

    public boolean setAudioNsLevel(int level) {
        nsLevel = level;
        // True when there is no view; the stored level is applied in onPreviewPrepared.
        return cameraView == null || cameraView.setNoiseSuppression(level);
    }

    public void setMaskFile(String maskPath) {
        // Read only when onPrepare makes the next view; a current view keeps its mask.
        maskFile = maskPath;
    }

    public RdMediaPlayer[] getMediaPlayers() {
        // Always returns null.
        return null;
    }

    /**
     * The preview is set up: the view's recorder takes the audio settings made so far.
     */
    public void onPreviewPrepared() {
        if (cameraView != null) {
            // Reapplies every stored audio setting, so choices made with no view, or on an earlier
            // view, reach this view's recorder.
            cameraView.setAudioMute(mute);
            cameraView.setMixAudio(mixAudio);
            cameraView.setAudioVolume(mixFactor);
            cameraView.setAudioFilter(audioFilter);
            cameraView.setNoiseSuppression(nsLevel);
        }
    }

    public void notifyInfo(int what, String msg) {
        if (callBack != null) {
            callBack.onInfo(what, msg);
        }
    }

    public void notifyStatus(int what, int result, String msg) {
        if (callBack != null) {
            callBack.onStatus(what, result, msg);
        }
    }

    public void reportCameraError(Context context, int what, RecorderStateException e) {
        // Only the exception reaches the app; context and what are not passed on.
        reportRecordError(e);
    }

    public void reportRecordError(RecorderStateException e) {
        // Always logged, but reported to the app only when a callback is set.
        LogUtil.e(TAG, e.getCode() + ": " + e.getMessage());
        if (callBack != null) {
            callBack.onError(e.getCode(), e.getMessage());
        }
    }
}
