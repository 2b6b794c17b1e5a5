/*
 * Checks BBRtcVideoCodecFactory's private hardware-codec lookups against a fake codec list that
 * holds hardware AVC and VP9 encoders and decoders, and nothing else. The private static factory
 * and support methods are called through reflection. Support is asked for by an integer codec
 * type. The name-logging methods should list only the encoder or only the decoder side for a MIME
 * type.
 */
package org.dalvevex.rtc.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.webrtc.HardwareVideoEncoder;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;

@RunWith(RobolectricTestRunner.class)
public class BBRtcVideoCodecFactoryTest {
    @Before
    public void setUp() {
        // disableHwVideoEncoder sets this static flag and nothing resets it, so it is cleared here
        // to give each test enabled hardware encoders.
        ReflectionHelpers.setStaticField(HardwareVideoEncoder.class, "disabled", false);
        // The list has one encoder and one decoder each for AVC and VP9, all hardware-accelerated.
        // The other integer types have no codec at all.
        addCodec("c2.vendor.avc.encoder", "video/avc", true);
        addCodec("c2.vendor.avc.decoder", "video/avc", false);
        addCodec("c2.vendor.vp9.decoder", "video/x-vnd.on2.vp9", false);
        addCodec("c2.vendor.vp9.encoder", "video/x-vnd.on2.vp9", true);
    }

    private static void addCodec(String name, String mime, boolean encoder) {
        // Each entry advertises a 640x480 video format and only the flexible YUV420 color format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(encoder)
                .setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(mime, 640, 480))
                        .setIsEncoder(encoder)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
    }

    /**
     * Builds the encoder factory the same way the production code would, then asks the private
     * check whether it supports the given type.
     */
    private static boolean encoderSupported(int codecType) {
        VideoEncoderFactory factory = ReflectionHelpers.callStaticMethod(BBRtcVideoCodecFactory.class, "getVideoEncoderFactory");
        return ReflectionHelpers.callStaticMethod(BBRtcVideoCodecFactory.class, "isSupportedEncodec",
                ClassParameter.from(VideoEncoderFactory.class, factory), ClassParameter.from(int.class, codecType));
    }

    private static boolean decoderSupported(int codecType) {
        VideoDecoderFactory factory = ReflectionHelpers.callStaticMethod(BBRtcVideoCodecFactory.class, "getVideoDecoderFactory");
        return ReflectionHelpers.callStaticMethod(BBRtcVideoCodecFactory.class, "isSupportedDecodec",
                ClassParameter.from(VideoDecoderFactory.class, factory), ClassParameter.from(int.class, codecType));
    }

    @Test
    public void hardwareCodecChecks() {
        assertTrue(encoderSupported(0));
        // Types 1 and 3 have no registered codec, so both lookups fail.
        assertFalse(encoderSupported(1));
        assertTrue(decoderSupported(0));
        assertTrue("VP9 is looked up as WebRTC names it", decoderSupported(2));
        assertTrue(encoderSupported(2));
        assertFalse(decoderSupported(3));

        // After this call hardware encoders are turned off. Types that were supported before now
        // fail on the encoder side.
        ReflectionHelpers.callStaticMethod(BBRtcVideoCodecFactory.class, "disableHwVideoEncoder");
        assertFalse(encoderSupported(0));
        assertTrue("decoders stay on", decoderSupported(0));
    }

    @Test
    public void nameLogsListOnlyTheirSide() {
        BBRtcVideoCodecFactory.showEncoderName("video/avc");
        BBRtcVideoCodecFactory.showDecoderName("video/avc");
        String logged = ShadowLog.getLogsForTag("BBRtcVideoCodecFactory").stream()
                .map(item -> item.msg).collect(Collectors.joining(","));
        // Each call logs the name of the matching codec under "mimeType:", and only from its own
        // side, in the order of the calls.
        assertEquals("mimeType:c2.vendor.avc.encoder,mimeType:c2.vendor.avc.decoder", logged);
    }
}
