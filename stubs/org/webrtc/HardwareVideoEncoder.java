/*
 * Stand-in for the WebRTC fork that the native engine ships (not served here; its native code is
 * not rebuilt): a hardware encoder; the engine can switch hardware
 * encoding off for the whole process.
 */
package org.webrtc;

public class HardwareVideoEncoder implements VideoEncoder {
    private static volatile boolean disabled;

    private final String codecName;

    HardwareVideoEncoder(String codecName) {
        this.codecName = codecName;
    }

    public static void disableHwVideoEncoder() {
        disabled = true;
    }

    static boolean isDisabled() {
        return disabled;
    }

    @Override
    public String getImplementationName() {
        return codecName;
    }
}
