/*
 * Holds video recording and encoding settings as a mutable, serializable record in which every
 * field is one slot of a single int array. The encode width and height fall back to the video size
 * while their slots are zero. setEncodeSize can also shrink the video size, and isSameAs compares
 * only part of the settings. The values constructor and getValues let the whole array be passed in
 * or read out in one step.
 */
package com.rd.recorder.config;

import java.io.Serializable;

/**
 * All settings live in one 20-slot int array. Indexes 1 and 2 hold the size, 3 the bitrate, 4 the
 * frame rate, 5 and 6 the video size, 7 and 8 the encode size, 9 the enabled flag, 10 the extra
 * param, 11 the key interval, 12 and 13 the camera preview size and 14 the front camera flag.
 */
public class VideoConfig implements Serializable {
    /**
     * getValues returns this array itself rather than a copy, so a caller that writes to the
     * result changes this config.
     */
    private int[] values = new int[20];

    /**
     * Compares the video size, the effective encode size, the frame rate, the extra param and the
     * bitrate. It ignores the key interval, the enabled flag, the preview size, the front camera
     * flag and slots 1 and 2. Passing null throws a NullPointerException.
     */
    public boolean isSameAs( VideoConfig config ) {
        if ( getVideoWidth() == config.getVideoWidth() &&
                getVideoHeight() == config.getVideoHeight() &&
                getEncodeWidth() == config.getEncodeWidth() &&
                getEncodeHeight() == config.getEncodeHeight() &&
                getFrameRate() == config.getFrameRate() &&
                getExtraParam() == config.getExtraParam() &&
                getBitrate() == config.getBitrate() ) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // The id field is Object's identity hash code, because hashCode is not overridden here, so
        // two configs with equal settings print different ids.
        return String.format( "vw:%d,vh:%d,pw:%d,ph:%d,bitrate:%d,frame rate:%d ,id:%d", getVideoWidth(),
                getVideoHeight(), getEncodeWidth(), getEncodeHeight() ,getBitrate() , getFrameRate(),hashCode());
    }

    public VideoConfig() {

    }
    /**
     * Copies the input into the 20-slot array and leaves any remaining slots at zero. An input
     * longer than 20 entries throws ArrayIndexOutOfBoundsException.
     */
    public VideoConfig(int[] values) {
        System.arraycopy( values, 0, this.values, 0, values.length );
    }

    public void setBitrate(int bitrate) {
        this.values[3] = bitrate;
    }

    public int getBitrate() {
        return this.values[3];
    }

    public void setFrameRate(int frameRate) {
        this.values[4] = frameRate;
    }

    public int getFrameRate() {
        return this.values[4];
    }

    /**
     * A negative interval is ignored and the previous value is kept.
     */
    public void setKeyInterval(int keyInterval){
        if(keyInterval>=0){
            values[11]=keyInterval;
        }
    }

    public int getKeyInterval(){
        return values[11];
    }

    /**
     * Writes slots 1 and 2. The video size getters, the encode fallback and isSameAs all read
     * slots 5 and 6 instead.
     */
    public void setSize(int width, int height) {
        this.values[1] = width;
        this.values[2] = height;
    }

    public void setEncodeSize(int width, int height) {
        setEncodeSize( width , height , false );
    }

    private String tag = "VideoConfiguration";

    /**
     * The encode size is stored first, so the check that follows compares against the new values.
     * For example, with a 720x1280 video, setEncodeSize(480, 640, true) compares 1280 with 640,
     * finds it larger, and shrinks the video size to 480x640.
     */
    public void setEncodeSize(int width, int height,boolean isEncodeMAX) {
        this.values[7] = width;
        this.values[8] = height;
        if(isEncodeMAX&&Math.max( getVideoWidth() , getVideoHeight() )>Math.max( getEncodeWidth() , getEncodeHeight() )){
            this.setVideoSize( width, height );
        }
    }

    public void setVideoSize(int width, int height) {
        this.values[5] = width;
        this.values[6] = height;

    }

    public int getVideoWidth() {
        return this.values[5];
    }

    public int getVideoHeight() {
        return this.values[6];
    }

    public int getExtraParam() {
        return this.values[10];
    }

    /**
     * Does not set an encode size, so the encode size falls back to the 480x640 video size. The
     * export bitrate is 524288 and the other bitrate is 2097152.
     */
    public void setDefault(boolean isExport) {
        if (isExport) {
            this.setBitrate(512 * 1024);
            this.setFrameRate(15);
            this.setVideoSize(480, 640);
            this.setKeyInterval(5);
        } else {
            this.setBitrate(2048 * 1024);
            this.setFrameRate(24);
            this.setVideoSize(480, 640);
            this.setKeyInterval(1);
        }
    }

    public int[] getValues() {
        return values;
    }

    /**
     * Zero means no encode size was set, so the video size is used instead; getEncodeHeight below
     * works the same way.
     */
    public int getEncodeWidth() {
        return values[7] == 0 ? getVideoWidth() : values[7];
    }

    public int getEncodeHeight() {
        return values[8] == 0 ? getVideoHeight() : values[8];
    }

    public void setEnabled( boolean enabled ) {
        values[9] = enabled?1:0;
    }

    /**
     * Only the value 1 counts as enabled, so any other non-zero value copied in through the array
     * constructor reads as false.
     */
    public boolean isEnabled() {
        return values[9] == 1;
    }

    public void setPreviewSize(int width, int height) {
        values[12] = width;
        values[13] = height;
    }

    public int getPreviewWidth() {
        return values[12];
    }

    public int getPreviewHeight() {
        return values[13];
    }

    public void setFrontCamera(boolean front) {
        values[14] = front ? 1 : 0;
    }

    public boolean isFrontCamera() {
        return values[14] == 1;
    }
}
