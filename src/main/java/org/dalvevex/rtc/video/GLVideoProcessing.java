/*
 * Turns a captured frame into an upright RGBA texture on the current EGL context of the capture
 * thread, for the app's frame observer and the texture encoder. Without a current context no
 * texture is made and 0 is returned, so the caller sends the raw frame on.
 */
package org.dalvevex.rtc.video;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import org.webrtc.Logging;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

import java.nio.ByteBuffer;

public class GLVideoProcessing {
    private static final String TAG = "GLVideoProcessing";

    private int texture = 0;
    private YuvConverter yuvConverter;
    private EGLDisplay eglDisplay;
    private EGLSurface drawSurface;
    private EGLSurface readSurface;
    private EGLContext eglContext;

    /**
     * Returns the texture id, or 0 when no texture could be made.
     */
    public int toTexture2D(VideoFrame frame, boolean finish) {
        EGLContext context = EGL14.eglGetCurrentContext();
        if (context == null || context.equals(EGL14.EGL_NO_CONTEXT)) {
            return 0;
        }
        eglContext = context;
        eglDisplay = EGL14.eglGetCurrentDisplay();
        drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);

        int width = frame.getRotatedWidth();
        int height = frame.getRotatedHeight();
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        ByteBuffer rgba;
        try {
            rgba = toRgba(i420, frame.getRotation(), width, height);
        } finally {
            i420.release();
        }

        if (texture == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            texture = ids[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (finish) {
            GLES20.glFinish();
        }
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Logging.e(TAG, "toTexture2D GL error " + error);
            return 0;
        }
        return texture;
    }

    /**
     * BT.601 YUV to RGBA, rotated clockwise by the frame's rotation.
     */
    private static ByteBuffer toRgba(VideoFrame.I420Buffer i420, int rotation, int width, int height) {
        int srcWidth = i420.getWidth();
        int srcHeight = i420.getHeight();
        ByteBuffer dataY = i420.getDataY();
        ByteBuffer dataU = i420.getDataU();
        ByteBuffer dataV = i420.getDataV();
        ByteBuffer rgba = ByteBuffer.allocateDirect(width * height * 4);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sx;
                int sy;
                if (rotation == 90) {
                    sx = y;
                    sy = srcHeight - 1 - x;
                } else if (rotation == 180) {
                    sx = srcWidth - 1 - x;
                    sy = srcHeight - 1 - y;
                } else if (rotation == 270) {
                    sx = srcWidth - 1 - y;
                    sy = x;
                } else {
                    sx = x;
                    sy = y;
                }
                int luma = (dataY.get(sy * i420.getStrideY() + sx) & 0xff) - 16;
                int u = (dataU.get(sy / 2 * i420.getStrideU() + sx / 2) & 0xff) - 128;
                int v = (dataV.get(sy / 2 * i420.getStrideV() + sx / 2) & 0xff) - 128;
                float c = 1.164f * luma;
                rgba.put(clamp(c + 1.596f * v));
                rgba.put(clamp(c - 0.392f * u - 0.813f * v));
                rgba.put(clamp(c + 2.017f * u));
                rgba.put((byte) 0xff);
            }
        }
        rgba.flip();
        return rgba;
    }

    private static byte clamp(float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * Makes the context that the last texture was drawn on current again; false when there is none.
     */
    public boolean makeEglContext() {
        if (eglContext == null) {
            return false;
        }
        return EGL14.eglMakeCurrent(eglDisplay, drawSurface, readSurface, eglContext);
    }

    public YuvConverter getYuvConverter() {
        if (yuvConverter == null) {
            yuvConverter = new YuvConverter();
        }
        return yuvConverter;
    }

    /**
     * True once a texture exists, which must be deleted on the thread that owns its context.
     */
    public boolean needDispose() {
        return texture != 0;
    }

    public void dispose() {
        if (texture != 0) {
            GLES20.glDeleteTextures(1, new int[] {texture}, 0);
            texture = 0;
        }
        if (yuvConverter != null) {
            yuvConverter.release();
            yuvConverter = null;
        }
    }
}
