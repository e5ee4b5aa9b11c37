package com.welteren.gcd10000.core.global;

import java.util.Arrays;

public class ConstantsCore {
    /** The most bytes one read of the P2P library takes. */
    public static final long lMaxMemory = 1024000;
    /** The largest media frame, header included. */
    public static final long lMaxVideoBuff = 1024000;

    /** The H.264 and H.265 decoder of each of the 16 location slots, -1 where there is none. */
    public static final int[] m_nInitH264DecoderMore = new int[16];
    public static final int[] m_nInitH265DecoderMore = new int[16];

    static {
        Arrays.fill(m_nInitH264DecoderMore, -1);
        Arrays.fill(m_nInitH265DecoderMore, -1);
    }

    /** The 19 bytes that start every local recording. */
    public static final byte[] LOCAL_FILE_HEAD = "P2P-LOCAL-RECORD-V1".getBytes();
}
