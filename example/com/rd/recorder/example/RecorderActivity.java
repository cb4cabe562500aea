/*
 * Example screen for the recorder API. It initializes RecorderCore, puts a record button over a
 * full-screen layout that RecorderCore gets as the preview host, and registers itself for the
 * recorder callbacks. The button starts or stops by asking RecorderCore whether it is recording.
 * The callbacks update the button's label and show errors and the finished file's path.
 */
package com.rd.recorder.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rd.recorder.api.IRecorderCallBack;
import com.rd.recorder.api.RecorderCore;
import com.rd.recorder.utils.PathUtils;

/**
 * How an app uses the SDK: the camera preview fills the screen, one button starts and stops a
 * recording.
 */
public class RecorderActivity extends Activity implements IRecorderCallBack {
    RelativeLayout preview;
    Button record;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialization comes first because the click handler and onPrepare below both call
        // RecorderCore.
        RecorderCore.initialize(this, null, null, null);
        preview = new RelativeLayout(this);
        record = new Button(this);
        record.setText("Record");
        record.setOnClickListener(v -> {
            if (RecorderCore.isRecording()) {
                RecorderCore.stopRecord();
            } else {
                // Each recording gets a freshly generated mp4 path from PathUtils.
                RecorderCore.startRecord(PathUtils.generatePath("mp4"));
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        preview.addView(record, params);
        setContentView(preview);
        // Comes after setContentView, so the layout is already the screen's content when the
        // recorder receives it.
        RecorderCore.onPrepare(preview, this);
        // Raises the button above any view placed into the layout after it.
        record.bringToFront();
    }

    @Override
    protected void onDestroy() {
        RecorderCore.onDestory();
        super.onDestroy();
    }

    @Override
    public void onInfo(int what, String msg) {
    }

    @Override
    public void onStatus(int what, int result, String msg) {
        // Posts the change to the UI thread; any status sets the label to Stop.
        runOnUiThread(() -> record.setText("Stop"));
    }

    @Override
    public void onError(int code, String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRecordEnd(int result, String path) {
        record.setText("Record");
        Toast.makeText(this, path, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onScreenshot(int result, String path) {
    }
}
