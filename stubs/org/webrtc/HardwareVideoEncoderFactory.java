/*
 * Stand-in for the WebRTC fork that the native engine ships (not served here; its native code is
 * not rebuilt): an encoder factory over the platform's hardware
 * encoders, which offers none once HardwareVideoEncoder.disableHwVideoEncoder was called.
 */
package org.webrtc;

import java.util.Collections;
import java.util.Map;

public class HardwareVideoEncoderFactory implements VideoEncoderFactory {
    public HardwareVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder,
            boolean enableH264HighProfile) {
    }

    private static Map<String, String> codecs() {
        return HardwareVideoEncoder.isDisabled()
                ? Collections.emptyMap() : MediaCodecUtils.hardwareCodecs(true);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return codecs().keySet().stream().map(VideoCodecInfo::new).toArray(VideoCodecInfo[]::new);
    }

    /** An encoder for a supported codec, else null. */
    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        String codecName = codecs().get(info.name);
        return codecName == null ? null : new HardwareVideoEncoder(codecName);
    }
}
