/*
 * Starts the embedded server and checks three things: the plug-in is registered under its name,
 * the live scope's handler serves the RTC session service, and websockets on that scope have
 * JSONDataListener as their first listener. A second test builds a bare websocket scope with path
 * "/" and checks the application name derived from it.
 */
package com.veldano.webrtc.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.webrtc.EmbeddedRed5;
import com.veldano.webrtc.service.IRTCSessionService;
import com.veldano.webrtc.service.RTCSessionService;
import com.veldano.webrtc.util.WebSocketUtils;
import com.veldano.webrtc.websocket.listener.JSONDataListener;

import org.junit.jupiter.api.Test;
import org.red5.net.websocket.WebSocketPlugin;
import org.red5.net.websocket.WebSocketScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.plugin.PluginRegistry;

class WebRTCPluginTest {

    @Test
    void pluginStartsAndServesTheLiveApplication() throws Exception {
        IScope live = EmbeddedRed5.start();
        assertTrue(PluginRegistry.getPlugin("VeldaNo-Web-RTC") instanceof WebRTCPlugin);
        assertTrue(live.getServiceHandler(IRTCSessionService.SERVICE_NAME) instanceof RTCSessionService);
        // websockets are enabled for the application, with the project's listener on its scope
        WebSocketPlugin ws = (WebSocketPlugin) PluginRegistry.getPlugin("WebSocketPlugin");
        assertNotNull(ws.getManager(live));
        // Only the first listener of the /live websocket scope is checked, so this assertion
        // depends on listener order.
        assertTrue(ws.getManager(live).getScope("/live").getListeners().iterator().next() instanceof JSONDataListener);
    }

    @Test
    void theRootWebsocketPathHasAnEmptyApplicationName() {
        // A bare scope is enough here, so this case needs no running server.
        WebSocketScope root = new WebSocketScope();
        root.setPath("/");
        assertEquals("", WebSocketUtils.getAppName(root));
    }
}
