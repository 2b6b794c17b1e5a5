/*
 * Device-side settings for capture: the external video source that replaces the camera, if the
 * app set one, and the application context.
 */
package org.dalvevex.rtc.engine;

import android.content.Context;

import org.dalvevex.rtc.mediaio.IVideoSource;
import org.webrtc.ContextUtils;

public class DeviceUtils {
    private static volatile IVideoSource videoSource;

    public static IVideoSource getVideoSource() {
        return videoSource;
    }

    public static void setVideoSource(IVideoSource source) {
        videoSource = source;
    }

    public static Context getContext() {
        return ContextUtils.getApplicationContext();
    }
}
