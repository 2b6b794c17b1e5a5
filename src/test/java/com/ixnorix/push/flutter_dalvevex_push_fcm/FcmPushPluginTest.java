/*
 * Tests FcmPushPlugin through its method channel under Robolectric. Each test sends calls on the
 * messenger the plugin was attached with, then checks the reply's kind or value, the stored
 * preferences, the push registrations or the notification that was finally posted. Before each
 * test, PushNotifier's static prefs field is set to null and a plugin is attached to the
 * application. This keeps one test's cached value from carrying into the next.
 */
package com.ixnorix.push.flutter_dalvevex_push_fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FcmPushPluginTest {
    private static final String CHANNEL = "flutter_dalvevex_push_fcm";
    /**
     * JUnit makes a new instance for each test, so every test gets its own messenger and plugin.
     */
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final FcmPushPlugin plugin = new FcmPushPlugin();
    private Application app;

    @Before
    public void attach() {
        app = RuntimeEnvironment.getApplication();
        // The field is cleared before attaching, so the plugin starts without a prefs value left
        // by an earlier test.
        ReflectionHelpers.setStaticField(PushNotifier.class, "prefs", null);
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, messenger));
    }

    @Test
    public void platformVersionAndUnknownMethod() {
        // The reply's value is "Android " followed by the device's release string.
        assertEquals("Android " + Build.VERSION.RELEASE, messenger.send(CHANNEL, "getPlatformVersion", null).value);
        // An unknown method gives a reply of kind notImplemented instead of an error.
        assertEquals("notImplemented", messenger.send(CHANNEL, "noSuchMethod", null).kind);
    }

    @Test
    public void settingsCallsStoreTheirValues() {
        Map<String, Object> args = new HashMap<>();
        args.put("image_domain", "http://img.example");
        args.put("push_ab_test", "10_0_4");
        assertEquals("success", messenger.send(CHANNEL, "initialize", args).kind);
        assertEquals("success", messenger.send(CHANNEL, "updatePushAbTest", "10_1_4").kind);
        assertEquals("success", messenger.send(CHANNEL, "updateUid", 7).kind);
        SharedPreferences prefs = app.getSharedPreferences("veeka_notification_cfg", Context.MODE_PRIVATE);
        // The checks look for substrings in the whole preferences map, so they do not depend on
        // the key names.
        String all = prefs.getAll().toString();
        assertTrue(all, all.contains("http://img.example"));
        assertTrue(all, all.contains("10_1_4"));
        assertTrue(all, all.contains("7"));
    }

    @Test
    public void olderPluginAnswersInitialize() {
        // The older plugin gets its own messenger, so it does not collide with the handler
        // attached in @Before.
        BinaryMessenger older = new BinaryMessenger();
        new DalvevexPushPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, older));
        assertEquals("success", older.send(CHANNEL, "initialize", new HashMap<>()).kind);
    }

    @Test
    public void activityAttachAndReattachRegister() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The registrations list is shared through a singleton, so it is cleared first; otherwise
        // earlier tests in the same JVM could change the count.
        pushsdk.PushManager.INSTANCE.registrations.clear();
        plugin.onAttachedToActivity(() -> activity);
        plugin.onReattachedToActivityForConfigChanges(() -> activity);
        // Attach and reattach each add one registration; the second one ends in ":google".
        assertEquals(2, pushsdk.PushManager.INSTANCE.registrations.size());
        assertTrue(pushsdk.PushManager.INSTANCE.registrations.get(1).endsWith(":google"));
    }

    @Test
    public void unparsablePayloadDoesNotCrash() {
        // parseMessage returns null for this payload, and the plugin still answers success.
        assertEquals("success", messenger.send(CHANNEL, "displayPushNotification", "not json").kind);
    }

    @Test
    public void displayedPayloadEndsInAPostedNotification() throws Exception {
        messenger.send(CHANNEL, "displayPushNotification", "{\"title\":\"Mia\",\"content\":\"See you at eight\","
                + "\"pushData\":\"push_type=message&push_type_id=5\"}");
        // Idles the main looper so that work the display call posted runs before the pending job
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1);
        // The scheduled job is run by hand, with parameters made from its id, extras and transient
        // extras.
        Robolectric.buildService(NotificationUtilsJob.class).create().get().onStartJob(new JobParameters(null, null,
                job.getId(), job.getExtras(), job.getTransientExtras(), null, 0, false, false, false, null, null, null));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Waits up to 250 rounds of 20 ms, about 5 s, for a notification to be posted off this
        // thread.
        for (int i = 0; i < 250 && manager.getActiveNotifications().length == 0; i++) {
            Thread.sleep(20);
        }
        StatusBarNotification posted = manager.getActiveNotifications()[0];
        // The title comes straight from the payload's "title" field.
        assertEquals("Mia", posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
