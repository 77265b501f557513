package com.veldano.cluster.streams;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Looks up the provision of a stream. Providers are added to {@link #providers} by a stream manager; with none, no
 * stream has a provision.
 */
public interface ProvisionIndex {

    /**
     * The registered providers, asked in order.
     */
    List<ProvisionIndex> providers = new CopyOnWriteArrayList<>();

    /**
     * @return the provision of the stream, or null when this provider has none
     */
    Provision resolveProvision(String contextPath, String streamName);

}
