/*
 * A single accessor; the implementation decides which bitmap to return.
 */
package com.rd.recorder;

import android.graphics.Bitmap;

/**
 * The app's custom frame image, drawn by the renderer over the preview.
 */
public interface ICustomData {
    Bitmap getBmp();
}
