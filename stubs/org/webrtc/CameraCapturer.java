/*
 * Stand-in for the WebRTC fork that the native engine ships (not served here; its native code is
 * not rebuilt): a camera device. It opens no camera: once started it
 * delivers black I420 frames of the asked size at the asked rate, with timestamps that rise by
 * one frame interval, on the SurfaceTextureHelper thread.
 */
package org.webrtc;

import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private final CameraEventsHandler eventsHandler;
    private String deviceName;
    private SurfaceTextureHelper helper;
    private CapturerObserver observer;
    private ScheduledExecutorService ticker;

    CameraCapturer(CameraEnumerator enumerator, String deviceName, CameraEventsHandler eventsHandler) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
        this.eventsHandler = eventsHandler;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        helper = surfaceTextureHelper;
        observer = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (helper == null) {
            throw new IllegalStateException("startCapture before initialize");
        }
        eventsHandler.onCameraOpening(deviceName);
        long intervalNs = 1000000000L / Math.max(framerate, 1);
        long startNs = System.nanoTime();
        long[] count = {0};
        ticker = Executors.newSingleThreadScheduledExecutor();
        ticker.scheduleAtFixedRate(() -> helper.getHandler().post(() -> {
            if (count[0] == 0) {
                // As a camera does, it reports itself started once it opened, with the first frame.
                observer.onCapturerStarted(true);
                eventsHandler.onFirstFrameAvailable();
            }
            VideoFrame frame = new VideoFrame(JavaI420Buffer.allocate(width, height), 0,
                    startNs + count[0]++ * intervalNs);
            observer.onFrameCaptured(frame);
            frame.release();
        }), intervalNs, intervalNs, TimeUnit.NANOSECONDS);
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        if (ticker == null) {
            return;
        }
        ticker.shutdownNow();
        ticker.awaitTermination(1, TimeUnit.SECONDS);
        ticker = null;
        CountDownLatch stopped = new CountDownLatch(1);
        helper.getHandler().post(() -> {
            observer.onCapturerStopped();
            eventsHandler.onCameraClosed();
            stopped.countDown();
        });
        stopped.await();
    }

    /** Moves to the first camera of the other facing. */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        boolean toFront = !enumerator.isFrontFacing(deviceName);
        for (String name : enumerator.getDeviceNames()) {
            if (toFront ? enumerator.isFrontFacing(name) : enumerator.isBackFacing(name)) {
                deviceName = name;
                helper.getHandler().post(() -> switchEventsHandler.onCameraSwitchDone(toFront));
                return;
            }
        }
        switchEventsHandler.onCameraSwitchError("No camera to switch to.");
    }

    @Override
    public void dispose() {
    }
}
