/*
 * Checks the camera rules that work without drawing: how a preview size is picked or fitted from a
 * camera's list of sizes, how sensor and device angles become a rotation, and which filter ids a
 * texture view reports. Each test builds its inputs directly, from a camera opened on the shadowed
 * device or from a fresh CameraTextureView, and asserts on the values returned.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import com.rd.recorder.utils.CameraHelper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraRulesTest extends RecorderTestBase {

    /**
     * Reads the varargs as width, height pairs, so sizes(c, 1280, 720, 640, 360) yields two sizes;
     * an odd count would index past the end. Camera.Size is an inner class, so a Camera instance
     * is needed to create one.
     */
    private List<Camera.Size> sizes(Camera camera, int... wh) {
        List<Camera.Size> list = new ArrayList<>();
        for (int i = 0; i < wh.length; i += 2) {
            list.add(camera.new Size(wh[i], wh[i + 1]));
        }
        return list;
    }

    @Test
    public void previewSizesAreFittedToTheCamera() {
        // Camera 0 is the back camera the base class registers; it is released in finally so later
        // opens in the run find it free.
        Camera camera = Camera.open(0);
        try {
            Camera.Size low = CameraBaseView.findPreviewSize(camera, sizes(camera, 1280, 720, 640, 360));
            assertEquals(360, low.height);
            // Neither listed size comes back here: the test expects 640x480, which is not in the
            // given list.
            low = CameraBaseView.findPreviewSize(camera, sizes(camera, 1280, 720, 640, 400));
            assertEquals(640, low.width);
            assertEquals(480, low.height);

            Camera.Size size = camera.new Size(1280, 720);
            // fitPreviewSize changes the passed size in place; with 1280x720 present in the list,
            // it stays 1280x720.
            CameraHelper.fitPreviewSize(size, sizes(camera, 1920, 1080, 1280, 720, 640, 480));
            assertEquals(1280, size.width);
            // With 1280x720 gone from the list, the size becomes 960x540 rather than 1920x1080 or
            // 320x240.
            CameraHelper.fitPreviewSize(size, sizes(camera, 1920, 1080, 960, 540, 320, 240));
            assertEquals(960, size.width);
            assertEquals(540, size.height);
            // An empty list leaves the size as it was, still 960 wide.
            CameraHelper.fitPreviewSize(size, new ArrayList<>());
            assertEquals(960, size.width);
        } finally {
            camera.release();
        }
    }

    @Test
    public void rotationsFollowTheCameraAndTheDevice() {
        // Both cameras give 90 for this activity, although their sensors are registered at 90 and
        // 270.
        assertEquals(90, CameraHelper.getCameraRotation(activity, 0));
        assertEquals(90, CameraHelper.getCameraRotation(activity, 1));
        // The second argument is the last rotation, -1 meaning none yet; with none, 20 degrees
        // gives 0 and 60 gives 90.
        assertEquals(0, CameraHelper.computeRotation(20, -1));
        assertEquals(90, CameraHelper.computeRotation(60, -1));
        // within the hysteresis the last rotation stays
        assertEquals(0, CameraHelper.computeRotation(50, 0));
        assertEquals(90, CameraHelper.computeRotation(80, 0));
        // 350 degrees lies next to 0, so it maps to rotation 0.
        assertEquals(0, CameraHelper.computeRotation(350, 0));
    }

    @Test
    public void filterIdListsStartFromTheDefaultsAndSortNumerically() {
        CameraTextureView view = new CameraTextureView(activity, null);
        // Before any registration the list is null, not empty.
        assertEquals(null, view.getSupportedEffects());
        view.registerFilter(10, false);
        view.registerFilter(9, false);
        // Registered ids join the default ids 0 to 4 and sort as numbers, so "9" comes before
        // "10", unlike a string sort.
        assertEquals(Arrays.asList("0", "1", "2", "3", "4", "9", "10"), view.getSupportedEffects());
        // With true, the returned list holds the defaults plus 7 only; the earlier 9 and 10 are
        // gone.
        assertEquals(Arrays.asList("0", "1", "2", "3", "4", "7"), view.registerFilter(7, true));
        view.onPause();
    }
}
