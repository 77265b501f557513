package com.veldano.server.stream.util;

/**
 * Turns the 32-bit RTP timestamps of one stream into milliseconds since its first timestamp,
 * across wrap-arounds; a timestamp older than the previous one gives an earlier time.
 */
public class TimeStream2 {

    private final long clockRate;

    private long lastTimestamp = -1;

    /** Clock ticks since the first timestamp, up to the last one. */
    private long elapsed;

    /**
     * @param clockRate RTP clock rate in Hz
     */
    public TimeStream2(long clockRate) {
        this.clockRate = clockRate;
    }

    /**
     * Returns the time of an RTP timestamp in milliseconds from the first timestamp seen.
     *
     * @param timestamp RTP timestamp (unsigned 32 bits)
     * @return milliseconds
     */
    public long deltaScaled(long timestamp) {
        if (lastTimestamp >= 0) {
            // signed 32-bit difference, so a wrap-around counts as a small step forward
            elapsed += (int) (timestamp - lastTimestamp);
        }
        lastTimestamp = timestamp;
        return elapsed * 1000 / clockRate;
    }

}
