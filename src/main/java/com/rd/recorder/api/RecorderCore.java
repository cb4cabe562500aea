/*
 * Exposes the recorder as a set of static calls that forward to the one shared RecorderManager
 * instance, so every caller acts on the same recorder state and this class holds none of its own.
 * The lifecycle entry points are initialize, onPrepare with a layout and callback, startRecord
 * with pause and continue, stopRecord, and onDestory for teardown. Only a few methods add logic
 * before forwarding: setColorEffect turns its string ids into ints, startRecord checks the audio
 * arguments, setAudioFilter skips null, and setAudioNsLevel checks a range. getAudioNsMaxLevel is
 * the only method that does not reach the manager.
 */
package com.rd.recorder.api;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RelativeLayout;

import com.rd.recorder.ICameraZoomHandler;
import com.rd.recorder.OSDBuilder;
import com.rd.recorder.RecorderManager;

import java.util.ArrayList;
import java.util.List;

public final class RecorderCore {

    /**
     * Source type ids passed as plain ints; no constant for 1 is defined here.
     */
    public static final int RECORDER_SOURCE_TYPE_CAMERA = 0;
    public static final int RECORDER_SOURCE_TYPE_CUSTOM = 2;


    /**
     * Built-in filter ids run from 0 to 4.
     */
    public static final int BASE_FILTER_ID_NORMAL = 0;
    public static final int BASE_FILTER_ID_GRAY = 1;
    public static final int BASE_FILTER_ID_SEPIA = 2;
    public static final int BASE_FILTER_ID_COLD = 3;
    public static final int BASE_FILTER_ID_WARM = 4;

    /**
     * Custom ACV filter ids begin at 111, which leaves a gap above the built-in ids 0 to 4.
     */
    public static final int CUSTOM_ACV_FILTER_ID_START = 111;

    /**
     * Evaluates to 65538, far above both the built-in ids and the start of the custom ACV range.
     */
    public static final int BASE_FILTER_ID_BEAUTIFY = 65536 + 2;

    /**
     * Returns the manager's result unchanged, so a false result comes from the manager and not
     * from any check here.
     */
    public static boolean initialize(Context context, String sizeProfile, String ffmpegPath, String psPath) {
        return RecorderManager.getInstance().initilize(context, sizeProfile, ffmpegPath, psPath);
    }

    public static void setDebugable(boolean b) {
        RecorderManager.getInstance()
                .setDebugable(b);
    }

    public static void setEncoderConfig(RecorderConfig config) {
        RecorderManager.getInstance()
                .setEncoderConfig(config);
    }

    public static void onPrepare(RelativeLayout layout, IRecorderCallBack callBack) {
        RecorderManager.getInstance()
                .onPrepare(layout, callBack);
    }

    public static void recycleCameraView() {
        RecorderManager.getInstance()
                .recycleCameraView();
    }

    public static boolean switchCamera() {
        return RecorderManager.getInstance()
                .switchCamera();
    }

    public static void cameraAutoFocus() {
        RecorderManager.getInstance()
                .cameraAutoFocus();
    }

    public static void enableBeautify(boolean enable) {
        RecorderManager.getInstance()
                .enableBeautify(enable);
    }

    public static boolean isBeautifyEnabled() {
        return RecorderManager.getInstance()
                .isBeautifyEnabled();
    }

    public static boolean isSupportBeautify() {
        return RecorderManager.getInstance()
                .isSupportBeautify();
    }

    public static void setCameraZoomHandler(ICameraZoomHandler handler) {
        RecorderManager.getInstance()
                .setCameraZoomHandler(handler);
    }

    public static boolean isFaceFront() {
        return RecorderManager.getInstance()
                .isFaceFront();
    }

    public static boolean getFlashMode() {
        return RecorderManager.getInstance()
                .getFlashMode();
    }

    public static boolean setFlashMode(boolean flashEnable) {
        return RecorderManager.getInstance()
                .setFlashMode(flashEnable);
    }

    public static List<String> getSupportedColorEffects() {
        return RecorderManager.getInstance()
                .getSupportedColorEffects();
    }

    public static void setColorEffect(String effectName) {
        RecorderManager.getInstance()
                .setColorEffect(effectName);
    }

    /**
     * Forwards to the manager's setLookupEffect with a single path. It is a different route from
     * setLookupFilter, which takes a folder, an effect name and a price.
     */
    public static void setLookFilter(String pngPath) {
        RecorderManager.getInstance()
                .setLookupEffect(pngPath);
    }

    /**
     * Each id falls back to 0 when parsing fails. parseInt throws NumberFormatException for null,
     * empty or non-numeric text, and the empty catch blocks swallow it. For example, "12" and
     * "abc" become 12 and 0, so a bad name quietly selects id 0 instead of raising an error.
     */
    public static void setColorEffect(String folderName, String effectName, double price) {
        int f = 0, e = 0;
        try {
            f = Integer.parseInt(folderName);
        } catch (Exception e1) {
        }
        try {
            e = Integer.parseInt(effectName);
        } catch (Exception e1) {
        }
        RecorderManager.getInstance()
                .setColorEffect(f, e, price);
    }

    public static String registerColorEffect(Context context, String folderId) {
        return RecorderManager.getInstance()
                .registerColorEffect(context, folderId);
    }

    public static void setLookupFilter(String folderDirectory, String effectName, double price) {
        RecorderManager.getInstance()
                .setLookupFilter(folderDirectory, effectName, price);
    }

    public static boolean unregisterColorEffect(String effectName) {
        return RecorderManager.getInstance()
                .unregisterColorEffect(effectName);
    }

    public static boolean unregisterAllColorEffect() {
        return RecorderManager.getInstance()
                .unregisterAllColorEffect();
    }

    public static void setMute(boolean isMute) {
        RecorderManager.getInstance()
                .setMute(isMute);
    }

    public static boolean isMute() {
        return RecorderManager.getInstance()
                .isMute();
    }

    public static boolean isRecording() {
        return RecorderManager.getInstance()
                .isRecording();
    }

    public static boolean isPreparing() {
        return RecorderManager.getInstance()
                .isPreparing();
    }

    public static boolean isPausing() {
        return RecorderManager.getInstance()
                .isPausing();
    }

    /**
     * Uses an empty audio path and a volume of 1.0, the one pair that passes both checks in the
     * three-argument overload.
     */
    public static boolean startRecord(final String outVideoFile) {
        return RecorderCore.startRecord(outVideoFile, "", 1.0);
    }

    /**
     * With no audio file, only a volume of exactly 1.0 is accepted: ("", 1.0) passes and ("", 0.5)
     * returns false. With an audio file, the path must end in "mp4" or "m4a", and the match is
     * case-sensitive, so "a.mp3" and "a.M4A" are both rejected.
     */
    public static boolean startRecord(final String outVideoDir, final String inAudioDir, final double useVolume) {
        if (TextUtils.isEmpty(inAudioDir) && (Double.compare(1.0d, useVolume) != 0)) {
            Log.e("RecorderCore", "Audio path is empty.");
            return false;
        } else if (!TextUtils.isEmpty(inAudioDir) && !(inAudioDir.endsWith("mp4")
                || inAudioDir.endsWith("m4a"))) {
            Log.e("RecorderCore", "Audio format not support.");
            return false;
        }
        // The two middle arguments are always null from this entry point. The value returned
        // afterwards only means the arguments passed the checks; anything the manager's
        // startRecord reports is not reflected in it.
        RecorderManager.getInstance()
                .startRecord(outVideoDir, null, null, inAudioDir, useVolume);
        return true;
    }

    public static void stopRecord() {
        RecorderManager.getInstance()
                .stopRecord();
    }

    /**
     * Passes the manager's int through unchanged, and onContinueRecord below does the same.
     */
    public static int onPauseRecord() {
        return RecorderManager.getInstance()
                .onPauseLocal();
    }

    public static int onContinueRecord() {
        return RecorderManager.getInstance()
                .onContinueLocal();
    }


    public static void unRegisterReceiver() {
        RecorderManager.getInstance()
                .unRegisterReceiver();
    }

    /**
     * Ignores its Context argument and runs the same teardown as onDestory.
     */
    @Deprecated
    public static void onExit(Context parent) {
        RecorderManager.getInstance()
                .onDestroy();
    }

    public static void onDestory() {
        RecorderManager.getInstance()
                .onDestroy();
    }

    /**
     * Turns orientation handling off by passing false. No method in this class passes true, so it
     * cannot be turned back on from here.
     */
    public static void UnnableOrientation() {
        RecorderManager.getInstance()
                .enableOrientation(false);
    }

    public static void setOrientation(int orientation) {
        RecorderManager.getInstance()
                .setOrientation(orientation);
    }


    public static void setPreviewCallBack(IRecorderPreivewCallBack callBack) {
        RecorderManager.getInstance()
                .setPreviewCallBack(callBack);

    }

    public static void setTextureCallBack(IRecorderTextureCallBack callBack) {
        RecorderManager.getInstance()
                .setTextureCallBack(callBack);
    }

    public static void enableFaceU(boolean enable) {
        RecorderManager.getInstance()
                .enableFaceUnity(enable);
    }

    public static boolean isSupportFaceU() {
        return RecorderManager.getInstance()
                .isSupportFaceUnity();
    }

    public static void screenshot(boolean rotate, String dir, int newWidth, int newHeight, int previewFilterId) {
        RecorderManager.getInstance()
                .screenshot(rotate, dir, newWidth, newHeight, previewFilterId);
    }


    public static void registerOSDBuilder(Class<?> osdBuilderCls) {
        RecorderManager.getInstance()
                .registerOSDBuilder(osdBuilderCls);
    }

    public static void registerOSD(OSDBuilder osdBuilder) {
        RecorderManager.getInstance()
                .registerOSD(osdBuilder);
    }

    public static boolean isOsded() {
        return RecorderManager.getInstance()
                .isOsded();
    }

    public static boolean isRegistedOsd() {
        return RecorderManager.getInstance()
                .isRegistedOsd();
    }


    public static int apiRDVideoEncypt(String resultVideoPath) {
        return RecorderManager.getInstance()
                .apiRDVideoEncypt(resultVideoPath);
    }

    public static int apiIsRDEncyptVideo(String resultVideoPath) {
        return RecorderManager.getInstance()
                .apiIsRDEncyptVideo(resultVideoPath);
    }

    public static void enableMixAudio(boolean enable) {
        RecorderManager.getInstance()
                .enableMixAudio(enable);
    }

    public static boolean isEnableMixAudio() {
        return RecorderManager.getInstance()
                .isEnableMixAudio();
    }

    public static void setMixFactor(int factor) {
        RecorderManager.getInstance()
                .setMixFactor(factor);
    }

    public static int getMixFactor() {
        return RecorderManager.getInstance()
                .getMixFactor();
    }
    public static void setCameraTarget(RectF target) {
        RecorderManager.getInstance()
                .setCameraTarget(target);
    }

    public static void setCameraTargetOff(float val) {
        RecorderManager.getInstance()
                .setCameraTargetOffset(val);
    }

    public static int getMinExposureCompensation() {
        return RecorderManager.getInstance()
                .getMinExposureCompensation();
    }

    public static int getMaxExposureCompensation() {
        return RecorderManager.getInstance()
                .getMaxExposureCompensation();
    }

    public static boolean setExposureCompensation(int value) {
        return RecorderManager.getInstance()
                .setExposureCompensation(value);
    }

    public static int getExposureCompensation() {
        return RecorderManager.getInstance()
                .getExposureCompensation();
    }

    public static boolean setShowList(ArrayList<RectF> targets) {
        return RecorderManager.getInstance()
                .setShowList(targets);
    }

    public static boolean enableMixEncode(boolean enable) {
        return RecorderManager.getInstance()
                .enableMixEncode(enable);
    }
    public static IRecorderSourceCustom setCustomSourceAndPrepare(Context context){
        return RecorderManager.getInstance()
                .setCustomSourceAndPrepare(context);
    }

    public static ICameraPreviewer createCameraPreviewer(){
        return RecorderManager.getInstance().createCameraPreviewer();
    }

    /**
     * A null filter is dropped without calling the manager, so this method cannot be used to clear
     * a filter.
     */
    public static void setAudioFilter(AudioFilter filter){

        if(null!=filter){
            RecorderManager.getInstance().setAudioFilter(filter);
        }

    }

    /**
     * Short-circuit order matters here: the manager is only called when the level lies between 0
     * and getAudioNsMaxLevel(). For example, 2 is forwarded, while 4 or -1 return false without
     * reaching the manager. A level in range can still return false if the manager rejects it.
     */
    public static boolean setAudioNsLevel(int level){
        if(level>=0 && level <=getAudioNsMaxLevel() &&
                RecorderManager.getInstance().setAudioNsLevel(level)){
            return true;
        }
        return false;
    }

    /**
     * Fixed upper bound that setAudioNsLevel uses for its range check.
     */
    public static int getAudioNsMaxLevel(){
        return 3;
    }
    /**
     * Forwards the path to the manager's setMaskFile.
     */
    public static void setMaskPath(String maskPath){
        RecorderManager.getInstance().setMaskFile(maskPath);
    }
}
