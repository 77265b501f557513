package com.veldano.webrtc.util;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * Returns the bytes that hexadecimal text holds, two digits a byte.
     *
     * @param hex hex text of even length
     * @return bytes
     */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd length of hex text: " + hex.length());
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

}
