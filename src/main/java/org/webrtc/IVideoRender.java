/*
 * The engine's renderer interface: a view that draws frames handed to it by native code.
 */
package org.webrtc;

public interface IVideoRender {
    void init(EglBase.Context context, RendererCommon.RendererEvents events);

    int frameRender(VideoFrame videoFrame);

    void setFpsReduction(float fps);

    void disableFpsReduction();

    void setMirror(boolean mirror);

    void setRenderMode(RendererCommon.ScalingType type);

    void release();
}
