/*
 * Stand-in for the PseudoRandomizer that DelegationEncoder imports from BlowfishJ's package.
 * It is not among BlowfishJ's published classes: written from its one caller.
 * convolveBits and convolveBitsInPlace XOR the bytes with a java.util.Random stream seeded
 * with the int, so applying either twice with the same int gives the bytes back.
 */
package net.sourceforge.blowfishj;

import java.util.Random;

public class PseudoRandomizer {
    private final int seed;

    public PseudoRandomizer(int seed) {
        this.seed = seed;
    }

    public static long PseudoRandomLong(int seed) {
        return new Random(seed).nextLong();
    }

    public byte[] convolveBits(byte[] data) {
        byte[] result = data.clone();
        convolveBitsInPlace(result);
        return result;
    }

    public void convolveBitsInPlace(byte[] data) {
        byte[] stream = new byte[data.length];
        new Random(seed).nextBytes(stream);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= stream[i];
        }
    }
}
