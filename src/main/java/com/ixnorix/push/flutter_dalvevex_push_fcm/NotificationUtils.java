/*
 * Builds and posts Android status-bar notifications from a PushMessage, choosing between a
 * per-sender conversation layout, a grouped push layout and a "normal" layout. handleNotification
 * is the entry point: it turns the message's deep link into a key/value map and picks a path from
 * push_type, image_domain and the extra JSON. Paths that need an image load it asynchronously
 * through ImageLoader and then call a post* method. Each show* method then resolves a title,
 * notification id, tap intent and channel, builds the notification, posts it and refreshes a group
 * summary. All shared state lives in the system NotificationManager: active notifications are read
 * back to count them and to continue an existing MessagingStyle, and summaries occupy fixed ids 1,
 * 2 and 3 unless a numeric push type id is used.
 */
package com.ixnorix.push.flutter_dalvevex_push_fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.util.Consumer;

import utils.ImageLoader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Declared abstract and holds only static members, so it acts as a namespace of helpers and is
 * never instantiated here.
 */
abstract class NotificationUtils {
    /**
     * Log tag shared by every method; anonymous image-loading callbacks read it through getTag.
     */
    private static String tag = "NotificationUtils";

    static String getTag() {
        return tag;
    }

    /**
     * Package-level entry used from the image-loading callbacks once the sender avatar bitmap is
     * ready; it only forwards to showConversation.
     */
    static void postConversation(Context context, Bitmap bitmap, PushMessage pushMessage, HashMap pushData) {
        showConversation(context, bitmap, pushMessage, pushData);
    }

    /**
     * Package-level entry used after an extra-JSON image has loaded; forwards to showPush with
     * that bitmap.
     */
    static void postPush(Context context, Bitmap bitmap, PushMessage pushMessage, HashMap pushData) {
        showPush(context, bitmap, pushMessage, pushData);
    }

    /**
     * Package-level entry used after a left-icon image has loaded; forwards to showNormal.
     */
    static void postNormal(Context context, Bitmap bitmap, PushMessage pushMessage, HashMap pushData) {
        showNormal(context, bitmap, pushMessage, pushData);
    }

    /**
     * 构建 Android 12 兼容的 PendingIntent
     * Android 12+ 使用深度链接，低版本使用原生跳转
     */
    private static PendingIntent createContentIntent(Context context, PushMessage message,
            int notificationId, boolean isMulti) {
        // The notification id doubles as the PendingIntent request code, so each notification gets
        // its own intent and FLAG_UPDATE_CURRENT only replaces extras when the same id is reused.
        Log.d(tag, "requestCode = " + notificationId);

        // On API 31 and above the tap opens an activity directly through a VIEW intent limited to
        // this package, e.g. an empty deep link gives
        // <scheme>://<package>/conversationlist?isFromPush=true&page=home, while
        // "push_type=message&sender_id=42" is appended after isFromPush=true& in place of
        // page=home.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ 使用深度链接
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK lets the activity be started from a non-activity context such
            // as a notification tap.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String packageName = context.getPackageName();
            intent.setPackage(packageName);

            String deepLinkParams = PushMessageHelper.linkQuery(message.getDeepLink());
            // Modify deep link to include isFromPush=true for Android 12+ push notifications
            Uri deepLink = Uri.parse("rong://" + packageName + "/conversationlist?isFromPush=true&"
                    + (TextUtils.isEmpty(deepLinkParams) ? "page=home" : deepLinkParams));
            intent.setData(deepLink);

            return PendingIntent.getActivity(
                    context,
                    notificationId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
            );
        } else {
            // Android < 12 使用原生跳转
            Intent redirectIntent = new Intent();
            // Below API 31 the tap sends a broadcast with a custom action carrying the whole
            // PushMessage and the isMulti flag; every caller in this class passes isMulti as
            // false. setPackage keeps the broadcast inside this app.
            redirectIntent.setAction("imbb.push.intent.MESSAGE_CLICKED");
            redirectIntent.putExtra("message", message);
            redirectIntent.putExtra("isMulti", isMulti);
            redirectIntent.setPackage(context.getPackageName());

            return PendingIntent.getBroadcast(
                    context,
                    notificationId,
                    redirectIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }
    }

    private static void showPush(Context context, Bitmap avatar, PushMessage message, HashMap pushData) {
        // When the push has no title, the app's label from the package manager is shown instead.
        String title = message.getTitle();
        if (TextUtils.isEmpty(title)) {
            title = (String) context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
        }
        String content = message.getContent();
        String deepLink = message.getDeepLink();
        // push_type_id may be missing or non-numeric; parseInt then throws and the catch leaves
        // pushTypeId null, which later decides both the group key and the summary id.
        String pushTypeGroupId = (String)pushData.get("push_type_id");
        String groupName;
        Integer pushTypeId=null;
        try {
            pushTypeId=Integer.parseInt(pushTypeGroupId);
        }catch (Exception e){

        }
        // Group choice: a deep link containing push_type=message goes to the message group;
        // otherwise a numeric push_type_id becomes the group key as its own string (e.g. "7" gives
        // group "7" and pushTypeId 7), and anything else ("abc" or absent) goes to the "other"
        // group.
        if(deepLink!=null &&deepLink.contains("push_type=message")){
            groupName="com.ixnorix.oversea.android.message";
        }else{
            if(pushTypeId==null){
                groupName="com.ixnorix.oversea.android.other";
            }else{
                groupName = pushTypeGroupId;
            }
        }

        // A numeric id sent with the push is reused so a later push with the same id replaces the
        // earlier notification; a missing or unparsable one falls back to the next id from
        // PushMessageHelper.
        Integer notificationId = null;
        if (!TextUtils.isEmpty(message.getNotificationId())) {
            try {
                notificationId = Integer.parseInt(message.getNotificationId());
            } catch (Exception e) {
                Log.d(tag, "no remote notificationId");
            }
        }

        if (notificationId == null) {
            notificationId = PushMessageHelper.nextNotificationId(context);
        }

        // 保存 notificationId 到消息中
        message.setNotificationId(notificationId.toString());

        // The channel and summary logic below all work on this single system manager, whose active
        // notifications are also read by countActiveNotifications.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // 使用 Android 12 兼容的 Intent
        PendingIntent contentIntent = createContentIntent(context, message, notificationId, false);
        Notification notification = null;
        String channelId = "";

        // Channels exist only from Android O. The lookup uses push_channel_id from the deep link
        // when non-empty, otherwise getChannelId, which always answers "default".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = (String) pushData.get("push_channel_id");
            NotificationChannel channel = notificationManager.getNotificationChannel(
                    channelId == null || channelId.isEmpty() ? getChannelId(message) : channelId
            );

            // When the looked-up channel does not exist, a fallback channel with id
            // rc_notification_id is built, named from the pt_notification_channel_name string
            // resource. The notification is built with that id before the channel is registered
            // below.
            if (channel == null) {
                String channelName = context.getResources().getString(
                        context.getResources().getIdentifier("pt_notification_channel_name",
                                "string", context.getPackageName())
                );
                channel = new NotificationChannel("rc_notification_id", channelName,
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                notification = buildPushNotification(context, title, contentIntent, avatar,
                        content, channel.getId(), groupName);
            } else {
                notification = buildPushNotification(context, title, contentIntent, avatar,
                        content, channel.getId(), groupName);
            }

            // channelId is replaced with the id of the channel actually used, so the summary
            // notification is posted to the same channel.
            channelId = channel.getId();
            // Registering here, before notify, makes sure the channel exists when the notification
            // is posted; for an already-registered id the system keeps the user's existing
            // importance settings.
            notificationManager.createNotificationChannel(channel);
        } else {
            // Below O there are no channels; the empty channelId only satisfies the builder
            // constructor.
            notification = buildPushNotification(context, title, contentIntent, avatar,
                    content, channelId, groupName);
        }

        if (notification != null) {
            // The individual notification is posted first so it is already counted when
            // updateSummary reads the active notifications.
            notificationManager.notify(notificationId, notification);

            if (groupName != null) {
                // pushTypeId is passed as the summary id, so a numeric push type gets its own
                // summary slot; otherwise the fixed ids 1 or 2 are used.
                updateSummary(notificationManager, context, title, avatar, content,
                        channelId, groupName, pushTypeId, contentIntent);
            }
        }
    }

    private static Notification buildPushNotification(final Context context, final String title,
                                                       final PendingIntent contentIntent,
                                                       final Bitmap avatar, final String content,
                                                       final String channelId, final String groupId) {
        NotificationCompat.Builder builder;

        // Both branches pass the channel id; below API 26 the priority is also set, because there
        // it controls how prominently the notification appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context, channelId);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        // getIdentifier returns 0 when a name is missing, so the app's notification_small_icon
        // drawable is preferred and the ic_launcher mipmap is the fallback.
        int resourceId = context.getResources().getIdentifier("notification_small_icon",
                "drawable", context.getPackageName());
        if (resourceId == 0) {
            resourceId = context.getResources().getIdentifier("ic_launcher",
                    "mipmap", context.getPackageName());
        }

        Notification notification = null;
        // Grouping and rich styles are applied only on API 24+ with a group key. The message group
        // gets a MessagingStyle whose sender Person carries the title, a key taken from the
        // current time in milliseconds, and the launcher icon. Other groups get a BigTextStyle
        // that shows the full content when expanded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && groupId != null) {
            if (groupId != null && ("com.ixnorix.oversea.android.message".equals(groupId.trim()))) {
                final int launcherIconResId = context.getResources().getIdentifier("ic_launcher",
                        "mipmap", context.getPackageName());
                notification = builder.setGroup(groupId).setAutoCancel(true).setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setPriority(3)
                        .setSmallIcon(resourceId)
                        .setColor(0xff0000)
                        .setLargeIcon(avatar)
                        .setStyle(new NotificationCompat.MessagingStyle(title)
                                .addMessage(content, System.currentTimeMillis(),
                                        createPersonWithResource(context, title,
                                                System.currentTimeMillis() + "", "", launcherIconResId)))
                        .setContentIntent(contentIntent).build();
            } else {
                notification = builder.setGroup(groupId).setAutoCancel(true).setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setPriority(3)
                        .setSmallIcon(resourceId)
                        .setColor(0xff0000)
                        .setLargeIcon(avatar)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(content).setBigContentTitle(title))
                        .setContentTitle(title).setContentText(content)
                        .setContentIntent(contentIntent).build();
            }
        } else {
            // Older platforms get a plain title/text notification without a group.
            notification = builder.setAutoCancel(true).setSmallIcon(resourceId)
                    .setContentTitle(title).setContentText(content)
                    .setContentIntent(contentIntent).build();
        }

        return notification;
    }

    private static void showConversation(Context context, Bitmap avatar, PushMessage message, HashMap pushData){
        String title = message.getTitle();
        // A conversation_title entry in the deep link overrides the message title even when its
        // value is empty or null; the app label then takes over below.
        if(pushData.containsKey("conversation_title")){
            title = (String)pushData.get("conversation_title");
        }
        String conversationTitle = title;
        if (TextUtils.isEmpty(conversationTitle)) {
            conversationTitle = (String) context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
        }
        Integer notificationId = null;
        // The sender id is the notification id, so every message from one sender updates the same
        // notification. sender_id must hold a decimal int, because this parseInt is not caught and
        // a bad value throws to the caller.
        if(pushData.containsKey("sender_id")){
            notificationId = Integer.parseInt((String) pushData.get("sender_id"));
        }
        if (notificationId == null) {
            notificationId = PushMessageHelper.nextNotificationId(context);
        }

        message.setNotificationId(notificationId.toString());

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = null;
        String channelId = "";

        // 获取现有 MessagingStyle 以增加消息计数
        NotificationCompat.MessagingStyle messagingStyle = findActiveMessagingStyle(context, notificationId);
        // count is the number of messages already in this sender's active notification, e.g. two
        // earlier messages give content "<messageSummaryText> (3)", and no active notification
        // gives "(1)".
        int count = 0;
        if(messagingStyle!=null){
            List<NotificationCompat.MessagingStyle.Message> messages=messagingStyle.getMessages();
            count = messages.size();
        }
        String content = context.getString(R.string.message_count_label) + String.format(" (%d)",count+1);

        // 使用 Android 12 兼容的 Intent
        PendingIntent contentIntent = createContentIntent(context, message, notificationId, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel choice: the push_channel_id channel if it is registered, else the
            // direct_and_group_messages channel, which is created with a name from the
            // notification_channel_name_direct_and_group_messages resource when absent.
            String pushChannelId = (String) pushData.get("push_channel_id");
            NotificationChannel channel = pushChannelId == null || pushChannelId.isEmpty() ? null : notificationManager.getNotificationChannel(pushChannelId);
            channelId = "direct_and_group_messages";
            if(channel==null){
                channel = notificationManager.getNotificationChannel(channelId);
            }
            if (channel == null) {
                String channelName = context.getResources().getString(
                        context.getResources().getIdentifier("notification_channel_name_direct_and_group_messages",
                                "string", context.getPackageName())
                );
                channel = new NotificationChannel("direct_and_group_messages", channelName,
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
            }

            // If reading the id throws, channelId keeps the direct_and_group_messages default set
            // above.
            try {
                channelId = channel.getId();
            }catch (Exception e){

            }

            // The notification is built before the channel is registered, and both happen before
            // notify.
            notification = buildMessageNotification(context, conversationTitle, contentIntent,
                    avatar, content, channelId, notificationId);
            notificationManager.createNotificationChannel(channel);
        }else{
            notification = buildMessageNotification(context, conversationTitle, contentIntent,
                    avatar, content, channelId, notificationId);
        }

        if (notification != null) {
            notificationManager.notify(notificationId, notification);
            // After each conversation post, the summary for the conversation group is refreshed
            // under the fixed id 3.
            showMessageGroupSummary(notificationManager, context, conversationTitle, content,
                    channelId, contentIntent);
        }
    }

    private static Notification buildMessageNotification(final Context context, final String title,
                                                          final PendingIntent contentIntent,
                                                          final Bitmap avatar, final String content,
                                                          final String channelId, final Integer id) {
        NotificationCompat.Builder builder;

        // Below API 26 priority stands in for channel importance, so conversations are raised to
        // the maximum.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context, channelId);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        int resourceId = context.getResources().getIdentifier("notification_small_icon",
                "drawable", context.getPackageName());
        if (resourceId == 0) {
            resourceId = context.getResources().getIdentifier("ic_launcher",
                    "mipmap", context.getPackageName());
        }

        // The Person is keyed by the sender id, so repeated messages from one sender are shown as
        // coming from the same person, with the avatar bitmap as icon.
        Person person = createPerson(context, title, id.toString(), "",
                IconCompat.createWithBitmap(avatar));

        // Reusing the MessagingStyle of the active notification with the same id appends the new
        // line to the visible history; without one, a fresh style is started with this person as
        // the user.
        NotificationCompat.MessagingStyle style = findActiveMessagingStyle(context, id);
        if(style == null){
            style = new NotificationCompat.MessagingStyle(person);
        }

        // A long-lived dynamic shortcut tied to the Person, with id "shortcutId+" plus the sender
        // id, is pushed before the notification links to it. Android places a notification in its
        // conversation section only when it references such a shortcut.
        ShortcutInfoCompat shortcutInfoCompat = new ShortcutInfoCompat.Builder(context, "shortcutId+" + id)
                .setPerson(person)
                .setShortLabel(title)
                .setLongLabel(title)
                .setIntent(new Intent(Intent.ACTION_VIEW))
                .setLongLived(true)
                .build();

        ShortcutManagerCompat.pushDynamicShortcut(context, shortcutInfoCompat);

        // On API 24+ the notification joins the group that showMessageGroupSummary summarizes. The
        // vibration pattern waits 1000 ms and then vibrates 1000 ms. Title and text come from the
        // MessagingStyle rather than setContentTitle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return builder.setGroup("com.ixnorix.oversea.android.message.vtwo")
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSmallIcon(resourceId)
                    .setColor(0xff0000)
                    .setStyle(style.addMessage(content, System.currentTimeMillis(), person))
                    .addPerson(person)
                    .setVibrate(new long[]{1000L, 1000L})
                    .setShortcutInfo(shortcutInfoCompat)
                    .setContentIntent(contentIntent)
                    .build();
        } else {
            // Pre-N platforms get a plain title/text notification without grouping or style.
            return builder.setAutoCancel(true)
                    .setSmallIcon(resourceId)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(contentIntent)
                    .build();
        }
    }

    private static void updateSummary(NotificationManager notificationManager, Context context, 
                                      String title, Bitmap avatar, String content, String channelId, 
                                      String groupId, Integer notifyId, PendingIntent contentIntent) {
        int smallIconResId = context.getResources().getIdentifier("notification_small_icon",
                "drawable", context.getPackageName());
        if (smallIconResId == 0) {
            smallIconResId = context.getResources().getIdentifier("ic_launcher",
                    "mipmap", context.getPackageName());
        }

        // The count covers all of this app's active notifications except those with id 1, and
        // includes the one just posted.
        int count = countActiveNotifications(notificationManager);
        // A summary is shown only when more than four notifications are active, e.g. five gives a
        // summary with number 5, while four or fewer removes any summary.
        if(count>4){
            Log.i(tag,"updateSummaryNotification, groupName:"+groupId+" groupId:"+(notifyId==null?"Null":notifyId.toString()));
            int resourceId = context.getResources().getIdentifier("ic_launcher",
                    "mipmap", context.getPackageName());

            Notification summaryNotification = new NotificationCompat.Builder(context, channelId)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setPriority(3)
                    .setSmallIcon(smallIconResId)
                    .setColor(0xff0000)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setStyle(new NotificationCompat.MessagingStyle(title)
                            .addMessage(content, System.currentTimeMillis(),
                                    createPersonWithResource(context, title,
                                            System.currentTimeMillis() + "", "", resourceId)))
                    .setContentIntent(contentIntent)
                    .setNumber(count)
                    .setGroup(groupId)
                    .setGroupSummary(true)
                    .build();
            // Summary id rule: the numeric push type id when given, else 1 for the message group
            // and 2 for every other group.
            if(notifyId!=null){
                notificationManager.notify(notifyId, summaryNotification);
            }else{
                if("com.ixnorix.oversea.android.message".equals(groupId)){
                    notificationManager.notify(1, summaryNotification);
                }else if("com.ixnorix.oversea.android.other".equals(groupId)){
                    notificationManager.notify(2, summaryNotification);
                }else{
                    notificationManager.notify(2, summaryNotification);
                }
            }
        }else{
            // The same id rule is applied when cancelling, so the slot that may hold a summary is
            // cleared once the count drops to four or fewer.
            if(notifyId!=null){
                notificationManager.cancel(notifyId);
            }else{
                if("com.ixnorix.oversea.android.message".equals(groupId)){
                    notificationManager.cancel(1);
                }else if("com.ixnorix.oversea.android.other".equals(groupId)){
                    notificationManager.cancel(2);
                }else{
                    notificationManager.cancel(2);
                }
            }
        }
    }

    private static void showNormal(Context context, Bitmap avatar, PushMessage message, HashMap pushData) {
        Log.d(tag, "Creating normal notification");
        // Title falls back to the app label exactly as in showPush.
        String title = message.getTitle();
        if (TextUtils.isEmpty(title)) {
            title = (String) context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
        }
        String content = message.getContent();

        // Same id rule as showPush: a numeric remote id is reused, otherwise PushMessageHelper
        // supplies the next one.
        Integer notificationId = null;
        if (!TextUtils.isEmpty(message.getNotificationId())) {
            try {
                notificationId = Integer.parseInt(message.getNotificationId());
            } catch (Exception e) {
                Log.d(tag, "no remote notificationId");
            }
        }

        if (notificationId == null) {
            notificationId = PushMessageHelper.nextNotificationId(context);
        }

        message.setNotificationId(notificationId.toString());

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // 使用 Android 12 兼容的 Intent
        PendingIntent contentIntent = createContentIntent(context, message, notificationId, false);

        // A numeric push_type_id string becomes the group key and summary id; missing or
        // non-numeric values fall into the "other" group with pushTypeId null.
        String pushTypeGroupId = (String)pushData.get("push_type_id");
        Integer pushTypeId=null;
        try {
            pushTypeId=Integer.parseInt(pushTypeGroupId);
        }catch (Exception e){

        }

        Notification notification = null;
        String channelId = "";

        // Channel lookup mirrors showPush, but a newly created fallback channel here has high
        // importance instead of default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = (String) pushData.get("push_channel_id");
            NotificationChannel channel = notificationManager.getNotificationChannel(
                    channelId == null || channelId.isEmpty() ? getChannelId(message) : channelId
            );

            if (channel == null) {
                String channelName = context.getResources().getString(
                        context.getResources().getIdentifier("pt_notification_channel_name",
                                "string", context.getPackageName())
                );
                channel = new NotificationChannel("rc_notification_id", channelName,
                        NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                notification = buildNormalNotification(context, title, contentIntent, avatar,
                        content, channel.getId(), pushTypeId!=null?pushTypeGroupId:"com.ixnorix.oversea.android.other");
            } else {
                notification = buildNormalNotification(context, title, contentIntent, avatar,
                        content, channel.getId(), pushTypeId!=null?pushTypeGroupId:"com.ixnorix.oversea.android.other");
            }

            channelId = channel.getId();
            notificationManager.createNotificationChannel(channel);
        }else{
            notification = buildNormalNotification(context, title, contentIntent, avatar,
                    content, channelId, pushTypeId!=null?pushTypeGroupId:"com.ixnorix.oversea.android.other");
        }

        if (notification != null) {
            notificationManager.notify(notificationId, notification);
            // The same group key passed to the builder is passed to the summary, so the summary
            // groups the notifications it counts.
            updateSummary(notificationManager, context, title, null, content,
                    channelId, pushTypeId!=null?pushTypeGroupId:"com.ixnorix.oversea.android.other",
                    pushTypeId, contentIntent);
        }
    }

    private static Notification buildNormalNotification(final Context context, final String title,
                                                         final PendingIntent contentIntent,
                                                         final Bitmap avatar, final String content,
                                                         final String channelId, final String groupId) {
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context, channelId);
            // Below API 26 these notifications use maximum priority, matching the high-importance
            // channel used on newer versions.
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        // Keying the Person by the current time gives each normal notification a distinct sender,
        // so no history is shared between them. Without a loaded left icon the app's own icon
        // stands in.
        Person person = createPerson(context, title, System.currentTimeMillis() + "", "",
                avatar == null ? IconCompat.createWithResource(context, context.getApplicationInfo().icon)
                        : IconCompat.createWithBitmap(avatar));

        // A new MessagingStyle is created every time, unlike the conversation path, so each
        // notification shows only its own message.
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(title);
        style.addMessage(content, System.currentTimeMillis(), person);

        int resourceId = context.getResources().getIdentifier("notification_small_icon",
                "drawable", context.getPackageName());
        if (resourceId == 0) {
            resourceId = context.getResources().getIdentifier("ic_launcher",
                    "mipmap", context.getPackageName());
        }

        // Because id is null, concatenation yields the shortcut id "shortcutId+null", so every
        // normal notification pushes the same dynamic shortcut and updates its labels to the
        // latest title.
        String id = null;

        ShortcutInfoCompat shortcutInfoCompat = new ShortcutInfoCompat.Builder(context, "shortcutId+" + id)
                .setPerson(person)
                .setShortLabel(title)
                .setLongLabel(title)
                .setIntent(new Intent(Intent.ACTION_VIEW))
                .setLongLived(true)
                .build();

        ShortcutManagerCompat.pushDynamicShortcut(context, shortcutInfoCompat);

        // On API 24+ the notification is grouped under groupId and its text comes from the style.
        // Older platforms get a plain title/text notification without a group.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return builder.setGroup(groupId)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setStyle(style)
                    .setShortcutInfo(shortcutInfoCompat)
                    .setPriority(5)
                    .setSmallIcon(resourceId)
                    .setColor(0xff0000)
                    .setContentIntent(contentIntent)
                    .build();
        } else {
            return builder.setAutoCancel(true)
                    .setSmallIcon(resourceId)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setShortcutInfo(shortcutInfoCompat)
                    .setContentIntent(contentIntent)
                    .build();
        }
    }

    /**
     * Builds the sender Person with an icon from a resource id; messageContent goes into the
     * Person URI, and every caller passes an empty string.
     */
    private static Person createPersonWithResource(Context context, String title, String id,
                                                    String messageContent, int resourceId) {
        return new Person.Builder()
                .setName(title)
                .setKey(id)
                .setUri(messageContent)
                .setIcon(IconCompat.createWithResource(context, resourceId))
                .build();
    }

    /**
     * Same as createPersonWithResource but with a ready IconCompat, which callers build from a
     * bitmap.
     */
    private static Person createPerson(Context context, String title, String id,
                                       String messageContent, IconCompat iconCompat) {
        return new Person.Builder()
                .setName(title)
                .setKey(id)
                .setUri(messageContent)
                .setIcon(iconCompat)
                .build();
    }

    private static void showMessageGroupSummary(NotificationManager notificationManager, 
                                                 Context context, String title, String content,
                                                 String channelId, PendingIntent contentIntent) {
        int resourceId = context.getResources().getIdentifier("notification_small_icon",
                "drawable", context.getPackageName());
        if (resourceId == 0) {
            resourceId = context.getResources().getIdentifier("ic_launcher",
                    "mipmap", context.getPackageName());
        }

        // The count includes every active notification of the app except id 1, including the
        // summary itself, e.g. the first conversation post gives 1 and a summary with number 1 is
        // shown.
        int count = countActiveNotifications(notificationManager);
        if (count > 0) {
            int launcherIconResId = context.getResources().getIdentifier("ic_launcher",
                    "mipmap", context.getPackageName());

            Notification summaryNotification = new NotificationCompat.Builder(context, channelId)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSmallIcon(resourceId)
                    .setColor(0xff0000)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setStyle(new NotificationCompat.MessagingStyle(title)
                            .addMessage(content, System.currentTimeMillis(),
                                    createPersonWithResource(context, title,
                                            System.currentTimeMillis() + "", "", launcherIconResId)))
                    .setContentIntent(contentIntent)
                    .setNumber(count)
                    .setGroup("com.ixnorix.oversea.android.message.vtwo")
                    .setGroupSummary(true)
                    .build();
            Log.i(tag, "Sending group notification");
            // The summary always lives under id 3 and uses the same group as
            // buildMessageNotification, so the conversation notifications are bundled under it.
            notificationManager.notify(3, summaryNotification);
        } else {
            // With nothing active, id 3 is cleared so an empty summary does not remain.
            notificationManager.cancel(3);
        }
    }

    private static int countActiveNotifications(NotificationManager notificationManager) {
        try {
            // getActiveNotifications lists only this app's notifications. Each entry with id 1,
            // the message-group summary slot used by updateSummary, is subtracted so that summary
            // does not count itself.
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            int count = activeNotifications.length;
            for (StatusBarNotification notification : activeNotifications) {
                if (notification.getId() == 1) {
                    count--;
                }
            }
            return count;
        } catch (Exception e) {
            // Any failure yields 0, which makes both summary methods cancel their summary instead
            // of posting one.
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The parameter is compared with notification ids, and callers pass the notification id. The
     * first active notification with that id wins. The style extractor returns null when that
     * notification has no MessagingStyle.
     */
    private static NotificationCompat.MessagingStyle findActiveMessagingStyle(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        try {
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification activeNotification : activeNotifications) {
                if (activeNotification.getId() == notificationId) {
                    notification = activeNotification.getNotification();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (notification != null) {
            return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification);
        }
        return null;
    }

    private static String getImageUrl(PushMessage message) {
        if (null != message) {
            try {
                // The extra field is read as JSON; optString returns an empty string when imgUrl
                // is absent, and malformed JSON is caught and yields null.
                String extra = message.getExtra();
                if (!TextUtils.isEmpty(extra)) {
                    JSONObject jsonObject = new JSONObject(extra);
                    return jsonObject.optString("imgUrl");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static boolean showNormalWithImage(final Context context, final PushMessage message,
                                                final HashMap pushData) {
        final String imgUrl = getImageUrl(message);
        // Returning false tells handleNotification to post without an image via showPush.
        // Returning true means posting continues asynchronously in the load callback.
        if (TextUtils.isEmpty(imgUrl))
            return false;
        ImageLoader.loadBitmap(context, imgUrl,new Consumer<Bitmap>() {
            @Override
            public void accept(Bitmap bitmap){
                NotificationUtils.postPush(context, bitmap, message, pushData);
            }
        });
        return true;
    }

    private static boolean showWithAvatar(final Context context, final PushMessage message,
                                           final HashMap pushData) {
        final String senderHeadImg = (String) pushData.get("senderHeadImg");
        // The default avatar is decoded from the same small-icon resource used for notifications
        // and tinted.
        int resourceId = context.getResources().getIdentifier("notification_small_icon",
                "drawable", context.getPackageName());
        if (resourceId == 0) {
            resourceId = context.getResources().getIdentifier("ic_launcher",
                    "mipmap", context.getPackageName());
        }

        InputStream bitmapStream = context.getResources().openRawResource(resourceId);
        Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(bitmapStream));
        try {
            bitmapStream.close();
        } catch (IOException ignored) {
        }
        final Bitmap defaultBitmap = ImageLoader.tintBitmap(bitmap, 0xFFFF5391);

        // Without a sender image the conversation is posted at once with the default avatar, so no
        // network load happens.
        if (senderHeadImg == null) {
            showConversation(context, ImageLoader.toAvatarBitmap(defaultBitmap), message, pushData);
            return true;
        }

        // The avatar URL is image_domain + senderHeadImg + a fixed resize query (h_50, w_50);
        // handleNotification only takes this path when image_domain is present.
        String imageUrl = pushData.get("image_domain") + senderHeadImg +
                "?x-oss-process=image/resize,m_fixed,h_50,w_50";

        Log.d(tag, "displayPic url: " + imageUrl);

        ImageLoader.loadBitmap(context, imageUrl, new Consumer<Bitmap>() {
            @Override
            public void accept(Bitmap bitmap){
                // A failed load arrives as a null bitmap, and the tinted default avatar is used
                // instead so the message is still shown.
                if(bitmap==null){
                    NotificationUtils.postConversation(context,
                            ImageLoader.toAvatarBitmap(defaultBitmap), message, pushData);
                }else{
                    NotificationUtils.postConversation(context,
                            ImageLoader.toAvatarBitmap(bitmap), message, pushData);
                }
            }
        });

        return true;
    }

    private static boolean showWithLeftIcon(final Context context, final PushMessage message,
                                             final HashMap pushData) {
        String leftIconUrl = (String) pushData.get("left_icon");
        // A fixed resize query (h_50, w_50) is appended to the left_icon value.
        final String imageUrl = leftIconUrl + "?x-oss-process=image/resize,m_fixed,h_50,w_50";
        ImageLoader.loadBitmap(context, imageUrl,new Consumer<Bitmap>() {
            @Override
            public void accept(Bitmap bitmap){
                // The callback runs outside this call, so failures while posting are caught and
                // logged here instead of reaching handleNotification.
                try {
                    NotificationUtils.postNormal(context, ImageLoader.toAvatarBitmap(bitmap), message, pushData);
                }catch (Exception e){
                    Log.e(NotificationUtils.getTag(),e.toString());
                }
            }
        });
        // Always true, so handleNotification never falls back to showPush on this path.
        return true;
    }

    private static HashMap parseQueryParams(PushMessage message) {
        // A message without a deep link has no parameters.
        String deepLinkUrl = message.getDeepLink();
        if (deepLinkUrl == null) {
            return new HashMap();
        }
        Uri uri;
        // A link already in the app's custom scheme is parsed as is. Anything else is treated as a
        // bare query string by prefixing a placeholder scheme, host and "?". E.g.
        // "push_type=message&sender_id=42" gives {push_type=message, sender_id=42}.
        if (deepLinkUrl.startsWith("dalvevex://")) {
            uri = Uri.parse(deepLinkUrl);
        }else {
            uri = Uri.parse("xx://xx?" + deepLinkUrl);
        }
        // getQuery returns the decoded query, so splitting on & and = happens after decoding; a
        // link without a query yields an empty map.
        String query = uri.getQuery();
        if (query == null) {
            return new HashMap();
        }
        String[] split = query.split("&");
        HashMap<String,String> map = new HashMap<>();
        for (String s : split) {
            String[] pair = s.split("=");
            // Only exact key=value pairs are kept: "flag" or "a=b=c" are dropped, and a repeated
            // key keeps its last value.
            if (pair.length == 2) {
                map.put(pair[0], pair[1]);
            }
        }
        return map;
    }

    public static void handleNotification(Context context, PushMessage message) {
        if(message == null){
            return;
        }
        HashMap pushData = parseQueryParams(message);

        Log.i(tag,"pushData: "+pushData.toString());

        String pushType = (String) pushData.get("push_type");
        // Routing: a message push with image_domain takes the avatar conversation path;
        // notification and call pushes take the left-icon normal path; all others try the
        // extra-JSON image, and only when that has no URL is showPush called without a bitmap.
        if (pushData.containsKey("image_domain")&&pushType!=null&&pushType.equals("message")) {
            showWithAvatar(context, message, pushData);
        } else {
            if (pushData.containsKey("push_type")&&pushType!=null&&(pushType.equals("notification")||pushType.equals("call"))) {
                if (showWithLeftIcon(context, message, pushData)) {
                    return;
                }
            }else{
                if (showNormalWithImage(context, message, pushData)) {
                    return;
                }
            }
            // Reached only when showNormalWithImage found no image URL, because showWithLeftIcon
            // always returns true.
            showPush(context, null, message, pushData);
        }
    }

    /**
     * The message is ignored; the channel id is always "default".
     */
    private static String getChannelId(PushMessage message) {
        return "default";
    }
}
