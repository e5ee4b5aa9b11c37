package com.welteren.gcd10000.core.entity;

/** A video frame read from a local recording: its header and a copy of the payload. */
public class VideoNodeByLocalPlayBack {
    public RealMediaHeader m_header;
    public byte[] pAVData;
    public int nAVDataSize;

    public VideoNodeByLocalPlayBack(RealMediaHeader header, byte[] payload, int size) {
        m_header = header;
        pAVData = new byte[size];
        System.arraycopy(payload, 0, pAVData, 0, size);
        nAVDataSize = size;
    }
}
