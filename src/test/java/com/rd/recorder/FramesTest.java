/*
 * Tests what the drawn frames feed: screenshots, face overlays, raw preview bytes handed to the
 * app, the app's texture callback, and on-screen display (OSD) views laid over the preview. Each
 * test opens the preview through the base class, then either drives frames with drawUntil or calls
 * camera and view hooks directly, and reads results from the callback events list or from private
 * fields by reflection. Hooks set on RecorderCore are static, so tests set them back in finally.
 * Tests marked NATIVE need real pixel values from bitmaps.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import com.rd.recorder.api.RecorderCore;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FramesTest extends RecorderTestBase {

    @Test
    public void screenshotSavesTheNextFrameAtItsSize() throws Exception {
        openPreview();
        File file = new File(activity.getFilesDir(), "shot.jpg");
        // Asks for a 240x320 shot with filter id 2; the file is written on a later frame, so
        // frames are driven until the callback reports result 1 with the path.
        RecorderCore.screenshot(false, file.getPath(), 240, 320, 2);
        drawUntil(() -> events.contains("screenshot 1 " + file.getPath()));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, enough to check the saved size without loading pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        assertEquals(240, options.outWidth);
        assertEquals(320, options.outHeight);
        // The filter id given to the screenshot is then the renderer's, and the taking-photo flag
        // is cleared once the file is saved.
        assertEquals(2, renderer().getFilterId());
        assertFalse(view.isTakingPhoto());
        // a file under a file cannot be written
        File unwritable = new File(file, "shot.jpg");
        RecorderCore.screenshot(false, unwritable.getPath(), 240, 320, 2);
        // A failed write reports result -1 with a null path.
        drawUntil(() -> events.contains("screenshot -1 null"));
        assertFalse(events.contains("screenshot 1 " + unwritable.getPath()));
        events.clear();
        RecorderCore.recycleCameraView();
        RecorderCore.screenshot(false, file.getPath(), 240, 320, 2);
        // With the camera view recycled the failure is reported at once, so the event is checked
        // without driving any frame.
        assertTrue(events.contains("screenshot -1 null"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void faceDetectionDrawsTheFacesMirroredWhenAsked() {
        openPreview();
        assertTrue(RecorderCore.isSupportFaceU());
        RecorderCore.enableFaceU(true);
        assertTrue(view.isFaceDetectionStarted());
        // The camera's face listener is private; it is taken by reflection and called by hand with
        // a made-up face.
        Camera.FaceDetectionListener listener = ReflectionHelpers.getField(view.camera, "mFaceListener");
        Camera.Face face = new Camera.Face();
        // Camera face rectangles span -1000 to 1000 on each axis, so this rectangle is the
        // camera's top-left quarter.
        face.rect = new Rect(-1000, -1000, 0, 0);
        FaceHelper.setMirror(false);
        listener.onFaceDetection(new Camera.Face[]{face}, view.camera);
        waitFor(() -> view.getFaceBitmap() != null);
        Bitmap bitmap = view.getFaceBitmap();
        // 640x480 turned to 480x640; the camera's top-left quarter turned by 90 degrees
        assertEquals(480, bitmap.getWidth());
        // Unmirrored, a point in the right half is white while the matching point in the left half
        // stays clear.
        assertEquals(Color.WHITE, bitmap.getPixel(360, 160));
        assertEquals(0, bitmap.getPixel(120, 160));
        FaceHelper.setMirror(true);
        listener.onFaceDetection(new Camera.Face[]{face}, view.camera);
        // Each detection produces a new bitmap object, so a changed reference shows the redraw
        // happened.
        waitFor(() -> view.getFaceBitmap() != bitmap);
        // Mirrored, the white area moves down to the lower half of the 480x640 bitmap.
        assertEquals(Color.WHITE, view.getFaceBitmap().getPixel(360, 480));
        FaceHelper.setMirror(false);
        RecorderCore.enableFaceU(false);
        assertFalse(view.isFaceDetectionStarted());
        // Turning face detection off also drops the face bitmap.
        assertNull(view.getFaceBitmap());
    }

    @Test
    public void previewFramesReachTheAppWithTheirSize() {
        List<String> frames = new ArrayList<>();
        RecorderCore.setPreviewCallBack((data, width, height) ->
                frames.add((data == null ? "null" : data.length) + " " + width + "x" + height));
        try {
            openPreview();
            assertFalse(RecorderCore.isSupportBeautify());
            // 640 * 480 * 3 / 2 = 460800 bytes, one full 4:2:0 frame, arrives with its size; the
            // 10-byte buffer arrives as null with 0x0.
            shadowOf(view.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
            shadowOf(view.camera).invokePreviewCallback(new byte[10]);
            assertEquals("460800 640x480", frames.get(0));
            assertEquals("null 0x0", frames.get(1));
        } finally {
            RecorderCore.setPreviewCallBack(null);
        }
    }

    @Test
    public void textureCallbackTexturesAreDrawn() {
        List<Integer> textures = new ArrayList<>();
        // The callback receives the renderer's texture id and returns 77, which the renderer keeps
        // as the texture of the frame it draws.
        RecorderCore.setTextureCallBack((textureId, matrix, type) -> {
            textures.add(textureId);
            return 77;
        });
        try {
            openPreview();
            // More than one call is awaited so the stored frame already holds a returned id.
            drawUntil(() -> textures.size() > 1);
            RenderFrame frame = ReflectionHelpers.getField(renderer(), "renderParams");
            assertEquals(77, frame.frameTextureId);
            assertEquals(renderer().getTextureId(), (int) textures.get(0));
        } finally {
            RecorderCore.setTextureCallBack(null);
        }
    }

    /**
     * Minimal OSD builder showing a TextView with fixed text that refreshes and cleans up nothing;
     * it is registered by class, so it has a public constructor taking a Context.
     */
    public static class Label extends OSDBuilder {
        public Label(Context context) {
            super(context);
        }

        @Override
        protected View getOSDView(Context context) {
            TextView text = new TextView(context);
            text.setText("OSD");
            return text;
        }

        @Override
        protected void onRefreshOSDView(View obj) {
        }

        @Override
        protected void cleanUp() {
        }
    }

    @Test
    public void osdViewIsLaidOverThePreview() {
        assertFalse(RecorderCore.isRegistedOsd());
        RecorderCore.registerOSDBuilder(Label.class);
        try {
            openPreview();
            assertTrue(RecorderCore.isRegistedOsd());
            assertTrue(RecorderCore.isOsded());
            // The builder's view is placed inside a parent overlay on the preview.
            assertTrue(view.osdView instanceof TextView);
            assertNotNull(view.osdView.getParent());
            Label given = new Label(activity);
            // the overlay goes while the preview is hidden too
            View overlay = (View) view.osdView.getParent();
            view.setVisibility(View.INVISIBLE);
            // Registering an instance replaces the builder made from the class and takes the old
            // overlay out of its parent.
            RecorderCore.registerOSD(given);
            assertTrue(view.osdBuilder == given);
            assertNull(overlay.getParent());
        } finally {
            // Registering null clears the builder, after which both OSD flags read false.
            RecorderCore.registerOSDBuilder(null);
        }
        assertFalse(RecorderCore.isRegistedOsd());
        assertFalse(RecorderCore.isOsded());
    }

    /**
     * Calls the view's private mirrorBitmap, which works from the view's current
     * displayOrientation.
     */
    private Bitmap mirror(Bitmap bitmap) {
        return ReflectionHelpers.callInstanceMethod(view, "mirrorBitmap",
                ReflectionHelpers.ClassParameter.from(Bitmap.class, bitmap));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotsAreMirroredByCameraAndOrientation() {
        openPreview();
        // One red corner pixel in a 4x2 bitmap shows which way the result was flipped.
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.RED);
        // back camera at 90: flipped left to right
        Bitmap flipped = mirror(bitmap);
        assertEquals(Color.RED, flipped.getPixel(3, 0));
        // back camera at 180: flipped top to bottom
        view.displayOrientation = 180;
        assertEquals(Color.RED, mirror(bitmap).getPixel(0, 1));
        // back camera at 270 and not mirrored: kept as it is
        view.displayOrientation = 270;
        // When nothing needs flipping, the same bitmap object comes back, not a copy.
        assertTrue(mirror(bitmap) == bitmap);
    }

    /**
     * Builder whose OSD rectangle reaches outside 0..1 on both sides horizontally.
     */
    public static class Corner extends Label {
        public Corner(Context context) {
            super(context);
            setOSDRect(new RectF(-0.5f, 0.5f, 2f, 1f), null);
        }
    }

    @Test
    public void osdRectIsClampedToThePreview() {
        RecorderCore.registerOSDBuilder(Corner.class);
        try {
            openPreview();
            View osdLayout = (View) view.osdView.getParent();
            android.widget.FrameLayout.LayoutParams params =
                    (android.widget.FrameLayout.LayoutParams) osdLayout.getLayoutParams();
            assertTrue(view.getWidth() > 0);
            // Left -0.5 and right 2 clamp to the full width with no left margin; top 0.5 gives a
            // top margin of half the height, and the layout's height is what remains below it, so
            // an odd height of 1281 gives 640 and 641.
            assertEquals(view.getWidth(), params.width);
            assertEquals(view.getHeight() - view.getHeight() / 2, params.height);
            assertEquals(0, params.leftMargin);
            assertEquals(view.getHeight() / 2, params.topMargin);
        } finally {
            RecorderCore.registerOSDBuilder(null);
        }
    }
}
