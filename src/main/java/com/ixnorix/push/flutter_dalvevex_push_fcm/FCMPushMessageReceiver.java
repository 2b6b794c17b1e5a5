/*
 * Handles in-app broadcasts that carry a parcelled PushMessage. An arrival broadcast records a
 * push_display tracking event and hands the message to a background worker that shows the
 * notification: NotificationUtilsJob through JobScheduler from Android O, and
 * NotificationUtilsIntent through JobIntentService below that. A click broadcast opens the app
 * through an ACTION_VIEW deep link. Tracking runs on the shared static executor and goes out as a
 * package-scoped broadcast, and other classes in the package also call the static reporters.
 */
package com.ixnorix.push.flutter_dalvevex_push_fcm;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class FCMPushMessageReceiver extends BroadcastReceiver {

    /**
     * Shared by all instances and static callers; the cached pool creates threads on demand, so
     * each report runs off the caller's thread and reports may run concurrently.
     */
    static ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        // The action is matched by a switch on a string, which would throw on null, so a missing
        // action ends here.
        if (action == null) {
            Log.e("FCMPushMessageReceiver", "the intent action is null, return directly.");
            return;
        }
        try {
            // Any failure from here on, including unparcelling, is caught by the outer handler and
            // only logged.
            PushMessage message = intent.getParcelableExtra("message");
            if (message == null) {
                Log.e("FCMPushMessageReceiver", "message is null. Return directly!");
                return;
            }
            switch (action) {
                case "imbb.push.intent.MESSAGE_ARRIVED":
                    // Tracking is submitted before the notification work, but it runs on the
                    // executor, so the two may finish in either order.
                    FCMPushMessageReceiver.reportPushDisplay(context, message);
                    // JobInfo transient extras exist only from API 26, so older devices go through
                    // JobIntentService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ComponentName serviceName = new ComponentName(context, NotificationUtilsJob.class);
                        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                        JobInfo jobInfo = new JobInfo.Builder(1, serviceName)
                                .setMinimumLatency(1)
                                .setOverrideDeadline(1).build();
                        // This first job carries no extras; the job below uses the same id 1, and
                        // scheduling an id that is already pending replaces that job.
                        jobScheduler.schedule(jobInfo);

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("message", message);
                        JobInfo.Builder builder = new JobInfo.Builder(1, serviceName);
                        builder.setMinimumLatency(1);
                        builder.setOverrideDeadline(1);
                        // Transient extras are held only in memory, and NotificationUtilsJob reads
                        // the message back under the key "message".
                        builder.setTransientExtras(bundle);

                        jobScheduler.schedule(builder.build());
                    } else {
                        Intent serviceIntent = new Intent(context, NotificationUtilsIntent.class);
                        serviceIntent.putExtra("message", message);
                        JobIntentService.enqueueWork(context, NotificationUtilsIntent.class, 1, serviceIntent);
                    }
                    break;
                case "imbb.push.intent.MESSAGE_CLICKED":
                    onNotificationMessageClicked(context, message, intent);
                    break;
            }
        } catch (Exception e) {
            Log.w("FCMPushMessageReceiver", " error:" + e.toString());
        }
    }

    /**
     * Builds an ACTION_VIEW intent limited to this app's package and starts it from a receiver
     * context, which is why FLAG_ACTIVITY_NEW_TASK is added; a failure to start is only logged.
     */
    private void onNotificationMessageClicked(Context context, PushMessage data, Intent intent) {
        if (data != null) {
            String appData = PushMessageHelper.linkQuery(data.getPushData());
            if (TextUtils.isEmpty(appData)) {
                // An empty payload still opens the app, defaulting to the home page query.
                appData = "page=home";
            }
            try {
                Log.w("FCMPushMessageReceiver", " onNotificationMessageClicked, appData: " + appData);

                Intent intentAction = new Intent(Intent.ACTION_VIEW);
                intentAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String pkgName = context.getPackageName();
                intentAction.setPackage(context.getPackageName());

                // The group id comes from the broadcast intent, not from the PushMessage, and is
                // copied only when non-empty.
                String targetId = intent.getStringExtra("push_group_id");
                if (targetId != null && !targetId.isEmpty()) {
                    intentAction.putExtra("push_group_id", targetId);
                }

                Uri uri = Uri.parse("rong://"+pkgName+"/conversationlist?isFromPush=true&" + appData);
                intentAction.setData(uri);
                context.startActivity(intentAction);
            } catch (Exception e) {
                Log.w("FCMPushMessageReceiver", " error:" + e.toString());
            }
        }

    }

    /**
     * Queues a push_display event; parsing happens on the executor thread, where a null message is
     * dropped and an empty payload is reported as a push error instead.
     */
    static void reportPushDisplay(Context context, PushMessage message) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Log.d("FCMPushMessageReceiver", "reportPushDisplay start!");
                if (message == null) {
                    return;
                }
                String pushData = message.getPushData();
                if (TextUtils.isEmpty(pushData)) {
                    reportPushError(context, "push data empty", "");
                    return;
                }
                Log.d("FCMPushMessageReceiver", "reportPushDisplay pushData = " + pushData);
                Uri uri;
                if (pushData.startsWith("dalvevex://")) {
                    uri = Uri.parse(pushData);
                } else {
                    // plain query strings get a dummy scheme and host so they parse as a URI
                    uri = Uri.parse("xx://xx?" + pushData);
                }
                Log.d("FCMPushMessageReceiver", "reportPushDisplay uri = " + uri.toString());
                String pushType = uri.getQueryParameter("push_type");
                String pushTypeId = uri.getQueryParameter("push_type_id");
                String contentId = uri.getQueryParameter("content_id");
                String pushChannelId = uri.getQueryParameter("push_channel_id");
                String messageType = uri.getQueryParameter("message_type");
                String isPushOnline = uri.getQueryParameter("push_online");
                // Only the exact value "1" counts as online; a missing or other value maps to 0
                // below.
                boolean pushOnline = TextUtils.equals(isPushOnline, "1");
                // Each field falls back to an alternate key spelling when the preferred one is
                // missing or empty; for the type id, typeid is tried before type_id.
                if (TextUtils.isEmpty(pushType)) {
                    pushType = uri.getQueryParameter("pushtype");
                }
                if (TextUtils.isEmpty(pushTypeId)) {
                    pushTypeId = uri.getQueryParameter("typeid");
                }
                if (TextUtils.isEmpty(pushTypeId)) {
                    pushTypeId = uri.getQueryParameter("type_id");
                }
                if (TextUtils.isEmpty(contentId)) {
                    contentId = uri.getQueryParameter("contentid");
                }
                if (TextUtils.isEmpty(pushChannelId)) {
                    pushChannelId = uri.getQueryParameter("pushchannelid");
                }
                if (TextUtils.isEmpty(messageType)) {
                    messageType = uri.getQueryParameter("messagetype");
                }

                Map<String, Object> properties = new HashMap<>();
                properties.put("push_channel", "android");
                properties.put("push_type", pushType);
                properties.put("typeid", pushTypeId);
                properties.put("content_id", contentId);
                properties.put("push_channel_id", pushChannelId);
                properties.put("push_online", pushOnline ? 1 : 0);
                properties.put("message_type", messageType);
                Log.d("FCMPushMessageReceiver", "[Push_Notification] push_display tracked, " + new JSONObject(properties).toString());

                Intent eventIntent = new Intent();
                eventIntent.setAction("im_base.tracker.intent.RECEIVE_EVENT");
                eventIntent.putExtra("eventName", "push_display");
                // HashMap is Serializable, so the map can travel as an intent extra; setPackage
                // keeps the broadcast inside this app.
                eventIntent.putExtra("properties", (Serializable) properties);
                eventIntent.setPackage(context.getPackageName());
                context.sendBroadcast(eventIntent);
            }
        });

    }

    /**
     * Sends a push_display_error event carrying the error text and extra detail through the same
     * broadcast path as push_display, also off the caller's thread.
     */
    static void reportPushError(Context context, String error, String extra) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> properties = new HashMap<>();
                properties.put("push_channel", "android");
                properties.put("error", error);
                properties.put("extra", extra);

                Intent eventIntent = new Intent();
                eventIntent.setAction("im_base.tracker.intent.RECEIVE_EVENT");
                eventIntent.putExtra("eventName", "push_display_error");
                eventIntent.putExtra("properties", (Serializable) properties);
                eventIntent.setPackage(context.getPackageName());
                context.sendBroadcast(eventIntent);
            }
        });
    }
}
