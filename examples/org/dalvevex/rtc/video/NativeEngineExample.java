/*
 * Start of the video capture code: does the native engine's part. It makes the capture object as
 * the engine does, adds a front and a back camera, runs init/open/switch/stop/release and prints
 * what the app's observer and the engine's observer saw; then the same with an external
 * IVideoSource set through DeviceUtils, pushing frames at 30 fps while 15 are asked. Android is
 * Robolectric's, without GL, so frames take the raw path to the engine. Run it with
 *   mvn test -Dtest=NativeEngineExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package org.dalvevex.rtc.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import java.util.concurrent.atomic.AtomicInteger;

import org.dalvevex.rtc.IVideoFrameObserver;
import org.dalvevex.rtc.engine.BBRtcEngineImpl;
import org.dalvevex.rtc.engine.DeviceUtils;
import org.dalvevex.rtc.mediaio.IVideoSource;
import org.dalvevex.rtc.mediaio.VideoFrameConsumerImpl;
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
 * Runs under Robolectric, with ShadowBBRtcAvCapture supplying BBRtcAvCapture's native methods.
 * instrumentedPackages has Robolectric instrument this package so that the shadow takes effect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBBRtcAvCapture.class, instrumentedPackages = "org.dalvevex.rtc.video")
public class NativeEngineExample {
    /** Counts what the engine's native observer gets. */
    static class EngineObserver implements CapturerObserver {
        /**
         * The counters are atomic because the external source pushes frames from its own producer
         * thread while run() reads the counts.
         */
        final AtomicInteger started = new AtomicInteger();
        final AtomicInteger frames = new AtomicInteger();
        final AtomicInteger stopped = new AtomicInteger();

        @Override
        public void onCapturerStarted(boolean success) {
            started.incrementAndGet();
        }

        @Override
        public void onCapturerStopped() {
            stopped.incrementAndGet();
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            // Counts the frame and ignores its content.
            frames.incrementAndGet();
        }

        @Override
        public String toString() {
            return "started " + started + ", frames " + frames + ", stopped " + stopped;
        }
    }

    /** Logs the app's capture callbacks. */
    static class AppObserver implements IVideoFrameObserver {
        /**
         * Holds the callback names in order of arrival; toString prints them after the frame
         * count.
         */
        final StringBuilder seen = new StringBuilder();
        final AtomicInteger frames = new AtomicInteger();

        @Override
        public void onCaptureThreadStarted() {
            seen.append(" threadStarted");
        }

        @Override
        public void onCaptureThreadStopped() {
            seen.append(" threadStopped");
        }

        @Override
        public void onCapturerStarted(boolean success) {
            seen.append(" capturerStarted(").append(success).append(")");
        }

        @Override
        public void onCapturerStopped() {
            seen.append(" capturerStopped");
        }

        @Override
        public String toString() {
            return seen + ", " + frames + " frames";
        }

        @Override
        public boolean onCaptureVideoFrame(VideoFrame videoFrame) {
            frames.incrementAndGet();
            // Returning false tells the capture code that the app did not write its own texture
            // id, so the frame's texture stays as it was.
            return false;
        }
    }

    @Test
    public void run() throws Exception {
        // DeviceUtils.getContext reads the application context from ContextUtils, so this has to
        // be set before any capture is made.
        ContextUtils.initialize(RuntimeEnvironment.getApplication());
        // Two cameras facing opposite ways give switchCamera a second camera to move to.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);

        AppObserver app = new AppObserver();
        // The capture code reads the app observer from this engine-wide field.
        BBRtcEngineImpl.setVideoFrameObserver(app);
        EngineObserver engine = new EngineObserver();
        // The shadow's nativeGetJavaVideoCapturerObserver returns this object, so it is set before
        // the capture object is made.
        ShadowBBRtcAvCapture.nativeObserver = engine;

        // 42 is the native client handle; the shadow records it in restartRequests for each
        // restart request.
        BBRtcAvCapture capture = new BBRtcAvCapture(42);
        // Asks for 640x480 at 15 fps from the front camera, with no texture output.
        System.out.println("initCamera(640, 480, 15, front, no texture) -> " + capture.initCamera(640, 480, 15, true, false));
        System.out.println("openCamera(front) -> " + capture.openCamera(true));
        // Gives the camera a second to deliver frames before the switch.
        Thread.sleep(1000);
        System.out.println("switchCamera() -> " + capture.switchCamera());
        Thread.sleep(500);
        // Reports a camera error, then starts an activity. The printed list then holds 42 once for
        // each restart request that followed.
        capture.onCameraError("camera stopped answering");
        Robolectric.buildActivity(Activity.class).setup();
        System.out.println("after a camera error and an activity start, restart requests: "
                + ShadowBBRtcAvCapture.restartRequests);
        System.out.println("stopCamera() -> " + capture.stopCamera());
        capture.release();
        System.out.println("camera: engine observer " + engine + "; app observer:" + app);

        // Fresh observers keep the second run's counts apart from the camera run's counts.
        AppObserver app2 = new AppObserver();
        BBRtcEngineImpl.setVideoFrameObserver(app2);
        EngineObserver engine2 = new EngineObserver();
        ShadowBBRtcAvCapture.nativeObserver = engine2;
        // A one-element array so that the producer lambda can update the count.
        int[] pushed = {0};
        // A source set here replaces the camera for captures made after it.
        DeviceUtils.setVideoSource(new IVideoSource() {
            private VideoFrameConsumerImpl consumer;
            private Thread producer;

            @Override
            public void onInitialize(VideoFrameConsumerImpl consumer) {
                // Frames pushed into this consumer go to the engine observer; the first frame also
                // reports the capturer as started.
                this.consumer = consumer;
            }

            @Override
            public void onStart() {
                producer = new Thread(() -> {
                    try {
                        // Pushes 30 frames, one every 33 ms, which is about 30 fps over about a
                        // second. The count rises after each push.
                        for (long t = 1; t <= 30; t++, pushed[0]++) {
                            Thread.sleep(33);
                            // Timestamps are in nanoseconds, t/30 s: frame 1 is 33,333,333 and
                            // frame 30 is 1,000,000,000.
                            consumer.consumeVideoFrame(new VideoFrame(JavaI420Buffer.allocate(320, 240), 0, t * 1000000000L / 30));
                        }
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the thread's interrupted state is not
                        // lost.
                        Thread.currentThread().interrupt();
                    }
                });
                producer.start();
            }

            @Override
            public void onStop() {
                try {
                    // Blocks until the producer has pushed all its frames, so pushed is final once
                    // stopping returns.
                    producer.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void onDispose() {
            }
        });
        BBRtcAvCapture external = new BBRtcAvCapture(43);
        external.initCamera(320, 240, 15, true, false);
        System.out.println("external source: openCamera -> " + external.openCamera(true));
        // 1.5 s covers the producer's roughly one second of frames.
        Thread.sleep(1500);
        external.stopCamera();
        external.release();
        // Clears the source so that later captures use the camera again.
        DeviceUtils.setVideoSource(null);
        // Comparing the engine observer's frame count with the 30 frames pushed shows what the 15
        // fps request did to them.
        System.out.println("external source: " + pushed[0] + " frames pushed at 30 fps, 15 asked; engine observer "
                + engine2 + "; app observer:" + app2);
    }

    private static void addCamera(int id, int facing) {
        // ShadowCamera reports this info for the id, so camera lookups see the id's facing.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }
}
