/*
 * Start of the push plugin: does the Flutter engine's part and no more. It attaches FcmPushPlugin
 * to an engine binding built on the Android application and to an activity, sends the channel calls
 * and prints each reply with what it caused. Android is Robolectric's; run it with
 *   mvn test -Dtest=FlutterEngineExample -Dsurefire.failIfNoSpecifiedTests=false
 * and, to try your own values, -Dpayload=<json> -Dimage_domain=... -Dpush_ab_test=... -Duid=<int>.
 */
package com.ixnorix.push.flutter_dalvevex_push_fcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs as a Robolectric test so that the Android calls below work on the JVM. The one test method
 * prints what happens and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterEngineExample {
    /**
     * Every call() sends to this channel name, the same one FcmPushPluginTest uses.
     */
    private static final String CHANNEL = "flutter_dalvevex_push_fcm";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The plugin registers its handler on this messenger through the binding below. send on it
        // returns a reply object, which call() prints.
        BinaryMessenger engine = new BinaryMessenger();
        FcmPushPlugin plugin = new FcmPushPlugin();
        // Engine attachment comes before any send, since every call below goes through this
        // messenger.
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, engine));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This is the order the platform follows on a configuration change: attach, detach for the
        // change, then reattach. FcmPushPluginTest expects attach plus reattach to leave two
        // registrations.
        plugin.onAttachedToActivity(() -> activity);
        plugin.onDetachedFromActivityForConfigChanges();
        plugin.onReattachedToActivityForConfigChanges(() -> activity);
        System.out.println("push registrations (attach, reattach): " + pushsdk.PushManager.INSTANCE.registrations);

        call(engine, "getPlatformVersion", null);
        Map<String, Object> settings = new HashMap<>();
        // Each system property overrides its default; with none set, the image domain is a local
        // address.
        settings.put("image_domain", System.getProperty("image_domain", "http://localhost/img/"));
        settings.put("push_ab_test", System.getProperty("push_ab_test", "10_0_4"));
        call(engine, "initialize", settings);
        // This default differs from the one initialize got. With no property set, the preferences
        // printed below show which of the two calls' values was kept.
        call(engine, "updatePushAbTest", System.getProperty("push_ab_test", "10_0_0"));
        // Integer.getInteger gives 7 when the uid property is missing or is not a number.
        call(engine, "updateUid", Integer.getInteger("uid", 7));
        System.out.println("  veeka_notification_cfg: "
                + app.getSharedPreferences("veeka_notification_cfg", Context.MODE_PRIVATE).getAll());

        // The receiver is registered before the push is displayed, so a broadcast sent while it is
        // handled is not missed. RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
        List<String> events = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra("eventName") + " " + intent.getSerializableExtra("properties"));
            }
        }, new IntentFilter("im_base.tracker.intent.RECEIVE_EVENT"), Context.RECEIVER_NOT_EXPORTED);

        // The default push data is a query string, one of the two forms PushMessage's data may
        // take.
        String payload = System.getProperty("payload", "{\"title\":\"Mia\",\"content\":\"See you at eight\","
                + "\"pushData\":\"push_type=message&push_type_id=5&content_id=9&push_online=1\"}");
        call(engine, "displayPushNotification", payload);
        // Waits at most 100 rounds of 20 ms, about 2 s. Each round idles the main looper so that
        // queued broadcasts are delivered, and the loop ends as soon as one event has arrived.
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("  tracking events: " + events);
        // Job id 1 is the one FcmPushPluginTest reads as well; getPendingJob returns null when
        // nothing was scheduled.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1);
        System.out.println("  scheduled job: " + (job == null ? "none" : job.getService().getShortClassName()
                + " carrying a message: " + job.getTransientExtras().containsKey("message")));
        if (job != null) {
            // The pending job is run by hand: the service is built and onStartJob gets parameters
            // made from the job's id, extras and transient extras.
            NotificationUtilsJob service = Robolectric.buildService(NotificationUtilsJob.class).create().get();
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(),
                    null, 0, false, false, false, null, null, null));
            // Gives any work that onStartJob left to other threads half a second to post its
            // notification before the list is read.
            Thread.sleep(500);
        }
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = posted.getNotification();
            System.out.println("  notification " + posted.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " [channel " + n.getChannelId()
                    + ", group " + n.getGroup() + "]");
        }

        // A payload that is not JSON; FcmPushPluginTest expects a success reply for it.
        call(engine, "displayPushNotification", "not json");
        // FcmPushPluginTest expects a notImplemented reply for an unknown method.
        call(engine, "noSuchMethod", null);
    }

    /**
     * Prints each call as method(arguments) -> reply, so the output reads in the order the calls
     * were sent.
     */
    private static void call(BinaryMessenger engine, String method, Object arguments) {
        System.out.println(method + "(" + arguments + ") -> " + engine.send(CHANNEL, method, arguments));
    }
}
