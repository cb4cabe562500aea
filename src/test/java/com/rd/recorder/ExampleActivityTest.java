package com.rd.recorder;

import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.rd.recorder.example.RecorderActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ExampleActivityTest extends RecorderTestBase {

    @Test
    public void exampleShowsThePreviewUnderItsButton() {
        ActivityController<RecorderActivity> controller = Robolectric.buildActivity(RecorderActivity.class).setup();
        RecorderActivity example = controller.get();
        assertTrue(example.getWindow().getDecorView().findViewById(android.R.id.content) != null);
        layout = (android.widget.RelativeLayout) ((android.view.ViewGroup) example.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(layout.getChildAt(0) instanceof CameraTextureView);
        assertTrue(layout.getChildAt(1) instanceof Button);
        controller.pause().stop().destroy();
        assertTrue(layout.getChildCount() == 1);
    }
}
