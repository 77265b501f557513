/*
 * Reacts to Red5 scope lifecycle events for the plugin. When a scope is created, application
 * scopes get application services and room scopes get room services from the plugin; other scope
 * types are only logged. When a scope is removed, any session service registered on it is stopped.
 * For an application scope, the session service handler is also unregistered, and the WebSocket
 * plugin's scope manager for that scope is removed and stopped.
 */
package com.veldano.webrtc.plugin;

import com.veldano.webrtc.service.IRTCSessionService;

import org.red5.net.websocket.WebSocketPlugin;
import org.red5.net.websocket.WebSocketScopeManager;
import org.red5.server.api.listeners.IScopeListener;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.plugin.PluginRegistry;

class WebRTCScopeListener implements IScopeListener {

        final WebRTCPlugin plugin;

        WebRTCScopeListener(WebRTCPlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public void notifyScopeCreated(IScope scope) {
            WebRTCPlugin.log.debug("Scope created: {}", scope);
            if (scope.getType() == ScopeType.APPLICATION) {
                WebRTCPlugin.log.debug("Adding services to application scope: {}", scope);
                plugin.addApplicationServices(scope);
            } else if (scope.getType() == ScopeType.ROOM) {
                plugin.addRoomServices(scope);
            }
        }

        @Override
        public void notifyScopeRemoved(IScope scope) {
            WebRTCPlugin.log.trace("Scope removed: {}", scope);
            // the session service of an application or room stops with its scope
            if (scope.getServiceHandler(IRTCSessionService.SERVICE_NAME) instanceof IRTCSessionService service) {
                service.stop();
            }
            if (scope.getType() == ScopeType.APPLICATION) {
                // This runs after the lookup above, so the service is stopped while it can still
                // be found under SERVICE_NAME.
                scope.unregisterServiceHandler(IRTCSessionService.SERVICE_NAME);
                // grab the plugin and tell it to remove the scope manager
                WebSocketPlugin wsPlugin = (WebSocketPlugin) PluginRegistry.getPlugin("WebSocketPlugin");
                // The null check covers a scope for which the WebSocket plugin holds no manager.
                WebSocketScopeManager manager = wsPlugin.removeManager(scope);
                if (manager != null) {
                    manager.stop();
                }
            }
        }

    }
