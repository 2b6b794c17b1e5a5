/*
 * Stand-in for the WebRTC fork that the native engine ships (not served here; its native code is
 * not rebuilt): an encoder made for one codec.
 */
package org.webrtc;

public interface VideoEncoder {
    String getImplementationName();
}
