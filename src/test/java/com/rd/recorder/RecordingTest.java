/*
 * Records short clips from a fake microphone and checks which sample values end up in the file.
 * Because the base class codecs pass data through, the file is read back as 16-bit little-endian
 * values and reduced to a sorted set, so each test states the set of levels its mute, mix, pause,
 * noise or filter settings should leave. The microphone level can change while the audio thread
 * reads it; the audio settings are static on RecorderCore, so resetAudio puts them back after each
 * test.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.media.MediaFormat;

import com.rd.recorder.api.AudioFilter;
import com.rd.recorder.api.RecorderCore;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class RecordingTest extends RecorderTestBase {
    /** The sample value that the microphone gives. */
    private volatile short level = 1000;
    private File file;

    private void feedMicrophone() {
        // Each read fills the requested span with the current level and sleeps 5 ms, giving a
        // steady flat signal.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, level);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return -1;
                }
                return size;
            }
        });
    }

    /**
     * Starts a recording with the given music path and volume, then waits for status event 2 with
     * result 1, after which the recording is under way.
     */
    private void record(String music, double volume) {
        feedMicrophone();
        openPreview();
        file = new File(activity.getFilesDir(), "record.mp4");
        assertTrue(RecorderCore.startRecord(file.getPath(), music, volume));
        waitFor(() -> events.contains("status 2 1"));
    }

    private Set<Short> stopAndReadSamples() throws Exception {
        RecorderCore.stopRecord();
        // The end event with result 1 and the path marks the file as finished.
        waitFor(() -> events.contains("end 1 " + file.getPath()));
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Integer division drops a trailing odd byte.
        short[] samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        // A TreeSet collapses repeated samples, so a steady 1000 input gives the set {1000}.
        Set<Short> values = new TreeSet<>();
        for (short s : samples) {
            values.add(s);
        }
        return values;
    }

    private void sleep(long ms) throws InterruptedException {
        // The looper is idled once, since the condition is already true, so posted work runs
        // before the real sleep.
        waitFor(() -> true);
        Thread.sleep(ms);
    }

    @After
    public void resetAudio() {
        RecorderCore.setMute(false);
        RecorderCore.enableMixAudio(true);
        RecorderCore.setMixFactor(100);
        RecorderCore.setAudioFilter(AudioFilter.NONE);
        RecorderCore.setAudioNsLevel(0);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordWritesTheMicrophoneAndEnds() throws Exception {
        feedMicrophone();
        openPreview();
        file = new File(activity.getFilesDir(), "record.mp4");
        assertFalse(RecorderCore.isRecording());
        assertTrue(RecorderCore.startRecord(file.getPath()));
        assertTrue(RecorderCore.isPreparing());
        waitFor(() -> events.contains("status 2 1"));
        assertTrue(RecorderCore.isRecording());
        assertFalse(RecorderCore.isPreparing());
        // Over 4096 bytes ensures audio has been written before the second start is tried.
        drawUntil(() -> file.length() > 4096);
        // A second start while recording is refused with error -4 and leaves the first file as it
        // was, still only 1000s.
        RecorderCore.startRecord(new File(activity.getFilesDir(), "refused.mp4").getPath());
        assertTrue(events.contains("error -4"));
        assertEquals(new TreeSet<>(Arrays.asList((short) 1000)), stopAndReadSamples());
        assertFalse(RecorderCore.isRecording());
    }

    @Test
    public void aMicrophoneThatFailsAtOnceIsReportedAndReleased() {
        // Every read fails at once.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return -1;
            }
        });
        openPreview();
        assertTrue(RecorderCore.startRecord(new File(activity.getFilesDir(), "record.mp4").getPath()));
        // The AudioRecord is taken before the failure is awaited, so this same instance can be
        // checked as released after error -3.
        AudioRecord microphone = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "audioThread"), "audioRecord");
        waitFor(() -> events.contains("error -3"));
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
    }

    @Test
    public void pausedSpanIsLeftOut() throws Exception {
        record("", 1.0);
        drawUntil(() -> file.length() > 0);
        // Pause and continue return 0 when they change state and -1 when already in that state.
        assertEquals(0, RecorderCore.onPauseRecord());
        assertTrue(RecorderCore.isPausing());
        assertEquals(-1, RecorderCore.onPauseRecord());
        // 2000 is fed only while paused and 3000 stays after continuing, so the expected set is
        // {1000, 3000}: the paused span never reaches the file.
        level = 2000;
        sleep(200);
        level = 3000;
        sleep(100);
        assertEquals(0, RecorderCore.onContinueRecord());
        assertEquals(-1, RecorderCore.onContinueRecord());
        long before = file.length();
        drawUntil(() -> file.length() > before);
        assertEquals(new TreeSet<>(Arrays.asList((short) 1000, (short) 3000)), stopAndReadSamples());
    }

    @Test
    public void mutedMicrophoneIsSilence() throws Exception {
        RecorderCore.setMute(true);
        assertTrue(RecorderCore.isMute());
        record("", 1.0);
        drawUntil(() -> file.length() > 4096);
        // Muted, a 1000 input comes out as all zeros.
        assertEquals(new TreeSet<>(Arrays.asList((short) 0)), stopAndReadSamples());
    }

    private String music(short value) throws Exception {
        File music = new File(activity.getFilesDir(), "music.m4a");
        // The one-byte file only makes the path exist; the extractor shadow serves the PCM track
        // registered for it.
        Files.write(music.toPath(), new byte[]{1});
        // 44100 * 20 bytes is 441000 samples, ten seconds of mono 44.1 kHz sound at one constant
        // value.
        byte[] pcm = new byte[44100 * 20];
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(repeat(value, pcm.length / 2));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(music.getPath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), pcm);
        return music.getPath();
    }

    private static short[] repeat(short value, int count) {
        short[] s = new short[count];
        Arrays.fill(s, value);
        return s;
    }

    @Test
    public void musicIsMixedAtItsVolumeBesideTheMicrophone() throws Exception {
        // The mix factor 50 scales the microphone to half, as the expected 2500 shows.
        RecorderCore.setMixFactor(50);
        assertEquals(50, RecorderCore.getMixFactor());
        record(music((short) 4000), 0.5);
        drawUntil(() -> file.length() > 4096);
        // 4000 * 0.5 + 1000 * 50 %
        assertEquals(new TreeSet<>(Arrays.asList((short) 2500)), stopAndReadSamples());
    }

    @Test
    public void withoutMixAudioOnlyTheMusicIsRecorded() throws Exception {
        // With mixing off, the microphone is left out and only the music's 4000 remains.
        RecorderCore.enableMixAudio(false);
        assertFalse(RecorderCore.isEnableMixAudio());
        record(music((short) 4000), 1.0);
        drawUntil(() -> file.length() > 4096);
        assertEquals(new TreeSet<>(Arrays.asList((short) 4000)), stopAndReadSamples());
    }

    @Test
    public void noiseSuppressionSilencesQuietWindows() throws Exception {
        // Levels 4 and -1 are refused with false; 3 is accepted.
        assertFalse(RecorderCore.setAudioNsLevel(4));
        assertFalse(RecorderCore.setAudioNsLevel(-1));
        assertTrue(RecorderCore.setAudioNsLevel(3));
        record("", 1.0);
        drawUntil(() -> file.length() > 4096);
        // At level 3 the steady 1000 input is wholly suppressed.
        assertEquals(new TreeSet<>(Arrays.asList((short) 0)), stopAndReadSamples());
    }

    @Test
    public void echoFilterAddsTheEarlierSound() throws Exception {
        RecorderCore.setAudioFilter(AudioFilter.ECHO);
        record("", 1.0);
        // More than 44100 bytes are waited for so enough sound passes for the echo to show.
        drawUntil(() -> file.length() > 44100);
        Set<Short> values = stopAndReadSamples();
        assertTrue(values.contains((short) 1000));
        // Samples of 1500 appear beside the plain 1000, so the filter changes the level once the
        // echo starts.
        assertTrue(values.contains((short) 1500));
    }

    @Test
    public void robotFilterModulatesTheSound() throws Exception {
        RecorderCore.setAudioFilter(AudioFilter.ROBOT);
        record("", 1.0);
        drawUntil(() -> file.length() > 44100);
        Set<Short> values = stopAndReadSamples();
        assertTrue(values.contains((short) 1000));
        assertTrue(values.contains((short) -1000));
        // Both signs appear and more than 100 distinct values, so the flat input has been
        // modulated.
        assertTrue(values.size() > 100);
    }

    @Test
    public void wrongMusicArgumentsNeverReachTheRecorder() {
        // An empty music path or the "/music.mp3" path makes startRecord return false, and the
        // recorder never starts preparing.
        assertFalse(RecorderCore.startRecord("/x.mp4", "", 0.5));
        assertFalse(RecorderCore.startRecord("/x.mp4", "/music.mp3", 1.0));
        assertFalse(RecorderCore.isPreparing());
    }

    @Test
    public void recordGoesOnAcrossACameraSwitch() throws Exception {
        record("", 1.0);
        drawUntil(() -> file.length() > 0);
        // The camera switches while recording; the new level 2000 must then reach the same file.
        assertTrue(RecorderCore.switchCamera());
        level = 2000;
        long before = file.length();
        drawUntil(() -> file.length() > before + 4096);
        assertTrue(RecorderCore.isRecording());
        assertTrue(stopAndReadSamples().contains((short) 2000));
        // The events list is the failure message, so an unexpected error shows in the report.
        assertFalse(events.toString(), events.contains("error -1"));
    }

    @Test
    public void mixEncodeOffLeavesTheMusicOut() throws Exception {
        // The setting is accepted before recording starts and refused while recording.
        assertTrue(RecorderCore.enableMixEncode(false));
        try {
            record(music((short) 4000), 1.0);
            assertFalse(RecorderCore.enableMixEncode(true));
            drawUntil(() -> file.length() > 4096);
            // With mix encoding off, the music's 4000 never reaches the file, only the
            // microphone's 1000.
            assertEquals(new TreeSet<>(Arrays.asList((short) 1000)), stopAndReadSamples());
        } finally {
            RecorderCore.enableMixEncode(true);
        }
    }

    @Test
    public void osdBitmapGoesToTheRecorderWhileRecording() {
        RecorderCore.registerOSDBuilder(FramesTest.Label.class);
        try {
            record("", 1.0);
            // The recorder's OSD bitmap appears only after recording has begun, so it is polled
            // for.
            waitFor(() -> ReflectionHelpers.getField(view.recorder, "osd") != null);
            Bitmap osd = ReflectionHelpers.getField(view.recorder, "osd");
            // Neither side of the OSD bitmap passed to the recorder exceeds 480.
            assertTrue(osd.getWidth() <= 480 && osd.getHeight() <= 480);
            RecorderCore.stopRecord();
        } finally {
            RecorderCore.registerOSDBuilder(null);
        }
    }
}
