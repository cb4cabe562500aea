/*
 * Holds the state of one drawn frame in plain package fields: the transform matrix, the filter and
 * lookup id arrays, the intensity, the texture id, the frame type and the renderer that drew it.
 */
package com.rd.recorder;

/**
 * The parameters of one drawn preview frame, handed from {@link GL2Renderer} to the encoder so that
 * it can draw the same frame again into its own surface.
 */
class RenderFrame {
    float[] transformMatrix;
    int[] filterIds;
    int[] lookupIds;
    double intensity;
    int frameTextureId;
    int frameType;
    GL2Renderer renderer;
}
