/*
 * A null-safe string emptiness test, and the little-endian encoder that PublicFunction.byteToInt
 * reverses.
 */
package com.welteren.gcd10000.core.utils;

public class Utils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /** The int as four bytes, lowest first. */
    public static byte[] intToByteArrayLittle(int value) {
        // For example, 0x12345678 gives 78 56 34 12.
        return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }
}
