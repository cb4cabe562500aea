package com.rd.recorder;

/**
 * A media player that the native renderer draws into the preview; the app binds none here.
 */
public class RdMediaPlayer {
}
