package com.welteren.core;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native ffmpeg binding, which no registry serves: H.264 decoding is handed to JCodec,
 * one decoder per channel string.
 */
public class FfmpegIF {
    private static final Map<String, H264Decoder> decoders = new ConcurrentHashMap<String, H264Decoder>();

    /** Gives the channel a fresh decoder; the size and codec arguments are not needed by JCodec. */
    public static int DecodeInitWithStringChannel(String channel, int width, int height, int codec) {
        decoders.put(channel, new H264Decoder());
        return 0;
    }

    public static int DecodeReleaseWithStringChannel(String channel) {
        decoders.remove(channel);
        return 0;
    }

    /**
     * Decodes one Annex-B frame into out as planar YUV 4:2:0 (Y, U, V); arr[0] and arr[1] get the picture's
     * width and height. Returns the bytes written, or 0 or less when no picture came.
     */
    public static int DecodingNewYUVWithStringChannel(String channel, byte[] out, int outSize, byte[] frame,
                                                      int frameSize, int[] arr) {
        H264Decoder decoder = decoders.get(channel);
        if (decoder == null) {
            decoder = new H264Decoder();
            decoders.put(channel, decoder);
        }
        byte[][] planes = {new byte[outSize * 2 / 3], new byte[outSize / 6], new byte[outSize / 6]};
        Picture picture;
        try {
            picture = decoder.decodeFrame(ByteBuffer.wrap(frame, 0, frameSize), planes);
        } catch (RuntimeException e) {
            return -1;
        }
        if (picture == null) {
            return 0;
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        if (width * height * 3 / 2 > outSize) {
            return -1;
        }
        int written = 0;
        for (int plane = 0; plane < 3; plane++) {
            int planeWidth = plane == 0 ? width : width / 2;
            int planeHeight = plane == 0 ? height : height / 2;
            byte[] data = picture.getPlaneData(plane);
            int stride = picture.getPlaneWidth(plane);
            for (int y = 0; y < planeHeight; y++) {
                for (int x = 0; x < planeWidth; x++) {
                    out[written++] = (byte) (data[y * stride + x] + 128);
                }
            }
        }
        arr[0] = width;
        arr[1] = height;
        return written;
    }
}
