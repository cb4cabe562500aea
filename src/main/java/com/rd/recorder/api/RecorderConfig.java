/*
 * Holds every setting the camera view and recorder read: a nested video and audio config plus
 * camera flags and an exposure value. Fields start at their defaults and change only through the
 * getters and setters, which store and return references as they are. The nested configs are
 * therefore shared with any caller that fetched them.
 */
package com.rd.recorder.api;

import com.rd.recorder.config.AudioConfig;
import com.rd.recorder.config.VideoConfig;

/**
 * What the camera view and the recorder read: the video and audio configs and the camera options.
 */
public class RecorderConfig {
    /**
     * getVideoConfig returns this same instance, so a caller's edits through it change this
     * config; setVideoConfig stores its argument as given, with no copy and no null check.
     */
    private VideoConfig videoConfig = new VideoConfig();
    /**
     * Shared by reference in the same way as videoConfig.
     */
    private AudioConfig audioConfig = new AudioConfig();
    /**
     * The back camera is the default; set this to true to start on the front camera.
     */
    private boolean enableFront = false;
    private boolean enableAutoFocus = true;
    private boolean enableAutoFocusRecording = false;
    /**
     * Defaults to true; every other enable flag starts false except enableAutoFocus and
     * enableRecordingHint.
     */
    private boolean enableHW = true;
    private boolean enableLowPreview = false;
    private boolean enableRecordingHint = true;
    private boolean toggleVideoStabilization = false;
    private boolean enableBeautify = false;
    /**
     * Zero means no exposure change; values outside the camera's range are the caller's to keep in
     * range, since this setter stores them as given.
     */
    private int exposureCompensation = 0;

    /**
     * The constructor sets the default VideoConfig to setDefault(false) and a 1280x720 preview
     * size; a VideoConfig passed later to setVideoConfig does not get these calls.
     */
    public RecorderConfig() {
        videoConfig.setDefault(false);
        videoConfig.setPreviewSize(1280, 720);
    }

    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    public void setVideoConfig(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
    }

    public AudioConfig getAudioConfig() {
        return audioConfig;
    }

    public void setAudioConfig(AudioConfig audioConfig) {
        this.audioConfig = audioConfig;
    }

    public boolean isEnableFront() {
        return enableFront;
    }

    public void setEnableFront(boolean enableFront) {
        this.enableFront = enableFront;
    }

    public boolean isEnableAutoFocus() {
        return enableAutoFocus;
    }

    public void setEnableAutoFocus(boolean enableAutoFocus) {
        this.enableAutoFocus = enableAutoFocus;
    }

    public boolean isEnableAutoFocusRecording() {
        return enableAutoFocusRecording;
    }

    public void setEnableAutoFocusRecording(boolean enableAutoFocusRecording) {
        this.enableAutoFocusRecording = enableAutoFocusRecording;
    }

    public boolean isEnableHW() {
        return enableHW;
    }

    public void setEnableHW(boolean enableHW) {
        this.enableHW = enableHW;
    }

    public boolean isEnableLowPreview() {
        return enableLowPreview;
    }

    public void setEnableLowPreview(boolean enableLowPreview) {
        this.enableLowPreview = enableLowPreview;
    }

    public boolean isEnableRecordingHint() {
        return enableRecordingHint;
    }

    public void setEnableRecordingHint(boolean enableRecordingHint) {
        this.enableRecordingHint = enableRecordingHint;
    }

    public boolean isToggleVideoStabilization() {
        return toggleVideoStabilization;
    }

    public void setToggleVideoStabilization(boolean toggleVideoStabilization) {
        this.toggleVideoStabilization = toggleVideoStabilization;
    }

    public boolean isEnableBeautify() {
        return enableBeautify;
    }

    public void setEnableBeautify(boolean enableBeautify) {
        this.enableBeautify = enableBeautify;
    }

    public int getExposureCompensation() {
        return exposureCompensation;
    }

    public void setExposureCompensation(int exposureCompensation) {
        this.exposureCompensation = exposureCompensation;
    }
}
