/*
 * The app's view of captured video: capture lifecycle callbacks and each kept frame as an RGB
 * texture, which the app may replace by writing its own texture id and returning true.
 */
package org.dalvevex.rtc;

public interface IVideoFrameObserver {
    void onCaptureThreadStarted();

    void onCaptureThreadStopped();

    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    boolean onCaptureVideoFrame(VideoFrame videoFrame);

    class VideoFrame {
        public int textureId;
        public int type;
        public int width;
        public int height;
        public int rotation;
        public boolean isFront;
        public long renderTimeMs;
    }
}
