/*
 * Turns incoming push messages into Android notifications. handlePushData parses the message's
 * query-string payload into a map, then chooses one path. An A/B test on the stored uid can hand
 * the message to NotificationUtils; otherwise it picks a picture, left-icon, URL-image or standard
 * notification. The image paths load bitmaps asynchronously and post from the loader's callback
 * through the dispatch methods. Each show method settles a numeric notification id, a channel (API
 * 26+) and a group, posts the notification, and then posts or cancels a group summary based on how
 * many notifications are active. A lazily opened SharedPreferences file holds the image domain,
 * A/B strategy and uid that these paths read back.
 */
package com.ixnorix.push.flutter_dalvevex_push_fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import utils.ImageLoader;

abstract class PushNotifier {

    /**
     * Tag used by every log call here; getLogTag exposes it to the anonymous image callbacks and
     * to other classes in the package.
     */
    private static String logTag = "NotificationUtils";
    static String getLogTag() {
        return logTag;
    }

    /**
     * Shared preferences handle, created on first use by ensurePrefs and then reused; volatile so
     * a handle assigned on one thread is seen by the others.
     */
    private static volatile SharedPreferences prefs;

    /**
     * Every accessor calls this before touching prefs, so callers need no setup order. The context
     * passed on the first call is the one used to open the file.
     */
    private static void ensurePrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("veeka_notification_cfg", Context.MODE_PRIVATE);
        }
    }

    /**
     * Stores the image domain and A/B strategy in one edit. apply() updates the in-memory values
     * at once and writes to disk in the background, so a read that follows sees the new values.
     */
    public static void saveConfig(Context context, String imageDomain, String abTestStrategy) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("image_domain", imageDomain);
        editor.putString("push_ab_test", abTestStrategy);
        editor.apply();
    }

    /**
     * The stored uid is the value shouldUseNewNotification takes the modulo of. Until this is
     * called, getUid returns 0.
     */
    public static void saveUid(Context context, int uid) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("uid", uid);
        editor.apply();
    }

    /**
     * Overwrites only the stored strategy; a push_ab_test value in a payload still takes
     * precedence over it at decision time.
     */
    public static void saveAbTestStrategy(Context context, String abTestStrategy) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("push_ab_test", abTestStrategy);
        editor.apply();
    }

    /**
     * Returns the saved domain, or the built-in default when saveConfig has never run.
     */
    public static String getImageDomain(Context context) {
        ensurePrefs(context);
        String defaultDomain = "https://oss.media.example/";
        return prefs.getString("image_domain", defaultDomain);
    }

    /**
     * Empty string when nothing is stored, which shouldUseNewNotification treats as "not in the
     * test".
     */
    private static String getAbTestStrategy(Context context) {
        ensurePrefs(context);
        return prefs.getString("push_ab_test", "");
    }

    /**
     * Defaults to 0, so with no saved uid the bucket is 0 % modulo = 0.
     */
    private static int getUid(Context context) {
        ensurePrefs(context);
        return prefs.getInt("uid", 0);
    }

    // Strategy format "modulo_start_end": the new notification is used when uid % modulo lies in [start, end]
    private static boolean shouldUseNewNotification(Context context, HashMap pushData) {
        // A strategy in the payload wins; the stored one is the fallback, read only when the
        // payload value is null or empty.
        String abTestStrategy = (String) pushData.get("push_ab_test");
        Log.d(logTag, "useNewNotification:abTestStrategy=" + abTestStrategy);
        if (TextUtils.isEmpty(abTestStrategy)) {
            abTestStrategy = getAbTestStrategy(context);
        }
        if (TextUtils.isEmpty(abTestStrategy)) return false;

        // Example: "10_0_4" splits into modulo 10 and range 0..4. For uid 123, 123 % 10 = 3, which
        // lies in range, so the result is true; uid 17 gives 7 and false. Any string that does not
        // split into exactly three parts returns false.
        String[] parts = abTestStrategy.split("_");
        if (parts.length != 3) return false;

        int modulo = Integer.parseInt(parts[0]);
        int rangeStart = Integer.parseInt(parts[1]);
        int rangeEnd = Integer.parseInt(parts[2]);
        int uid = getUid(context);
        // Java's % keeps the sign of the dividend, so a negative uid gives a negative userMod that
        // falls below a range starting at 0.
        int userMod = uid % modulo;
        boolean result = userMod >= rangeStart && userMod <= rangeEnd;
        Log.d(logTag, "useNewNotification:abTestStrategy=" + abTestStrategy + " uid=" + uid + " result=" + result);
        return result;
    }

    /**
     * Non-private entry points into the private show methods, so the anonymous image-loader
     * callbacks and code elsewhere in the package can post once a bitmap arrives.
     */
    static void dispatchMessageNotification(Context context, Bitmap largeIcon, PushMessage message, HashMap pushData) {
        showMessageNotification(context, largeIcon, message, pushData);
    }

    static void dispatchStandardNotification(Context context, Bitmap largeIcon, PushMessage message, HashMap pushData) {
        showStandardNotification(context, largeIcon, message, pushData);
    }

    static void dispatchNormalNotification(Context context, Bitmap largeIcon, PushMessage message, HashMap pushData) {
        showNormalNotification(context, largeIcon, message, pushData);
    }

    /**
     * Branch order matters. A message with image_domain and push_type "message" always takes the
     * picture path. push_type "notification" or "call" then takes the left-icon path, which always
     * reports true and so never falls through. Next comes an imgUrl in the extra JSON, and a plain
     * standard notification is last. A null message is ignored.
     */
    public static void handlePushData(Context context, PushMessage message) {
        if (message == null) return;
        HashMap pushData = parsePushData(message);
        Log.i(logTag, "pushData: " + pushData);
        // Users in the test bucket skip every path below; NotificationUtils takes over the whole message.
        if (shouldUseNewNotification(context, pushData)) {
            NotificationUtils.handleNotification(context, message);
            return;
        }
        String pushType = (String) pushData.get("push_type");
        if (pushData.containsKey("image_domain") && pushType != null && pushType.equals("message")) {
            showPictureNotification(context, message, pushData);
        } else if (pushData.containsKey("push_type") && pushType != null
                && (pushType.equals("notification") || pushType.equals("call"))
                && showLeftIconNotification(context, message, pushData)) {
            // handled
        } else if (showUrlImageNotification(context, message, pushData)) {
            // handled
        } else {
            showStandardNotification(context, null, message, pushData);
        }
    }

    /**
     * Always returns true. When neither group_image nor senderHeadImg is set, it posts at once
     * with the tinted default icon; otherwise the post happens later, from the loader callback.
     */
    private static boolean showPictureNotification(final Context context, final PushMessage pushMessage, final HashMap pushData) {
        String imageUrl = (String)pushData.get("group_image");
        if(TextUtils.isEmpty(imageUrl)) {
            // use sender head if group_image is not exist;
            imageUrl = (String)pushData.get("senderHeadImg");
        }
        // Resize query suffix added to every picture URL; blur and PNG-format steps may be
        // appended below.
        String suffix = "?x-oss-process=image/resize,m_fixed,h_50,w_50";
        // 优先以资源图标为默认值
        int resourceIconId = context.getResources().getIdentifier("notification_small_icon", "drawable", context.getPackageName());
        if (resourceIconId == 0) {
            resourceIconId = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
        }
        InputStream inputStream = context.getResources().openRawResource(resourceIconId);
        BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);
        // The default bitmap is decoded and tinted up front, even when a URL exists, so the
        // callback has a fallback ready if the download yields null.
        final Bitmap defaultBitmap = ImageLoader.tintBitmap(BitmapFactory.decodeStream(bufferedStream), 0xffff5391);
        try {
            bufferedStream.close();
        } catch (IOException ignored) {
        }
        if (TextUtils.isEmpty(imageUrl)) {
            showMessageNotification(context, ImageLoader.toAvatarBitmap(defaultBitmap), pushMessage, pushData);
            return true;
        }
        boolean isAvatarBlur = false;
        // avatar_blur counts as on for "true" in any letter case or for "1".
        if (Boolean.parseBoolean((String) pushData.get("avatar_blur"))
                || "1".equals(pushData.get("avatar_blur"))) {
            isAvatarBlur = true;
        }
        if (isAvatarBlur) {
            suffix = suffix + "/blur,r_5,s_5";
            // With blur on, a .gif URL also gets a PNG format step. Example: "a/b.gif" ends with
            // the resize suffix, then "/blur,r_5,s_5", then "/format,png".
            if (imageUrl != null && imageUrl.toLowerCase().endsWith(".gif")) {
                suffix = suffix + "/format,png";
            }
        }
        // A relative path is prefixed with the payload's image_domain. Example: "a/b.jpg" becomes
        // image_domain + "a/b.jpg" + suffix; a full http(s) URL only gets the suffix.
        if (!imageUrl.startsWith("http")) {
            String imageDomain = (String)pushData.get("image_domain");
            imageUrl = imageDomain + imageUrl + suffix;
        } else {
            imageUrl = imageUrl + suffix;
        }

        Log.d(logTag, "displayPic url: " + imageUrl);
        ImageLoader.loadBitmap(context, imageUrl, new Consumer<Bitmap>() {
            @Override
            public void accept(Bitmap bitmap) {
                // A null bitmap means the load failed, so the pre-built default icon is used.
                // Either way the bitmap is cropped to an avatar before posting.
                if (bitmap == null) {
                    dispatchMessageNotification(context, ImageLoader.toAvatarBitmap(defaultBitmap), pushMessage, pushData);
                }else {
                    dispatchMessageNotification(context, ImageLoader.toAvatarBitmap(bitmap), pushMessage, pushData);
                }
            }
        });
        return true;
    }

    /**
     * Same blur and suffix rules as the picture path, but the URL comes only from left_icon, with
     * no domain prefix, and loadIconBitmap is used. Always returns true, so handlePushData never
     * moves on to a later branch for these push types.
     */
    private static boolean showLeftIconNotification(final Context context, final PushMessage pushMessage, final HashMap pushData) {
        String imageUrl = (String)pushData.get("left_icon");
        String suffix = "?x-oss-process=image/resize,m_fixed,h_50,w_50";
        boolean isAvatarBlur = false;
        if (Boolean.parseBoolean((String) pushData.get("avatar_blur"))
                || "1".equals(pushData.get("avatar_blur"))) {
            isAvatarBlur = true;
        }
        if (isAvatarBlur) {
            suffix = suffix + "/blur,r_5,s_5";
            if (imageUrl != null && imageUrl.toLowerCase().endsWith(".gif")) {
                suffix = suffix + "/format,png";
            }
        }
        imageUrl = imageUrl + suffix;

        ImageLoader.loadIconBitmap(context, imageUrl, new Consumer<Bitmap>() {
            @Override
            public void accept(Bitmap bitmap) {
                // The callback swallows and logs any exception from building or posting, so a
                // failure here does not reach the loader.
                try {
                    dispatchNormalNotification(context, bitmap, pushMessage, pushData);
                } catch (Exception e) {
                    Log.e(getLogTag(), e.toString());
                }
            }
        });
        return true;
    }

    /**
     * The intent data is decoded first. A string that already starts with the recognised scheme is
     * parsed as a URI; anything else is wrapped as the query of a placeholder URI. Example:
     * "push_type=message&sender_id=7" becomes the keys push_type and sender_id.
     */
    public static HashMap parsePushData(PushMessage pushMessage) {
        String deepLink = PushMessageHelper.decodeData(pushMessage.getIntentData());
        Uri uri;
        if (deepLink.startsWith("dalvevex://")) {
            uri = Uri.parse(deepLink);
        } else {
            uri = Uri.parse("xx://xx?" + deepLink);
        }

        // LinkedHashMap keeps keys in the order getQueryParameterNames returns them, which makes
        // the logged map easier to read.
        HashMap pushData = new LinkedHashMap();
        if (uri == null) {
            return pushData;
        }

        // For a repeated key, getQueryParameter returns only the first value, so later duplicates
        // are dropped. Values come back URL-decoded.
        for(String key : uri.getQueryParameterNames()){
            pushData.put(key, uri.getQueryParameter(key));
        }
        Log.d(logTag, "parsePushData map:" + pushData);
        return pushData;
    }

    // MessagingStyle contains avatar, name, messages.
    private static NotificationCompat.MessagingStyle findExistingMessagingStyle(Context context, int senderId) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        //find notification by senderId
        Notification existingNotification = null;
        // Any exception from reading active notifications is printed and treated as "no existing
        // notification".
        try {
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification barNotification : activeNotifications) {
                if (barNotification.getId() == senderId) {
                    existingNotification = barNotification.getNotification();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        NotificationCompat.MessagingStyle messagingStyle = null;
        if (existingNotification != null) {
            messagingStyle = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(existingNotification);
        }
        return messagingStyle;
    }

    // 以资源图标创建Person对象
    private static Person buildPersonWithResIcon(Context context, String name, String key, String uri, int resIcon) {
        return new Person.Builder()
                .setName(name)
                .setKey(key)
                .setUri(uri)
                .setIcon(IconCompat.createWithResource(context, resIcon))
                .build();
    }
    // 以指定图标创建Person对象
    private static Person buildPerson(Context context, String name, String key, String uri, IconCompat icon) {
        return new Person.Builder()
                .setName(name)
                .setKey(key)
                .setUri(uri)
                .setIcon(icon)
                .build();
    }
    // 构建通知内容以消息类型
    private static Notification buildMessageNotification(Context context, String title, PendingIntent pendingIntent, Bitmap largeIcon, String content, String channelId, Integer senderId) {
        NotificationCompat.Builder notificationBuilder;
        Notification notification;
        // On API 26+ the channel decides importance. Below that, the builder priority is what
        // raises the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(context, channelId);
        } else {
            notificationBuilder = new NotificationCompat.Builder(context, channelId).setPriority(NotificationCompat.PRIORITY_MAX);
        }

        int notificationSmallIconId = context.getResources().getIdentifier("notification_small_icon", "drawable", context.getPackageName());
        if (notificationSmallIconId == 0) {
            notificationSmallIconId = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
        }
        // IconCompat.createWithBitmap needs a non-null bitmap; both message callers pass either a
        // downloaded avatar or the tinted default.
        Person messagePerson = buildPerson(context, title, senderId.toString(),"", IconCompat.createWithBitmap(largeIcon));

        NotificationCompat.MessagingStyle messageStyle = findExistingMessagingStyle(context, senderId);
        if (messageStyle == null) {
            messageStyle = new NotificationCompat.MessagingStyle(messagePerson);
        }

        // One long-lived dynamic shortcut per sender, keyed "shortcutId+" + senderId. Pushing it
        // again for the same sender updates that shortcut rather than adding a new one. Attaching
        // it to the notification ties the conversation to the shortcut.
        String shortcutId = "shortcutId+" + senderId;
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, shortcutId)
                .setPerson(messagePerson)
                .setShortLabel(title)
                .setLongLabel(title)
                .setIntent(new Intent(Intent.ACTION_VIEW))
                .setLongLived(true)
                .build();
        // Create or update ShortcutInfo
        ShortcutManagerCompat.pushDynamicShortcut(context, shortcut);

        // API 24+ gets the conversation layout in the group that showGroupNotification summarises.
        // Older versions show only a plain title and text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notification = notificationBuilder
                    .setGroup("com.ixnorix.oversea.android.message.vtwo")
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSmallIcon(notificationSmallIconId) //small icon displayed in the status bar
                    .setColor(0xff0000)
                    .setStyle(messageStyle.addMessage(content, System.currentTimeMillis(), messagePerson))
                    .addPerson(messagePerson)
                    .setVibrate(new long[]{1000, 1000})
                    .setShortcutInfo(shortcut)
                    .setContentIntent(pendingIntent)
                    .build();
        } else {
            notification = notificationBuilder
                    .setAutoCancel(true)
                    .setSmallIcon(notificationSmallIconId)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pendingIntent)
                    .build();
        }

        return notification;
    }

    /**
     * Three shapes: on API 24+ with the fixed message group key, a MessagingStyle with the
     * launcher avatar; on API 24+ with any other group, BigTextStyle; otherwise, or when group is
     * null, a plain notification.
     */
    private static Notification buildStandardNotification(Context context, String title, PendingIntent pendingIntent, Bitmap largeIcon, String content, String channelId, String group) {
        NotificationCompat.Builder notificationBuilder;
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(context,channelId);
        } else {
            notificationBuilder = new NotificationCompat.Builder(context, channelId).setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        int notificationSmallIconId = context.getResources().getIdentifier("notification_small_icon", "drawable", context.getPackageName());
        if (notificationSmallIconId == 0) {
            notificationSmallIconId = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && group != null
                && "com.ixnorix.oversea.android.message".equals(group.trim())) {
            int resourceIconId = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
            notification = notificationBuilder
                    .setGroup(group)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setPriority(3)
                    .setSmallIcon(notificationSmallIconId) //small icon displayed in the status bar
                    .setColor(0xff0000)
                    .setLargeIcon(largeIcon)
                    .setStyle(
                            new NotificationCompat.MessagingStyle(title)
                                    .addMessage(content, System.currentTimeMillis(), buildPersonWithResIcon(context, title, System.currentTimeMillis() + "", "", resourceIconId)))
                    .setContentIntent(pendingIntent)
                    .build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && group != null) {
            notification = notificationBuilder
                    .setGroup(group)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setPriority(3)
                    .setSmallIcon(notificationSmallIconId) //small icon displayed in the status bar
                    .setColor(0xff0000)
                    .setLargeIcon(largeIcon)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content).setBigContentTitle(title))
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pendingIntent)
                    .build();
        } else {
            notification = notificationBuilder
                    .setAutoCancel(true)
                    .setSmallIcon(notificationSmallIconId) //small icon displayed in the status bar
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pendingIntent)
                    .build();
        }

        return notification;
    }

    // 创建点击通知的PendingIntent
    private static PendingIntent createClickIntent(Context context, PushMessage pushMessage, int requestCode, boolean isMulti) {
        Log.d(logTag, "requestCode = " + requestCode);
        // API 31+ opens an activity in this package directly through a VIEW URI. It adds
        // isFromPush=true and either the raw intent data (of a full dalvevex:// link, its query) or
        // page=home when that data is empty. API 31+ requires an explicit mutability flag, hence
        // FLAG_MUTABLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String packageName = context.getPackageName();
            intent.setPackage(packageName);
            String intentData = PushMessageHelper.linkQuery(pushMessage.getIntentData());
            intent.setData(Uri.parse("rong://" + packageName + "/conversationlist?isFromPush=true&"
                    + (TextUtils.isEmpty(intentData) ? "page=home" : intentData)));
            return PendingIntent.getActivity(context, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        // Below API 31, the click goes to a package-scoped broadcast with a fixed action. The
        // whole PushMessage rides along as an extra, so the message must be a Parcelable or
        // Serializable extra type.
        Intent intent = new Intent();
        intent.setAction("imbb.push.intent.MESSAGE_CLICKED");
        intent.putExtra("message", pushMessage);
        intent.putExtra("isMulti", isMulti);
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the left-icon notification. It always uses MessagingStyle on API 24+, with the app's
     * own icon as the avatar when no bitmap was loaded. The timestamp key keeps each post as its
     * own speaker.
     */
    private static Notification buildNormalNotification(Context context, String title, PendingIntent pendingIntent, Bitmap largeIcon, String content, String channelId, String group) {
        NotificationCompat.Builder notificationBuilder;
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(context, channelId);
        } else {
            notificationBuilder = new NotificationCompat.Builder(context, channelId).setPriority(NotificationCompat.PRIORITY_MAX);
        }

        Person person;
        if (largeIcon == null) {
            person = buildPerson(context, title, System.currentTimeMillis() + "", "", IconCompat.createWithResource(context, context.getApplicationInfo().icon));
        } else {
            person = buildPerson(context, title, System.currentTimeMillis() + "", "", IconCompat.createWithBitmap(largeIcon));
        }
        NotificationCompat.MessagingStyle messageStyle = new NotificationCompat.MessagingStyle(title);
        messageStyle.addMessage(content, System.currentTimeMillis(), person);

        // The id string concatenates null, so every notification from this builder shares one
        // shortcut, which each call updates.
        String shortcutId = "shortcutId+" + null;
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, shortcutId)
                .setPerson(person)
                .setShortLabel(title)
                .setLongLabel(title)
                .setIntent(new Intent(Intent.ACTION_VIEW))
                .setLongLived(true)
                .build();
        // Create or update ShortcutInfo
        ShortcutManagerCompat.pushDynamicShortcut(context, shortcut);

        int notificationSmallIconId = context.getResources().getIdentifier("notification_small_icon", "drawable", context.getPackageName());
        if (notificationSmallIconId == 0) {
            notificationSmallIconId = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
        }
        // group may be null when passed here; setGroup(null) leaves the notification ungrouped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notification = notificationBuilder
                    .setGroup(group)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setStyle(messageStyle)
                    .setShortcutInfo(shortcut)
                    .setPriority(5)
                    .setSmallIcon(notificationSmallIconId) //small icon displayed in the status bar
                    .setColor(0xff0000)
                    .setContentIntent(pendingIntent)
                    .build();
        } else {
            notification = notificationBuilder
                    .setAutoCancel(true)
                    .setSmallIcon(notificationSmallIconId)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setShortcutInfo(shortcut)
                    .setContentIntent(pendingIntent)
                    .build();
        }

        return notification;
    }

    // 显示普通通知
    private static void showNormalNotification(Context context, Bitmap largeIcon, PushMessage pushMessage, HashMap pushData) {
        Log.d(logTag, "Creating normal notification");

        String channelId = "";
        String pushTitle = pushMessage.getTitle();
        String title = TextUtils.isEmpty(pushTitle) ? (String)context.getPackageManager().getApplicationLabel(context.getApplicationInfo()) : pushTitle;
        String content = pushMessage.getContent();

        // A numeric id from the message is kept, so a later push with the same id replaces the
        // earlier notification. A missing or non-numeric id draws a fresh one from
        // PushMessageHelper.
        Integer remoteNotificationId = null;
        if (!TextUtils.isEmpty(pushMessage.getNotificationId())) {
            try {
                remoteNotificationId = Integer.parseInt(pushMessage.getNotificationId());
            } catch (Exception e) {
                Log.d(logTag, "no remote notificationId");
            }
        }
        if (remoteNotificationId == null) {
            remoteNotificationId = PushMessageHelper.nextNotificationId(context);
        }
        // The id is written back to the message before the click intent is built, so the intent's
        // PushMessage extra carries the id the notification was posted under.
        pushMessage.setNotificationId(remoteNotificationId.toString());

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent = createClickIntent(context, pushMessage, remoteNotificationId, false);
        Notification notification;
        String tmpPushTypeId = (String)pushData.get("push_type_id");
        Integer pushTypeId = null;
        // A null or non-numeric push_type_id leaves pushTypeId null, which sends the notification
        // to the shared fallback group; a numeric one is itself used as the group key.
        try {
            pushTypeId = Integer.parseInt(tmpPushTypeId);
        } catch (Exception e) {
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = null;
            String channelName = (String)pushData.get("push_channel_id");
            // When the payload names no channel, the lookup uses the default channel id.
            if (channelName == null || channelName.isEmpty()) {
                channelName = defaultChannelId(pushMessage);
            }
            channel = notificationManager.getNotificationChannel(channelName);
            // When the looked-up channel is missing, a high-importance channel with a fixed id and
            // a localized name is built instead. Both branches build the same notification on that
            // channel's id.
            if(channel == null){
                int importance = NotificationManager.IMPORTANCE_HIGH;
                channel = new NotificationChannel("rc_notification_id", context.getResources().getString(context.getResources().getIdentifier("pt_notification_channel_name", "string", context.getPackageName())), importance);
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);

                notification = buildNormalNotification(context, title, pendingIntent, largeIcon, content, channel.getId(), (pushTypeId == null) ? "com.ixnorix.oversea.android.other" : tmpPushTypeId);
            }else{
                notification = buildNormalNotification(context, title, pendingIntent, largeIcon, content, channel.getId(), (pushTypeId == null) ? "com.ixnorix.oversea.android.other" : tmpPushTypeId);
            }
            channelId = channel.getId();
            // Registering runs after the build. Creating a channel that already exists does not
            // change its importance, so user settings survive repeated calls.
            notificationManager.createNotificationChannel(channel);
        } else {
            notification = buildNormalNotification(context, title, pendingIntent, largeIcon, content, "", (pushTypeId == null) ? "com.ixnorix.oversea.android.other" : tmpPushTypeId);
        }

        if (notification != null) {
            // send single message notification
            notificationManager.notify(remoteNotificationId, notification);
            // Passes a null large icon; the summary uses the launcher resource avatar instead.
            updateSummaryNotification(notificationManager, context, title, null, content, channelId, (pushTypeId == null) ? "com.ixnorix.oversea.android.other" : tmpPushTypeId, pushTypeId, pendingIntent);
        }
    }

    // 显示消息通知
    private static void showMessageNotification(Context context, Bitmap largeIcon, PushMessage pushMessage, HashMap pushData) {
        String channelId = "";
        String pushTitle = pushMessage.getTitle();
        // conversation_title, even when empty, replaces the message title; an empty result falls
        // back to the app label.
        if (pushData.containsKey("conversation_title")) {
            pushTitle = (String)pushData.get("conversation_title");
        }
        String title = TextUtils.isEmpty(pushTitle) ? (String)context.getPackageManager().getApplicationLabel(context.getApplicationInfo()) : pushTitle;
        Integer senderId;
        // The id comes from sender_id when present, so all messages from one sender share one
        // notification id and one thread.
        if (pushData.containsKey("sender_id")) {
            senderId = Integer.parseInt((String) pushData.get("sender_id"));
        } else {
            senderId = PushMessageHelper.nextNotificationId(context);
        }
        pushMessage.setNotificationId(senderId.toString());

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        //find notification by senderId
        NotificationCompat.MessagingStyle existingMessagingStyle = findExistingMessagingStyle(context, senderId);

        //update the message number with place between ( and )
        int notificationNumber = 0;
        // The count label is one more than the messages already in the thread. Example: an
        // existing style with 2 messages gives " (3)" after the localized label; no existing
        // notification gives " (1)".
        if (existingMessagingStyle != null) {
            notificationNumber = existingMessagingStyle.getMessages().size();
        }
        notificationNumber += 1;
        String groupTitle = context.getString(R.string.message_count_label) + String.format(" (%d)", notificationNumber);
        PendingIntent pendingIntent = createClickIntent(context, pushMessage, senderId, false);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel fallback chain: the payload's push_channel_id first, then the fixed
            // direct-and-group-messages channel, then a new default-importance channel with that
            // fixed id and a localized name.
            channelId = (String)pushData.get("push_channel_id");
            NotificationChannel channel = channelId == null || channelId.isEmpty() ? null : notificationManager.getNotificationChannel(channelId);
            if (channel == null) {
                channelId = "direct_and_group_messages";
                channel = notificationManager.getNotificationChannel(channelId);
            }
            // 如果找不到则创建默认的通知渠道
            if(channel == null){
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                channel = new NotificationChannel(channelId, context.getResources().getString(context.getResources().getIdentifier("notification_channel_name_direct_and_group_messages", "string", context.getPackageName())), importance);
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
            }
            try{
                channelId = channel.getId();
            }catch (Exception e){

            }
            // The count label, not the message content, is passed as the notification text.
            notification = buildMessageNotification(context, title, pendingIntent, largeIcon, groupTitle, channelId,senderId);
            notificationManager.createNotificationChannel(channel);
        } else {
            notification = buildMessageNotification(context, title, pendingIntent, largeIcon, groupTitle, channelId,senderId);
        }

        if (notification != null) {
            // send single message notification
            notificationManager.notify(senderId, notification);
            // Posts or cancels the single message-group summary after the per-sender post, so the
            // count includes this notification.
            showGroupNotification(notificationManager, context, title, groupTitle, channelId,pendingIntent);
        }
    }

    // 显示标准通知
    private static void showStandardNotification(Context context, Bitmap largeIcon, PushMessage pushMessage, HashMap pushData) {
        String channelId = "";
        String pushTitle = pushMessage.getTitle();
        String title = TextUtils.isEmpty(pushTitle) ? (String)context.getPackageManager().getApplicationLabel(context.getApplicationInfo()) : pushTitle;
        String content = pushMessage.getContent();

        String intentData = pushMessage.getIntentData();

        // 设定分组
        String group = null;
        String tmpPushTypeId = (String)pushData.get("push_type_id");
        Integer pushTypeId = null;
        try {
            pushTypeId = Integer.parseInt(tmpPushTypeId);
        } catch (Exception e) {
        }
        // A push_type=message substring in the raw intent data puts the notification in the fixed
        // message group; otherwise a numeric push_type_id, or the fallback group, is used.
        if (intentData != null && intentData.contains("push_type=message")) {
            group = "com.ixnorix.oversea.android.message";
        } else {
            group = (pushTypeId == null) ? "com.ixnorix.oversea.android.other" : tmpPushTypeId;
        }

        // message id
        Integer remoteNotificationId = null;
        if (!TextUtils.isEmpty(pushMessage.getNotificationId())) {
            try {
                remoteNotificationId = Integer.parseInt(pushMessage.getNotificationId());
            } catch (Exception e) {
                Log.d(logTag, "no remote notificationId");
            }
        }
        if (remoteNotificationId == null) {
            remoteNotificationId = PushMessageHelper.nextNotificationId(context);
        }
        pushMessage.setNotificationId(remoteNotificationId.toString());

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent pendingIntent = createClickIntent(context, pushMessage, remoteNotificationId, false);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = (String)pushData.get("push_channel_id");
            // An empty or missing push_channel_id looks up the default channel; if that lookup
            // finds nothing, a default-importance channel with a fixed id is built.
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId == null || channelId.isEmpty() ? defaultChannelId(pushMessage) : channelId);

            if(channel == null){
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                channel = new NotificationChannel("rc_notification_id", context.getResources().getString(context.getResources().getIdentifier("pt_notification_channel_name", "string", context.getPackageName())), importance);
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                notification = buildStandardNotification(context, title, pendingIntent, largeIcon, content, channel.getId(), group);
            }else{
                notification = buildStandardNotification(context, title, pendingIntent, largeIcon, content, channel.getId(), group);
            }
            channelId = channel.getId();
            notificationManager.createNotificationChannel(channel);
        } else {
            notification = buildStandardNotification(context, title, pendingIntent, largeIcon, content, "", group);
        }

        if (notification != null) {
            // send single message notification
            notificationManager.notify(remoteNotificationId, notification);
            // group is assigned in both branches above, so the summary update runs whenever a
            // notification was built.
            if (group != null) {
                updateSummaryNotification(notificationManager, context, title, largeIcon, content, channelId, group, pushTypeId, pendingIntent);
            }
        }
    }

    /**
     * Posts a summary for groupName once more than 4 notifications are active, and cancels it
     * otherwise. The summary id is pushTypeId when numeric, 1 for the message group, and 2 for
     * anything else. Example: with 5 active ids other than 1 and no pushTypeId in the fallback
     * group, a summary is posted as id 2 with number 5.
     */
    private static void updateSummaryNotification(NotificationManager notificationManager, Context context, String title, Bitmap largeIcon, String content, String channelId, String groupName, Integer pushTypeId, PendingIntent pendingIntent) {
        Notification notification;
        int notificationSmallIconId = context.getResources().getIdentifier("notification_small_icon", "drawable", context.getPackageName());
        if (notificationSmallIconId == 0) {
            notificationSmallIconId = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
        }
        // The count covers all of the app's active notifications, not only those in groupName.
        int count = countActiveNotifications(notificationManager);

        if (count > 4) {
            // send summary notification
            Log.i(logTag, "updateSummaryNotification, groupName:" + groupName + " groupId:" + ((pushTypeId == null) ? "Null" : pushTypeId.toString()));
            int resourceIconId = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
            notification = new NotificationCompat.Builder(context, channelId)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setPriority(3)
                    .setSmallIcon(notificationSmallIconId) //small icon displayed in the status bar
                    .setColor(0xff0000)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setStyle(
                            new NotificationCompat.MessagingStyle(title)
                                    .addMessage(content, System.currentTimeMillis(), buildPersonWithResIcon(context, title,System.currentTimeMillis() + "","", resourceIconId)))
                    .setContentIntent(pendingIntent)
                    .setNumber(count)
                    .setGroup(groupName)
                    .setGroupSummary(true) // group summary
                    .build();

            // A numeric push type id doubles as the summary's notification id, so each type keeps
            // its own summary slot.
            if (pushTypeId != null) {
                notificationManager.notify(pushTypeId, notification);
            } else if ("com.ixnorix.oversea.android.message".equals(groupName)) {
                notificationManager.notify(1, notification);
            } else if ("com.ixnorix.oversea.android.other".equals(groupName)) {
                notificationManager.notify(2, notification);
            } else {
                notificationManager.notify(2, notification);
            }
        } else {
            // cancel summary notification
            if (pushTypeId != null) {
                notificationManager.cancel(pushTypeId);
            } else if ("com.ixnorix.oversea.android.message".equals(groupName)) {
                notificationManager.cancel(1);
            } else if ("com.ixnorix.oversea.android.other".equals(groupName)) {
                notificationManager.cancel(2);
            } else {
                notificationManager.cancel(2);
            }
        }
    }

    /**
     * Keeps a single summary for the per-sender message group under notification id 3. Its text is
     * the latest count label and its number is the active count.
     */
    private static void showGroupNotification(NotificationManager notificationManager, Context context, String title, String groupTitle, String channelId, PendingIntent pendingIntent) {
        Notification notification;
        int notificationSmallIconId = context.getResources().getIdentifier("notification_small_icon", "drawable", context.getPackageName());
        if (notificationSmallIconId == 0) {
            notificationSmallIconId = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
        }
        //find notification counts

        int count = countActiveNotifications(notificationManager);

        // This runs right after a message notification is posted, so the count is normally at
        // least 1 and the summary is posted.
        if (count > 0) {
            // send group notification
            int resourceIconId = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
            notification = new NotificationCompat.Builder(context, channelId)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSmallIcon(notificationSmallIconId) //small icon displayed in the status bar
                    .setColor(0xff0000)
                    .setContentTitle(title)
                    .setContentText(groupTitle)
                    .setStyle(
                            new NotificationCompat.MessagingStyle(title)
                                    .addMessage(groupTitle, System.currentTimeMillis(), buildPersonWithResIcon(context, title,System.currentTimeMillis() + "","", resourceIconId)))
                    .setContentIntent(pendingIntent)
                    .setNumber(count)
                    .setGroup("com.ixnorix.oversea.android.message.vtwo")
                    .setGroupSummary(true) // group summary
                    .build();
            Log.i(logTag, "Sending group notification");
            notificationManager.notify(3, notification);
        } else {
            // cancel group notification
            notificationManager.cancel(3);
        }
    }

    /**
     * Returns false only when the message extra has no imgUrl, letting handlePushData fall back to
     * a standard notification. Otherwise it posts later from the loader callback, with the bitmap
     * as the large icon, null included.
     */
    private static boolean showUrlImageNotification(final Context context, final PushMessage pushMessage, final HashMap pushData) {
        final String pictureUrl = extractImageUrl(pushMessage);
        if (TextUtils.isEmpty(pictureUrl)) {
            return false;
        }

        ImageLoader.loadBitmap(context, pictureUrl, new Consumer<Bitmap>() {
            @Override
            public void accept(Bitmap bitmap) { dispatchStandardNotification(context, bitmap, pushMessage, pushData); }
        });
        return true;
    }

    /**
     * Every message maps to the same channel id; the parameter is not read.
     */
    private static String defaultChannelId(PushMessage pushMessage) {
        return "default";
    }

    /**
     * Counts the app's active notifications, leaving out the one with id 1. Example: active ids
     * {1, 5, 7} give 2. A failure while reading them is printed and returns 0 or the count reached
     * so far.
     */
    private static int countActiveNotifications(NotificationManager notificationManager) {
        int count = 0;
        try {
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            count = activeNotifications.length;
            for (StatusBarNotification barNotification : activeNotifications) {
                if (barNotification.getId() == 1) {
                    count--;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Reads imgUrl from the message's JSON extra. optString returns an empty string when the key
     * is absent, and bad JSON is printed and yields null; callers treat both as "no image".
     */
    private static String extractImageUrl(PushMessage pushMessage) {
        if (pushMessage != null) {
            try {
                String str = pushMessage.getExtra();
                if (!TextUtils.isEmpty(str)) {
                    // {"imgUrl": "..."}
                    JSONObject jsonObject = new JSONObject(str);
                    return jsonObject.optString("imgUrl");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
