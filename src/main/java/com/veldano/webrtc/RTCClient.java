/*
 * Adds nothing to Client; the constructor passes id and registry through.
 */
package com.veldano.webrtc;

import org.red5.server.Client;
import org.red5.server.ClientRegistry;

public class RTCClient extends Client {

    public RTCClient(String id, ClientRegistry registry) {
        super(id, registry);
    }

}
