/*
 * Stand-in for BlowfishJ's SHA1, which no registry here serves.
 * Only the members DelegationEncoder calls; the hashing is handed on to the JDK's "SHA-1".
 * finalize() is called as a plain method that ends the hash (it overrides Object's).
 */
package net.sourceforge.blowfishj;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1 {
    private final MessageDigest digest;
    private byte[] result = null;

    public SHA1() {
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void update(byte value) {
        digest.update(value);
    }

    @Override
    public void finalize() {
        result = digest.digest();
    }

    public void getDigest(byte[] buffer, int offset) {
        System.arraycopy(result, 0, buffer, offset, result.length);
    }
}
