/*
 * Receives Firebase Cloud Messaging data messages and reads the string stored under the "message"
 * key of their data map. It passes that string, with this service as context, to
 * PushMessageHelper.handleMessage. A payload without that key is logged and reported through
 * FCMPushMessageReceiver.reportPushError instead.
 */
package com.ixnorix.push.flutter_dalvevex_push_fcm;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMMessageService extends FirebaseMessagingService {

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if (remoteMessage != null) {
            try {
                // getString throws JSONException when the map has no "message" entry, for example
                // data {"title":"x"}, which sends control to the catch below with the raw map in
                // the report.
                JSONObject data = new JSONObject(remoteMessage.getData());
                String message = data.getString("message");
                Log.d("FCMPushMessageReceiver", "[Push_Notification] message==" + message);
                PushMessageHelper.handleMessage(this, message);
            } catch (JSONException e) {
                Log.e("FCMPushMessageReceiver", "onMessageReceived", e);
                FCMPushMessageReceiver.reportPushError(this, "fcm data error", e + " d:"+remoteMessage.getData());
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }
}
