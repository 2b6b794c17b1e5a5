/*
 * Stand-in for the WebRTC fork that the native engine ships (not served here; its native code is
 * not rebuilt): the drawer that draws a frame over the whole surface.
 */
package org.webrtc;

public class GlRectDrawer implements RendererCommon.GlDrawer {
}
