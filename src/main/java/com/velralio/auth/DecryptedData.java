package com.velralio.auth;

/**
 * What DelegationEncoder.decryptByteArray gives back. Only the decrypted bytes are read
 * by its callers; the encoder and the seed are taken as decryptByteArray passes them.
 */
public class DecryptedData {
    private final byte[] data;

    public DecryptedData(DelegationEncoder encoder, byte[] data, long seed) {
        // The caller's array itself is kept, so later changes to it show through getData.
        this.data=data;
    }

    public byte[] getData() {
        return data;
    }
}
