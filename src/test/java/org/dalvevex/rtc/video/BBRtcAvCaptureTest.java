/*
 * Checks BBRtcAvCapture, which passes frames from an external IVideoSource to the engine's native
 * capturer observer. It throttles those frames to the fps given to initCamera.
 * ShadowBBRtcAvCapture replaces the native side, and its static nativeObserver and restartRequests
 * let the test see what the capture passes on and when it asks for a restart. openExternal
 * registers a source that hands back the frame consumer, opens the capture, and lets push feed
 * frames with chosen timestamps. The tests cover throttling, failing to open a camera with the
 * wrong facing, and a camera error leading to a restart when the next activity starts.
 */
package org.dalvevex.rtc.video;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

import org.dalvevex.rtc.engine.BBRtcEngineImpl;
import org.dalvevex.rtc.engine.DeviceUtils;
import org.dalvevex.rtc.mediaio.IVideoSource;
import org.dalvevex.rtc.mediaio.VideoFrameConsumerImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.CapturerObserver;
import org.webrtc.ContextUtils;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

/**
 * instrumentedPackages makes Robolectric instrument this package's own classes, which is needed
 * for the shadow to replace BBRtcAvCapture's methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBBRtcAvCapture.class, instrumentedPackages = "org.dalvevex.rtc.video")
public class BBRtcAvCaptureTest {
    /**
     * Holds the timestamp of each frame that reached the engine side, in order.
     */
    private final List<Long> engineFrames = new ArrayList<>();
    private VideoFrameConsumerImpl consumer;

    @Before
    public void setUp() {
        ContextUtils.initialize(RuntimeEnvironment.getApplication());
        // Clears any engine-wide video frame observer so it plays no part in what reaches
        // nativeObserver.
        BBRtcEngineImpl.setVideoFrameObserver(null);
        // restartRequests is static on the shadow, so it has to be emptied before every test.
        ShadowBBRtcAvCapture.restartRequests.clear();
        ShadowBBRtcAvCapture.nativeObserver = new CapturerObserver() {
            @Override
            public void onCapturerStarted(boolean success) {
            }

            @Override
            public void onCapturerStopped() {
            }

            @Override
            public void onFrameCaptured(VideoFrame frame) {
                engineFrames.add(frame.getTimestampNs());
            }
        };
    }

    @After
    public void tearDown() {
        // The video source is a static setting on DeviceUtils. Clearing it stops later tests from
        // opening the external source by accident.
        DeviceUtils.setVideoSource(null);
        ShadowBBRtcAvCapture.nativeObserver = null;
    }

    /** Opens a capture fed by an external source; frames are then pushed by the test. */
    private BBRtcAvCapture openExternal(int fps) {
        DeviceUtils.setVideoSource(new IVideoSource() {
            @Override
            public void onInitialize(VideoFrameConsumerImpl c) {
                // Keeps the consumer that the capture hands to the source, since push feeds frames
                // through it.
                consumer = c;
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onDispose() {
            }
        });
        BBRtcAvCapture capture = new BBRtcAvCapture(7);
        capture.initCamera(320, 240, fps, true, false);
        // openCamera returns 0 when the external source opens.
        assertEquals(0, capture.openCamera(true));
        return capture;
    }

    private void push(long timestampNs) {
        // Frame content does not matter here. The throttle looks only at timestampNs, and rotation
        // stays 0.
        consumer.consumeVideoFrame(new VideoFrame(JavaI420Buffer.allocate(16, 16), 0, timestampNs));
    }

    @Test
    public void externalSourceAt30FpsReachesTheEngineAt15() {
        openExternal(15);
        for (long i = 1; i <= 30; i++) {
            // Thirty frames spaced 1/30 s apart cover one second at twice the target rate of 15
            // fps.
            push(i * 1000000000L / 30);
        }
        // The first frame sets the deadline half an interval ahead; from then on every other frame.
        assertEquals(16, engineFrames.size());
    }

    @Test
    public void throttleRules() {
        BBRtcAvCapture capture = openExternal(15);
        // Frames with timestamp 0 pass without limits. The second one also gets through even
        // though it has the same timestamp.
        push(0);
        push(0);
        assertEquals("zero timestamps skip throttling", 2, engineFrames.size());
        push(1000000000L);
        // At 15 fps the interval is about 66.7 ms, so a frame 1/60 s (about 16.7 ms) after an
        // accepted one is dropped.
        push(1000000000L + 1000000000L / 60);
        assertEquals("a frame before the next deadline is dropped", 3, engineFrames.size());
        // After a four-second gap the frame passes and becomes the new anchor, so no backlog of
        // missed deadlines is carried forward.
        push(5000000000L);
        assertEquals("a long gap re-anchors the schedule", 4, engineFrames.size());
        capture.stopCamera();
        // The consumer is still held, but stopCamera must stop frames from reaching the engine.
        push(6000000000L);
        assertEquals("nothing after stopCamera", 4, engineFrames.size());

        engineFrames.clear();
        // The second capture replaces the consumer, so the frames below go only to the fps-0
        // capture.
        openExternal(0);
        push(0);
        push(1000000000L);
        assertEquals("fps 0 drops every frame", 0, engineFrames.size());
    }

    @Test
    public void openCameraFailsWithoutACameraOfTheAskedFacing() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Only a back-facing camera is registered, so openCamera(true) on a capture with no
        // external source is expected to fail with -1.
        ShadowCamera.addCameraInfo(0, back);
        BBRtcAvCapture capture = new BBRtcAvCapture(8);
        capture.initCamera(640, 480, 15, true, false);
        assertEquals(-1, capture.openCamera(true));
    }

    @Test
    public void cameraErrorRestartsOnceOnTheNextActivityStart() {
        BBRtcAvCapture capture = openExternal(15);
        // Starting an activity while there is no camera error must not ask for a restart.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals("no error, no restart", 0, ShadowBBRtcAvCapture.restartRequests.size());
        capture.onCameraError("lost");
        // The two activity starts after one error yield one restart, so the pending error is used
        // up by the first start.
        Robolectric.buildActivity(Activity.class).setup();
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, ShadowBBRtcAvCapture.restartRequests.size());

        capture.onCameraError("lost");
        // An error that comes just before stopCamera must not lead to a restart later.
        capture.stopCamera();
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals("no restart once capture stopped", 1, ShadowBBRtcAvCapture.restartRequests.size());
    }
}
