/*
 * Tests AdpcmCodec's G.711 routines. Fixed mu-law and A-law code words must decode to set sample
 * values, and a mu-law encode then decode over the 16-bit range must stay within an error bound
 * that grows with the sample's size.
 */
package com.welteren.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdpcmCodecTest {

    @Test
    public void knownCodeWordsDecodeToTheStandardsValues() {
        assertArrayEquals(new int[]{-32124, 32124, 0, 0, -15996, 15996}, decode(false, 0x00, 0x80, 0xFF, 0x7F, 0x10, 0x90));
        assertArrayEquals(new int[]{8, -8, 32256, -32256, 5504, -5504}, decode(true, 0xD5, 0x55, 0xAA, 0x2A, 0x80, 0x00));
    }

    @Test
    public void muLawRoundTripStaysWithinItsQuantisationError() {
        // Steps of 7 from -32768 cover both signs and stop at or below 32767.
        for (int sample = -32768; sample <= 32767; sample += 7) {
            // One sample as two little-endian bytes; encoding it yields one code byte.
            byte[] pcm = {(byte) sample, (byte) (sample >> 8)};
            byte[] code = new byte[1];
            int[] length = new int[1];
            AdpcmCodec.G711U_AudioEncode(code, length, pcm, 2);
            assertEquals(1, length[0]);
            int decoded = decode(false, code[0] & 0xFF)[0];
            // The bound grows with magnitude: 1000 may be off by 1000/32 + 4 = 35. From 32635 up,
            // the bound is the distance past 32124 plus one, for example 644 for 32767.
            int limit = Math.abs(sample) < 32635 ? Math.abs(sample) / 32 + 4 : Math.abs(sample) - 32124 + 1;
            assertTrue(sample + " came back as " + decoded, Math.abs(decoded - sample) <= limit);
        }
    }

    private static int[] decode(boolean aLaw, int... codes) {
        byte[] in = new byte[codes.length];
        for (int i = 0; i < codes.length; i++) {
            in[i] = (byte) codes[i];
        }
        // Two output bytes per code word, which the length check below also demands.
        byte[] out = new byte[codes.length * 2];
        int[] length = new int[1];
        if (aLaw) {
            AdpcmCodec.G711A_AudioDecode(out, length, in, in.length);
        } else {
            AdpcmCodec.G711U_AudioDecode(out, length, in, in.length);
        }
        assertEquals(codes.length * 2, length[0]);
        int[] samples = new int[codes.length];
        for (int i = 0; i < codes.length; i++) {
            // The high byte is signed and shifted without a mask, and the cast to short keeps only
            // 16 bits, which gives the signed sample.
            samples[i] = (short) ((out[2 * i] & 0xFF) | out[2 * i + 1] << 8);
        }
        return samples;
    }
}
