package com.veldano.override.internal;

import com.veldano.override.ISideStream;
import com.veldano.override.ProStream;

import org.red5.server.api.scope.IScope;

/**
 * Builds the side stream of a {@link ProStream}; registered with {@link ProStream#registerSideStreamFactory}.
 */
public interface SideStreamFactory {

    /**
     * @return the side stream, or null when none is to be built for the stream
     */
    ISideStream create(IScope scope, String streamName, ProStream parent) throws Exception;

}
