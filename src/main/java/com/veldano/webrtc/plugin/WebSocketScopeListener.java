/*
 * Hooks WebSocket scope creation to the plugin's service setup. When the WebSocket scope already
 * carries a Red5 scope, application or room services are added according to its type. Otherwise
 * the application scope is looked up by the name taken from the WebSocket path. A room path copies
 * the listeners of the application's WebSocket scope, then resolves or creates the room scope
 * beneath the application and adds room services to it, while any other path adds application
 * services.
 */
package com.veldano.webrtc.plugin;

import com.veldano.webrtc.util.WebSocketUtils;

import org.red5.net.websocket.WebSocketPlugin;
import org.red5.net.websocket.WebSocketScope;
import org.red5.net.websocket.listener.IWebSocketScopeListener;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.plugin.PluginRegistry;
import org.red5.server.util.ScopeUtils;

class WebSocketScopeListener implements IWebSocketScopeListener {

        final WebRTCPlugin plugin;

        WebSocketScopeListener(WebRTCPlugin plugin) {
            this.plugin = plugin;
        }

        public void scopeCreated(WebSocketScope scope) {
            WebRTCPlugin.log.info("Websocket scope created for path: {}", scope.getPath());
            IScope redScope = scope.getScope();
            if (redScope != null) {
                // Only APPLICATION and ROOM are handled; any other scope type gets no services.
                switch (redScope.getType()) {
                    case APPLICATION:
                        plugin.addApplicationServices(redScope);
                        break;
                    case ROOM:
                        plugin.addRoomServices(redScope);
                        break;
                }
            } else {
                // no scope attached, resolve it from the websocket path
                String appName = WebSocketUtils.getAppName(scope);
                WebRTCPlugin.log.debug("Setting up websockets for app: {}", appName);
                IScope appScope = (IScope) plugin.globalScope.getBasicScope(ScopeType.APPLICATION, appName);
                if (WebSocketUtils.isRoomPath(scope)) {
                    // the room's clients are served by the listeners of its application's websocket scope
                    ((WebSocketPlugin) PluginRegistry.getPlugin("WebSocketPlugin")).getManager(scope.getPath()).getScope('/' + appName).getListeners().forEach(scope::addListener);
                    String roomPath = WebSocketUtils.removeAppName(scope);
                    // The room path is resolved relative to the application scope, after the
                    // application name has been stripped from the WebSocket path.
                    IScope rscope = ScopeUtils.resolveScope(appScope, roomPath);
                    if (rscope != null) {
                        WebRTCPlugin.log.trace("Found room scope: {}", rscope);
                        // create services for room scope
                        plugin.addRoomServices(rscope);
                    } else {
                        // create impromptu room scope
                        WebRTCPlugin.log.trace("Creating room scope in: {} for: {}", appScope, scope);
                        // If createChildScope returns false, rscope stays null and the failure is
                        // logged below.
                        if (appScope.createChildScope(roomPath)) {
                            rscope = ScopeUtils.resolveScope(appScope, scope.getPath());
                            if (rscope != null) {
                                WebRTCPlugin.log.trace("Created room scope: {}", rscope);
                                plugin.addRoomServices(rscope);
                            } else {
                                rscope = null;
                            }
                        }
                    }
                    // rscope is null here both when child creation fails and when the newly
                    // created scope cannot be resolved.
                    if (rscope == null) {
                        WebRTCPlugin.log.debug("Scope creation failed for path: {}", scope.getPath());
                    }
                } else {
                    // add services to the application scope
                    plugin.addApplicationServices(appScope);
                }

            }
        }

    }
