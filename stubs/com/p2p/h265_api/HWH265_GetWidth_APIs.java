package com.p2p.h265_api;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.Size;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for the native library that finds and parses a frame's sequence parameter set. H.264 SPS are
 * parsed by JCodec; H.265 SPS are not parsed (no served package does it), see HWH265_APIs. The native
 * code wrote the SPS's offset and length back into its Integer arguments, which Java can't, so
 * h264ParseSequenceParameterSet finds the SPS in the frame again.
 */
public class HWH265_GetWidth_APIs {

    /** 0 or more when the frame holds a sequence parameter set of the codec (78 H.264, 80 H.265), else -1. */
    public static int getSpsInfoFromFrame(byte[] frame, int size, Integer offset, Integer length, Integer codecType,
                                          int codec) {
        return findSps(frame, size, codec);
    }

    /** The width and height of the frame's H.264 SPS into dataSize[0] and [1]. */
    public static int h264ParseSequenceParameterSet(byte[] frame, Integer length, int[] dataSize, Integer offset) {
        int start = findSps(frame, frame.length, 78);
        if (start < 0) {
            return -1;
        }
        int end = start + 1;
        while (end + 2 < frame.length && !(frame[end] == 0 && frame[end + 1] == 0 && frame[end + 2] == 1)) {
            end++;
        }
        ByteBuffer sps = ByteBuffer.wrap(Arrays.copyOfRange(frame, start + 1, end));
        H264Utils.unescapeNAL(sps);
        Size picture = H264Utils.getPicSize(SeqParameterSet.read(sps));
        dataSize[0] = picture.getWidth();
        dataSize[1] = picture.getHeight();
        return 0;
    }

    /** Stands for the H.265 parser: leaves the size unknown. */
    public static int h265ParseSequenceParameterSet(byte[] frame, Integer length, int[] dataSize, Integer offset) {
        return -1;
    }

    /** The offset of the SPS NAL unit's header byte after an Annex-B start code, or -1. */
    private static int findSps(byte[] frame, int size, int codec) {
        for (int i = 0; i + 3 < size; i++) {
            if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 1) {
                int header = frame[i + 3] & 0xFF;
                int type = codec == 80 ? (header >> 1) & 0x3F : header & 0x1F;
                if (type == (codec == 80 ? 33 : 7)) {
                    return i + 3;
                }
            }
        }
        return -1;
    }
}
