package com.welteren.gcd10000.core.entity;

/** A received video frame: its header and a copy of the payload that follows the header in the buffer. */
public class VideoNode {
    public RealMediaHeader m_header;
    public byte[] pAVData;
    public int nAVDataSize;

    public VideoNode(RealMediaHeader header, byte[] buffer, int size) {
        m_header = header;
        pAVData = new byte[size];
        System.arraycopy(buffer, RealMediaHeader.SIZE, pAVData, 0, size);
        nAVDataSize = size;
    }
}
