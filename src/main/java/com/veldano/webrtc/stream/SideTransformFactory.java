package com.veldano.webrtc.stream;

import com.veldano.cluster.streams.ProvisionIndex;
import com.veldano.override.ISideStream;
import com.veldano.override.ProStream;
import com.veldano.override.internal.ProvisionResolverService;
import com.veldano.override.internal.SideStreamFactory;

import java.util.Iterator;

import org.red5.server.api.scope.IScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for side tranforms. Build if provisions are not needed
 *
 */
public class SideTransformFactory implements SideStreamFactory {

    // get a reference to the logger
    private static Logger log = LoggerFactory.getLogger(SideTransformFactory.class);

    /**
     * The parent argument is not used in building the stream.
     */
    @Override
    public ISideStream create(IScope scope, String streamName, ProStream parent) throws Exception {
        log.debug("create - stream: {} prostream: {} parent: {}", streamName, parent, scope);
        // check our provision state
        if (ProvisionResolverService.INSTANCE.isStrictModeling()) {
            // look up providers until one resolves a provision
            Iterator<?> iterator = ProvisionIndex.providers.iterator();
            // In strict mode, providers are asked in order until one resolves. The result is
            // discarded and null is returned either way.
            while (iterator.hasNext()) {
                if (((ProvisionIndex) iterator.next()).resolveProvision(scope.getContextPath(), streamName) != null) {
                    break;
                }
            }
            // strict modeling never builds a transform here
            return null;
        }
        // Outside strict mode a transformer is always built for the stream name.
        return new FlashToRTCTransformerStream(scope, streamName);
    }

}
