/*
 * Holds stateless static helpers that the camera code calls around Camera.open and preview setup.
 * They fit a wanted preview size and fps range to the device's supported lists, clamp the exposure
 * value, and test whether a mode is supported. They also turn the display and sensor orientation
 * into the rotation the preview needs, and round raw device orientation to quarter turns with some
 * slack. None of them keep state, and only setExposure writes to the camera itself.
 */
package com.rd.recorder.utils;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * Helpers for camera parameters and rotation.
 */
@SuppressWarnings("deprecation")
public final class CameraHelper {

    private CameraHelper() {
    }

    /**
     * Changes size in place to the nearest supported size (smallest |w-sw|+|h-sh|); an exact match is kept.
     */
    public static void fitPreviewSize(Camera.Size size, List<Camera.Size> supported) {
        // A null or empty list leaves size unchanged.
        if (size == null || supported == null || supported.isEmpty()) {
            return;
        }
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size s : supported) {
            // The Manhattan distance in pixels; for example, a request of 1280x720 against
            // 1280x960 (distance 240) and 1024x768 (256+48=304) picks 1280x960.
            int diff = Math.abs(size.width - s.width) + Math.abs(size.height - s.height);
            // The strict < keeps the first size listed when two sizes tie.
            if (diff < bestDiff) {
                best = s;
                bestDiff = diff;
            }
        }
        if (best != null) {
            size.width = best.width;
            size.height = best.height;
        }
    }

    /**
     * Applies value, clamped to the supported exposure compensation range; never throws.
     */
    public static void setExposure(Camera camera, int value) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters p = camera.getParameters();
            int min = p.getMinExposureCompensation();
            int max = p.getMaxExposureCompensation();
            // A range of 0..0 means the camera offers no exposure compensation, so no parameters
            // are written.
            if (min == 0 && max == 0) {
                return;
            }
            // Clamps into [min, max]; for example, a range of -6..6 with value 20 gives 6 and with
            // value -9 gives -6.
            p.setExposureCompensation(Math.max(min, Math.min(max, value)));
            camera.setParameters(p);
        } catch (RuntimeException ignored) {
            // The camera may be released or reject the parameters.
        }
    }

    /**
     * Sets the supported preview fps range whose max is closest to fps1000, ties going to the larger min.
     */
    public static void setPreviewFps(Camera.Parameters p, int fps1000) {
        List<int[]> ranges = p.getSupportedPreviewFpsRange();
        if (ranges == null || ranges.isEmpty()) {
            return;
        }
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (int[] r : ranges) {
            // Values are frames per second times 1000, the same unit as the supported ranges.
            int diff = Math.abs(r[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - fps1000);
            // best == null takes the first range. On a tie the higher minimum wins, so for 30000
            // the range [30000,30000] beats [15000,30000] and the frame rate stays steadier.
            if (best == null || diff < bestDiff || (diff == bestDiff
                    && r[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] > best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])) {
                best = r;
                bestDiff = diff;
            }
        }
        // best is non-null here, because the list is non-empty and the first range is always
        // taken.
        p.setPreviewFpsRange(best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
    }

    /**
     * @return whether both are non-null and supported contains value
     */
    public static boolean isSupported(String value, List<String> supported) {
        return value != null && supported != null && supported.contains(value);
    }

    /**
     * @return the default display's rotation in degrees (0, 90, 180 or 270)
     */
    public static int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return 0;
        }
        // Any value not listed, including ROTATION_0, maps to 0.
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * @return the display orientation in degrees for the camera's preview to appear upright
     */
    public static int getCameraRotation(Context context, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int display = getDisplayRotation(context);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera's preview is mirrored, so the angle is negated. For example, sensor
            // 270 and display 0 give (360-270)%360 = 90, and sensor 270 and display 90 give 0.
            return (360 - (info.orientation + display) % 360) % 360;
        }
        // Adding 360 before the % keeps the result non-negative; for example, sensor 90 and
        // display 270 give (90-270+360)%360 = 180.
        return (info.orientation - display + 360) % 360;
    }

    /**
     * Rounds a device orientation (0..359) to the nearest multiple of 90; keeps lastRotation
     * (unless -1) while the orientation stays within 55 degrees of it.
     */
    public static int computeRotation(int orientation, int lastRotation) {
        if (lastRotation != -1) {
            // Takes the distance around the circle, so orientation 350 against lastRotation 0
            // counts as 10 and not 350.
            int dist = Math.abs(orientation - lastRotation) % 360;
            dist = Math.min(dist, 360 - dist);
            // 45 degrees is the halfway point between quarter turns, and the extra 10 keeps a
            // device held near a boundary from flipping back and forth. For example, orientation
            // 50 with lastRotation 0 stays 0.
            if (dist <= 45 + 10) {
                return lastRotation;
            }
        }
        // Integer division rounds to the nearest quarter turn: 50 gives 95/90*90 = 90, 44 gives 0,
        // and 350 gives 360, which becomes 0.
        return ((orientation + 45) / 90 * 90) % 360;
    }
}
