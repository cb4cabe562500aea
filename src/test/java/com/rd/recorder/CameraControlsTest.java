/*
 * Robolectric tests that drive the static RecorderCore API against shadow cameras and check the
 * effect on the view, its camera and its renderer through the RecorderTestBase fields and helpers.
 * Each test opens a preview with openPreview and reads state either directly or through
 * ReflectionHelpers on private renderer fields. waitFor or drawUntil is used where a result
 * appears only after later work or drawn frames. RecorderCore and RecorderManager settings are
 * static and outlive a test, so tests that change them put them back at the end, most in finally
 * blocks.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.hardware.Camera;

import com.rd.recorder.api.RecorderCore;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

public class CameraControlsTest extends RecorderTestBase {

    @Test
    public void switchCameraOpensTheOtherCameraAndKeepsPreviewing() {
        openPreview();
        Camera back = view.camera;
        assertFalse(RecorderCore.isFaceFront());
        assertTrue(RecorderCore.switchCamera());
        assertTrue(shadowOf(back).isReleased());
        assertNotSame(back, view.camera);
        assertTrue(shadowOf(view.camera).isPreviewing());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(RecorderCore.isFaceFront());
        // busy until the new camera's first frame
        assertFalse(RecorderCore.switchCamera());
        drawUntil(() -> !view.busy);
        assertTrue(RecorderCore.switchCamera());
        assertFalse(RecorderCore.isFaceFront());
    }

    @Test
    public void switchCameraWithOneCameraSaysSo() {
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        openPreview();
        Camera camera = view.camera;
        assertFalse(RecorderCore.switchCamera());
        assertSame(camera, view.camera);
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void aSwitchToACameraThatFailsLeavesTheNextSwitchFree() {
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        // two cameras are counted, but camera 1 cannot be read
        addCamera(2, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        openPreview();
        assertFalse(RecorderCore.switchCamera());
        assertTrue(RecorderCore.switchCamera());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(view.camera).isPreviewing());
    }

    @Test
    public void autoFocusAsksTheBackCameraToFocus() {
        openPreview();
        // settings given again while the camera is open are read anew
        RecorderCore.setEncoderConfig(RecorderManager.getInstance().getConfig());
        RecorderCore.cameraAutoFocus();
        waitFor(() -> shadowOf(view.camera).hasRequestedAutoFocus());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, view.camera.getParameters().getFocusMode());
    }

    @Test
    public void flashTurnsTheTorchOnAndOff() {
        openPreview();
        // The shadow camera must list torch and off as supported modes before setFlashMode(true)
        // can return true.
        ShadowCamera.ShadowParameters params = Shadow.extract(view.camera.getParameters());
        params.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF);
        assertTrue(RecorderCore.setFlashMode(true));
        assertTrue(RecorderCore.getFlashMode());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, view.camera.getParameters().getFlashMode());
        RecorderCore.setFlashMode(false);
        assertFalse(RecorderCore.getFlashMode());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, view.camera.getParameters().getFlashMode());
    }

    @Test
    public void colorEffectsAreTheRendererFiltersAndOneIsSet() {
        openPreview();
        // The supported effect names are the decimal filter ids 0 to 4, and setColorEffect parses
        // the name into the renderer's filter id.
        assertEquals(Arrays.asList("0", "1", "2", "3", "4"), RecorderCore.getSupportedColorEffects());
        RecorderCore.setColorEffect("3");
        assertEquals(3, renderer().getFilterId());
        // the split of two filters, and names that are no number
        RecorderCore.setColorEffect("1", "abc", 0.25);
        assertArrayEquals(new int[]{1}, ReflectionHelpers.getField(renderer(), "filterIds"));
        assertArrayEquals(new int[]{0}, ReflectionHelpers.getField(renderer(), "lookupIds"));
        assertEquals(0.25, (double) ReflectionHelpers.getField(renderer(), "intensity"), 0);
    }

    @Test
    public void exposureIsReadWrittenAndKeptForTheNextCamera() {
        openPreview();
        // The shadow camera reports a range of -6..6, so 20 reads back as 6.
        assertEquals(-6, RecorderCore.getMinExposureCompensation());
        assertEquals(6, RecorderCore.getMaxExposureCompensation());
        RecorderCore.setExposureCompensation(3);
        assertEquals(3, RecorderCore.getExposureCompensation());
        RecorderCore.setExposureCompensation(20);
        assertEquals(6, RecorderCore.getExposureCompensation());
        RecorderCore.setExposureCompensation(3);
        // The value 3 must be applied again to the camera opened by the switch; it is reset to 0
        // afterwards because the setting outlives the test.
        RecorderCore.switchCamera();
        assertEquals(3, view.camera.getParameters().getExposureCompensation());
        RecorderCore.setExposureCompensation(0);
    }

    @Test
    public void zoomHandlerGetsTheCameraOnOpen() {
        Camera[] given = new Camera[1];
        int[] initialised = new int[1];
        RecorderCore.setCameraZoomHandler(new ICameraZoomHandler() {
            // Records the camera handed over and counts initializeZoom calls, so the test can
            // check that the handler got the view's own camera and was initialised at least once.
            public void setMainCamera(Camera camera) {
                given[0] = camera;
            }

            public void initializeZoom() {
                initialised[0]++;
            }

            public void setZoomState(int state) {
            }

            public int getZoomValue() {
                return 0;
            }
        });
        try {
            openPreview();
            assertSame(view.camera, given[0]);
            assertTrue(initialised[0] > 0);
        } finally {
            // The handler is static, so it is cleared for the tests that follow.
            RecorderCore.setCameraZoomHandler(null);
        }
    }

    @Test
    public void orientationOffsetIsAppliedAndTrackingCanBeSwitchedOff() {
        // With tracking turned off before the preview opens, no orientationListener is created.
        RecorderCore.UnnableOrientation();
        try {
            openPreview();
            assertNull(ReflectionHelpers.getField(view, "orientationListener"));
            RecorderCore.setOrientation(90);
            // setOrientation(90) is stored as rotationOffset, and getOrientationDegree must then
            // report 180.
            assertEquals(90, view.rotationOffset);
            assertEquals(180, view.getOrientationDegree());
            // a turned display restarts the preview with the camera set up again
            RecorderManager.getInstance().onOrientationChanged();
            // The preview stops at once, and its restart with a camera that is not released is
            // waited for.
            assertFalse(view.previewing);
            waitFor(() -> view.previewing && !view.isReleased());
            assertTrue(shadowOf(view.camera).isPreviewing());
        } finally {
            // Turns tracking back on, since the setting is static.
            RecorderManager.getInstance().enableOrientation(true);
        }
    }

    @Test
    public void beautifyJoinsAndLeavesTheFilterIds() {
        openPreview();
        assertTrue(RecorderCore.isSupportBeautify());
        RecorderCore.setColorEffect("2");
        RecorderCore.enableBeautify(true);
        try {
            assertTrue(RecorderCore.isBeautifyEnabled());
            // Beautify adds BASE_FILTER_ID_BEAUTIFY after the color-effect id.
            assertArrayEquals(new int[]{2, RecorderCore.BASE_FILTER_ID_BEAUTIFY},
                    ReflectionHelpers.getField(renderer(), "filterIds"));
            RecorderCore.setColorEffect("4");
            // Changing the effect keeps the beautify entry in second place.
            assertArrayEquals(new int[]{4, 65538}, ReflectionHelpers.getField(renderer(), "filterIds"));
        } finally {
            RecorderCore.enableBeautify(false);
        }
        // After beautify is disabled in finally, only the effect id remains.
        assertArrayEquals(new int[]{4}, ReflectionHelpers.getField(renderer(), "filterIds"));
    }

    @Test
    public void lookupAndMaskFiltersUseTheirIdsWhenTheImagesExist() throws Exception {
        openPreview();
        // An existing temporary file acts as the lookup image, so setLookFilter gives filter id
        // 256.
        java.io.File png = java.io.File.createTempFile("lookup", ".png");
        RecorderCore.setLookFilter(png.getPath());
        assertEquals(256, renderer().getFilterId());
        // A second path that does not exist leaves filter ids at {256} and lookup ids at {0}.
        RecorderCore.setLookupFilter(png.getPath(), "/no/such.png", 0.5);
        assertArrayEquals(new int[]{256}, ReflectionHelpers.getField(renderer(), "filterIds"));
        assertArrayEquals(new int[]{0}, ReflectionHelpers.getField(renderer(), "lookupIds"));
    }

    @Test
    public void registeredFiltersGetIdsFromTheCustomStart() {
        // The acv paths are not read here; each registration returns a new id as a string.
        String first = RecorderCore.registerColorEffect(activity, "/sdcard/a.acv");
        String second = RecorderCore.registerColorEffect(activity, "/sdcard/b.acv");
        try {
            // Together the two asserts mean the first id equals CUSTOM_ACV_FILTER_ID_START and the
            // second follows it, and the map keeps each id's path.
            assertEquals(RecorderCore.CUSTOM_ACV_FILTER_ID_START, Integer.parseInt(second) - 1);
            assertEquals(Integer.parseInt(first) + 1, Integer.parseInt(second));
            assertEquals("/sdcard/b.acv", RecorderManager.getInstance().getFilterMap().get(second));
            assertTrue(RecorderCore.unregisterColorEffect(first));
            // A second unregister of the same id returns false.
            assertFalse(RecorderCore.unregisterColorEffect(first));
        } finally {
            // Clears the static map so later tests start with no registered filters.
            RecorderCore.unregisterAllColorEffect();
        }
        assertTrue(RecorderManager.getInstance().getFilterMap().isEmpty());
    }

    @Test
    public void maskPathReachesTheRendererOfTheNextView() {
        // Set before openPreview, so the test checks that the renderer of a newly created view
        // picks up the path.
        RecorderCore.setMaskPath("/sdcard/mask.png");
        try {
            openPreview();
            assertEquals("/sdcard/mask.png", ReflectionHelpers.getField(renderer(), "alienMaskPath"));
        } finally {
            RecorderCore.setMaskPath(null);
        }
    }

    @Test
    public void cameraTargetReachesTheRendererOnTheNextFrame() {
        openPreview();
        // Waits for the GL thread to go idle first, so a frame already in flight cannot clear the
        // dirty flag before it is asserted.
        waitForGlIdle();
        RectF target = new RectF(0.1f, 0.2f, 0.5f, 0.6f);
        RecorderCore.setCameraTarget(target);
        RecorderCore.setCameraTargetOff(0.3f);
        assertSame(target, RecorderManager.getInstance().cameraTarget);
        // Setting a target only marks the renderer dirty; a drawn frame takes the change and
        // clears the flag.
        assertTrue((boolean) ReflectionHelpers.getField(renderer(), "cameraTargetDirty"));
        drawUntil(() -> !(boolean) ReflectionHelpers.getField(renderer(), "cameraTargetDirty"));
        assertEquals(0.3f, view.getCameraTargetOffset(), 0);

        ArrayList<RectF> targets = new ArrayList<>();
        targets.add(new RectF(0.1f, 0.1f, 0.2f, 0.2f));
        targets.add(new RectF(0.5f, 0.4f, 0.7f, 0.9f));
        assertTrue(RecorderCore.setShowList(targets));
        // The list becomes the rectangle around all entries: left min(0.1,0.5)=0.1, top
        // min(0.1,0.4)=0.1, right max(0.2,0.7)=0.7, bottom max(0.2,0.9)=0.9.
        assertEquals(new RectF(0.1f, 0.1f, 0.7f, 0.9f), RecorderManager.getInstance().cameraTarget);
        // An empty list returns false and clears the target to null.
        assertFalse(RecorderCore.setShowList(new ArrayList<>()));
        assertNull(RecorderManager.getInstance().cameraTarget);
        // Resets the static offset for later tests.
        RecorderCore.setCameraTargetOff(0);
    }
}
