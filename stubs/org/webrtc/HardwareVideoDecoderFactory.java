/*
 * Stand-in for the WebRTC fork that the native engine ships (not served here; its native code is
 * not rebuilt): a decoder factory over the platform's hardware decoders.
 */
package org.webrtc;

import java.util.Map;

public class HardwareVideoDecoderFactory implements VideoDecoderFactory {
    public HardwareVideoDecoderFactory(EglBase.Context sharedContext) {
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return MediaCodecUtils.hardwareCodecs(false).keySet().stream()
                .map(VideoCodecInfo::new).toArray(VideoCodecInfo[]::new);
    }

    /** A decoder for a supported codec, else null. */
    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) {
        Map<String, String> codecs = MediaCodecUtils.hardwareCodecs(false);
        String codecName = codecs.get(info.name);
        return codecName == null ? null : () -> codecName;
    }
}
