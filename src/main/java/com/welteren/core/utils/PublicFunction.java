package com.welteren.core.utils;

public class PublicFunction {

    /** Reads the four bytes at offset as an int, lowest first. */
    public static int byteToInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }
}
