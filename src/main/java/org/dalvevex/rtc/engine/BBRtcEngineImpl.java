/*
 * Engine-wide state that the capture code reads: the video frame observer the app handed in.
 */
package org.dalvevex.rtc.engine;

import org.dalvevex.rtc.IVideoFrameObserver;

public class BBRtcEngineImpl {
    private static volatile IVideoFrameObserver videoFrameObserver;

    public static IVideoFrameObserver getVideoFrameObserver() {
        return videoFrameObserver;
    }

    public static void setVideoFrameObserver(IVideoFrameObserver observer) {
        videoFrameObserver = observer;
    }
}
