/*
 * Stand-in for the WebRTC fork that the native engine ships (not served here; its native code is
 * not rebuilt): the renderer that draws frames onto an EGL surface.
 * There is no GL here: a frame counts as drawn when the renderer is initialised, has a surface
 * and the fps limit lets it through, and frame listeners then get it as a grey bitmap made from
 * its luma plane.
 */
package org.webrtc;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as a video sink that counts a frame as drawn only while it is initialised, has a surface
 * and its fps limit allows it, and then hands each listener a grey bitmap built from the luma
 * plane; unlike WebRTC, which draws with GL and calls each frame listener once before dropping it,
 * this stub keeps every listener until it is removed.
 */
public class EglRenderer implements VideoSink {
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    private final String name;
    private final Map<FrameListener, Float> frameListeners = new LinkedHashMap<>();
    private boolean initialized;
    private SurfaceTexture surface;
    private float layoutAspectRatio;
    private boolean mirror;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    private long minRenderPeriodNs;
    private long nextFrameTimeNs;

    public EglRenderer(String name) {
        this.name = name;
    }

    public synchronized void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer) {
        initialized = true;
        Logging.d("EglRenderer", name + " init");
    }

    public synchronized void createEglSurface(SurfaceTexture surfaceTexture) {
        surface = surfaceTexture;
    }

    public synchronized void releaseEglSurface(Runnable completionCallback) {
        surface = null;
        completionCallback.run();
    }

    public synchronized void setLayoutAspectRatio(float layoutAspectRatio) {
        this.layoutAspectRatio = layoutAspectRatio;
    }

    public synchronized void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public synchronized void setRenderMode(RendererCommon.ScalingType type) {
        scalingType = type;
    }

    /** Draws at most fps frames a second; zero or less draws none. */
    public synchronized void setFpsReduction(float fps) {
        minRenderPeriodNs = fps <= 0 ? Long.MAX_VALUE : (long) (1000000000L / fps);
        nextFrameTimeNs = 0;
    }

    public synchronized void disableFpsReduction() {
        setFpsReduction(Float.POSITIVE_INFINITY);
    }

    public void pauseVideo() {
        setFpsReduction(0);
    }

    /**
     * Listeners stay registered across frames here, whereas WebRTC removes a frame listener after
     * its first bitmap.
     */
    public synchronized void addFrameListener(FrameListener listener, float scale) {
        frameListeners.put(listener, scale);
    }

    public synchronized void removeFrameListener(FrameListener listener) {
        frameListeners.remove(listener);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        List<Map.Entry<FrameListener, Float>> listeners;
        synchronized (this) {
            if (!initialized || surface == null || minRenderPeriodNs == Long.MAX_VALUE) {
                return;
            }
            long now = System.nanoTime();
            if (minRenderPeriodNs > 0 && now < nextFrameTimeNs) {
                return;
            }
            nextFrameTimeNs = now + minRenderPeriodNs;
            listeners = new ArrayList<>(frameListeners.entrySet());
        }
        if (listeners.isEmpty()) {
            return;
        }
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        try {
            for (Map.Entry<FrameListener, Float> entry : listeners) {
                entry.getKey().onFrame(toBitmap(i420, entry.getValue()));
            }
        } finally {
            i420.release();
        }
    }

    private Bitmap toBitmap(VideoFrame.I420Buffer i420, float scale) {
        int width = Math.max(1, (int) (i420.getWidth() * scale));
        int height = Math.max(1, (int) (i420.getHeight() * scale));
        ByteBuffer y = i420.getDataY();
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int srcCol = col * i420.getWidth() / width;
                int luma = y.get(row * i420.getHeight() / height * i420.getStrideY()
                        + (mirror ? i420.getWidth() - 1 - srcCol : srcCol)) & 0xff;
                pixels[row * width + col] = 0xff000000 | luma << 16 | luma << 8 | luma;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public synchronized void release() {
        initialized = false;
        surface = null;
        frameListeners.clear();
    }
}
