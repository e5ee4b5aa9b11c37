package com.p2p.protocol;

import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.utils.Utils;

/**
 * The 28-byte head of each frame of a local recording, little-endian: frameno (int), frametype,
 * media type (0 H.264, 4 H.265, 2 audio), position, one spare byte, timestamp (90 kHz), tv_sec,
 * tv_usec, media_length (ints), 4 spare bytes.
 */
public class Protocol_APIs {
    public static final int HEAD_SIZE = 28;

    private static Protocol_APIs instance;

    public static synchronized Protocol_APIs getInstance() {
        if (instance == null) {
            instance = new Protocol_APIs();
        }
        return instance;
    }

    public byte[] P2PtoP6SHead(int frameno, int frametype, int mediaType, int timestamp,
                               int tv_sec, int tv_usec, int position, int media_length) {
        byte[] head = new byte[HEAD_SIZE];
        System.arraycopy(Utils.intToByteArrayLittle(frameno), 0, head, 0, 4);
        head[4] = (byte) frametype;
        head[5] = (byte) mediaType;
        head[6] = (byte) position;
        System.arraycopy(Utils.intToByteArrayLittle(timestamp), 0, head, 8, 4);
        System.arraycopy(Utils.intToByteArrayLittle(tv_sec), 0, head, 12, 4);
        System.arraycopy(Utils.intToByteArrayLittle(tv_usec), 0, head, 16, 4);
        System.arraycopy(Utils.intToByteArrayLittle(media_length), 0, head, 20, 4);
        return head;
    }

    /** The head read back; tv_msec holds the microseconds, resevered[0] the position. */
    public static RealMediaHeader getLocalPlayHead(byte[] head) {
        RealMediaHeader header = new RealMediaHeader();
        header.frameno = PublicFunction.byteToInt(head, 0);
        header.frametype = head[4] & 0xFF;
        int mediaType = head[5] & 0xFF;
        header.streamIOType = mediaType == 2 ? 2 : 1;
        header.codec_id = mediaType == 2 ? 0x89 : mediaType == 4 ? 80 : 78;
        header.resevered[0] = head[6];
        header.tv_sec = PublicFunction.byteToInt(head, 12);
        header.tv_msec = PublicFunction.byteToInt(head, 16);
        header.media_length = PublicFunction.byteToInt(head, 20);
        return header;
    }
}
