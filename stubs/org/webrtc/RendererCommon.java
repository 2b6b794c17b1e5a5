/*
 * Stand-in for the WebRTC fork that the native engine ships (not served here; its native code is
 * not rebuilt): renderer types: the events a renderer reports, the
 * drawer it draws with and how a frame is scaled into the view.
 */
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }

    public interface GlDrawer {
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
