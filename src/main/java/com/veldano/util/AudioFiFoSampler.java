package com.veldano.util;

import java.util.Arrays;

/**
 * First-in first-out store of PCM bytes that hands them out again in chunks of a fixed size.
 */
public class AudioFiFoSampler {

    private byte[] data = new byte[8192];

    private int length;

    /**
     * Appends bytes.
     *
     * @param bytes PCM bytes
     * @return bytes now stored
     */
    public synchronized int put(byte[] bytes) {
        if (length + bytes.length > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, length + bytes.length));
        }
        System.arraycopy(bytes, 0, data, length, bytes.length);
        length += bytes.length;
        return length;
    }

    /**
     * Takes the oldest bytes.
     *
     * @param size bytes wanted
     * @return that many bytes, or null while fewer are stored
     */
    public synchronized byte[] get(int size) {
        if (length < size) {
            return null;
        }
        byte[] chunk = Arrays.copyOf(data, size);
        System.arraycopy(data, size, data, 0, length - size);
        length -= size;
        return chunk;
    }

}
