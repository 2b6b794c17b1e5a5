/*
 * Stand-in for the push SDK's PushManager, a registration service that is not rebuilt here. It
 * records each registration (activity and channel name) and answers the callback with the channel.
 */
package pushsdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import pushcallback.PushRegisterCallback;

public enum PushManager {
    INSTANCE;

    /** Channel names registered so far, oldest first. */
    public final List<String> registrations = new ArrayList<>();

    public void register(Activity activity, String channel, PushRegisterCallback callback) {
        registrations.add(activity.getClass().getSimpleName() + ":" + channel);
        callback.onRegistered(channel);
    }
}
