/*
 * Keeps one hub per Context in a weak map, so a hub can go once its context is no longer held.
 * Repeated resume calls turn into a single onVisible for each return from pause.
 */
package com.rd.recorder;

import android.content.Context;

import java.util.WeakHashMap;

/**
 * One per context: tells its callback when the camera view becomes visible again.
 */
class CameraLifecycleHub {
    private static final WeakHashMap<Context, CameraLifecycleHub> hubs = new WeakHashMap<>();
    private LifecycleCallback callback;
    private boolean visible;

    interface LifecycleCallback {
        void onVisible();
    }

    /**
     * Creates the hub lazily on first request, and is synchronized with release because both edit
     * the same map.
     */
    static synchronized CameraLifecycleHub from(Context context) {
        CameraLifecycleHub hub = hubs.get(context);
        if (hub == null) {
            hub = new CameraLifecycleHub();
            hubs.put(context, hub);
        }
        return hub;
    }

    void setCallback(LifecycleCallback callback) {
        this.callback = callback;
    }

    /**
     * The callback hears only a change from paused (or new) to visible.
     */
    void resume() {
        boolean wasVisible = visible;
        visible = true;
        if (!wasVisible && callback != null) {
            callback.onVisible();
        }
    }

    void pause() {
        visible = false;
    }

    /**
     * Forgets this context's hub; the next {@link #from(Context)} makes a new one.
     */
    void release() {
        callback = null;
        synchronized (CameraLifecycleHub.class) {
            // Removes the entry by value through the map's view, since the hub does not keep its
            // context.
            hubs.values().remove(this);
        }
    }
}
