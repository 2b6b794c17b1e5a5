/*
 * The native engine's side of BBRtcAvCapture, the Robolectric way: the engine's C++ library is a
 * host that is not rebuilt, so its native methods are supplied here. It hands out the native
 * frame observer that the caller put in nativeObserver (none by default) and records each
 * restart request.
 */
package org.dalvevex.rtc.video;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.CapturerObserver;

@Implements(BBRtcAvCapture.class)
public class ShadowBBRtcAvCapture {
    public static volatile CapturerObserver nativeObserver;
    public static final List<Long> restartRequests = new CopyOnWriteArrayList<>();

    @Implementation
    protected static CapturerObserver nativeGetJavaVideoCapturerObserver(long nativeClient) {
        return nativeObserver;
    }

    @Implementation
    protected static void nativeRestartCamera(long nativeClient) {
        restartRequests.add(nativeClient);
    }
}
