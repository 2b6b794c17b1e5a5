/*
 * Checks the FCM push path in two parts: an FCM message is reported as a tracking broadcast and
 * queued as a job, and a click on a pushed message opens a deep link. deliverFcm starts
 * FCMMessageService with an intent that carries one extra. awaitEvent then polls the application's
 * sent broadcasts for the tracking event by name. The click test calls
 * FCMPushMessageReceiver.onReceive directly and reads the activity it started from the Robolectric
 * shadow.
 */
package com.ixnorix.push.flutter_dalvevex_push_fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushDeliveryTest {
    /**
     * The pushData value is a URL-style query string inside the JSON. Its push_type, push_type_id,
     * content_id and push_online fields are the ones the display event is expected to report back.
     */
    static final String PAYLOAD = "{\"title\":\"Mia\",\"content\":\"See you at eight\","
            + "\"pushData\":\"push_type=message&push_type_id=5&content_id=9&push_online=1\"}";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Waits for the tracking broadcast that the receiver's executor sends. */
    static Map<?, ?> awaitEvent(Application app, String eventName) throws InterruptedException {
        // Polls up to 250 times with a 20 ms sleep, so a missing event costs about five seconds
        // before null comes back.
        for (int i = 0; i < 250; i++) {
            // Idling the main looper runs anything posted to it, so broadcasts sent from another
            // thread can show up in the shadow's list.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ("im_base.tracker.intent.RECEIVE_EVENT".equals(sent.getAction())
                        && eventName.equals(sent.getStringExtra("eventName"))) {
                    // The first matching broadcast wins. Older broadcasts from the same test stay
                    // in the list and can match again later.
                    return (Map<?, ?>) sent.getSerializableExtra("properties");
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    private void deliverFcm(String key, String value) {
        Intent fcm = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra(key, value);
        // Creates the service and delivers the intent as if the system had started it. Start id 1
        // is just the first start.
        Robolectric.buildService(FCMMessageService.class, fcm).create().startCommand(0, 1);
        // Drains main-looper work that the service posted, so the receiver side can begin.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fcmMessageIsTrackedAndQueuedByTheReceiver() throws Exception {
        // The full payload goes under the "message" key, which is the key the receiver reads from
        // the FCM data.
        deliverFcm("message", PAYLOAD);
        Map<?, ?> properties = awaitEvent(app, "push_display");
        assertNotNull(properties);
        assertEquals("message", properties.get("push_type"));
        // push_type_id from pushData is expected under the key typeid, not under its own name.
        assertEquals("5", properties.get("typeid"));
        assertEquals("9", properties.get("content_id"));
        // push_online is expected as the Integer 1, not the string "1", so assertEquals compares
        // boxed ints.
        assertEquals(1, properties.get("push_online"));
        // The queued message is expected as the pending job with id 1.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1);
        // Transient extras are a Bundle holding a parcelled PushMessage. The class loader must be
        // set first, or the framework loader cannot find PushMessage when unparcelling it.
        job.getTransientExtras().setClassLoader(PushMessage.class.getClassLoader());
        PushMessage queued = job.getTransientExtras().getParcelable("message");
        assertEquals("Mia", queued.getTitle());
    }

    @Test
    public void fcmDataWithoutMessageReportsAnError() throws Exception {
        // Only a "title" extra is sent and there is no "message" key, which should take the error
        // branch.
        deliverFcm("title", "x");
        Map<?, ?> properties = awaitEvent(app, "push_display_error");
        assertNotNull(properties);
        assertEquals("fcm data error", properties.get("error"));
        // This waits the full polling time and expects no display event at all.
        assertNull(awaitEvent(app, "push_display"));
    }

    @Test
    public void emptyPushDataIsReportedAsAnError() throws Exception {
        // Calls the static reporter directly with an empty pushData string to reach the empty-data
        // check without going through FCM.
        FCMPushMessageReceiver.reportPushDisplay(app, new PushMessage("t", "c", "", "", ""));
        assertEquals("push data empty", awaitEvent(app, "push_display_error").get("error"));
    }

    @Test
    public void clickOpensTheDeepLink() {
        FCMPushMessageReceiver receiver = new FCMPushMessageReceiver();
        receiver.onReceive(app, new Intent("imbb.push.intent.MESSAGE_CLICKED")
                .putExtra("message", new PushMessage("t", "c", "push_type=message&sender_id=7", "", "4"))
                .putExtra("push_group_id", "g7"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("rong://" + app.getPackageName() + "/conversationlist?isFromPush=true&push_type=message&sender_id=7",
                opened.getDataString());
        assertEquals("g7", opened.getStringExtra("push_group_id"));

        // With empty pushData the link falls back to page=home. With no push_group_id extra sent,
        // the opened intent has none either.
        receiver.onReceive(app, new Intent("imbb.push.intent.MESSAGE_CLICKED")
                .putExtra("message", new PushMessage("t", "c", "", "", "5")));
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals("rong://" + app.getPackageName() + "/conversationlist?isFromPush=true&page=home", opened.getDataString());
        assertNull(opened.getStringExtra("push_group_id"));

        receiver.onReceive(app, new Intent("imbb.push.intent.MESSAGE_CLICKED")
                .putExtra("message", new PushMessage("t", "c", "dalvevex://open?push_type=message&sender_id=7", "", "6")));
        assertEquals("rong://" + app.getPackageName() + "/conversationlist?isFromPush=true&push_type=message&sender_id=7",
                shadowOf(app).getNextStartedActivity().getDataString());

        // An intent with no "message" extra starts no activity.
        receiver.onReceive(app, new Intent("imbb.push.intent.MESSAGE_CLICKED"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
