/*
 * Drives the bundled example activity end to end: a fake microphone answers every read, the
 * activity's preview gets its surface by hand, and its button is clicked once to start and once to
 * stop a recording. The button's label, "Record" or "Stop", is what the test waits on, and the
 * text of the latest toast must be the path of a written file.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.RelativeLayout;

import com.rd.recorder.api.RecorderCore;
import com.rd.recorder.example.RecorderActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ExampleActivityTest extends RecorderTestBase {

    @Test
    public void exampleRecordsFromItsButton() {
        // Each read sleeps 5 ms and reports all requested samples as read, so the audio thread
        // runs at a steady pace; an interrupt returns -1 as a failed read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return -1;
                }
                return size;
            }
        });
        ActivityController<RecorderActivity> controller = Robolectric.buildActivity(RecorderActivity.class).setup();
        RecorderActivity example = controller.get();
        android.view.ViewGroup content = example.findViewById(android.R.id.content);
        // Views are found by position: the content view's first child holds the preview at index 0
        // and the button at index 1.
        RelativeLayout preview = (RelativeLayout) content.getChildAt(0);
        showPreview((CameraTextureView) preview.getChildAt(0));
        Button record = (Button) preview.getChildAt(1);
        record.performClick();
        // Frames keep being delivered because the label changes only once the recorder has
        // started, not at once on the click.
        drawUntil(() -> "Stop".contentEquals(record.getText()));
        assertTrue(RecorderCore.isRecording());
        record.performClick();
        // Only waiting is needed here; no more frames are required to finish the file.
        waitFor(() -> "Record".contentEquals(record.getText()));
        assertTrue(new File(ShadowToast.getTextOfLatestToast()).isFile());
        controller.pause().stop().destroy();
        // After destroy one of the preview layout's two children is left.
        assertEquals(1, preview.getChildCount());
        // The shadow source is static and would stay set for later tests.
        ShadowAudioRecord.clearSource();
    }
}
