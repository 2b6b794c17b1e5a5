/*
 * Drives PushNotifier and NotificationUtils with sample pushes and checks the notifications that
 * end up in NotificationManager. A local HTTP server serves an 8x8 PNG at /ok.png and answers 404
 * for any other path, so tests can cover both a loaded image and a failed image load.
 * Notifications are posted off the test thread, so awaitPosted and awaitInGroup poll the active
 * notifications for up to about five seconds. The cases cover channel and group choice,
 * conversation merging, large icons, summaries and their ids, link forwarding, and which builder
 * an A/B bucket picks, seen through log lines.
 */
package com.ixnorix.push.flutter_dalvevex_push_fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushNotifierTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every test reads notifications through this manager. Nothing cancels them between tests
     * except the explicit cancelAll calls.
     */
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private HttpServer server;
    private String base;

    @Before
    public void serveImage() throws Exception {
        // Clears PushNotifier's static prefs, so config, uid or strategy saved by one test does
        // not carry into the next.
        ReflectionHelpers.setStaticField(PushNotifier.class, "prefs", null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a blank 8x8 RGB image as PNG bytes once per test, and every request for /ok.png
        // is answered with them.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the OS pick a free port. The real port is read back below to build the base
        // URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/ok.png");
            // A length of -1 tells HttpServer that no body follows, which suits the 404 answer.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            try (OutputStream body = exchange.getResponseBody()) {
                if (found) {
                    png.writeTo(body);
                }
            }
        });
        server.start();
        // base ends with a slash, so it can be used as image_domain with a relative name such as
        // ok.png, or joined with a file name to make a full image URL.
        base = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Finds a notification by its id. It returns null after about 250 × 20 ms if none shows up.
     */
    private Notification awaitPosted(int id) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            for (StatusBarNotification posted : manager.getActiveNotifications()) {
                if (posted.getId() == id) {
                    return posted.getNotification();
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Returns the first non-summary notification in the group, so a summary posted to the same
     * group is skipped.
     */
    private Notification awaitInGroup(String group) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            for (StatusBarNotification posted : manager.getActiveNotifications()) {
                if (group.equals(posted.getNotification().getGroup()) && !posted.getNotification().isGroupSummary()) {
                    return posted.getNotification();
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * The fifth PushMessage argument is always empty here. Only pushData and the extra JSON change
     * from test to test.
     */
    private static PushMessage message(String pushData, String extra) {
        return new PushMessage("Mia", "See you at eight", pushData, extra, "");
    }

    @Test
    public void pictureMessagesFromOneSenderContinueTheConversation() throws Exception {
        // senderHeadImg is a path relative to image_domain, so the first push loads the served
        // PNG.
        String pushData = "push_type=message&push_channel_id=chat&sender_id=21&senderHeadImg=ok.png&image_domain=" + base;
        PushNotifier.handlePushData(app, message(pushData, ""));
        Notification first = awaitPosted(21);
        assertNotNull(first);
        // push_channel_id "chat" is expected to map to the direct_and_group_messages channel. The
        // notification id is the sender_id, 21.
        assertEquals("direct_and_group_messages", first.getChannelId());
        assertEquals("com.ixnorix.oversea.android.message.vtwo", first.getGroup());
        assertEquals("Mia", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Id 3 is where the group summary for message pushes is expected.
        assertNotNull(awaitPosted(3));

        // A second push from the same sender whose head image gives a 404 must still update the
        // same notification.
        PushNotifier.handlePushData(app, message(pushData.replace("ok.png", "missing.png"), ""));
        // Keeps re-reading notification 21 until its message list grows to two, because the update
        // happens in the background.
        for (int i = 0; i < 250 && awaitPosted(21).extras.getParcelableArray(Notification.EXTRA_MESSAGES).length < 2; i++) {
            Thread.sleep(20);
        }
        Notification second = awaitPosted(21);
        assertEquals(2, second.extras.getParcelableArray(Notification.EXTRA_MESSAGES).length);
        // The text is expected to end with the message count in brackets.
        assertTrue(second.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("(2)"));
    }

    @Test
    public void messageWithoutChannelIdFallsBackToTheMessagesChannel() throws Exception {
        // There is no push_channel_id, yet the channel is still the messages one and a summary is
        // still posted at id 3.
        PushNotifier.handlePushData(app, message("push_type=message&sender_id=21&image_domain=" + base, ""));
        Notification posted = awaitPosted(21);
        assertNotNull(posted);
        assertEquals("direct_and_group_messages", posted.getChannelId());
        assertTrue(awaitPosted(3).isGroupSummary());
    }

    @Test
    public void leftIconNotificationUsesTheTypeGroup() throws Exception {
        // left_icon is a full URL, and the group is named by push_type_id rather than by
        // push_type.
        PushNotifier.handlePushData(app, message("push_type=notification&push_type_id=6&left_icon=" + base + "ok.png", ""));
        Notification posted = awaitInGroup("6");
        assertNotNull(posted);
        assertEquals("rc_notification_id", posted.getChannelId());
        assertEquals("Mia", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void urlImageIsTheLargeIconAndAFailedLoadPostsWithout() throws Exception {
        // The image URL comes from the imgUrl field of the extra JSON, not from pushData.
        PushNotifier.handlePushData(app, message("push_type=other&push_type_id=8", "{\"imgUrl\":\"" + base + "ok.png\"}"));
        Notification withImage = awaitInGroup("8");
        assertNotNull(withImage.getLargeIcon());
        assertEquals("See you at eight", withImage.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Cancels the first notification so awaitInGroup cannot return it again for the
        // failed-load case.
        manager.cancelAll();

        // missing.png gets a 404, and the notification must still post, just with no large icon.
        PushNotifier.handlePushData(app, message("push_type=other&push_type_id=8", "{\"imgUrl\":\"" + base + "missing.png\"}"));
        Notification without = awaitInGroup("8");
        assertNotNull(without);
        assertNull(without.getLargeIcon());
    }

    @Test
    public void standardNotificationsGetASummaryPastFour() throws Exception {
        // With no push_type_id, the group name is built from push_type. Four posts are not enough
        // to produce a summary.
        for (int i = 0; i < 4; i++) {
            PushNotifier.handlePushData(app, message("push_type=other", ""));
        }
        Notification standard = awaitInGroup("com.ixnorix.oversea.android.other");
        assertEquals("rc_notification_id", standard.getChannelId());
        assertEquals("See you at eight", standard.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // This polls the full time for id 2 and expects nothing there.
        assertNull(awaitPosted(2));
        // The fifth post in the group brings the summary at id 2.
        PushNotifier.handlePushData(app, message("push_type=other", ""));
        assertTrue(awaitPosted(2).isGroupSummary());
    }

    @Test
    public void drawnIdsDoNotHitThePushTypeSummaryId() throws Exception {
        // Five posts with push_type_id 6 put their summary at id 6, so the ids drawn for the
        // single notifications must never be 6.
        for (int i = 1; i <= 5; i++) {
            PushNotifier.handlePushData(app, new PushMessage("Offer " + i, "ten off", "push_type=other&push_type_id=6", "", ""));
        }
        assertTrue(awaitPosted(6).isGroupSummary());
        for (int i = 0; i < 250 && manager.getActiveNotifications().length < 6; i++) {
            Thread.sleep(20);
        }
        // Six active notifications means five separate posts plus one summary, with none of them
        // replacing another.
        assertEquals(6, manager.getActiveNotifications().length);
    }

    @Test
    public void appSchemeLinkOpensWithItsQuery() throws Exception {
        String opened = "rong://" + app.getPackageName() + "/conversationlist?isFromPush=true&push_type=other&push_type_id=8";
        PushNotifier.handlePushData(app, message("dalvevex://open?push_type=other&push_type_id=8", ""));
        assertEquals(opened, shadowOf(awaitInGroup("8").contentIntent).getSavedIntent().getDataString());
        manager.cancelAll();
        // The NotificationUtils builder is expected to build the same content intent as
        // PushNotifier.
        NotificationUtils.handleNotification(app, message("dalvevex://open?push_type=other&push_type_id=8", ""));
        assertEquals(opened, shadowOf(awaitInGroup("8").contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void otherVersionBuilderPostsWithoutALinkOrALeftIcon() throws Exception {
        // A null pushData must still post, and it falls into the default other group.
        NotificationUtils.handleNotification(app, message(null, ""));
        assertNotNull(awaitInGroup("com.ixnorix.oversea.android.other"));
        NotificationUtils.handleNotification(app, message("push_type=notification&push_type_id=6", ""));
        assertNotNull(awaitInGroup("6"));
    }

    @Test
    public void abTestBucketChoosesTheBuilder() {
        // Saves a config and a uid. The test then reads the builder choice only from the "uid=…
        // result=…" lines logged under the NotificationUtils tag.
        PushNotifier.saveConfig(app, base, "10_0_4");
        PushNotifier.saveUid(app, 3);
        ShadowLog.clear();
        PushNotifier.handlePushData(app, message("push_type=other", ""));
        // The saved config gives uid 3 the true result.
        assertTrue(ShadowLog.getLogsForTag("NotificationUtils").stream().anyMatch(l -> l.msg.endsWith("uid=3 result=true")));
        PushNotifier.saveUid(app, 7);
        // An empty push_ab_test value still leads to a result line, here false for uid 7.
        PushNotifier.handlePushData(app, message("push_type=other&push_ab_test=", ""));
        assertTrue(ShadowLog.getLogsForTag("NotificationUtils").stream().anyMatch(l -> l.msg.endsWith("uid=7 result=false")));
        PushNotifier.saveAbTestStrategy(app, "10_x");
        PushNotifier.handlePushData(app, message("push_type=other", ""));
        // After the strategy is changed to "10_x", no new result line is logged, so the count
        // stays at the two from earlier.
        assertEquals(2, ShadowLog.getLogsForTag("NotificationUtils").stream().filter(l -> l.msg.contains("result=")).count());
    }
}
