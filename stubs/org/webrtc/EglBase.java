/*
 * Stand-in for the WebRTC fork that the native engine ships (not served here; its native code is
 * not rebuilt): an EGL base. There is no GL here, so it only stands for a
 * context that can be shared, detached and released.
 */
package org.webrtc;

public class EglBase {
    public static final int[] CONFIG_PLAIN = new int[0];

    /** A shareable EGL context. */
    public interface Context {
    }

    private final Context context = new Context() {
    };
    private boolean released;

    public static EglBase create(Context sharedContext, int[] configAttributes) {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        if (released) {
            throw new IllegalStateException("EglBase released");
        }
        return context;
    }

    public void detachCurrent() {
    }

    public void release() {
        released = true;
    }
}
