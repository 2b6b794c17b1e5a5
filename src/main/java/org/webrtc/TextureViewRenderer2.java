/*
 * Renders incoming video frames into an Android TextureView by passing them to an EglRenderer
 * whose EGL surface follows the view's SurfaceTexture. init must run once on the main thread
 * before anything is drawn. It initialises the renderer and installs a listener that creates,
 * resizes, swaps and releases the EGL surface as the view's texture changes. onFrame and
 * frameRender ignore frames before init and after release, and frameRender also reports the last
 * known view size packed into one int.
 */
package org.webrtc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.util.concurrent.CountDownLatch;

public class TextureViewRenderer2 implements VideoSink, IVideoRender
{
    private static String TAG = "TextureViewRender2";

    /**
     * Packs the view size with width in the upper 16 bits and height in the lower 16. For 1280x720
     * it is (1280 << 16) | 720 = 0x050002D0. It stays 0 until a size with positive height is seen.
     */
    private int mResolution = 0;

    /**
     * Resource entry name of the view's id, or an empty string when the id has none. It is used as
     * the EglRenderer's name.
     */
    private String resourceName;
    private boolean isInit = false;
    private final EglRenderer eglRenderer;
    private RendererCommon.RendererEvents rendererEvents;
    private SurfaceTexture mSurfaceTexture;
    private final TextureView textureView;

    public TextureViewRenderer2(Context context, TextureView textureView)
    {
        this.textureView = textureView;
        try {
            this.resourceName = context.getResources().getResourceEntryName(textureView.getId());
        }
        catch (Resources.NotFoundException e) {
            this.resourceName = "";
        }
        this.eglRenderer = new EglRenderer(resourceName);
    }

    @Override
    public void disableFpsReduction() {
        this.eglRenderer.disableFpsReduction();
    }

    /**
     * Releases the renderer if the object is garbage-collected without an explicit release. If
     * init never ran, release only clears the recorded texture.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            this.release();
        } finally {
            super.finalize();
        }
    }

    /**
     * Returns the packed size whether or not the frame is drawn, so a caller gets 0 until the view
     * reports a size. Exceptions from the renderer are logged, not thrown.
     */
    @Override
    public int frameRender(VideoFrame videoFrame) {
        if (!this.isInit)
        {
            return this.mResolution;
        }
        try {
            this.eglRenderer.onFrame(videoFrame);
        }
        catch (Exception e) {
            Logging.e(TAG, "frameRender exception", e);
        }
        return this.mResolution;
    }

    public void init(EglBase.Context context, RendererCommon.RendererEvents events,
            int[] configAttributes, RendererCommon.GlDrawer drawer)
    {
        // A second init is ignored, so the first call's config and drawer stay in effect and the
        // listener is installed only once.
        if (this.isInit)
        {
            return;
        }
        // Throws when called off the main thread, before any state changes.
        ThreadUtils.checkIsOnMainThread();
        this.rendererEvents = events;
        this.eglRenderer.init(context, configAttributes, drawer);
        this.isInit = true;

        this.textureView.setOpaque(false);
        TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener(){
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                ThreadUtils.checkIsOnMainThread();
                Logging.d(TAG, "onSurfaceTextureAvailable st:" + surface
                    + ", size: " + width + "x" + height);
                // A zero height would give an infinite aspect ratio, so no surface is created
                // until the view reports a real height.
                if (height > 0)
                {
                    try {
                        eglRenderer.setLayoutAspectRatio((float)width / (float)height);
                        eglRenderer.createEglSurface(surface);
                        mSurfaceTexture = surface;
                        mResolution = ((width << 16) & ~0xFFFF) | height;
                    }
                    catch (Exception e) {
                        Logging.e(TAG, "onSurfaceTextureAvailable exception", e);
                    }
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                ThreadUtils.checkIsOnMainThread();
                Logging.d(TAG, "onSurfaceTextureDestroyed: st: " + surface);

                try {
                    // Blocks the main thread until the render thread has released its EGL surface,
                    // so the SurfaceTexture is not destroyed while it is still being drawn into.
                    CountDownLatch completionLatch = new CountDownLatch(1);
                    eglRenderer.releaseEglSurface(completionLatch::countDown);
                    ThreadUtils.awaitUninterruptibly(completionLatch);
                }
                catch (Exception e) {
                    Logging.e(TAG, "onSurfaceTextureDestroyed exception", e);
                }
                mSurfaceTexture = null;
                // Returning true tells the TextureView to release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                ThreadUtils.checkIsOnMainThread();
                Logging.d(TAG, "onSurfaceTextureSizeChanged st:" + surface
                    + ", size: " + width + "x" + height);
                if (height > 0)
                {
                    try {
                        eglRenderer.setLayoutAspectRatio((float)width / (float)height);
                        // The surface put off while the height was zero is created now.
                        if (mSurfaceTexture == null)
                        {
                            eglRenderer.createEglSurface(surface);
                            mSurfaceTexture = surface;
                        }
                        mResolution = ((width << 16) & ~0xFFFF) | height;
                    }
                    catch (Exception e) {
                        Logging.e(TAG, "onSurfaceTextureSizeChanged exception", e);
                    }
                }
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // Runs on every texture update but acts only when the view now uses a texture
                // other than the recorded one, moving the EGL surface onto it. An update on the
                // same texture skips everything, including the main-thread check.
                if (mSurfaceTexture != surface)
                {
                    Logging.d(TAG, "onSurfaceTextureUpdated: st: " + surface);
                    ThreadUtils.checkIsOnMainThread();
                    if (textureView.getHeight() > 0)
                    {
                        try {
                            CountDownLatch completionLatch = new CountDownLatch(1);
                            eglRenderer.releaseEglSurface(completionLatch::countDown);
                            ThreadUtils.awaitUninterruptibly(completionLatch);
                            // Fills in the packed size from the view's own dimensions only when no
                            // size callback has set it yet.
                            if (mResolution == 0)
                            {
                                mResolution = ((textureView.getWidth() << 16) & ~0xFFFF) | textureView.getHeight();
                            }
                            eglRenderer.setLayoutAspectRatio((float)textureView.getWidth() / (float)textureView.getHeight());
                            eglRenderer.createEglSurface(surface);
                            mSurfaceTexture = surface;
                        }
                        catch (Exception e) {
                            Logging.e(TAG, "onSurfaceTextureUpdated exception", e);
                        }
                    }
                }
            }
        };
        this.textureView.setSurfaceTextureListener(surfaceTextureListener);
        // A texture that became available before init gets no callback of its own.
        if (this.textureView.isAvailable())
        {
            surfaceTextureListener.onSurfaceTextureAvailable(this.textureView.getSurfaceTexture(),
                this.textureView.getWidth(), this.textureView.getHeight());
        }
    }

    @Override
    public void init(EglBase.Context context, RendererCommon.RendererEvents events) {
        this.init(context, events, EglBase.CONFIG_PLAIN, new GlRectDrawer());
    }

    @Override
    public synchronized void onFrame(VideoFrame frame)
    {
        if (!this.isInit)
        {
            return;
        }
        try {
            this.eglRenderer.onFrame(frame);
        }
        catch (Exception e) {
            Logging.e(TAG, "onFrame exception", e);
        }
    }

    public void pauseVideo() {
        this.eglRenderer.pauseVideo();
    }

    /**
     * Synchronized with onFrame, so a frame already being handed to the renderer finishes before
     * it is released. Clearing isInit turns later frames into no-ops and lets a later init
     * proceed.
     */
    @Override
    public synchronized void release() {
      Logging.i(TAG, "TextureView release");
      try {
        if (this.isInit)
        {
            this.isInit = false;
            this.eglRenderer.release();
        }
        mSurfaceTexture = null;
      }
      catch (Exception e) {
        Logging.e(TAG, "TextureView release failed.");
        e.printStackTrace();
      }
    }

    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        this.eglRenderer.addFrameListener(listener, scale);
    }

    public void removeFrameListener(EglRenderer.FrameListener listener) {
        this.eglRenderer.removeFrameListener(listener);
    }

    @Override
    public void setFpsReduction(float fps) {
        this.eglRenderer.setFpsReduction(fps);
    }

    @Override
    public void setMirror(boolean mirror) {
        this.eglRenderer.setMirror(mirror);
    }

    @Override
    public void setRenderMode(RendererCommon.ScalingType type) {
        this.eglRenderer.setRenderMode(type);
    }
}
