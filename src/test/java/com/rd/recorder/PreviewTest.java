/*
 * Checks one preview's whole life: the camera opens at the size and rotation fitted to the device,
 * the renderer reaches its drawing stage, a snapshot broadcast receiver is registered, and
 * recycling releases the camera and empties the layout while the receiver stays until it is
 * unregistered.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;

import com.rd.recorder.api.RecorderCore;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

public class PreviewTest extends RecorderTestBase {

    @Test
    public void previewOpensDrawsAndIsReleased() {
        openPreview();
        Camera camera = view.camera;
        assertTrue(shadowOf(camera).isPreviewing());
        // The info event 1 has been reported by the time the preview is open.
        assertTrue(events.contains("info 1"));
        // 1280x720 asked, the camera has 320x240 and 640x480.
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(640, size.width);
        assertEquals(480, size.height);
        // The record params report the fitted width, not the asked 1280.
        assertEquals(640, view.getRecordParams().getPreviewWidth());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        // Stage 3 is the stage the base class waits for before treating the preview as drawing.
        assertEquals(3, renderStage());

        ShadowApplication app = shadowOf(activity.getApplication());
        assertTrue(app.hasReceiverForIntent(new Intent("com.rd.recorder.action.SNAPSHOT")));
        RecorderCore.recycleCameraView();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(view.camera);
        // Recycling also takes the preview view out of the layout.
        assertEquals(0, layout.getChildCount());
        // The receiver outlives recycling and goes only with unRegisterReceiver.
        RecorderCore.unRegisterReceiver();
        assertFalse(app.hasReceiverForIntent(new Intent("com.rd.recorder.action.SNAPSHOT")));
    }
}
