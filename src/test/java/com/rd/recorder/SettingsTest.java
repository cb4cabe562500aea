/*
 * Checks that the static settings on RecorderCore reach the code that uses them. It covers the
 * encoder config read by the camera view, the debug switch that gates the log file, marking a
 * video as encrypted, the stand-alone camera previewer and a custom frame and sound source.
 * Layout, view, holder, callBack, events, activity, openPreview and waitFor are inherited from
 * RecorderTestBase. RecorderCore state is static and shared across tests, so any test that changes
 * it must put it back.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.ICameraPreviewer;
import com.rd.recorder.api.IRecorderSourceCustom;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderCore;
import com.rd.recorder.utils.LogWriter;
import com.rd.recorder.utils.PathUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;

public class SettingsTest extends RecorderTestBase {

    @Test
    public void encoderConfigIsWhatTheViewReads() {
        RecorderConfig config = new RecorderConfig();
        config.setEnableFront(true);
        config.getVideoConfig().setPreviewSize(320, 240);
        // The config is global. The finally block installs a fresh RecorderConfig so later tests
        // do not inherit the front camera or the 320x240 preview.
        RecorderCore.setEncoderConfig(config);
        try {
            openPreview();
            // Enabling front is expected to open camera id 1 rather than the default 0.
            assertEquals(1, ShadowCamera.getLastOpenedCameraId());
            assertEquals(320, view.camera.getParameters().getPreviewSize().width);
            assertTrue(RecorderCore.isFaceFront());
            // The encode width on the same config object is expected to follow the 320 preview
            // width.
            assertEquals(320, config.getVideoConfig().getEncodeWidth());
        } finally {
            RecorderCore.setEncoderConfig(new RecorderConfig());
        }
    }

    @Test
    public void debugSwitchesTheLogFile() throws Exception {
        File log = new File(PathUtils.getDir(), "recorder.log");
        // Removing any old log means the read below sees only this test's writes.
        log.delete();
        RecorderCore.setDebugable(true);
        assertTrue(LogUtil.isDebug());
        LogWriter.writeLog("seen");
        RecorderCore.setDebugable(false);
        LogWriter.writeLog("unseen");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("seen"));
        // "seen" is a substring of "unseen", so the contains check above would pass either way.
        // This assertion is what proves that logging stops once debug is off.
        assertFalse(text.contains("unseen"));
        assertFalse(LogUtil.isDebug());
    }

    @Test
    public void encryptionMarksTheFileOnce() throws Exception {
        File file = new File(activity.getFilesDir(), "video.mp4");
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            // The cast wraps every 256, so data[1] is 1 and data[4999] is 135.
            data[i] = (byte) i;
        }
        Files.write(file.toPath(), data);
        // The check returns 0 for an unmarked file, 1 for a marked one and -1 for a missing file.
        assertEquals(0, RecorderCore.apiIsRDEncyptVideo(file.getPath()));
        assertEquals(0, RecorderCore.apiRDVideoEncypt(file.getPath()));
        assertEquals(1, RecorderCore.apiIsRDEncyptVideo(file.getPath()));
        byte[] once = Files.readAllBytes(file.toPath());
        assertFalse(once[1] == data[1]);
        // Only the head of the file is altered: byte 1 changes, but the last byte keeps its value.
        assertEquals(data[4999], once[4999]);
        assertEquals(0, RecorderCore.apiRDVideoEncypt(file.getPath()));
        // A second encrypt still returns 0 but leaves the bytes identical, so a marked file is
        // never scrambled twice.
        assertArrayEquals(once, Files.readAllBytes(file.toPath()));
        assertEquals(-1, RecorderCore.apiIsRDEncyptVideo(file.getPath() + ".none"));
        assertEquals(-1, RecorderCore.apiRDVideoEncypt(null));
    }

    @Test
    public void cameraPreviewerShowsAndStopsThePreview() {
        ICameraPreviewer previewer = RecorderCore.createCameraPreviewer();
        previewer.startPreview(layout);
        view = (CameraTextureView) layout.getChildAt(0);
        // The fake holder does not fire its callbacks, so the test calls surfaceCreated on each
        // one to make the view open the camera.
        holder = shadowOf((com.rd.recorder.widget.GLSurfaceView) view.getChildAt(0)).getFakeSurfaceHolder();
        for (android.view.SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        waitFor(() -> view.camera != null && view.previewing);
        // The camera is kept here because stopPreview is expected to release it, and that release
        // is checked on this reference.
        Camera camera = view.camera;
        previewer.stopPreview();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void customSourceRecordsTheAppsFramesAndSound() {
        RecorderCore.onPrepare(layout, callBack);
        IRecorderSourceCustom source = RecorderCore.setCustomSourceAndPrepare(activity);
        // 480 * 640 * 3 / 2 = 460800 bytes, one YUV 4:2:0 frame of 480x640.
        byte[] frame = new byte[480 * 640 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 7);
        short[] pcm = new short[4410];
        java.util.Arrays.fill(pcm, (short) 1000);
        for (int i = 0; i < 3; i++) {
            // The timestamps are 0, 40000 and 80000, and each frame is followed by 4410 samples of
            // sound.
            source.encodeFrame(frame, i * 40000L);
            source.audioEncodeAndTransmit(pcm, pcm.length);
        }
        assertTrue(source.stop(true));
        // Only the first stop succeeds. A repeated stop returns false.
        assertFalse(source.stop(true));
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("end 1 ")));
        // The end event reads "end 1 <path>", and substring(6) drops the six-character prefix.
        String path = events.stream().filter(e -> e.startsWith("end 1 ")).findFirst().get().substring(6);
        // 3 * 460800 + 3 * 4410 * 2 = 1408860, so the output is expected to hold exactly the raw
        // frame and PCM bytes with nothing added.
        assertEquals(3 * frame.length + 3 * pcm.length * 2, new File(path).length());
    }
}
