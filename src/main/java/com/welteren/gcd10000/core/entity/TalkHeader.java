package com.welteren.gcd10000.core.entity;

/** The header of a G.711 mu-law frame of the phone's voice, sent to the camera on the talk channel. */
public class TalkHeader extends RealMediaHeader {
    private static int nextFrameNo = 0;

    /** The header for len bytes of data, followed by the data. */
    public byte[] getData(byte[] data, int len) {
        sync_code = 0xFF0001A5;
        streamIOType = 2;
        codec_id = 0x89;
        frametype = 8;
        long now = System.currentTimeMillis();
        tv_sec = (int) (now / 1000);
        tv_msec = (int) (now % 1000) * 1000;
        frameno = nextFrameNo++;
        media_length = len;
        byte[] frame = new byte[SIZE + len];
        System.arraycopy(getData(), 0, frame, 0, SIZE);
        System.arraycopy(data, 0, frame, SIZE, len);
        return frame;
    }
}
