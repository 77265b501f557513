package com.veldano.webrtc.util;

/**
 * Reads the bits of one byte from the most significant bit on, and byte array helpers.
 */
public class ByteUtil {

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private final int value;

    /** Number of bits not read yet. */
    private int remaining = 8;

    public ByteUtil(byte value) {
        this.value = value & 0xff;
    }

    /**
     * Returns the next bits of the byte: for an FLV audio tag header, nibble(4) is the sound format,
     * then nibble(2) the rate, nibble(1) the size and nibble(1) the type.
     *
     * @param bits number of bits to read
     * @return the bits as an unsigned value
     */
    public int nibble(int bits) {
        remaining -= bits;
        return (value >> remaining) & ((1 << bits) - 1);
    }

    /**
     * Returns the bytes as lower case hexadecimal text, two digits each.
     *
     * @param bytes bytes
     * @return hex text
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

}
