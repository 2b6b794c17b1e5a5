/*
 * What an external IVideoSource pushes its frames into; they go on to the capture observer as a
 * camera's would, with the first frame reporting the capturer as started.
 */
package org.dalvevex.rtc.mediaio;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;

public class VideoFrameConsumerImpl {
    private final long nativeClient;
    private final CapturerObserver observer;
    private boolean started;

    public VideoFrameConsumerImpl(long nativeClient, CapturerObserver observer) {
        this.nativeClient = nativeClient;
        this.observer = observer;
    }

    public synchronized void consumeVideoFrame(VideoFrame frame) {
        if (!started) {
            started = true;
            observer.onCapturerStarted(true);
        }
        observer.onFrameCaptured(frame);
    }
}
