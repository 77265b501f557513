package com.veldano.override.internal;

import com.veldano.override.ISideStream;
import com.veldano.override.ProStream;

import org.red5.server.api.scope.IScope;

/**
 * Builds the side streams of {@link ProStream}s; the one registered with {@link #register} serves every stream.
 */
public interface SideStreamFactory {

    /**
     * @return the side stream, or null when none is to be built for the stream
     */
    ISideStream create(IScope scope, String streamName, ProStream parent) throws Exception;

    /**
     * Registers the factory that builds the side streams of every ProStream; null removes it.
     */
    static void register(SideStreamFactory factory) {
        Holder.factory = factory;
    }

    /**
     * @return the registered factory, or null
     */
    static SideStreamFactory registered() {
        return Holder.factory;
    }

    /**
     * Keeps the registered factory.
     */
    final class Holder {

        private static volatile SideStreamFactory factory;

        private Holder() {
        }

    }

}
