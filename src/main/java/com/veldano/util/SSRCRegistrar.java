package com.veldano.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Hands out random local SSRCs that no other stream of this server holds.
 */
public class SSRCRegistrar {

    private static final Set<Integer> inUse = ConcurrentHashMap.newKeySet();

    /**
     * Returns a new non-zero SSRC and registers it.
     *
     * @return SSRC
     */
    public static int generateSSRC() {
        int ssrc;
        do {
            ssrc = ThreadLocalRandom.current().nextInt();
        } while (ssrc == 0 || !inUse.add(ssrc));
        return ssrc;
    }

    /**
     * Releases an SSRC, so that it may be handed out again.
     *
     * @param ssrc SSRC
     */
    public static void eject(int ssrc) {
        inUse.remove(ssrc);
    }

}
