package com.welteren.gcd10000.core.device;

import java.util.Arrays;

/** The audio frames waiting to be played, each a copy of header and data. */
public class FIFO extends FIFOQueue<byte[]> {

    public FIFO() {
        super(Integer.MAX_VALUE);
    }

    public void addLast(byte[] buffer, int size) {
        addLast(Arrays.copyOf(buffer, size));
    }
}
