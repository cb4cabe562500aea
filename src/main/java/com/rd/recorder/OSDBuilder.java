/*
 * Builds an overlay view supplied by a subclass, hosts it in a RotateRelativeLayout wrapper inside
 * a CameraBaseView (a FrameLayout), and renders it into a bitmap sized for the output frame, along
 * with its normalized position in that frame. The overlay is placed either by gravity at
 * wrap-content size, or by a custom rectangle of 0..1 fractions, with a separate rectangle for
 * 90/270 orientations. computeRect copies the chosen rectangle into the shared
 * rectLeft..rectBottom fields. addOsd must run first, because it sets host and the wrapper and
 * captures the parent size that layoutOsd refreshes and createOsdBitmap divides by. Runnables go
 * through a main-looper Handler, and removeOsd detaches the wrapper and recycles the cached
 * bitmap.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.RelativeLayout;

import com.rd.lib.ui.RotateRelativeLayout;

/**
 * base class to make OSDView which can draw other view's snapshot to its canvas.
 *
 */
public abstract class OSDBuilder {
    private final String TAG = "OSDBuilder";
    /**
     * Used by getOSDView, and for display metrics in presetDensity and scaleForDensity.
     */
    private Context context;

    Context getContext() {
        return context;
    }

    public OSDBuilder(Context context) {
        this.context = context;
        // Bound to the main looper, so runnables posted through postOsd and postOsdDelayed run on
        // the UI thread whatever thread calls them.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Deprecated
    public void setOSDGravity(int gravity) {
        // Clearing customRect makes the next layout use this gravity with wrap-content size.
        // Nothing is re-laid out here, so the change shows only after the next addOsd or
        // layoutOsd.
        this.gravity = gravity;
        this.customRect = false;
    }

    /**
     * Fractions of the parent, each 0..1 after computeRect. Every layout path overwrites them from
     * normalRect or rotatedRect before reading them.
     */
    private float rectLeft = 0.1f, rectTop = 0.9f, rectRight = 1f, rectBottom = 1f;
    private boolean customRect = false;

    /**
     * rect is used for orientations 0 and 180, and rotatedRect for all others. Both are kept by
     * reference, so later changes to either RectF are read at the next layout.
     */
    public void setOSDRect(RectF rect, RectF rotatedRect) {
        normalRect = rect;
        this.rotatedRect = rotatedRect;
        computeRect(true);
        this.customRect = true;
        // Before addOsd has set host, the rectangles are only stored. Once attached, the wrapper
        // is re-laid out at the host's current display orientation.
        if (host != null) {
            relayout(host.osdView, host.isSwapped());
        }
    }

    /**
     * Clamps each edge to 0..1 separately (for example, left -0.2 becomes 0 and right 1.3 becomes
     * 1) but does not reorder edges, so the sizes computed as right - left need left <= right. A
     * null rectangle falls back to the bottom-right quarter (0.5, 0.5, 1, 1).
     */
    private void computeRect(boolean normal) {
        RectF rect = normal ? normalRect : rotatedRect;
        if (rect != null) {
            rectLeft = Math.max(0, Math.min(1.0f, rect.left));
            rectTop = Math.max(0, Math.min(1.0f, rect.top));
            rectRight = Math.max(0, Math.min(1.0f, rect.right));
            rectBottom = Math.max(0, Math.min(1.0f, rect.bottom));

        } else {
            rectLeft = 0.5f;
            rectTop = 0.5f;
            rectRight = 1f;
            rectBottom = 1f;
        }

    }

    /**
     * A null return makes addOsd attach nothing and return null.
     */
    protected abstract View getOSDView(Context context);

    protected abstract void onRefreshOSDView(View obj);


    protected abstract void cleanUp();

    /**
     * Read only when customRect is false, both as the FrameLayout gravity of the wrapper and by
     * adjustRect to place the overlay inside the bitmap's target rectangle.
     */
    private int gravity = Gravity.LEFT | Gravity.BOTTOM;


    void postOsd(Runnable r) {
        // Removing any pending copy first means repeated calls collapse into one pending run. It
        // also cancels the wrapper's delayed show.
        cancelOsd(r);
        handler.post(r);
    }

    private void cancelOsd(Runnable runnable) {
        handler.removeCallbacks(runnable);
        if (osdLayout != null) {
            osdLayout.removeCallbacks(showOsdRunnable);
        }

    }

    /**
     * The view only gates the post: a null view returns false and posts nothing. Otherwise an
     * earlier pending copy is dropped, so only the latest delay applies, and the Handler's own
     * result is returned.
     */
    boolean postOsdDelayed(final View view, Runnable r, long delayMillis) {
        if (view != null) {
            handler.removeCallbacks(r);
            return handler.postDelayed(r, delayMillis);
        } else {
            return false;
        }
    }


    /**
     * After this, the cached bitmap is recycled and nulled. Any bitmap previously returned by
     * createOsdBitmap must no longer be drawn, and the next createOsdBitmap allocates a new one.
     */
    void removeOsd(final View view, FrameLayout parent, Runnable r) {
        handler.removeCallbacks(r);
        if (osdLayout != null) {
            osdLayout.removeCallbacks(showOsdRunnable);
        }
        detachOsd(view, parent);
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }

    }

    /**
     * These start at 1 and are overwritten with the parent's pixel size and offset in addOsd and
     * layoutOsd. scheduleRectUpdate divides by parentWidth and parentHeight, and createOsdBitmap
     * divides by mWidth and mHeight, so the parent needs a non-zero laid-out size by then.
     */
    private int parentLeft = 1;
    private int parentTop = 1;
    private int parentWidth = 1;
    private int parentHeight = 1;
    private int mWidth = 1;
    private int mHeight = 1;
    private RotateRelativeLayout osdLayout;
    /**
     * Chooses how createOsdBitmap sizes the bitmap. When true, it uses display density or the
     * frame size. When false, it uses the video size.
     */
    private boolean useDeviceRatio = true;

    void setUseDeviceRatio(boolean useDeviceRatio) {
        this.useDeviceRatio = useDeviceRatio;
    }

    /**
     * Hides the wrapper while repositioning it, then posts showOsdRunnable. Cancelling the earlier
     * pending show first leaves only this call's 150 ms show queued.
     */
    void layoutOsd(int orientation, View view) {
        if (osdLayout != null) {
            osdLayout.removeCallbacks(showOsdRunnable);
            osdLayout.setVisibility(View.GONE);
            osdLayout.setOrientation(orientation);
            if (osdLayout != null) {
                int left, top, right, bottom;
                // 0 and 180 read normalRect. Any other value, not only 90 and 270, reads
                // rotatedRect.
                if (orientation == 0 || orientation == 180) {
                    computeRect(true);
                } else {
                    computeRect(false);
                }
                if (orientation == 0 || orientation == 180) {
                    // view's parent is the wrapper, whose parent is the host. The cast needs view
                    // to be attached as addOsd attaches it.
                    FrameLayout ll = (FrameLayout) view.getParent().getParent();
                    parentLeft = Math.abs(ll.getLeft());
                    parentTop = Math.abs(ll.getTop());
                    mWidth = ll.getWidth();
                    mHeight = ll.getHeight();
                    parentWidth = mWidth;
                    parentHeight = mHeight;
                    // 180 mirrors the rectangle through the centre. For example, with a width of
                    // 1000 and horizontal fractions 0.1..0.4, left = 1000 * 0.6 = 600 and right =
                    // 1000 * 0.9 = 900.
                    if (orientation == 180) {
                        left = (int) (parentWidth * (1 - rectRight));
                        top = (int) (parentHeight * (1 - rectBottom));
                        right = (int) (parentWidth * (1 - rectLeft));
                        bottom = (int) (parentHeight * (1 - rectTop));
                    } else {
                        left = (int) (parentWidth * rectLeft);
                        top = (int) (parentHeight * rectTop);
                        right = (int) (parentWidth * rectRight);
                        bottom = (int) (parentHeight * rectBottom);
                    }
                    LayoutParams rll = null;
                    // With gravity placement, the size is left to the content, and
                    // scheduleRectUpdate later records where the view actually landed.
                    if (!customRect) {
                        rll = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        rll.gravity = gravity;
                        scheduleRectUpdate(view);
                    } else {
                        rll = new LayoutParams(right - left, bottom - top);
                    }

                    // Only the left and top margins move a custom rectangle. The right and bottom
                    // margins are always the parent's own offsets.
                    rll.leftMargin = customRect ? left : parentLeft;
                    rll.rightMargin = parentLeft;
                    rll.topMargin = customRect ? top : parentTop;
                    rll.bottomMargin = parentTop;
                    if (customRect) {
                        // This is the left/top margin as a fraction of the parent. At 0 it is
                        // rectLeft truncated to whole pixels, and at 180 it is 1 - rectRight.
                        // createOsdBitmap multiplies frame sizes by these values.
                        scaleX = (rll.leftMargin + 0f) / (mWidth + 0f);
                        scaleY = (rll.topMargin + 0f) / (mHeight + 0f);
                    }
                    osdLayout.setLayoutParams(rll);
                    if (osdLayout.getVisibility() != View.VISIBLE)
                        osdLayout.setVisibility(View.VISIBLE);
                } else {
                    // rotated: the parent's width and height swap roles
                    FrameLayout ll = (FrameLayout) view.getParent().getParent();
                    int width = ll.getWidth();
                    int height = ll.getHeight();
                    mHeight = width;
                    mWidth = height;
                    parentLeft = Math.abs(ll.getLeft());
                    parentTop = Math.abs(ll.getTop());

                    parentHeight = mHeight;
                    parentWidth = mWidth;
                    // Example with a 1080x1920 parent and the default rotated rectangle: at 90,
                    // left = 1080 * 0.25 = 270, top = 1920 * 0.4 = 768, right = 810 and bottom =
                    // 1152, giving a 540x384 box.
                    if (orientation == 90) {
                        left = (int) (parentHeight * rectTop);
                        top = (int) (parentWidth * (1 - rectRight));
                        right = (int) (parentHeight * rectBottom);
                        bottom = (int) (parentWidth * (1 - rectLeft));
                    } else {
                        left = (int) (parentHeight * (1 - rectBottom));
                        top = (int) (parentWidth * rectLeft);
                        right = (int) (parentHeight * (1 - rectTop));
                        bottom = (int) (parentWidth * rectRight);
                    }
                    LayoutParams rll2 = null;
                    // Unlike the 0/180 branch, gravity placement here schedules no rectangle
                    // update.
                    if (!customRect) {
                        rll2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        rll2.gravity = gravity;
                    } else {
                        rll2 = new LayoutParams(right - left, bottom - top);
                    }

                    rll2.leftMargin = customRect ? left : parentLeft;
                    rll2.rightMargin = parentLeft;
                    rll2.topMargin = customRect ? top : parentTop;
                    rll2.bottomMargin = parentTop;
                    if (customRect) {
                        // In the rotated branches the raw fractions are used, not the ratio of
                        // margins.
                        scaleX = rectLeft;
                        scaleY = rectTop;
                    }

                    osdLayout.setLayoutParams(rll2);
                    if (osdLayout.getVisibility() != View.VISIBLE)
                        osdLayout.setVisibility(View.VISIBLE);
                }
                // Re-applies the visibility stored by setOSDVisible, which also undoes onOriChange
                // hiding the view.
                applyVisibility(view);
            }
            osdLayout.postDelayed(showOsdRunnable, 150);
        }
    }

    /**
     * Shows the wrapper after layoutOsd's delay. It is cancelled whenever a new layout, removal or
     * post starts, so a stale show never runs after a newer layout.
     */
    private Runnable showOsdRunnable = new Runnable() {
        @Override
        public void run() {
            if (osdLayout != null)
                osdLayout.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Set by addOsd. setOSDRect, relayout and setOSDVisible skip their layout work while it is
     * null.
     */
    private CameraBaseView host;

    /**
     * Returns the attached overlay view, or null when the subclass supplies none. Each call
     * creates a new wrapper, and the parent's current position and size become the layout
     * reference.
     */
    View addOsd(CameraBaseView cameraView, boolean swapped, int orientation) {
        this.host = cameraView;
        FrameLayout parent = host;
        if (osdLayout != null) {
            osdLayout.removeCallbacks(showOsdRunnable);
        }
        View view = getOSDView(getContext());
        if (view == null) {
            return null;
        }
        // swapped true loads normalRect and false loads rotatedRect. Orientations other than 0 and
        // 180 recompute this inside layoutOsd anyway.
        computeRect(swapped);
        osdLayout = new RotateRelativeLayout(parent.getContext());

        parentLeft = Math.abs(parent.getLeft());
        parentTop = Math.abs(parent.getTop());
        mWidth = parent.getWidth();
        mHeight = parent.getHeight();
        parentWidth = mWidth;
        parentHeight = mHeight;


        RelativeLayout.LayoutParams rll = null;
        // With a custom rectangle, the overlay fills the wrapper, whose size comes from the
        // rectangle. With gravity, both wrap their content.
        if (customRect) {
            rll = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            rll = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        osdLayout.addView(view, rll);

        // Here 0 and 180 share the unmirrored position. Only layoutOsd flips it for 180.
        if (orientation == 0 || orientation == 180) {
            int left, top, right, bottom;
            left = (int) (parentWidth * rectLeft);
            top = (int) (parentHeight * rectTop);
            right = (int) (parentWidth * rectRight);
            bottom = (int) (parentHeight * rectBottom);
            LayoutParams rll2 = null;
            if (!customRect) {
                rll2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                rll2.gravity = gravity;
                scheduleRectUpdate(view);
            } else {
                rll2 = new LayoutParams(right - left, bottom - top);
            }
            rll2.leftMargin = customRect ? left : parentLeft;
            rll2.rightMargin = parentLeft;
            rll2.topMargin = customRect ? top : parentTop;
            rll2.bottomMargin = parentTop;

            if (customRect) {
                scaleX = rectLeft;
                scaleY = rectTop;
            }
            parent.addView(osdLayout, rll2);
        } else {
            // The wrapper is attached invisible so that layoutOsd, which needs it inside the
            // parent, can position it before the delayed show reveals it.
            osdLayout.setVisibility(View.INVISIBLE);
            parent.addView(osdLayout);
            layoutOsd(orientation, view);
        }

        return view;
    }

    /**
     * Hides the view until the next layoutOsd restores the stored visibility.
     */
    public void onOriChange(View view) {
        if (view != null)
            view.setVisibility(View.INVISIBLE);
    }

    /**
     * Half a second after gravity placement, converts the view's edges into fractions of the
     * parent. For example, with parentLeft 0 and parentWidth 1080, edges 0..300 give rectLeft 0
     * and rectRight about 0.278.
     */
    private void scheduleRectUpdate(View view) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                rectLeft = (float) ((view.getLeft() - parentLeft + 0.0) / parentWidth);
                rectTop = (float) ((view.getTop() - parentTop + 0.0) / parentHeight);
                rectRight = (float) ((view.getRight() - parentLeft + 0.0) / parentWidth);
                rectBottom = (float) ((view.getBottom() - parentTop + 0.0) / parentHeight);
            }
        }, 500);
    }

    /**
     * Left/top fractions of a custom rectangle captured at layout time. They stay 0 until a custom
     * layout runs, placing the overlay at the frame origin.
     */
    private float scaleX = 0;
    private float scaleY = 0;

    void relayout(View view, boolean swapped) {
        if (osdLayout != null)
            osdLayout.removeCallbacks(showOsdRunnable);
        // The orientation comes from the host, not from the arguments. Nothing happens until
        // addOsd has set host.
        if (view != null && host != null)
            layoutOsd(host.displayOrientation, view);
    }

    private void applyVisibility(View view) {
        if (view != null && view.getVisibility() != visibility)
            view.setVisibility(visibility);
    }

    private int visibility = View.VISIBLE;

    /**
     * Stored even when nothing is attached, so a later layoutOsd applies it.
     */
    public void setOSDVisible(int visibility) {
        this.visibility = visibility;
        if (host != null && host.osdView != null && host.osdView.getVisibility() != this.visibility)
            host.osdView.setVisibility(this.visibility);

    }

    void detachOsd(View view, FrameLayout parent) {
        try {
            // The layout is removed when the OSD view exists, whether or not it is shown.
            if (view != null && osdLayout != null) {
                // Failures are printed and swallowed, so removeOsd still goes on to recycle the
                // bitmap.
                parent.removeView(osdLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Handler handler;

    void refreshOsd(View view) {
        onRefreshOSDView(view);
    }

    private Bitmap bitmap;

    /**
     * Upper bound in pixels for each bitmap side. The larger side is cut to this and the other
     * keeps the aspect ratio.
     */
    private final int MAX_SIZE = 480;

    /**
     * Draws the view into a reusable bitmap (at most MAX_SIZE on each side) and
     * stores the view's normalized position within the frame in {@code normal}.
     *
     * @return the bitmap, or null when the view has not been laid out
     */
    Bitmap createOsdBitmap(View view, int osdWidth, int osdHeight, int videoWidth, int videoHeight, boolean swapped, int frameWidth, int frameHeight, RectF normal) {
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        // A view that has not been laid out reports zero size, which yields null and leaves normal
        // unchanged.
        if (viewWidth > 0 && viewHeight > 0) {
            int reqWidth = 0, reqHeight = 0, density = 320;
            if (useDeviceRatio) {
                if (!customRect) {
                    // The density is guessed from the OSD size, then the view size is converted
                    // from that density to the display's. With the display density as the guess,
                    // the size stays as it is.
                    density = presetDensity(osdWidth, osdHeight);
                    reqWidth = scaleForDensity(viewWidth, density);
                    reqHeight = scaleForDensity(viewHeight, density);
                } else {
                    if (swapped) {
                        // When swapped, the frame's width and height swap roles. This and
                        // the lines below divide by the layout size captured in addOsd/layoutOsd.
                        reqWidth = frameHeight * viewWidth / this.mWidth;
                        // Scales the view's share of the captured layout to the frame. For
                        // example, a 540-pixel-wide view in a 1080-wide layout with a 1280-wide
                        // frame gives 1280 * 540 / 1080 = 640.
                        reqHeight = frameWidth * viewHeight / this.mHeight;
                    } else {
                        reqWidth = frameWidth * viewWidth / this.mWidth;
                        reqHeight = frameHeight * viewHeight / this.mHeight;
                    }

                }
            } else {
                // Same proportion, but against the video size instead of the frame.
                if (swapped) {
                    reqWidth = videoHeight * viewWidth / this.mWidth;
                    reqHeight = videoWidth * viewHeight / this.mHeight;
                } else {
                    reqWidth = videoWidth * viewWidth / this.mWidth;
                    reqHeight = videoHeight * viewHeight / this.mHeight;
                }
            }
            float ratio = (reqWidth + 0f) / (reqHeight + 0f);
            int lWidth = 0, lHeight = 0;
            // Example: 960x540 requested gives ratio 1.78, so the bitmap becomes 480x270. 300x600
            // gives 240x480. Equal sides above the cap take the else branch, giving 480x480.
            if (reqWidth > MAX_SIZE || reqHeight > MAX_SIZE) {
                if (reqWidth > reqHeight) {
                    lWidth = MAX_SIZE;
                    lHeight = (int) (lWidth / ratio);
                } else {
                    lHeight = MAX_SIZE;
                    lWidth = (int) (ratio * lHeight);
                }
            } else {
                lWidth = reqWidth;
                lHeight = reqHeight;
            }

            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(lWidth, lHeight, Bitmap.Config.ARGB_8888);
            } else {
                // A size change recycles the old bitmap, so a bitmap returned by an earlier call
                // becomes unusable.
                if (lWidth != bitmap.getWidth() || lHeight != bitmap.getHeight()) {
                    bitmap.recycle();
                    bitmap = Bitmap.createBitmap(lWidth, lHeight, Bitmap.Config.ARGB_8888);
                }
            }

            Canvas canvas = new Canvas(bitmap);
            // Adds anti-alias and bitmap filtering to every paint drawn through this canvas, so
            // the scaled-down view is smoothed.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

            // Frame size in the overlay's own orientation. When swapped, frame height acts as
            // width.
            float width = swapped ? frameHeight + 0f : frameWidth + 0f;
            float height = swapped ? frameWidth + 0f : frameHeight + 0f;


            if (useDeviceRatio) {
                if (!customRect) {
                    Rect rect = new Rect(0, 0, osdWidth, osdHeight);
                    adjustRect(rect, lWidth, lHeight, view);
                    // Scales drawing from the guessed density to the bitmap's own density.
                    float scale = density / (bitmap.getDensity() + 0f);
                    canvas.scale(scale, scale);

                    // Position comes from the gravity-placed rectangle and size from the requested
                    // size, both divided by the frame size.
                    normal.set(rect.left / (width + 0f), rect.top / (height + 0f), rect.left / (width + 0f) + reqWidth / (width + 0f), rect.top / (height + 0f) + reqHeight / (height + 0f));
                } else {
                    int left, top;
                    if (swapped) {
                        left = (int) (frameHeight * scaleX);
                        top = (int) (frameWidth * scaleY);
                    } else {
                        left = (int) (frameWidth * scaleX);
                        top = (int) (frameHeight * scaleY);
                    }

                    float scaleW = (lWidth + 0f) / (viewWidth + 0f);
                    float scaleH = (lHeight + 0f) / (viewHeight + 0f);

                    float osdRatio = (osdWidth + 0f) / (osdHeight + 0f);
                    int offsetY = 0;
                    // A square frame is treated as if it had the OSD's aspect ratio. For example,
                    // with a 720x720 frame and 1280x720 OSD, height becomes 1280 and offsetY (1280
                    // - 720) / 2 = 280.
                    if (frameWidth == frameHeight) {
                        height = frameWidth * osdRatio;
                        offsetY = (int) ((height - frameWidth) / 2f);
                    }

                    normal.set(left / (width + 0f), (top + offsetY) / (height + 0f), left / (width + 0f) + (reqWidth + 0f) / (width + 0f), (top + offsetY) / (height + 0f) + (reqHeight) / (height + 0f));

                    // Maps view pixels onto bitmap pixels, so the whole view fits the possibly
                    // capped bitmap.
                    canvas.scale(scaleW, scaleH);

                }

            } else {
                int left, top;
                if (swapped) {
                    left = (int) (videoHeight * scaleX);
                    top = (int) (videoWidth * scaleY);
                } else {
                    left = (int) (videoWidth * scaleX);
                    top = (int) (videoHeight * scaleY);
                }

                normal.set(left / (width + 0f), top / (height + 0f), left / (width + 0f) + reqWidth / (width + 0f), top / (height + 0f) + reqHeight / (height + 0f));
                canvas.scale((float) (lWidth / (viewWidth + 0.0)), (float) (lHeight / (viewHeight + 0.0)));
            }
            // The bitmap is reused across calls, so it is cleared to transparent first. Otherwise
            // pixels from the previous draw would show through.
            canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
            view.draw(canvas);
            canvas.save();
            return bitmap;
        } else {
            return null;
        }
    }

    /**
     * Moves rect so a width x height box sits at the gravity position. Horizontal offsets are
     * measured against the rect's height and vertical offsets against its width.
     */
    private void adjustRect(Rect rect, int width, int height, View view) {
        int oHeight = rect.height();
        int oWidth = rect.width();
        if (!customRect) {

            int left = 0, top = 0;
            // CENTER_HORIZONTAL's bit is also set in LEFT and RIGHT, so this branch runs for them
            // too. The later LEFT and RIGHT checks override it, which is why the order matters.
            // The result is bumped to an even value: 5 becomes 6, and 4 also becomes 6.
            if ((Gravity.CENTER_HORIZONTAL & gravity) == Gravity.CENTER_HORIZONTAL) {
                left = (oHeight - width) / 2;
                left += 2 - (left % 2);

            }
            if ((Gravity.LEFT & gravity) == Gravity.LEFT) {
                left = 0;
            }
            if ((Gravity.RIGHT & gravity) == Gravity.RIGHT) {
                // Keeps a 4-pixel gap from the far edge, then steps back to an even value. For
                // example, 720 - 204 - 4 = 512 becomes 510.
                left = oHeight - width - 4;
                left -= 2 - (left % 2);
            }
            // The same ordering applies vertically: CENTER_VERTICAL's bit is inside TOP and
            // BOTTOM, and those checks come later and override it.
            if ((Gravity.CENTER_VERTICAL & gravity) == Gravity.CENTER_VERTICAL) {
                top = (oWidth - height) / 2;
                top += 2 - (top % 2);
            }
            if ((Gravity.TOP & gravity) == Gravity.TOP) {
                top = 0;
            }
            if ((Gravity.BOTTOM & gravity) == Gravity.BOTTOM) {
                top = oWidth - height - 4;
                top -= 2 - (top % 2);
            }

            rect.offsetTo(left, top);

        } else {
            // Here the box is placed at the stored fractions, with the same crossed axes as the
            // gravity branch.
            int left = (int) (oHeight * rectLeft);
            int top = (int) (oWidth * rectTop);
            rect.set(left, top, left + width, top + height);
        }


    }

    /**
     * Known sizes map to 480, 320 or 240 dpi in either orientation. Any other size returns the
     * display density, so scaleForDensity leaves the value unchanged.
     */
    private int presetDensity(int width, int height) {
        if ((width == 1920 && height == 1080) || (height == 1920 && width == 1080)) {
            return 480;
        } else if ((width == 1280 && height == 720) || (height == 1280 && width == 720)) {
            return 320;
        } else if ((height == 640 && width == 480) || (width == 640 && height == 480)) {
            return 240;
        } else {
            return context.getResources().getDisplayMetrics().densityDpi;
        }
    }

    /**
     * Scales a size from the given density to the display density, rounded up to a multiple of 4.
     */
    private int scaleForDensity(int value, int from) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (dm.densityDpi != 0 && from != 0 && dm.densityDpi != from) {
            int v = value * from;
            // Adding half the display density rounds to nearest. The next step always adds 4 -
            // remainder, so an exact multiple still grows by 4. For example, 300 at 320 dpi on a
            // 480 dpi display gives 200, then 204.
            v = (v + (dm.densityDpi >> 1)) / dm.densityDpi;
            int dt = v % 4;
            v = v + (4 - dt);
            return v;
        } else {
            return value;
        }
    }

    /**
     * The default rotated rectangle is the normal one with axes swapped: a centered box half the
     * span on one axis and a fifth on the other.
     */
    private RectF rotatedRect = new RectF(0.4f, 0.25f, 0.6f, 0.75f);
    private RectF normalRect = new RectF(0.25f, 0.4f, 0.75f, 0.6f);

}
