/*
 * Stand-in for the WebRTC fork that the native engine ships (not served here; its native code is
 * not rebuilt): the application context that the engine was initialised with.
 */
package org.webrtc;

import android.content.Context;

public class ContextUtils {
    private static Context applicationContext;

    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
