/*
 * Pre-Android-O worker that reads the parcelled PushMessage from the "message" extra of the
 * enqueued intent and passes it to PushNotifier.handlePushData.
 */
package com.ixnorix.push.flutter_dalvevex_push_fcm;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

public class NotificationUtilsIntent extends JobIntentService {
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.i("NotificationUtilsIntent", "handleWork");
        PushMessage pushMessage = null;
        // Unparcelling errors are swallowed, so the work item then ends without a notification.
        try {
            pushMessage = intent.getParcelableExtra("message");
        } catch (Exception e) {

        }
        if (pushMessage == null) {
            return;
        }
        PushNotifier.handlePushData(this, pushMessage);

    }
}
