/*
 * Stand-in for BlowfishJ's BinConverter, which no registry here serves.
 * Only the members DelegationEncoder calls; written from its callers, big-endian.
 */
package net.sourceforge.blowfishj;

public class BinConverter {
    public static void intToByteArray(int value, byte[] buffer, int offset) {
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (value >>> (24 - i * 8));
        }
    }

    public static void longToByteArray(long value, byte[] buffer, int offset) {
        intToByteArray((int) (value >>> 32), buffer, offset);
        intToByteArray((int) value, buffer, offset + 4);
    }

    public static int byteArrayToInt(byte[] buffer, int offset) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result = (result << 8) | (buffer[offset + i] & 0xff);
        }
        return result;
    }

    public static long byteArrayToLong(byte[] buffer, int offset) {
        return ((long) byteArrayToInt(buffer, offset) << 32) | (byteArrayToInt(buffer, offset + 4) & 0xffffffffL);
    }
}
