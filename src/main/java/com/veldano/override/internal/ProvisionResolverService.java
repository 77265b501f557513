package com.veldano.override.internal;

/**
 * Says whether side streams come only from provisions (strict modeling) or are built for any stream.
 */
public class ProvisionResolverService {

    public static final ProvisionResolverService INSTANCE = new ProvisionResolverService();

    private volatile boolean strictModeling;

    public boolean isStrictModeling() {
        return strictModeling;
    }

    public void setStrictModeling(boolean strictModeling) {
        this.strictModeling = strictModeling;
    }

}
