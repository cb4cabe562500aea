package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.rd.recorder.api.IRecorderSourceCustom;
import com.rd.recorder.api.RecorderCore;
import com.rd.recorder.config.AudioConfig;
import com.rd.recorder.config.VideoConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Encodes the preview frames (or the app's NV12 frames) to AVC and the microphone PCM to AAC, and
 * muxes both into an MP4 file. Frames come on the GL thread, PCM on the audio thread and the
 * control calls on the UI thread.
 */
class Recorder implements IRecorderSourceCustom {
    private static final String TAG = "Recorder";
    private static final String VIDEO_MIME = "video/avc";
    private static final String AUDIO_MIME = "audio/mp4a-latm";
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    private static final long TIMEOUT_US = 10000;
    /** The longest a stop waits for an encoder's end of stream. */
    private static final long EOS_WAIT_NS = 1000000000L;
    /** The most bytes held back while the muxer waits for its second track. */
    private static final int MAX_HELD_BYTES = 4 << 20;
    /** Noise gate RMS thresholds by level. */
    private static final int[] NS_THRESHOLDS = {0, 200, 600, 1200};

    /** The GL renderer synchronises its texture updates on this. */
    public final Object lock = new Object();

    private final Context context;
    private final int sourceType;
    private final Handler handler;
    /** Serialises the video encoder between the GL thread and stop(). */
    private final Object videoLock = new Object();
    /** Serialises the audio encoder and effects between the audio thread and stop(). */
    private final Object audioLock = new Object();
    private final Object muxerLock = new Object();
    private final Object osdLock = new Object();

    private VideoConfig videoConfig;
    private AudioConfig audioConfig;
    private int orientation;
    private boolean hwEncode = true;
    private int recordType;
    private EGLContext sharedContext;
    private int textureId;
    private RdMediaPlayer[] players;
    private String livePath, path;
    private double musicRatio;

    private MediaCodec videoCodec, audioCodec;
    private MediaMuxer muxer;
    private Surface inputSurface;
    private EGLDisplay eglDisplay;
    private EGLSurface eglSurface;
    private int videoWidth, videoHeight, sampleRate = 44100, channels = 1;
    private int videoTrack = -1, audioTrack = -1;
    private boolean muxerStarted;
    /** Encoded samples written before the muxer started: {track, data, pts, flags}. */
    private final List<Object[]> held = new ArrayList<>();
    private int heldBytes;
    private long lastVideoUs, lastAudioUs;

    private volatile boolean prepared, recording, paused, stopping, pending;
    private volatile boolean audioRecording, audioReady;
    /** System.nanoTime() of start(), of the current pause, of stop; total paused time. */
    private long startNs, pauseStartNs, stopNs, pausedNs;
    /** The last video pts in ns, and the first custom frame's time in us (-1 before it). */
    private long lastFrameNs, customBaseUs = -1;
    /** Samples handed to the AAC encoder; its pts clock. */
    private long samplesEncoded;

    private volatile boolean mute, mixAudio = true;
    private volatile int volume = 100, nsLevel, audioFilter;
    /** The previous output for ECHO, a 200 ms ring. */
    private short[] echo;
    private int echoPos;
    /** The ROBOT carrier phase in radians. */
    private double phase;
    /** Decoded mono music at the audio sample rate, or null; and the next sample to mix. */
    private short[] music;
    private int musicPos;

    private Bitmap osd;
    private float osdLeft, osdTop;

    Recorder(Context context, int sourceType, Handler handler) {
        this.context = context;
        this.sourceType = sourceType;
        this.handler = handler;
    }

    void setVideoConfig(VideoConfig config) { videoConfig = config; }

    void setAudioConfig(AudioConfig config) { audioConfig = config; }

    void setOrientation(int degrees) { orientation = degrees; }

    /** Kept for the API: MediaCodec is used either way. */
    void enableHWEncode(boolean enable) { hwEncode = enable; }

    /** 1 is live streaming to the live path; the output is always the file. */
    void setRecordType(int type) { recordType = type; }

    void setSharedContext(EGLContext context) { sharedContext = context; }

    void setTextureId(int id) { textureId = id; }

    void onBind(RdMediaPlayer[] players) { this.players = players; }

    void setStopping(boolean stopping) { this.stopping = stopping; }

    void setAudioRecording(boolean value) { audioRecording = value; }

    /** Set by the audio thread once PCM is flowing. */
    void setAudioReady(boolean value) { audioReady = value; }

    void setAudioMute(boolean mute) { this.mute = mute; }

    void enableMixAudio(boolean mix) { mixAudio = mix; }

    /** The microphone volume in percent when mixed with music. */
    void setVolume(int percent) { volume = Math.max(0, Math.min(100, percent)); }

    /** @return the level, or -1 when it is outside 0..3 and the old one is kept. */
    int setAudioNsLevel(int level) {
        if (level < 0 || level > 3) {
            return -1;
        }
        nsLevel = level;
        return level;
    }

    /** @param ordinal an {@link com.rd.recorder.api.AudioFilter} ordinal; others mean NONE. */
    void setAudioFilter(int ordinal) {
        synchronized (audioLock) {
            audioFilter = ordinal >= 0 && ordinal <= 2 ? ordinal : 0;
            echo = null;
            phase = 0;
        }
    }

    boolean isRecording() { return recording; }

    boolean isPreparing() { return prepared && !recording; }

    /** Whether the codecs are set up: prepared or recording. */
    boolean isRunning() { return prepared || recording; }

    boolean isPending() { return pending; }

    boolean isPaused() { return paused; }

    int getStatus() { return recording ? 1 : 0; }

    /** @return the ms recorded so far, pauses left out. */
    int getDuration() {
        if (startNs == 0) {
            return 0;
        }
        long end = recording ? (paused ? pauseStartNs : System.nanoTime()) : stopNs;
        return (int) Math.max(0, (end - startNs - pausedNs) / 1000000L);
    }

    /** Sets the overlay drawn into each encoded frame at a normalised rect; null clears it. */
    void updateOSD(Bitmap bmp, float left, float top, float right, float bottom) {
        synchronized (osdLock) {
            osd = bmp;
            osdLeft = left;
            osdTop = top;
        }
    }

    private boolean isCustom() { return sourceType == RecorderCore.RECORDER_SOURCE_TYPE_CUSTOM; }

    /** Whether input is taken now. */
    private boolean accepting() { return recording && !paused && !stopping && !pending; }

    /**
     * Sets up the muxer at path, the encoders and the music PCM. A failure is logged and leaves the
     * recorder unprepared, so start() fails.
     */
    void prepare(String livePath, String path, double musicRatio) {
        if (recording || pending) {
            return;
        }
        releaseAll();
        this.livePath = livePath;
        this.path = path;
        this.musicRatio = musicRatio;
        stopping = paused = false;
        startNs = stopNs = pausedNs = lastFrameNs = samplesEncoded = lastVideoUs = lastAudioUs = 0;
        customBaseUs = -1;
        synchronized (audioLock) {
            echo = null;
            phase = 0;
            music = null;
            musicPos = 0;
        }
        try {
            int w = videoConfig.getEncodeWidth(), h = videoConfig.getEncodeHeight();
            if (orientation % 180 != 0) {
                int t = w;
                w = h;
                h = t;
            }
            if (w <= 0 || h <= 0 || TextUtils.isEmpty(path)) {
                throw new IllegalStateException("bad size " + w + "x" + h + " or path " + path);
            }
            videoWidth = w;
            videoHeight = h;
            MediaFormat vf = MediaFormat.createVideoFormat(VIDEO_MIME, w, h);
            vf.setInteger(MediaFormat.KEY_COLOR_FORMAT, isCustom()
                    ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                    : MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            int bitrate = videoConfig.getBitrate(), fps = videoConfig.getFrameRate();
            vf.setInteger(MediaFormat.KEY_BIT_RATE, bitrate > 0 ? bitrate : w * h * 4);
            vf.setInteger(MediaFormat.KEY_FRAME_RATE, fps > 0 ? fps : 24);
            vf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, Math.max(1, videoConfig.getKeyInterval()));
            videoCodec = MediaCodec.createEncoderByType(VIDEO_MIME);
            videoCodec.configure(vf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            if (!isCustom()) {
                inputSurface = videoCodec.createInputSurface();
            }
            AudioConfig ac = audioConfig != null ? audioConfig : new AudioConfig();
            sampleRate = ac.getInSamplerate() > 0 ? ac.getInSamplerate() : 44100;
            channels = ac.getChannels() == 2 ? 2 : 1;
            MediaFormat af = MediaFormat.createAudioFormat(AUDIO_MIME, sampleRate, channels);
            af.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            af.setInteger(MediaFormat.KEY_BIT_RATE, ac.getBitrate() > 0 ? ac.getBitrate() : 64000);
            af.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
            audioCodec = MediaCodec.createEncoderByType(AUDIO_MIME);
            audioCodec.configure(af, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            RecorderManager manager = RecorderManager.getInstance();
            String musicPath = manager != null ? manager.getMusicPath() : null;
            if (!TextUtils.isEmpty(musicPath)) {
                short[] pcm = decodeMusic(musicPath, sampleRate);
                synchronized (audioLock) {
                    music = pcm;
                }
            }
            prepared = true;
        } catch (Exception e) {
            Log.e(TAG, "prepare failed", e);
            releaseAll();
        }
    }

    /** Starts the encoders. @throws RecorderStateException -1 when unprepared or a codec fails. */
    void start() throws RecorderStateException {
        if (!prepared || recording) {
            throw new RecorderStateException(-1, recording ? "Recorder is recording" : "Recorder is not prepared");
        }
        try {
            videoCodec.start();
            audioCodec.start();
        } catch (Exception e) {
            releaseAll();
            throw new RecorderStateException(-1, "Encoder start failed", e);
        }
        paused = false;
        pausedNs = 0;
        startNs = System.nanoTime();
        recording = true;
    }

    int pause() {
        if (!recording || paused) {
            return -1;
        }
        pauseStartNs = System.nanoTime();
        paused = true;
        return 0;
    }

    int resume() {
        if (!recording || !paused) {
            return -1;
        }
        pausedNs += System.nanoTime() - pauseStartNs;
        paused = false;
        return 0;
    }

    /**
     * Ends both inputs, drains the encoders (bounded), finishes the file and, with notify, sends
     * message 1 with the path. @return false when it was not recording.
     */
    @Override
    public boolean stop(boolean notify) {
        synchronized (this) {
            if (!recording || pending) {
                return false;
            }
            pending = true;
        }
        try {
            if (paused) {
                resume();
            }
            stopNs = System.nanoTime();
            synchronized (videoLock) {
                try {
                    if (isCustom()) {
                        queueEos(videoCodec, lastFrameNs / 1000);
                    } else {
                        videoCodec.signalEndOfInputStream();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "video end of stream", e);
                }
                drain(videoCodec, true, true);
                releaseEglSurface();
            }
            synchronized (audioLock) {
                queueEos(audioCodec, samplesEncoded * 1000000L / sampleRate);
                drain(audioCodec, false, true);
            }
            releaseAll();
        } finally {
            recording = false;
            pending = false;
        }
        if (notify && handler != null) {
            handler.obtainMessage(1, path).sendToTarget();
        }
        return true;
    }

    /** Stops without notifying if recording, then frees everything; safe to call twice. */
    void release() {
        if (recording) {
            stop(false);
        }
        releaseAll();
        synchronized (audioLock) {
            music = null;
            echo = null;
        }
        updateOSD(null, -1, -1, -1, -1);
        players = null;
    }

    /** Called on the GL thread when the GL surface goes away; the next frame makes a new one. */
    void uninitializeTransmit() {
        synchronized (videoLock) {
            releaseEglSurface();
        }
    }

    /** Draws one preview frame into the encoder's surface; on the GL thread, whose context is current. */
    void encodeFrame(long timestampNanos, RenderFrame frame) {
        if (isCustom() || !accepting()) {
            return;
        }
        synchronized (videoLock) {
            if (!accepting() || videoCodec == null) {
                return;
            }
            long ptsNs = Math.max(timestampNanos - startNs - pausedNs, lastFrameNs == 0 ? 0 : lastFrameNs + 1000);
            lastFrameNs = ptsNs;
            if (inputSurface != null && frame != null && frame.renderer != null) {
                try {
                    drawFrame(frame, ptsNs);
                } catch (RuntimeException e) {
                    Log.e(TAG, "draw frame", e);
                }
            }
            drain(videoCodec, true, false);
        }
    }

    /** Queues one NV12 frame of the custom source. */
    @Override
    public void encodeFrame(byte[] nv12, long timeUs) {
        if (!isCustom() || nv12 == null || !accepting()) {
            return;
        }
        synchronized (videoLock) {
            if (!accepting() || videoCodec == null) {
                return;
            }
            if (customBaseUs < 0) {
                customBaseUs = timeUs;
            }
            long ptsUs = Math.max(0, timeUs - customBaseUs - pausedNs / 1000);
            try {
                int idx = videoCodec.dequeueInputBuffer(TIMEOUT_US);
                ByteBuffer buf = idx >= 0 ? videoCodec.getInputBuffer(idx) : null;
                if (buf != null) {
                    buf.clear();
                    int n = Math.min(nv12.length, buf.remaining());
                    buf.put(nv12, 0, n);
                    videoCodec.queueInputBuffer(idx, 0, n, ptsUs, 0);
                    lastFrameNs = ptsUs * 1000;
                }
            } catch (Exception e) {
                Log.e(TAG, "queue frame", e);
            }
            drain(videoCodec, true, false);
        }
    }

    /** Mono 16-bit PCM from the audio thread: effects, music mix, then the AAC encoder. */
    @Override
    public void audioEncodeAndTransmit(short[] data, int size) {
        if (data == null || size <= 0 || !accepting()) {
            return;
        }
        synchronized (audioLock) {
            if (!accepting() || audioCodec == null) {
                return;
            }
            int n = Math.min(size, data.length);
            short[] pcm = mute ? new short[n] : Arrays.copyOf(data, n);
            suppressNoise(pcm);
            applyFilter(pcm);
            mixMusic(pcm);
            feedAudio(pcm);
        }
    }

    /** Silences each 10 ms window whose RMS is below the level's threshold. */
    private void suppressNoise(short[] pcm) {
        int threshold = NS_THRESHOLDS[nsLevel];
        if (threshold == 0) {
            return;
        }
        int win = Math.max(1, sampleRate / 100);
        for (int s = 0; s < pcm.length; s += win) {
            int e = Math.min(pcm.length, s + win);
            double sum = 0;
            for (int i = s; i < e; i++) {
                sum += pcm[i] * (double) pcm[i];
            }
            if (Math.sqrt(sum / (e - s)) < threshold) {
                Arrays.fill(pcm, s, e, (short) 0);
            }
        }
    }

    private void applyFilter(short[] pcm) {
        if (audioFilter == 1) {
            if (echo == null) {
                echo = new short[Math.max(1, sampleRate / 5)];
                echoPos = 0;
            }
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = clamp(pcm[i] + echo[echoPos] / 2.0);
                echo[echoPos] = pcm[i];
                echoPos = (echoPos + 1) % echo.length;
            }
        } else if (audioFilter == 2) {
            double step = 2 * Math.PI * 50 / sampleRate;
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = clamp(pcm[i] * Math.sin(phase));
                phase += step;
                if (phase >= 2 * Math.PI) {
                    phase -= 2 * Math.PI;
                }
            }
        }
    }

    private void mixMusic(short[] pcm) {
        if (music == null) {
            return;
        }
        double mic = mixAudio ? volume / 100.0 : 0;
        for (int i = 0; i < pcm.length; i++) {
            double m = musicPos < music.length ? music[musicPos++] * musicRatio : 0;
            pcm[i] = clamp(m + pcm[i] * mic);
        }
    }

    private static short clamp(double v) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
    }

    /** Queues PCM into the AAC encoder in input-buffer sized pieces, draining between them. */
    private void feedAudio(short[] pcm) {
        int off = 0, misses = 0;
        while (off < pcm.length && misses < 20) {
            try {
                int idx = audioCodec.dequeueInputBuffer(TIMEOUT_US);
                ByteBuffer buf = idx >= 0 ? audioCodec.getInputBuffer(idx) : null;
                if (buf == null) {
                    misses++;
                } else {
                    buf.clear();
                    buf.order(ByteOrder.LITTLE_ENDIAN);
                    int frames = Math.min(pcm.length - off, buf.remaining() / (2 * channels));
                    for (int i = 0; i < frames * channels; i++) {
                        buf.putShort(pcm[off + i / channels]);
                    }
                    audioCodec.queueInputBuffer(idx, 0, frames * 2 * channels,
                            samplesEncoded * 1000000L / sampleRate, 0);
                    samplesEncoded += frames;
                    off += frames;
                    if (frames == 0) {
                        misses++;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "queue audio", e);
                return;
            }
            drain(audioCodec, false, false);
        }
    }

    /** Queues an empty end-of-stream input buffer, retrying briefly. */
    private void queueEos(MediaCodec codec, long ptsUs) {
        for (int i = 0; codec != null && i < 20; i++) {
            try {
                int idx = codec.dequeueInputBuffer(TIMEOUT_US);
                if (idx >= 0) {
                    codec.queueInputBuffer(idx, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    return;
                }
                drain(codec, codec == videoCodec, false);
            } catch (Exception e) {
                Log.e(TAG, "queue end of stream", e);
                return;
            }
        }
    }

    /**
     * Moves an encoder's output to the muxer. Without untilEos it returns when none is ready,
     * otherwise at the end of stream or after {@link #EOS_WAIT_NS}. @return whether EOS came.
     */
    private boolean drain(MediaCodec codec, boolean video, boolean untilEos) {
        if (codec == null) {
            return false;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long deadline = System.nanoTime() + EOS_WAIT_NS;
        while (!untilEos || System.nanoTime() < deadline) {
            try {
                int idx = codec.dequeueOutputBuffer(info, untilEos ? TIMEOUT_US : 0);
                if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    addTrack(video, codec.getOutputFormat());
                } else if (idx >= 0) {
                    ByteBuffer buf = codec.getOutputBuffer(idx);
                    if (buf != null && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        write(video, buf, info);
                    }
                    codec.releaseOutputBuffer(idx, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return true;
                    }
                } else if (idx == MediaCodec.INFO_TRY_AGAIN_LATER && !untilEos) {
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "drain " + (video ? "video" : "audio"), e);
                return false;
            }
        }
        return false;
    }

    private void addTrack(boolean video, MediaFormat format) {
        synchronized (muxerLock) {
            if (muxer == null || muxerStarted) {
                return;
            }
            if (video && videoTrack < 0) {
                videoTrack = muxer.addTrack(format);
            } else if (!video && audioTrack < 0) {
                audioTrack = muxer.addTrack(format);
            }
            if (videoTrack >= 0 && audioTrack >= 0) {
                startMuxer();
            }
        }
    }

    /** Starts the muxer and writes the held samples; under muxerLock. */
    private void startMuxer() {
        muxer.start();
        muxerStarted = true;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (Object[] s : held) {
            byte[] data = (byte[]) s[1];
            info.set(0, data.length, (Long) s[2], (Integer) s[3]);
            muxer.writeSampleData((Integer) s[0], ByteBuffer.wrap(data), info);
        }
        held.clear();
        heldBytes = 0;
    }

    private void write(boolean video, ByteBuffer buf, MediaCodec.BufferInfo info) {
        synchronized (muxerLock) {
            int track = video ? videoTrack : audioTrack;
            if (muxer == null || track < 0) {
                return;
            }
            long pts = Math.max(Math.max(0, info.presentationTimeUs), video ? lastVideoUs : lastAudioUs);
            if (video) {
                lastVideoUs = pts;
            } else {
                lastAudioUs = pts;
            }
            buf.limit(info.offset + info.size);
            buf.position(info.offset);
            if (muxerStarted) {
                info.presentationTimeUs = pts;
                muxer.writeSampleData(track, buf, info);
            } else if (heldBytes + info.size <= MAX_HELD_BYTES) {
                byte[] data = new byte[info.size];
                buf.get(data);
                held.add(new Object[]{track, data, pts, info.flags});
                heldBytes += info.size;
            }
        }
    }

    /** Makes the encoder surface current, draws the frame and the OSD, swaps, restores the caller's. */
    private void drawFrame(RenderFrame frame, long ptsNs) {
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        if (display == null || display.equals(EGL14.EGL_NO_DISPLAY)) {
            return;
        }
        EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLContext current = EGL14.eglGetCurrentContext();
        if (eglSurface == null) {
            int[] attrs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!EGL14.eglChooseConfig(display, attrs, 0, configs, 0, 1, count, 0) || count[0] <= 0 || configs[0] == null) {
                return;
            }
            EGLSurface s = EGL14.eglCreateWindowSurface(display, configs[0], inputSurface, new int[]{EGL14.EGL_NONE}, 0);
            if (s == null || s.equals(EGL14.EGL_NO_SURFACE)) {
                return;
            }
            eglSurface = s;
            eglDisplay = display;
        }
        EGLContext ctx = sharedContext != null ? sharedContext : current;
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, ctx)) {
            return;
        }
        try {
            GLES20.glViewport(0, 0, videoWidth, videoHeight);
            frame.renderer.renderFrame(frame);
            synchronized (osdLock) {
                if (osd != null && !osd.isRecycled()) {
                    frame.renderer.renderOSD(osd, (int) (osdLeft * videoWidth), (int) (osdTop * videoHeight));
                }
            }
            EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, ptsNs);
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        } finally {
            EGL14.eglMakeCurrent(display, draw, read, current);
        }
    }

    /** Destroys the encoder's EGL window surface; under videoLock. */
    private void releaseEglSurface() {
        if (eglSurface != null && eglDisplay != null) {
            try {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
            } catch (RuntimeException e) {
                Log.e(TAG, "destroy surface", e);
            }
        }
        eglSurface = null;
        eglDisplay = null;
    }

    /** Releases codecs, surfaces and muxer, finishing the file if the muxer got a track. */
    private void releaseAll() {
        synchronized (videoLock) {
            releaseEglSurface();
            videoCodec = releaseCodec(videoCodec);
            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }
        }
        synchronized (audioLock) {
            audioCodec = releaseCodec(audioCodec);
        }
        synchronized (muxerLock) {
            if (muxer != null) {
                try {
                    // A recording whose second track never came keeps the one it has.
                    if (!muxerStarted && recording && (videoTrack >= 0 || audioTrack >= 0)) {
                        startMuxer();
                    }
                    if (muxerStarted) {
                        muxer.stop();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "muxer stop", e);
                }
                try {
                    muxer.release();
                } catch (Exception e) {
                    Log.e(TAG, "muxer release", e);
                }
                muxer = null;
            }
            muxerStarted = false;
            videoTrack = audioTrack = -1;
            held.clear();
            heldBytes = 0;
        }
        prepared = false;
    }

    private static MediaCodec releaseCodec(MediaCodec codec) {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                // not started
            }
            try {
                codec.release();
            } catch (Exception e) {
                Log.e(TAG, "codec release", e);
            }
        }
        return null;
    }

    /**
     * Decodes the first audio track of a file to 16-bit mono PCM at the given rate.
     * @return null when it cannot be read
     */
    private static short[] decodeMusic(String file, int outRate) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(file);
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = f;
                }
            }
            if (format == null) {
                return null;
            }
            int rate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : outRate;
            int ch = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            short[] out = new short[1 << 16];
            int len = 0, idle = 0;
            boolean inputDone = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (idle < 200) {
                if (!inputDone) {
                    int idx = decoder.dequeueInputBuffer(TIMEOUT_US);
                    ByteBuffer buf = idx >= 0 ? decoder.getInputBuffer(idx) : null;
                    if (buf != null) {
                        buf.clear();
                        int n = extractor.readSampleData(buf, 0);
                        if (n < 0) {
                            decoder.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(idx, 0, n, Math.max(0, extractor.getSampleTime()), 0);
                            extractor.advance();
                        }
                    }
                }
                int idx = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat f = decoder.getOutputFormat();
                    if (f.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        ch = Math.max(1, f.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                    }
                    if (f.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                } else if (idx >= 0) {
                    idle = 0;
                    ByteBuffer buf = decoder.getOutputBuffer(idx);
                    if (buf != null && info.size > 0) {
                        buf.limit(info.offset + info.size);
                        buf.position(info.offset);
                        ShortBuffer sb = buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                        int frames = sb.remaining() / ch;
                        if (len + frames > out.length) {
                            out = Arrays.copyOf(out, Math.max(out.length * 2, len + frames));
                        }
                        for (int i = 0; i < frames; i++) {
                            int sum = 0;
                            for (int c = 0; c < ch; c++) {
                                sum += sb.get();
                            }
                            out[len++] = (short) (sum / ch);
                        }
                    }
                    decoder.releaseOutputBuffer(idx, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                } else {
                    idle++;
                }
            }
            return resample(Arrays.copyOf(out, len), rate, outRate);
        } catch (Exception e) {
            Log.e(TAG, "music decode failed: " + file, e);
            return null;
        } finally {
            releaseCodec(decoder);
            extractor.release();
        }
    }

    /** Linear interpolation from one sample rate to another. */
    private static short[] resample(short[] in, int from, int to) {
        if (from <= 0 || to <= 0 || from == to || in.length == 0) {
            return in;
        }
        short[] out = new short[(int) ((long) in.length * to / from)];
        for (int i = 0; i < out.length; i++) {
            double p = (double) i * from / to;
            int k = (int) p;
            double f = p - k;
            int next = Math.min(k + 1, in.length - 1);
            out[i] = (short) Math.round(in[k] * (1 - f) + in[next] * f);
        }
        return out;
    }
}
