// Stand-in for the maker's separate com.rd.lib library, which no registry serves: a RelativeLayout shown rotated.
package com.rd.lib.ui;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose content is shown rotated by a given number of degrees.
 */
public class RotateRelativeLayout extends RelativeLayout {

    private int orientation;

    public RotateRelativeLayout(Context context) {
        super(context);
    }

    /**
     * Shows the content rotated by degrees.
     */
    public void setOrientation(int degrees) {
        orientation = degrees;
        setRotation(orientation);
    }
}
