package com.velralio.auth;

/**
 * Builds the text form of bytes, the inverse of DelegationEncoder.stringToByteArray:
 * each 5 bits, most significant first, give one character of DelegationEncoder.alphabet.
 * The last group is filled with zero bits; no padding characters are added.
 */
public class ByteStringBuilder {
    private final StringBuilder text=new StringBuilder();
    private int bits=0;
    private int bitCount=0;

    public void add(byte[] value) {
        for(int i=0; i<value.length; i++) {
            // At most 4 bits are left over, plus 8 new ones, so 13 bits are enough and the int
            // never overflows.
            bits=((bits<<8)|(value[i]&0xff))&0x1fff;
            bitCount+=8;
            while(bitCount>=5) {
                bitCount-=5;
                text.append(DelegationEncoder.alphabet.charAt((bits>>bitCount)&31));
            }
        }
    }

    @Override
    public String toString() {
        if(bitCount==0) return text.toString();
        // Example: byte 0xFF gives character 31, then the leftover bits 111 become 11100, which is
        // 28.
        return text.toString()+DelegationEncoder.alphabet.charAt((bits<<(5-bitCount))&31);
    }
}
