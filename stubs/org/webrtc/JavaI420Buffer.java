/*
 * Stand-in for the WebRTC fork that the native engine ships (not served here; its native code is
 * not rebuilt): an I420 buffer in heap memory, counted by references.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Direct-memory I420 planes with a reference count, handed out as slices.
 */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final AtomicInteger refCount = new AtomicInteger(1);

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        int chromaSize = ((width + 1) / 2) * ((height + 1) / 2);
        dataY = ByteBuffer.allocateDirect(width * height);
        dataU = ByteBuffer.allocateDirect(chromaSize);
        dataV = ByteBuffer.allocateDirect(chromaSize);
    }

    /** A black frame of the given size. */
    public static JavaI420Buffer allocate(int width, int height) {
        JavaI420Buffer buffer = new JavaI420Buffer(width, height);
        for (int i = 0; i < buffer.dataU.capacity(); i++) {
            buffer.dataU.put(i, (byte) 128);
            buffer.dataV.put(i, (byte) 128);
        }
        return buffer;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public ByteBuffer getDataY() {
        return dataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    @Override
    public int getStrideY() {
        return width;
    }

    @Override
    public int getStrideU() {
        return (width + 1) / 2;
    }

    @Override
    public int getStrideV() {
        return (width + 1) / 2;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override
    public void retain() {
        refCount.incrementAndGet();
    }

    @Override
    public void release() {
        // Reaching zero frees nothing here, unlike WebRTC, which runs the release callback then.
        refCount.decrementAndGet();
    }
}
