/*
 * Stand-in for the push SDK's registration callback: told the channel once registration is done.
 */
package pushcallback;

import android.util.Log;

public class PushRegisterCallback {
    public void onRegistered(String channel) {
        Log.d("PushRegisterCallback", "registered with " + channel);
    }
}
