/*
 * Converts the 32-byte frame header between bytes and fields. setData and getData use the same
 * offsets, so a header read and written back keeps its bytes.
 */
package com.welteren.gcd10000.core.entity;

import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.utils.Utils;

/**
 * The 32-byte header of every media frame, little-endian: sync_code (int), stream type, codec_id,
 * frametype, channel (a byte each), tv_sec, tv_msec, frameno, media_length (ints), 8 reserved bytes.
 */
public class RealMediaHeader {
    public static final int SIZE = 32;

    /**
     * TalkHeader sets this to 0xFF0001A5 for outgoing voice frames.
     */
    public int sync_code;
    public int streamIOType; // 1 video, 2 audio
    public int codec_id;     // 78 H.264, 80 H.265, 0x89 G.711 mu-law, 0x8A A-law
    public int frametype;    // 1 I, 2 P, 8 audio
    public int channel;
    public int tv_sec;
    public int tv_msec;
    public int frameno;
    public int media_length;
    /**
     * Always 8 bytes. setData copies into this array rather than replacing it.
     */
    public byte[] resevered = new byte[8];

    /**
     * data must hold at least 32 bytes from index 0, or the reads throw
     * ArrayIndexOutOfBoundsException.
     */
    public void setData(byte[] data) {
        sync_code = PublicFunction.byteToInt(data, 0);
        // Masking with 0xFF keeps byte values unsigned, so 0x89 reads as 137, not -119.
        streamIOType = data[4] & 0xFF;
        codec_id = data[5] & 0xFF;
        frametype = data[6] & 0xFF;
        channel = data[7] & 0xFF;
        tv_sec = PublicFunction.byteToInt(data, 8);
        tv_msec = PublicFunction.byteToInt(data, 12);
        frameno = PublicFunction.byteToInt(data, 16);
        media_length = PublicFunction.byteToInt(data, 20);
        System.arraycopy(data, 24, resevered, 0, 8);
    }

    public byte[] getData() {
        // Builds a fresh array on each call; ints go out lowest byte first.
        byte[] data = new byte[SIZE];
        System.arraycopy(Utils.intToByteArrayLittle(sync_code), 0, data, 0, 4);
        // Only the low 8 bits survive: a value of 0x189 is written as 0x89.
        data[4] = (byte) streamIOType;
        data[5] = (byte) codec_id;
        data[6] = (byte) frametype;
        data[7] = (byte) channel;
        System.arraycopy(Utils.intToByteArrayLittle(tv_sec), 0, data, 8, 4);
        System.arraycopy(Utils.intToByteArrayLittle(tv_msec), 0, data, 12, 4);
        System.arraycopy(Utils.intToByteArrayLittle(frameno), 0, data, 16, 4);
        System.arraycopy(Utils.intToByteArrayLittle(media_length), 0, data, 20, 4);
        System.arraycopy(resevered, 0, data, 24, 8);
        return data;
    }

    public int getStreamIOType() {
        return streamIOType;
    }

    public int getCodec_id() {
        return codec_id;
    }

    public int getTv_sec() {
        return tv_sec;
    }

    public int getTv_msec() {
        return tv_msec;
    }

    public int getFrameno() {
        return frameno;
    }

    public int getMedia_length() {
        return media_length;
    }

    /**
     * Returns the field's own array, so changing it alters what the next getData writes.
     */
    public byte[] getResevered() {
        return resevered;
    }
}
