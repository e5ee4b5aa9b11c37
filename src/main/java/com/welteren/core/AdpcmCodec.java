/*
 * Decoders expand each code to a 16-bit sample stored low byte first, so out needs 2*inLen bytes.
 * The encoder reads byte pairs and writes one code per pair.
 */
package com.welteren.core;

/** G.711 (ITU-T) A-law and mu-law, to and from 16-bit little-endian PCM. */
public class AdpcmCodec {
    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    public static void G711A_AudioDecode(byte[] out, int[] outLen, byte[] in, int inLen) {
        for (int i = 0; i < inLen; i++) {
            putSample(out, i, alawToLinear(in[i]));
        }
        // For example, 160 codes give 320 bytes.
        outLen[0] = inLen * 2;
    }

    public static void G711U_AudioDecode(byte[] out, int[] outLen, byte[] in, int inLen) {
        for (int i = 0; i < inLen; i++) {
            putSample(out, i, ulawToLinear(in[i]));
        }
        outLen[0] = inLen * 2;
    }

    public static void G711U_AudioEncode(byte[] out, int[] outLen, byte[] in, int inLen) {
        // An odd trailing byte is dropped: 5 bytes give 2 codes.
        int n = inLen / 2;
        for (int i = 0; i < n; i++) {
            out[i] = linearToUlaw((short) ((in[2 * i] & 0xFF) | in[2 * i + 1] << 8));
        }
        outLen[0] = n;
    }

    private static void putSample(byte[] out, int i, int sample) {
        out[2 * i] = (byte) sample;
        out[2 * i + 1] = (byte) (sample >> 8);
    }

    static int ulawToLinear(byte code) {
        // Mu-law codes are stored inverted. Code 0xFF gives u=0, t=132<<0=132 and sample
        // 132-132=0.
        int u = ~code & 0xFF;
        int t = (((u & 0x0F) << 3) + BIAS) << ((u & 0x70) >> 4);
        return (u & 0x80) != 0 ? BIAS - t : t - BIAS;
    }

    static int alawToLinear(byte code) {
        // The XOR flips alternate bits. Code 0xD5 gives a=0x80, segment 0, t=8, and with the sign
        // bit set the sample is +8.
        int a = (code ^ 0x55) & 0xFF;
        int t = (a & 0x0F) << 4;
        int segment = (a & 0x70) >> 4;
        if (segment == 0) {
            t += 8;
        } else {
            t = (t + 0x108) << (segment - 1);
        }
        return (a & 0x80) != 0 ? t : -t;
    }

    static byte linearToUlaw(int pcm) {
        int sign = 0;
        if (pcm < 0) {
            sign = 0x80;
            pcm = -pcm;
        }
        // Clipping at 32635 keeps the biased value at or below 32767, since 32635+132=32767.
        pcm = Math.min(pcm, CLIP) + BIAS;
        int exponent = 7;
        // Finds the highest set bit from 14 down to 7. Silence biased to 132 stops at exponent 0
        // with mantissa 0, which gives code 0xFF.
        for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (pcm >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | exponent << 4 | mantissa);
    }
}
