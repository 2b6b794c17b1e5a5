/*
 * An app-supplied video source that replaces the camera: it gets a consumer to push frames into,
 * then is started, stopped and disposed by the capture code.
 */
package org.dalvevex.rtc.mediaio;

public interface IVideoSource {
    void onInitialize(VideoFrameConsumerImpl consumer);

    void onStart();

    void onStop();

    void onDispose();
}
