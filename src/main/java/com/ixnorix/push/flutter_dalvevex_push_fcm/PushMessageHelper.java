/*
 * Turns a push payload into a PushMessage, announces its arrival to FCMPushMessageReceiver, hands
 * out notification ids and decodes the push data as it travels.
 */
package com.ixnorix.push.flutter_dalvevex_push_fcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

public class PushMessageHelper {
    private static final String TAG = "PushMessageHelper";

    /**
     * Ids 1, 2 and 3 are the fixed group summary ids and a numeric push_type_id is used as a
     * summary id too, so drawn ids start far above both.
     */
    private static final int FIRST_NOTIFICATION_ID = 100000;

    /**
     * Builds a message from the JSON payload; the push data is the first non-empty of pushData,
     * intentData and deepLink. A payload that does not parse gives null.
     */
    public static PushMessage parseMessage(Context context, String payload) {
        try {
            JSONObject json = new JSONObject(payload);
            String pushData = json.optString("pushData");
            if (TextUtils.isEmpty(pushData)) {
                pushData = json.optString("intentData");
            }
            if (TextUtils.isEmpty(pushData)) {
                pushData = json.optString("deepLink");
            }
            return new PushMessage(json.optString("title"), json.optString("content"), pushData,
                    json.optString("extra"), json.optString("notificationId"));
        } catch (Exception e) {
            Log.e(TAG, "parseMessage fail: " + payload, e);
            return null;
        }
    }

    /**
     * Parses the payload and sends the arrival broadcast inside this app.
     */
    public static void handleMessage(Context context, String payload) {
        PushMessage message = parseMessage(context, payload);
        if (message == null) {
            return;
        }
        Intent intent = new Intent("imbb.push.intent.MESSAGE_ARRIVED");
        intent.setPackage(context.getPackageName());
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }

    public static synchronized int nextNotificationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("veeka_notification_cfg", Context.MODE_PRIVATE);
        int id = prefs.getInt("next_notification_id", FIRST_NOTIFICATION_ID);
        if (id < FIRST_NOTIFICATION_ID) {
            id = FIRST_NOTIFICATION_ID;
        }
        prefs.edit().putInt("next_notification_id", id + 1).apply();
        return id;
    }

    /**
     * The query part to append to the app's own link: a full dalvevex:// link gives its query,
     * anything else is returned as it is.
     */
    public static String linkQuery(String data) {
        return data != null && data.startsWith("dalvevex://") ? Uri.parse(data).getEncodedQuery() : data;
    }

    /**
     * Push data travels percent-encoded; this gives the plain text, or "" for null.
     */
    public static String decodeData(String data) {
        return data == null ? "" : Uri.decode(data);
    }
}
