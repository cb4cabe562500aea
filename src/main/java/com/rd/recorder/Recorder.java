/*
 * Carries one recording through prepare, start, pause and resume, stop and release; prepare must
 * come before start, and a failed step falls back to unprepared. Preview frames are drawn into the
 * AVC encoder's input surface, while custom NV12 frames and PCM blocks go into input buffers
 * through queue. drain hands encoded output to write, which holds samples until both track formats
 * are known and the muxer starts. Video pts come from System.nanoTime less the start and paused
 * time, and audio pts from the count of encoded samples. stop ends both streams under the codec
 * locks, so input arriving meanwhile is dropped or waits.
 */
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

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Encodes the preview frames (or the app's NV12 frames) to AVC and the microphone PCM to AAC into
 * an MP4 file. Frames come on the GL thread, PCM on the audio thread, control calls on the UI thread.
 */
class Recorder implements IRecorderSourceCustom {
    private static final String TAG = "Recorder";
    /**
     * 10 ms: the wait for a codec buffer in queue, in end-of-stream drains and in music decoding.
     */
    private static final long TIMEOUT_US = 10000;
    /** Empty TIMEOUT_US polls that a stop waits for an encoder's end of stream. */
    private static final int EOS_WAITS = 100;
    /** Noise gate RMS thresholds by level. */
    private static final int[] NS_THRESHOLDS = {0, 200, 600, 1200};

    /** The GL renderer synchronises its texture updates on this. */
    public final Object lock = new Object();

    private final Context context;
    private final int sourceType;
    private final Handler handler;
    /** Guard the video encoder (GL thread vs stop), the audio encoder and effects, the muxer, the OSD. */
    private final Object videoLock = new Object(), audioLock = new Object(), muxerLock = new Object(), osdLock = new Object();

    private VideoConfig videoConfig;
    private AudioConfig audioConfig;
    private int orientation, recordType, textureId;
    private boolean hwEncode = true;
    private EGLContext sharedContext;
    private RdMediaPlayer[] players;
    private String livePath, path;
    /**
     * The scale applied to each music sample before it is added to the microphone signal.
     */
    private double musicRatio;

    private MediaCodec videoCodec, audioCodec;
    private MediaMuxer muxer;
    private Surface inputSurface;
    private EGLDisplay eglDisplay;
    private EGLSurface eglSurface;
    /**
     * sampleRate is the audio clock, since pts in us is samples * 1000000 / sampleRate. Each track
     * index stays -1 until the muxer adds that track.
     */
    private int width, height, sampleRate = 44100, videoTrack = -1, audioTrack = -1, heldBytes;
    private boolean muxerStarted;
    /** Samples encoded before the muxer started (up to 4 MB): {track, data, pts, flags}. */
    private final List<Object[]> held = new ArrayList<>();
    /**
     * The last written pts per track, so the muxer never gets a timestamp lower than the one
     * before.
     */
    private long lastVideoUs, lastAudioUs;

    /**
     * Volatile because the GL, audio and UI threads read these flags without a common lock.
     */
    private volatile boolean prepared, recording, paused, stopping, pending, audioRecording, audioReady;
    /** System.nanoTime() of start(), the current pause and stop; the total paused time. */
    private long startNs, pauseNs, stopNs, pausedNs;
    /** The last video pts in ns; the first custom frame's time in us, -1 before it. */
    private long lastFrameNs, customBaseUs = -1;
    /** Samples given to the AAC encoder: its pts clock. */
    private long samples;

    private volatile boolean mute, mixAudio = true;
    private volatile int volume = 100, nsLevel, audioFilter;
    /** The last 200 ms of output for ECHO and its write position; the ROBOT carrier phase. */
    private short[] echo;
    private int echoPos;
    private double phase;
    /** Decoded mono music at the audio rate, or null, and the next sample to mix. */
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

    /** Kept only: MediaCodec is used either way. */
    void enableHWEncode(boolean enable) { hwEncode = enable; }

    /** 1 is live streaming to the live path; kept only, the output is always the file. */
    void setRecordType(int type) { recordType = type; }

    void setSharedContext(EGLContext context) { sharedContext = context; }

    void setTextureId(int id) { textureId = id; }

    void onBind(RdMediaPlayer[] players) { this.players = players; }

    /** A stopping recorder drops new input. */
    void setStopping(boolean stopping) { this.stopping = stopping; }

    void setAudioRecording(boolean value) { audioRecording = value; }

    /** Set by the audio thread while PCM is flowing. */
    void setAudioReady(boolean value) { audioReady = value; }

    void setAudioMute(boolean mute) { this.mute = mute; }

    void enableMixAudio(boolean mix) { mixAudio = mix; }

    /** The microphone volume in percent when mixed with music. */
    void setVolume(int percent) { volume = Math.max(0, Math.min(100, percent)); }

    /** @return the level, 0 (off) to 3, or -1 for any other, which keeps the old one */
    int setAudioNsLevel(int level) {
        // The range check keeps nsLevel a valid index into NS_THRESHOLDS for
        // audioEncodeAndTransmit.
        return level < 0 || level > 3 ? -1 : (nsLevel = level);
    }

    /** @param ordinal an {@link com.rd.recorder.api.AudioFilter} ordinal; others mean NONE */
    void setAudioFilter(int ordinal) {
        synchronized (audioLock) {
            // Only 1 (echo) and 2 (the 50 Hz carrier) have code paths. The buffers are reset so
            // that a new filter never hears old echo.
            audioFilter = ordinal == 1 || ordinal == 2 ? ordinal : 0;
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

    /** @return the ms recorded so far, pauses left out */
    int getDuration() {
        // While paused, the end is the pause time, so the open pause is not yet in pausedNs but is
        // not counted either; after stop the end is stopNs. Started 10 s ago with 3 s of pauses,
        // this gives 7000.
        long end = recording ? (paused ? pauseNs : System.nanoTime()) : stopNs;
        return startNs == 0 ? 0 : (int) Math.max(0, (end - startNs - pausedNs) / 1000000L);
    }

    /** The overlay drawn into each encoded frame at a normalised rect; null clears it. */
    void updateOSD(Bitmap bmp, float left, float top, float right, float bottom) {
        synchronized (osdLock) {
            osd = bmp;
            osdLeft = left;
            osdTop = top;
        }
    }

    private boolean isCustom() { return sourceType == RecorderCore.RECORDER_SOURCE_TYPE_CUSTOM; }

    /**
     * The single gate for all input. It is false while a stop is pending, so encode calls drop
     * their data.
     */
    private boolean accepting() { return recording && !paused && !stopping && !pending; }

    /** Sets up the muxer, the encoders and the music PCM; a failure leaves it unprepared. */
    void prepare(String livePath, String path, double musicRatio) {
        // A prepare during recording or during a stop is ignored. Otherwise the old codecs and
        // muxer are freed first, so a repeated prepare starts from scratch.
        if (recording || pending) {
            return;
        }
        releaseAll();
        this.livePath = livePath;
        this.path = path;
        this.musicRatio = musicRatio;
        stopping = paused = false;
        startNs = stopNs = pausedNs = lastFrameNs = samples = lastVideoUs = lastAudioUs = 0;
        customBaseUs = -1;
        try {
            // For 90 or 270 degrees the encoded size is turned: 1280 x 720 at 90 degrees encodes
            // 720 x 1280.
            boolean swap = orientation % 180 != 0;
            width = swap ? videoConfig.getEncodeHeight() : videoConfig.getEncodeWidth();
            height = swap ? videoConfig.getEncodeWidth() : videoConfig.getEncodeHeight();
            int bitrate = videoConfig.getBitrate(), fps = videoConfig.getFrameRate();
            // The custom source feeds NV12 (semi-planar YUV) buffers, and the preview feeds an
            // input surface. Defaults are a bitrate of width * height * 4 (3,686,400 for 720 x
            // 1280), 24 fps, and a key frame at least every second.
            videoCodec = encoder(MediaFormat.createVideoFormat("video/avc", width, height),
                    MediaFormat.KEY_COLOR_FORMAT, isCustom() ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                            : MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                    MediaFormat.KEY_BIT_RATE, bitrate > 0 ? bitrate : width * height * 4,
                    MediaFormat.KEY_FRAME_RATE, fps > 0 ? fps : 24,
                    MediaFormat.KEY_I_FRAME_INTERVAL, Math.max(1, videoConfig.getKeyInterval()));
            // The input surface has to be made between the codec's configure and its start.
            inputSurface = isCustom() ? null : videoCodec.createInputSurface();
            AudioConfig ac = audioConfig != null ? audioConfig : new AudioConfig();
            sampleRate = ac.getInSamplerate() > 0 ? ac.getInSamplerate() : 44100;
            // One channel, AAC LC, and 64 kbps unless the config gives a bitrate; the PCM path
            // below is mono to match.
            audioCodec = encoder(MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, 1),
                    MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC,
                    MediaFormat.KEY_BIT_RATE, ac.getBitrate() > 0 ? ac.getBitrate() : 64000);
            // Created here, but started only once both tracks have formats, in addTrack.
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            String musicPath = RecorderManager.getInstance().getMusicPath();
            // The music is decoded fully into memory at the recording rate before recording
            // starts.
            short[] pcm = TextUtils.isEmpty(musicPath) ? null : decodeMusic(musicPath, sampleRate);
            synchronized (audioLock) {
                music = pcm;
                musicPos = 0;
                echo = null;
                phase = 0;
            }
            prepared = true;
        } catch (Exception e) {
            Log.e(TAG, "prepare failed", e);
            // Any failure frees what was made and leaves prepared false, so start throws.
            releaseAll();
        }
    }

    /** @param keyValues pairs of integer format keys and values */
    private static MediaCodec encoder(MediaFormat format, Object... keyValues) throws Exception {
        for (int i = 0; i < keyValues.length; i += 2) {
            // Values must be Integer because they are cast, and keys sit in the even positions.
            format.setInteger((String) keyValues[i], (Integer) keyValues[i + 1]);
        }
        MediaCodec codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return codec;
    }

    /**
     * A recorder that records already goes on, as after a camera switch.
     *
     * @throws RecorderStateException -1 when not prepared or a codec fails to start
     */
    void start() throws RecorderStateException {
        if (recording) {
            return;
        }
        if (!prepared) {
            throw new RecorderStateException(-1, "Recorder is not prepared");
        }
        try {
            // A codec that fails to start leaves nothing half running: everything is released and
            // prepared is reset.
            videoCodec.start();
            audioCodec.start();
        } catch (Exception e) {
            releaseAll();
            throw new RecorderStateException(-1, "Encoder start failed", e);
        }
        paused = false;
        // Resets the pause total for this recording; startNs is the base for both video pts and
        // duration.
        pausedNs = 0;
        startNs = System.nanoTime();
        recording = true;
    }

    int pause() {
        if (!recording || paused) {
            return -1;
        }
        pauseNs = System.nanoTime();
        paused = true;
        return 0;
    }

    int resume() {
        if (!recording || !paused) {
            return -1;
        }
        // Adds the pause that just ended to the total subtracted from frame times: a pause at 2.0
        // s and a resume at 3.5 s adds 1.5 s.
        pausedNs += System.nanoTime() - pauseNs;
        paused = false;
        return 0;
    }

    /**
     * Ends the inputs, drains the encoders (bounded), finishes the file and, with notify, sends
     * message 1 with the path. @return false when it was not recording
     */
    @Override
    public boolean stop(boolean notify) {
        // Checking and setting pending happen atomically, so only one stop runs. pending also
        // makes accepting() false, so input stops at once.
        synchronized (this) {
            if (!recording || pending) {
                return false;
            }
            pending = true;
        }
        try {
            // Closes any open pause first, so pausedNs is complete before stopNs is taken.
            resume();
            stopNs = System.nanoTime();
            // Held for the whole drain, so an encodeFrame already in progress finishes before the
            // end of stream is sent.
            synchronized (videoLock) {
                if (isCustom()) {
                    // The custom source ends with an empty end-of-stream buffer stamped at the
                    // last frame time.
                    queue(videoCodec, null, 0, lastFrameNs / 1000);
                } else {
                    try {
                        videoCodec.signalEndOfInputStream();
                    } catch (Exception e) {
                        Log.e(TAG, "video end of stream", e);
                    }
                }
                drain(videoCodec, true, true);
            }
            synchronized (audioLock) {
                // Audio ends at the pts the next sample would have had: 88200 samples at 44100 Hz
                // is 2,000,000 us.
                queue(audioCodec, null, 0, samples * 1000000L / sampleRate);
                drain(audioCodec, false, true);
            }
            // Runs while recording is still true, which lets releaseAll start a muxer that got
            // only one track.
            releaseAll();
        } finally {
            // Cleared even when draining throws, so a later prepare is not refused.
            recording = pending = false;
        }
        if (notify && handler != null) {
            // Message 1 carries the finished file path to the handler.
            handler.obtainMessage(1, path).sendToTarget();
        }
        return true;
    }

    /** Stops without notifying if recording, then frees everything; safe to call twice. */
    void release() {
        // stop returns false at once when not recording, and releaseAll then frees a prepared but
        // unstarted set.
        stop(false);
        releaseAll();
        synchronized (audioLock) {
            // Dropped under audioLock so that a PCM block in progress never sees them vanish
            // mid-mix.
            music = echo = null;
        }
        updateOSD(null, -1, -1, -1, -1);
        players = null;
    }

    /** On the GL thread when its surface goes away; the next frame makes a new EGL surface. */
    void uninitializeTransmit() {
        synchronized (videoLock) {
            releaseEglSurface();
        }
    }

    /** Draws a preview frame into the encoder on the GL thread, whose context is current. */
    void encodeFrame(long timestampNanos, RenderFrame frame) {
        // Checked before taking the lock to skip the cheap cases, and again inside because a stop
        // may begin meanwhile.
        if (isCustom() || !accepting()) {
            return;
        }
        synchronized (videoLock) {
            if (!accepting() || videoCodec == null) {
                return;
            }
            // The frame time minus start and pauses, but at least 1 us after the last frame, so
            // later frames keep rising. With a start at 1.0 s and 0.2 s paused, a frame at 1.5 s
            // gets 0.3 s.
            lastFrameNs = Math.max(timestampNanos - startNs - pausedNs, lastFrameNs == 0 ? 0 : lastFrameNs + 1000);
            if (inputSurface != null && frame != null && frame.renderer != null) {
                try {
                    drawFrame(frame, lastFrameNs);
                } catch (RuntimeException e) {
                    Log.e(TAG, "draw frame", e);
                }
            }
            // A non-blocking drain after each frame keeps the encoder's output from filling up.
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
            if (accepting() && videoCodec != null) {
                // The first frame's time becomes zero and later frames are relative to it: frames
                // at 5,000,000 and 5,040,000 us get 0 and 40,000.
                customBaseUs = customBaseUs < 0 ? timeUs : customBaseUs;
                // Never below the last queued pts, with pauses taken out in us.
                long pts = Math.max(timeUs - customBaseUs - pausedNs / 1000, lastFrameNs / 1000);
                if (queue(videoCodec, nv12, 0, pts) >= 0) {
                    // Advanced only when a buffer was queued, so a lost frame does not move the
                    // clock.
                    lastFrameNs = pts * 1000;
                }
                drain(videoCodec, true, false);
            }
        }
    }

    /** Mono 16-bit PCM from the audio thread: mute, noise gate, filter, music, then AAC. */
    @Override
    public void audioEncodeAndTransmit(short[] data, int size) {
        if (data == null || size <= 0 || !accepting()) {
            return;
        }
        synchronized (audioLock) {
            if (!accepting() || audioCodec == null) {
                return;
            }
            // The gate works in windows of sampleRate / 100 samples, which is 10 ms (441 at 44100
            // Hz). nsLevel 0 gives a threshold of 0 and skips the gate.
            int n = Math.min(size, data.length), threshold = NS_THRESHOLDS[nsLevel], win = Math.max(1, sampleRate / 100);
            // Mute encodes silence of the same length, so the audio clock keeps running.
            short[] pcm = mute ? new short[n] : Arrays.copyOf(data, n);
            for (int s = 0; threshold > 0 && s < n; s += win) {
                double sum = 0;
                for (int i = s; i < Math.min(n, s + win); i++) {
                    sum += pcm[i] * (double) pcm[i];
                }
                // The last window may be short, so the mean uses its true length. A window whose
                // RMS is under the threshold becomes silence, for example 150 against 200 at level
                // 1.
                if (Math.sqrt(sum / Math.min(win, n - s)) < threshold) {
                    Arrays.fill(pcm, s, Math.min(n, s + win), (short) 0);
                }
            }
            if (audioFilter == 1 && echo == null) {
                // 200 ms of history, which is 8820 samples at 44100 Hz, allocated on first use
                // after a filter change.
                echo = new short[Math.max(1, sampleRate / 5)];
                echoPos = 0;
            }
            // step advances a 50 Hz sine by one sample. mic is the microphone's weight against the
            // music, and it is zero when mixing is off.
            double step = 2 * Math.PI * 50 / sampleRate, mic = mixAudio ? volume / 100.0 : 0;
            for (int i = 0; i < n; i++) {
                if (audioFilter == 1) {
                    // Each output adds half of the output from 200 ms earlier and is stored back,
                    // so every repeat is half as loud as the one before.
                    pcm[i] = echo[echoPos] = clamp(pcm[i] + echo[echoPos] / 2.0);
                    echoPos = (echoPos + 1) % echo.length;
                } else if (audioFilter == 2) {
                    // Multiplying by the sine gives the carrier effect; phase wraps at 2 pi and
                    // carries across blocks.
                    pcm[i] = clamp(pcm[i] * Math.sin(phase));
                    phase = (phase + step) % (2 * Math.PI);
                }
                if (music != null) {
                    // Music plays once from musicPos and adds zero after it ends. An empty decode
                    // still weights the microphone by mic.
                    pcm[i] = clamp((musicPos < music.length ? music[musicPos++] * musicRatio : 0) + pcm[i] * mic);
                }
            }
            byte[] bytes = new byte[n * 2];
            // 16-bit little-endian bytes, the PCM layout the AAC encoder takes.
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm);
            // Each queue call fills one input buffer and advances samples by bytes / 2, so the
            // next buffer's pts follows on. A result of -1 or 0 ends the loop, and any rest of the
            // block is not encoded.
            for (int off = 0, q; off < bytes.length
                    && (q = queue(audioCodec, bytes, off, samples * 1000000L / sampleRate)) > 0; off += q, samples += q / 2) {
                drain(audioCodec, false, false);
            }
        }
    }

    private static short clamp(double v) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
    }

    /**
     * Queues what fits of data from off into one input buffer, or the end of stream when data is
     * null, draining while none is free. @return the bytes queued, -1 when no buffer came
     */
    private int queue(MediaCodec codec, byte[] data, int off, long ptsUs) {
        // Up to 20 tries of 10 ms each, about 200 ms, with a drain between tries so the encoder
        // can free input buffers.
        for (int i = 0; codec != null && i < 20; i++) {
            try {
                int idx = codec.dequeueInputBuffer(TIMEOUT_US);
                if (idx >= 0) {
                    ByteBuffer buf = codec.getInputBuffer(idx);
                    ((Buffer) buf).clear();
                    // Rounded down to an even byte count so a 16-bit sample is never split between
                    // buffers.
                    int n = data == null ? 0 : Math.min(data.length - off, buf.remaining()) & ~1;
                    buf.put(data == null ? new byte[0] : data, off, n);
                    codec.queueInputBuffer(idx, 0, n, ptsUs, data == null ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    return n;
                }
            } catch (Exception e) {
                Log.e(TAG, "queue input", e);
                return -1;
            }
            // Reached only when no input buffer was free.
            drain(codec, codec == videoCodec, false);
        }
        return -1;
    }

    /**
     * Moves encoder output to the muxer until none is ready or, with untilEos, until the end of
     * stream or {@link #EOS_WAITS} empty polls (not a clock: Robolectric freezes nanoTime).
     */
    private void drain(MediaCodec codec, boolean video, boolean untilEos) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int waits = 0; codec != null; ) {
            try {
                // A plain drain polls with zero wait and stops at the first empty answer. An
                // end-of-stream drain waits up to 10 ms per poll, for 100 polls or about 1 s in
                // all.
                int idx = codec.dequeueOutputBuffer(info, untilEos ? TIMEOUT_US : 0);
                if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The encoder reports its output format before the first data, and that is
                    // when the track can be added.
                    addTrack(video, codec.getOutputFormat());
                } else if (idx >= 0) {
                    ByteBuffer buf = codec.getOutputBuffer(idx);
                    // Codec config data is not written as a sample, because the track format added
                    // above already carries it.
                    if (buf != null && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        write(video, buf, info);
                    }
                    // Released in every case, written or not, so the codec gets the buffer back.
                    codec.releaseOutputBuffer(idx, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                } else if (idx == MediaCodec.INFO_TRY_AGAIN_LATER && (!untilEos || ++waits >= EOS_WAITS)) {
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "drain", e);
                return;
            }
        }
    }

    private void addTrack(boolean video, MediaFormat format) {
        synchronized (muxerLock) {
            // Each track is added once, and only before the muxer starts, as MediaMuxer requires.
            if (muxer != null && !muxerStarted && (video ? videoTrack : audioTrack) < 0) {
                if (video) {
                    videoTrack = muxer.addTrack(format);
                } else {
                    audioTrack = muxer.addTrack(format);
                }
                if (videoTrack >= 0 && audioTrack >= 0) {
                    startMuxer();
                }
            }
        }
    }

    /** Starts the muxer and writes the held samples; under muxerLock. */
    private void startMuxer() {
        muxer.start();
        muxerStarted = true;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Held samples are written in the order they arrived, with their saved pts and flags.
        for (Object[] s : held) {
            info.set(0, ((byte[]) s[1]).length, (Long) s[2], (Integer) s[3]);
            muxer.writeSampleData((Integer) s[0], ByteBuffer.wrap((byte[]) s[1]), info);
        }
        held.clear();
    }

    private void write(boolean video, ByteBuffer buf, MediaCodec.BufferInfo info) {
        synchronized (muxerLock) {
            int track = video ? videoTrack : audioTrack;
            if (muxer == null || track < 0) {
                return;
            }
            // Clamped to the track's last pts, so a late encoder timestamp cannot go backwards.
            long pts = Math.max(info.presentationTimeUs, video ? lastVideoUs : lastAudioUs);
            lastVideoUs = video ? pts : lastVideoUs;
            lastAudioUs = video ? lastAudioUs : pts;
            window(buf, info);
            if (muxerStarted) {
                info.presentationTimeUs = pts;
                muxer.writeSampleData(track, buf, info);
            } else if ((heldBytes += info.size) <= 4 << 20) {
                byte[] data = new byte[info.size];
                buf.get(data);
                held.add(new Object[]{track, data, pts, info.flags});
            }
        }
    }

    /** Limits buf to the info's data, through Buffer: older runtimes lack ByteBuffer's overrides. */
    private static ByteBuffer window(ByteBuffer buf, MediaCodec.BufferInfo info) {
        ((Buffer) buf).limit(info.offset + info.size);
        ((Buffer) buf).position(info.offset);
        return buf;
    }

    /** Draws the frame and the OSD into the encoder's EGL surface, then restores the caller's. */
    private void drawFrame(RenderFrame frame, long ptsNs) {
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        // Without a current display nothing is drawn.
        if (display == null || display.equals(EGL14.EGL_NO_DISPLAY)) {
            return;
        }
        // The caller's surfaces and context are saved so they can be made current again in the
        // finally block.
        EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW), read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLContext current = EGL14.eglGetCurrentContext();
        if (eglSurface == null) {
            // The surface takes the config of the context it shares, or EGL refuses to make them current.
            int[] attrs = {EGL14.EGL_CONFIG_ID, 0, EGL14.EGL_NONE};
            EGL14.eglQueryContext(display, sharedContext != null ? sharedContext : current, EGL14.EGL_CONFIG_ID, attrs, 1);
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!EGL14.eglChooseConfig(display, attrs, 0, configs, 0, 1, count, 0) || count[0] <= 0) {
                return;
            }
            EGLSurface s = EGL14.eglCreateWindowSurface(display, configs[0], inputSurface, new int[]{EGL14.EGL_NONE}, 0);
            if (s == null || s.equals(EGL14.EGL_NO_SURFACE)) {
                return;
            }
            eglSurface = s;
            eglDisplay = display;
        }
        // The shared context is used when set, otherwise the caller's. On failure nothing has
        // changed, so there is nothing to restore.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, sharedContext != null ? sharedContext : current)) {
            return;
        }
        try {
            // Uses the encoder's size, not the screen's, since the same frame is drawn for both.
            GLES20.glViewport(0, 0, width, height);
            frame.renderer.renderFrame(frame);
            synchronized (osdLock) {
                if (osd != null && !osd.isRecycled()) {
                    // The OSD origin is its normalised position times the encoded size: left 0.5
                    // on a width of 720 gives x 360.
                    frame.renderer.renderOSD(osd, (int) (osdLeft * width), (int) (osdTop * height));
                }
            }
            // Stamps the frame with the recording time, which the encoder takes as its pts.
            EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, ptsNs);
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        } finally {
            EGL14.eglMakeCurrent(display, draw, read, current);
        }
    }

    /** Destroys the encoder's EGL window surface; under videoLock. */
    private void releaseEglSurface() {
        // eglDisplay is set together with eglSurface, so it is valid whenever the surface exists.
        if (eglSurface != null) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
        }
        eglSurface = null;
        eglDisplay = null;
    }

    /** Frees codecs, surfaces and muxer; a recording whose second track never came keeps its one. */
    private void releaseAll() {
        // Locks are taken one at a time in video, audio, muxer order, and each is released before
        // the next is taken.
        synchronized (videoLock) {
            releaseEglSurface();
            videoCodec = release(videoCodec);
            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }
        }
        synchronized (audioLock) {
            audioCodec = release(audioCodec);
        }
        synchronized (muxerLock) {
            try {
                if (muxer != null && !muxerStarted && recording && (videoTrack >= 0 || audioTrack >= 0)) {
                    startMuxer();
                }
                // A muxer that never started is released without stop.
                if (muxerStarted) {
                    muxer.stop();
                }
            } catch (Exception e) {
                Log.e(TAG, "muxer stop", e);
            }
            if (muxer != null) {
                muxer.release();
            }
            muxer = null;
            muxerStarted = false;
            videoTrack = audioTrack = -1;
            held.clear();
            heldBytes = 0;
        }
        // Cleared even when nothing was prepared, so isRunning turns false after any release.
        prepared = false;
    }

    private static MediaCodec release(MediaCodec codec) {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                // never started
            }
            codec.release();
        }
        // Always returns null, so callers clear their field by assigning the result.
        return null;
    }

    /** @return the first audio track of a file as 16-bit mono PCM at outRate, or null */
    private static short[] decodeMusic(String file, int outRate) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(file);
            MediaFormat format = null;
            // Selects the first track whose MIME type starts with audio/. Any other track leaves
            // format null and the search goes on.
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                format = extractor.getTrackFormat(i);
                if (String.valueOf(format.getString(MediaFormat.KEY_MIME)).startsWith("audio/")) {
                    extractor.selectTrack(i);
                } else {
                    format = null;
                }
            }
            if (format == null) {
                return null;
            }
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            // The output array doubles in size as decoded audio arrives, starting at 65,536 mono
            // samples.
            short[] out = new short[1 << 16];
            int len = 0, rate = outRate, ch = 1;
            boolean inputDone = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Ends at the decoder's end-of-stream flag, or after 200 turns in a row without output
            // data.
            for (int idle = 0; idle < 200 && (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0; idle++) {
                int idx = inputDone ? -1 : decoder.dequeueInputBuffer(TIMEOUT_US);
                if (idx >= 0) {
                    int n = extractor.readSampleData(decoder.getInputBuffer(idx), 0);
                    inputDone = n < 0;
                    // The empty buffer after the last sample carries the end-of-stream flag, with
                    // its time kept at zero or above.
                    decoder.queueInputBuffer(idx, 0, Math.max(n, 0), Math.max(0, extractor.getSampleTime()),
                            inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    extractor.advance();
                }
                idx = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat f = decoder.getOutputFormat();
                    // The decoder's real rate and channel count replace the defaults used by the
                    // resampling and downmix below.
                    rate = f.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? f.getInteger(MediaFormat.KEY_SAMPLE_RATE) : rate;
                    ch = f.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? Math.max(1, f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)) : ch;
                } else if (idx >= 0) {
                    ShortBuffer sb = window(decoder.getOutputBuffer(idx), info).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                    if (len + sb.remaining() / ch > out.length) {
                        out = Arrays.copyOf(out, Math.max(out.length * 2, len + sb.remaining() / ch));
                    }
                    // Averages each group of ch interleaved samples into one mono sample, leaving
                    // a trailing partial group unread. Stereo samples 100 and 300 give 200.
                    for (int sum = 0, c = 0; sb.remaining() >= ch - c; ) {
                        sum += sb.get();
                        if (++c == ch) {
                            out[len++] = (short) (sum / ch);
                            sum = c = 0;
                        }
                    }
                    decoder.releaseOutputBuffer(idx, false);
                    // Output resets the idle count, so only a stall ends the loop early.
                    idle = 0;
                }
            }
            // Linear resampling to the recording rate.
            short[] pcm = new short[rate <= 0 || len == 0 ? len : (int) ((long) len * outRate / rate)];
            // Linear resampling: 48,000 decoded samples at 48 kHz become 44,100 at 44.1 kHz. Each
            // output sample reads source position i * rate / outRate and blends its two neighbours
            // by the fraction, with the last sample repeating at the end.
            for (int i = 0; i < pcm.length; i++) {
                double p = rate <= 0 ? i : (double) i * rate / outRate, f = p - (int) p;
                pcm[i] = (short) Math.round(out[(int) p] * (1 - f) + out[Math.min((int) p + 1, len - 1)] * f);
            }
            return pcm;
        } catch (Exception e) {
            Log.e(TAG, "music decode failed: " + file, e);
            return null;
        } finally {
            try {
                // release returns quietly for a null decoder, so even an early failure still
                // reaches the extractor's release.
                release(decoder);
            } catch (Exception e) {
                Log.e(TAG, "decoder release", e);
            }
            extractor.release();
        }
    }
}
