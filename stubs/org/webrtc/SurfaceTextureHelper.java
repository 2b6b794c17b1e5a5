/*
 * Stand-in for the WebRTC fork that the native engine ships (not served here; its native code is
 * not rebuilt): the capture thread that camera frames are delivered on.
 */
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final HandlerThread thread;
    private final Handler handler;

    private SurfaceTextureHelper(String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public Handler getHandler() {
        return handler;
    }

    /** Makes the helper's EGL context current again; without GL there is none to make. */
    public boolean makeEglContext() {
        return false;
    }

    /** Stops the thread once the tasks already posted have run. */
    public void dispose() {
        thread.quitSafely();
    }
}
