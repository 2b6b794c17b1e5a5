/*
 * Drives video capture for a native client. Native code constructs the object, stores settings
 * with initCamera, then calls openCamera. openCamera either hands a consumer to an IVideoSource
 * from DeviceUtils, or builds a WebRTC camera capturer: Camera2 when texture support is requested
 * and available, Camera1 otherwise. The capturer runs on the SurfaceTextureHelper thread. Frames
 * reach the inner BBRtcCapturerObserver, which throttles them to the configured fps, may turn them
 * into a shared texture that an IVideoFrameObserver can replace, and forwards them to a native
 * observer. release stops capture and disposes GL state on the capture thread before disposing the
 * helper.
 */
package org.dalvevex.rtc.video;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Matrix;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.concurrent.CountDownLatch;

import org.dalvevex.rtc.IVideoFrameObserver;
import org.dalvevex.rtc.engine.BBRtcEngineImpl;
import org.dalvevex.rtc.engine.DeviceUtils;
import org.dalvevex.rtc.mediaio.IVideoSource;
import org.dalvevex.rtc.mediaio.VideoFrameConsumerImpl;
import org.webrtc.CalledByNative;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.ContextUtils;
import org.webrtc.EglContextManager;
import org.webrtc.Logging;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.TextureBufferImpl;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

public class BBRtcAvCapture implements CameraVideoCapturer.CameraEventsHandler {
    private static final String TAG = "BBRtcCameraCapture";

    /**
     * Set only in camera mode; it stays null when mVideoSource supplies the frames.
     */
    private CameraVideoCapturer videoCapturer;
    /**
     * Owns the capture thread and its EGL context. Observer thread-stop callbacks and GL disposal
     * are posted to its handler, and release nulls it.
     */
    @Nullable
    private SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Opaque native handle passed back to every native call and to the observers built here.
     */
    private long nativeClient = 0;
    /**
     * Created on the first openCamera and reused by later opens, so its throttle and stats state
     * carry over.
     */
    private BBRtcCapturerObserver capturerObserver;
    private int captureWidth;
    private int captureHeight;
    private int captureFps;
    private boolean isFront;
    /**
     * When false, Camera1 is used with its capture-to-texture flag off.
     */
    private boolean textureSupport = true;
    /**
     * Set by onCameraError and cleared by openCamera or by the restart request in
     * onActivityStarted.
     */
    private boolean cameraError = false;
    /**
     * True from a successful openCamera until stopCamera. Frames arriving while it is false are
     * dropped.
     */
    private boolean isCapturing = false;
    /**
     * Lets onCapturerStarted forward its event only once per openCamera.
     */
    private boolean firstStartEvent = false;
    /**
     * Set by initCamera so the frame observer gets onCaptureThreadStarted only once after it.
     */
    private boolean firstThreadStartEvent = false;

    /**
     * Guards isCapturing and cameraError across the frame path, stopCamera and the activity-start
     * callback.
     */
    private final Object handlerLock = new Object();
    private RtcActivityLifecycleCallbacks mLifecycleCallback = new RtcActivityLifecycleCallbacks();
    private GLVideoProcessing mVideoProcessing;

    /**
     * When non-null after initCamera, this source replaces the camera entirely.
     */
    private IVideoSource mVideoSource;
    private VideoFrameConsumerImpl mVideoConsumer;
    /**
     * The source that stopCamera disposed last, so release does not dispose it again.
     */
    private IVideoSource mDisposedVideoSource;

    /**
     * Create a BBRtcAvCapture object whose lifecycle is managed in C++.
     */
    @CalledByNative
    public BBRtcAvCapture(long nativeClient) {
        this.nativeClient = nativeClient;

        // The EGL context is fetched from EglContextManager keyed by this instance; release
        // removes it with the same key.
        surfaceTextureHelper =
            SurfaceTextureHelper.create("VideoCapturerThread", EglContextManager.getInstance().get(this, "0", EglContextManager.TYPE_ENCODE));
    }

    /**
     * Returns the first device of the requested facing for which the enumerator yields a capturer,
     * with this object as its events handler. There is no fallback to the other facing: asking for
     * the front camera on a device with only back cameras returns null.
     */
    private @Nullable CameraVideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // Look for a front facing camera when requested
        if (isFront) {
            Logging.d(TAG, "Looking for front facing cameras.");
            for (String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    Logging.d(TAG, "Creating front facing camera capturer.");
                    CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, this);

                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
        } else {
            // Otherwise look for a back facing camera
            Logging.d(TAG, "Looking for other cameras.");
            for (String deviceName : deviceNames) {
                if (enumerator.isBackFacing(deviceName)) {
                    Logging.d(TAG, "Creating other camera capturer.");
                    CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, this);

                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
        }

        return null;
    }

    private @Nullable CameraVideoCapturer createVideoCapturer(Context context) {
        CameraEnumerator enumerator;
        // Camera2 needs both the caller's textureSupport flag and platform support; either one
        // missing selects Camera1.
        if (textureSupport && Camera2Enumerator.isSupported(context)) {
            enumerator = new Camera2Enumerator(context);
            Logging.i(TAG, "createVideoCapturer texture");
        } else {
            enumerator = new Camera1Enumerator(false);
            Logging.i(TAG, "createVideoCapturer yuv");
        }
        return createCameraCapturer(enumerator);
    }


    @CalledByNative
    public int initCamera(int width, int height, int fps, boolean isFront, boolean textureSupport) {
        Logging.i(TAG, "initCamera textureSupport:" + textureSupport + ", width:" + width + ", height:" + height
            + ", fps:" + fps + ", isFront:" + isFront);
        captureWidth = width;
        captureHeight = height;
        captureFps = fps;

        mVideoSource = DeviceUtils.getVideoSource();

        firstThreadStartEvent = true;

        this.isFront = isFront;
        this.textureSupport = textureSupport;

        if (ContextUtils.getApplicationContext() instanceof Application) {
            ((Application) ContextUtils.getApplicationContext()).registerActivityLifecycleCallbacks(mLifecycleCallback);
        }
        return 0;
    }

    @Override
    public void onCameraClosed() {
        Logging.i(TAG, "onCameraClosed");
        // stopCamera clears isCapturing before stopping the capturer, so only closes that follow
        // a stop reach the observer. A close while still capturing is not reported.
        if (!isCapturing) {
            IVideoFrameObserver videoFrameObserver = BBRtcEngineImpl.getVideoFrameObserver();
            if (videoFrameObserver != null) {
                videoFrameObserver.onCapturerStopped();
            }
        }
    }

    @Override
    public void onFirstFrameAvailable() {
    }

    @Override
    public void onCameraDisconnected() {
        Logging.i(TAG, "onCameraDisconnected");
    }

    @Override
    public void onCameraError(String errorDescription) {
        // Only flags the error; recovery waits for the next activity start while capture is still
        // active.
        cameraError = true;
        Logging.e(TAG, "onCameraError:" + errorDescription);
    }

    @Override
    public void onCameraFreezed(String errorDescription) {
        Logging.w(TAG, "onCameraFreezed errorDescription:" + errorDescription);
    }

    @Override
    public void onCameraOpening(String errorDescription) {
        Logging.i(TAG, "onCameraOpening");
    }

    @CalledByNative
    public int openCamera(boolean isFront) {
        try {
            // Observer and GL processor are created first. If either constructor throws, -1 is
            // returned and the capture state is unchanged.
            if (capturerObserver == null) {
                capturerObserver = new BBRtcCapturerObserver(nativeClient);
            }

            if (mVideoProcessing == null) {
                mVideoProcessing = new GLVideoProcessing();
            }

        } catch (Exception e) {
            Logging.e(TAG, "Start Camera failed." + e.toString());
            return -1;
        }

        cameraError = false;
        this.isFront = isFront;
        // External-source path: frames enter through a VideoFrameConsumerImpl that wraps the same
        // observer used by the camera path.
        if (mVideoSource != null) {
            mVideoConsumer = new VideoFrameConsumerImpl(nativeClient, capturerObserver);
            mVideoSource.onInitialize(mVideoConsumer);
            mVideoSource.onStart();
        } else {
            Context context = DeviceUtils.getContext();
            videoCapturer = createVideoCapturer(context);
            if (videoCapturer == null) {
                Logging.e(TAG, "Create camera failed.");
                return -1;
            }
            try {
                // initialize must come before startCapture; it binds the capturer to the helper's
                // thread and the observer.
                videoCapturer.initialize(surfaceTextureHelper, context, capturerObserver);

                videoCapturer.startCapture(captureWidth, captureHeight, captureFps);
            } catch (Exception e) {
                Logging.e(TAG, "Start Camera failed." + e.toString());
                return -1;
            }
        }


        // Reached only after a successful start. Any -1 return above leaves isCapturing false.
        isCapturing = true;
        firstStartEvent = true;
        Logging.i(TAG, "Start Camera");

        return 0;
    }

    @CalledByNative
    public void release() {
        // Capture stops first, so no frame is using the GL resources disposed below.
        stopCamera();

        if (ContextUtils.getApplicationContext() instanceof Application) {
            ((Application) ContextUtils.getApplicationContext())
                .unregisterActivityLifecycleCallbacks(mLifecycleCallback);
        }

        IVideoFrameObserver videoFrameObserver = BBRtcEngineImpl.getVideoFrameObserver();
        if (videoFrameObserver != null) {
            CountDownLatch latch = new CountDownLatch(1);
            // postAtFrontOfQueue runs ahead of pending tasks on the capture thread, and the latch
            // blocks the caller until it finishes. The thread-stopped event is thus delivered on
            // the thread that ran the frames.
            surfaceTextureHelper.getHandler().postAtFrontOfQueue(() -> {
                // Re-checked on the capture thread in case the observer was unregistered in the
                // meantime.
                if (BBRtcEngineImpl.getVideoFrameObserver() != null) {
                    videoFrameObserver.onCaptureThreadStopped();
                }
                latch.countDown();
            });
            ThreadUtils.awaitUninterruptibly(latch);
        }

        if (mVideoProcessing != null) {

            // GL objects that report needing disposal are freed on the capture thread, where their
            // context is current; otherwise dispose runs on the caller's thread.
            if (mVideoProcessing.needDispose()) {
                CountDownLatch latch = new CountDownLatch(1);
                surfaceTextureHelper.getHandler().postAtFrontOfQueue(() -> {
                    mVideoProcessing.dispose();
                    latch.countDown();
                });
                ThreadUtils.awaitUninterruptibly(latch);
            } else {
                mVideoProcessing.dispose();
            }
            mVideoProcessing = null;

        }

        // The helper is disposed only after all work posted to its handler above has finished.
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;

            EglContextManager.getInstance().remove(this, EglContextManager.TYPE_ENCODE);
        }

        // A source that stopCamera has disposed is not disposed again here.
        if (mVideoSource != null && mVideoSource != mDisposedVideoSource) {
            mVideoSource.onDispose();
        }
    }

    @CalledByNative
    public int stopCamera() {
        // Returns 0 without doing anything when not capturing, so repeated calls have no effect.
        if (!isCapturing) {
            return 0;
        }
        // Cleared under the lock, so an onFrameCaptured already in progress finishes before
        // stopping begins, and later frames see false.
        synchronized (handlerLock) {
            isCapturing = false;
        }

        if (mVideoSource != null) {
            mVideoSource.onStop();
            mVideoSource.onDispose();
            mDisposedVideoSource = mVideoSource;
        } else if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
                videoCapturer.dispose();
            } catch (InterruptedException e) {
                Logging.e(TAG, "Stop Camera failed." + e.toString());
                return -1;
            }

            videoCapturer = null;
        }

        Logging.i(TAG, "Stop Camera");
        return 0;
    }

    @CalledByNative
    public int switchCamera() {
        Logging.i(TAG, "SwitchCamera start.");
        // Toggled at once; onCameraSwitchDone later overwrites it with the facing actually chosen,
        // and onCameraSwitchError toggles it back.
        // With an external source only this flag changes. Always returns 0.
        isFront = !isFront;
        if (videoCapturer != null) {
            videoCapturer.switchCamera(new CameraSwitchObserver());
        }
        return 0;
    }

    class RtcActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.i(TAG, "onActivityStarted");
            synchronized (handlerLock) {
                // Restarts only after an error that happened while capture was still active.
                // Clearing the flag first stops later activity starts from restarting again.
                if (cameraError && isCapturing) {
                    cameraError = false;
                    nativeRestartCamera(nativeClient);
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.i(TAG, "onActivityStopped");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    class CameraSwitchObserver implements CameraVideoCapturer.CameraSwitchHandler {
        @Override
        public void onCameraSwitchDone(boolean isFrontCamera) {
            // Replaces the guess made in switchCamera with the facing the capturer reports.
            isFront = isFrontCamera;
            Logging.i(TAG, "onCameraSwitchDone isFrontCamera:" + isFrontCamera);
        }

        @Override
        public void onCameraSwitchError(String errorDescription) {
            Logging.i(TAG, "onCameraSwitchDone errorDescription:" + errorDescription);
            // The camera did not change, so the toggle made in switchCamera is undone.
            isFront = !isFront;
        }
    }

    /**
     * Returns the native-side observer for a handle; the BBRtcCapturerObserver constructor uses
     * it.
     */
    private static native CapturerObserver nativeGetJavaVideoCapturerObserver(long nativeAndroidVideoTrackSource);

    private static native CapturerObserver nativeGetJavaVideoCapturerObserverForSecond(long nativeAndroidVideoTrackSource);

    /**
     * Called from onActivityStarted to have native code reopen the camera after an error.
     */
    private static native void nativeRestartCamera(long nativeClient);


    public class BBRtcCapturerObserver implements CapturerObserver {

        /**
         * May be null; every forward checks it first.
         */
        private final CapturerObserver nativeObserverFirst;
        private short mFrameId = 0;

        /**
         * Stats window of at most 10 s; the counters below are reset each time it is logged.
         */
        private long mStatStartTimeMs = 0;
        private int mStatFrameCount = 0;
        private long mStatObserverElapsed = 0;
        private long mStatNativeElapsed = 0;

        /**
         * Zero means no schedule yet. onCapturerStarted resets it, and keepFrame sets it on the
         * next frame.
         */
        private long nextFrameTimestampNs = 0;

        @CalledByNative
        public BBRtcCapturerObserver(long nativeClient) {

            nativeObserverFirst = nativeGetJavaVideoCapturerObserver(nativeClient);

        }

        // Drops frames that arrive faster than the configured capture fps.
        private boolean keepFrame(long timestampNs) {
            // A non-positive fps drops every frame.
            if (captureFps <= 0) {
                return false;
            }
            // Frame interval in nanoseconds; at 15 fps it is 66,666,666 ns.
            long frameIntervalNs = 1000000000 / captureFps;
            // A zero timestamp skips throttling and the frame is kept.
            if (frameIntervalNs > 0 && timestampNs != 0) {
                if (nextFrameTimestampNs == 0) {
                    // The first frame is kept, and the next deadline sits half an interval ahead.
                    // For a 30 fps camera at 15 fps: t=0 gives next=33.3 ms. At 33.3 ms remain is
                    // 0, so the frame is kept and next=100 ms. At 66.7 ms remain is +33.3, so it
                    // is dropped. The result is every other frame.
                    nextFrameTimestampNs = timestampNs + frameIntervalNs / 2;
                } else {
                    long remain = nextFrameTimestampNs - timestampNs;
                    // A gap of two intervals or more (a pause or timestamp jump) re-anchors the
                    // schedule rather than letting a burst of frames through.
                    if (Math.abs(remain) < frameIntervalNs * 2) {
                        if(remain > 0){
                            return false;
                        }
                        nextFrameTimestampNs += frameIntervalNs;
                    } else {
                        nextFrameTimestampNs = timestampNs + frameIntervalNs / 2;
                    }
                }
            }
            return true;
        }

        @Override
        public void onCapturerStarted(boolean success) {
            Logging.i(TAG, "onCapturerStarted");
            IVideoFrameObserver videoFrameObserver = BBRtcEngineImpl.getVideoFrameObserver();
            if (firstThreadStartEvent && videoFrameObserver != null) {
                firstThreadStartEvent = false;
                videoFrameObserver.onCaptureThreadStarted();
            }

            if (firstStartEvent) {
                firstStartEvent = false;
                nextFrameTimestampNs = 0;
                if (nativeObserverFirst != null) {
                    nativeObserverFirst.onCapturerStarted(success);
                }
                if (videoFrameObserver != null) {
                    videoFrameObserver.onCapturerStarted(success);
                }
            }
        }

        @Override
        public void onCapturerStopped() {
            Logging.i(TAG, "onCapturerStopped");
            if (nativeObserverFirst != null) {
                nativeObserverFirst.onCapturerStopped();
            }

        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            // The whole body holds handlerLock, so stopCamera cannot clear isCapturing while a
            // frame is being forwarded.
            synchronized (handlerLock) {
                if (!isCapturing) {
                    return;
                }

                // keep fps
                if (!keepFrame(frame.getTimestampNs())) {
                    return;
                }

                mFrameId++;

                VideoFrame.Buffer buffer;
                boolean done = false;
                IVideoFrameObserver.VideoFrame videoFrame = new IVideoFrameObserver.VideoFrame();

                IVideoFrameObserver videoFrameObserver = BBRtcEngineImpl.getVideoFrameObserver();

                // The texture path runs only when the GL processor exists and either a frame
                // observer or the encoder needs textures.
                if (mVideoProcessing != null && (videoFrameObserver != null || EglContextManager.isEncodeEnable())) {
                    long startObs = System.currentTimeMillis();
                    long timestampNs = frame.getTimestampNs();
                    int shareTex = mVideoProcessing.toTexture2D(frame, true);
                    // A non-positive return means conversion failed; done stays false and the raw
                    // frame is forwarded further down.
                    if (shareTex > 0) {
                        done = true;
                        int width = frame.getRotatedWidth();
                        int height = frame.getRotatedHeight();

                        if (videoFrameObserver != null) {

                            videoFrame.textureId = shareTex;
                            videoFrame.type = 5;
                            videoFrame.width = width;
                            videoFrame.height = height;
                            // Rotation is 0 and width and height are the rotated sizes, so the
                            // texture is already upright.
                            videoFrame.rotation = 0;
                            videoFrame.isFront = isFront;
                            videoFrame.renderTimeMs = timestampNs / 1000000;

                            // The current EGL context is saved because the observer callback may
                            // switch contexts. If it changed, the processor's context is remade,
                            // or the helper's if that fails.
                            EGLContext currContext = EGL14.eglGetCurrentContext();
                            // A true return means the observer wrote its own texture id, which is
                            // sent on in place of shareTex.
                            if (videoFrameObserver.onCaptureVideoFrame(videoFrame)) {
                                shareTex = videoFrame.textureId;
                            }

                            mStatObserverElapsed += System.currentTimeMillis() - startObs;

                            if (currContext == null || !currContext.equals(EGL14.eglGetCurrentContext())) {
                                Logging.i(TAG, "capture egl changed, remake eglcontext.");
                                if (!mVideoProcessing.makeEglContext()) {
                                    surfaceTextureHelper.makeEglContext();
                                }
                            }

                        }

                        buffer = frame.getBuffer();
                        // The camera buffer is retained and released in the texture buffer's
                        // release callback, so it stays alive while the new frame is in use.
                        buffer.retain();
                        // An RGB texture with an identity matrix; it is converted to YUV through
                        // the processor's converter on the helper thread.
                        TextureBufferImpl texBuf = new TextureBufferImpl(width, height,
                            VideoFrame.TextureBuffer.Type.RGB, shareTex, new Matrix(), surfaceTextureHelper.getHandler(),
                            mVideoProcessing.getYuvConverter(), () -> {
                            buffer.release();
                        });
                        VideoFrame newVFrame = new VideoFrame(texBuf, 0, timestampNs);
                        if (nativeObserverFirst != null) {
                            long st = System.currentTimeMillis();
                            nativeObserverFirst.onFrameCaptured(newVFrame);
                            mStatNativeElapsed += System.currentTimeMillis() - st;
                        }
                        // Drops this method's reference once the native observer has returned.
                        newVFrame.release();

                    }

                }

                // stat
                mStatFrameCount++;
                if (mStatStartTimeMs == 0) {
                    mStatStartTimeMs = System.currentTimeMillis();
                }
                long now = System.currentTimeMillis();
                // Logged at most every 10 s. For example, 300 frames in 10,000 ms gives fps=30.
                // Counted frames include those sent raw.
                if (now - mStatStartTimeMs >= 10 * 1000) {
                    long elapsedMs = now - mStatStartTimeMs;
                    int fps = (int) (mStatFrameCount * 1000L / elapsedMs);
                    long observerAvg = mStatFrameCount > 0 ? mStatObserverElapsed / mStatFrameCount : 0;
                    long nativeAvg = mStatFrameCount > 0 ? mStatNativeElapsed / mStatFrameCount : 0;
                    Logging.i(TAG,
                        "onFrameCaptured stats: fps=" + fps + " observerAvg=" + observerAvg + "ms nativeAvg="
                            + nativeAvg + "ms size=" + frame.getRotatedWidth() + "x" + frame.getRotatedHeight());
                    mStatStartTimeMs = now;
                    mStatFrameCount = 0;
                    mStatObserverElapsed = 0;
                    mStatNativeElapsed = 0;
                }

                // Fallback when no texture was produced: the original camera frame goes straight
                // to the native observer.
                if (!done && nativeObserverFirst != null) {
                    long st = System.currentTimeMillis();
                    nativeObserverFirst.onFrameCaptured(frame);
                    mStatNativeElapsed += System.currentTimeMillis() - st;
                }

            }
        }

    }
}
