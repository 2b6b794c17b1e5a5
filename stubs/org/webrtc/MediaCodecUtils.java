/*
 * Stand-in for the WebRTC fork that the native engine ships (not served here; its native code is
 * not rebuilt): finds the platform's hardware codecs in MediaCodecList
 * and names them as WebRTC does.
 */
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.LinkedHashMap;
import java.util.Map;

class MediaCodecUtils {
    private static final String[][] NAMES = {
        {"video/avc", "H264"}, {"video/x-vnd.on2.vp8", "VP8"}, {"video/x-vnd.on2.vp9", "VP9"}, {"video/hevc", "H265"}};

    /** WebRTC codec name to the platform codec that serves it, in the order of NAMES. */
    static Map<String, String> hardwareCodecs(boolean encoders) {
        Map<String, String> found = new LinkedHashMap<>();
        MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (String[] pair : NAMES) {
            for (MediaCodecInfo info : infos) {
                if (info.isEncoder() != encoders || !info.isHardwareAccelerated()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(pair[0]) && !found.containsKey(pair[1])) {
                        found.put(pair[1], info.getName());
                    }
                }
            }
        }
        return found;
    }
}
