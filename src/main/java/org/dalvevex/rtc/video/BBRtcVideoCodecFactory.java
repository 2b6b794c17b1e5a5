/*
 * Static helpers that native code calls to get WebRTC hardware codec factories, switch off the
 * hardware encoder and check whether a codec type can be used. Two public methods log the platform
 * MediaCodec names that handle a MIME type.
 */
package org.dalvevex.rtc.video;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import org.webrtc.CalledByNative;
import org.webrtc.HardwareVideoDecoderFactory;
import org.webrtc.HardwareVideoEncoder;
import org.webrtc.HardwareVideoEncoderFactory;
import org.webrtc.Logging;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;

public class BBRtcVideoCodecFactory {

    private static String TAG = "BBRtcVideoCodecFactory";

    @CalledByNative
    private static VideoDecoderFactory getVideoDecoderFactory() {
        // Passes a null shared EGL context to the WebRTC hardware decoder factory.
        return new HardwareVideoDecoderFactory(null);
    }

    @CalledByNative
    private static VideoEncoderFactory getVideoEncoderFactory() {
        // A null shared EGL context; the two flags follow the WebRTC constructor: vendor VP8
        // encoder off, H.264 High profile on.
        return new HardwareVideoEncoderFactory(null, false, true);
    }

    @CalledByNative
    private static boolean isSupportedDecodec(VideoDecoderFactory videoDecoderFactory, int codecType) {
        String codecName = "";
        if (codecType == 0) {
            codecName = "H264";
        } else if (codecType == 1) {
            codecName = "VP8";
        } else if (codecType == 2) {
            codecName = "VP9";
        } else if (codecType == 3) {
            codecName = "H265";
        }
        VideoCodecInfo[] codecInfos = videoDecoderFactory.getSupportedCodecs();
        int index = 0;
        for (index = 0; index < codecInfos.length; index++) {
            if (codecInfos[index].name.equals(codecName)) {
                break;
            }
        }
        // The loop ran to the end without a break, so no listed codec has that name.
        if (index == codecInfos.length) {
            return false;
        }

        // Being listed is not enough; creating a decoder confirms the codec can actually be built.
        if (videoDecoderFactory.createDecoder(codecInfos[index]) != null) {
            return true;
        }
        return false;
    }

    @CalledByNative
    private static boolean isSupportedEncodec(VideoEncoderFactory videoEncoderFactory, int codecType) {
        String codecName = "";
        if (codecType == 0) {
            codecName = "H264";
        } else if (codecType == 1) {
            codecName = "VP8";
        } else if (codecType == 2) {
            codecName = "VP9";
        } else if (codecType == 3) {
            codecName = "H265";
        }
        VideoCodecInfo[] codecInfos = videoEncoderFactory.getSupportedCodecs();
        int index = 0;
        for (index = 0; index < codecInfos.length; index++) {
            if (codecInfos[index].name.equals(codecName)) {
                break;
            }
        }
        if (index == codecInfos.length) {
            return false;
        }

        if (videoEncoderFactory.createEncoder(codecInfos[index]) != null) {
            return true;
        }
        return false;
    }

    @CalledByNative
    private static void disableHwVideoEncoder() {
        // Passes straight to HardwareVideoEncoder's static switch, which decides what the setting
        // means.
        HardwareVideoEncoder.disableHwVideoEncoder();
    }

    public static void showDecoderName(String targetMime) {
        // Goes through every platform codec, skips encoders, and logs each decoder name that lists
        // the MIME type, unless the name contains either of two excluded substrings.
        int codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount; i++) {
            MediaCodecInfo info = null;
            try {
                info = MediaCodecList.getCodecInfoAt(i);
            } catch (IllegalArgumentException e) {
                Logging.e(TAG, "Cannot retrieve encoder codec info", e);
            }
            if (info == null || info.isEncoder()) {
                continue;
            }
            for (String mime : info.getSupportedTypes()) {
                if (targetMime.equals(mime)) {
                    if (!info.getName().contains("google") && !info.getName().contains("ffmpeg")) {
                        Logging.i(TAG, "mimeType:" + info.getName());
                    }
                }
            }
        }
    }

    public static void showEncoderName(String targetMime) {
        // Same walk as showDecoderName, but only encoders are kept.
        int codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount; i++) {
            MediaCodecInfo info = null;
            try {
                info = MediaCodecList.getCodecInfoAt(i);
            } catch (IllegalArgumentException e) {
                Logging.e(TAG, "Cannot retrieve encoder codec info", e);
            }
            if (info == null || !info.isEncoder()) {
                continue;
            }
            for (String mime : info.getSupportedTypes()) {
                if (targetMime.equals(mime)) {
                    if (!info.getName().contains("google") && !info.getName().contains("ffmpeg")) {
                        Logging.i(TAG, "mimeType:" + info.getName());
                    }
                }
            }
        }
    }
}
