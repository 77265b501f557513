/*
 * Stand-in for the maker's licence server, which cannot be had. It grants no connection: every
 * request is refused.
 */
package com.veldano.server.license;

/**
 * Stand-in for the licence server's connection grant.
 */
public final class LicenseServer {

    private LicenseServer() {
    }

    /**
     * Asks whether the licence allows the given number of active connections; always refused.
     */
    public static boolean grantConnections(int activeConnections) {
        return false;
    }

}
