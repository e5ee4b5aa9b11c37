package com.p2p.h265_api;

/**
 * Stand-in for the phone's hardware H.265 decoder, which no served package has: it lets the code run
 * and decodes nothing.
 */
public class HWH265_APIs {

    public static int createWithChannel(int channel, int width, int height) {
        return 0;
    }

    /** Decodes nothing: 0 bytes. */
    public static int decodeAU(int channel, byte[] frame, int frameSize, byte[] out, int outSize, int[] arr) {
        return 0;
    }

    public static int delete(int channel) {
        return 0;
    }
}
