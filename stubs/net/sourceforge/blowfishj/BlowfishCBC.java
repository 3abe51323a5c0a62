/*
 * Stand-in for BlowfishJ's BlowfishCBC, which no registry here serves.
 * Only the members DelegationEncoder calls; the cipher work is handed on to the JDK's
 * "Blowfish/CBC/NoPadding", so len must be a multiple of 8.
 */
package net.sourceforge.blowfishj;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BlowfishCBC {
    private final SecretKeySpec key;
    private long iv;

    public BlowfishCBC(byte[] key, int ofs, int len, long iv) {
        this.key = new SecretKeySpec(key, ofs, len, "Blowfish");
        this.iv = iv;
    }

    public void setCBCIV(long iv) {
        this.iv = iv;
    }

    public void encrypt(byte[] in, int inPos, byte[] out, int outPos, int len) {
        run(Cipher.ENCRYPT_MODE, in, inPos, out, outPos, len);
    }

    public void decrypt(byte[] in, int inPos, byte[] out, int outPos, int len) {
        run(Cipher.DECRYPT_MODE, in, inPos, out, outPos, len);
    }

    private void run(int mode, byte[] in, int inPos, byte[] out, int outPos, int len) {
        // Each call restarts from the set IV, unlike BlowfishJ, which chains on across calls.
        byte[] ivBytes = new byte[8];
        BinConverter.longToByteArray(iv, ivBytes, 0);
        try {
            Cipher cipher = Cipher.getInstance("Blowfish/CBC/NoPadding");
            cipher.init(mode, key, new IvParameterSpec(ivBytes));
            cipher.doFinal(in, inPos, len, out, outPos);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
