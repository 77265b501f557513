package com.veldano.webrtc.websocket.listener;

import com.veldano.webrtc.RTCConnection;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;

import org.red5.net.websocket.WebSocketConnection;
import org.red5.server.api.IConnection.Encoding;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IScope;
import org.red5.server.exception.ClientRejectedException;
import org.red5.server.util.ScopeUtils;
import org.springframework.context.ApplicationContext;

/**
 * The JSON listener with the licence gate passed: a connection is created as onWSConnect creates it once
 * createProConnection has handed one out; everything else is the listener's own code.
 */
public class ListenerBehindGate extends JSONDataListener {

    private final IScope scope;

    private boolean serviceListenerAdded;

    public ListenerBehindGate(ApplicationContext context) throws Exception {
        setApplicationContext(context);
        afterPropertiesSet();
        scope = (IScope) context.getBean("web.scope");
        // what onWSConnect looks up before the gate
        Field service = JSONDataListener.class.getDeclaredField("sessionService");
        service.setAccessible(true);
        service.set(this, scope.getServiceHandler("service.session"));
    }

    @Override
    public void onWSConnect(WebSocketConnection conn) {
        if (!serviceListenerAdded) {
            serviceListenerAdded = true;
            conn.getSession().getService().addListener(new SessionEventListener(this));
        }
        Map<String, Object> headers = conn.getHeaders();
        String path = conn.getPath();
        IScope appScope = ScopeUtils.resolveScope(scope, path);
        if (appScope == null && scope.createChildScope(path.substring(scope.getName().length() + 2))) {
            appScope = scope.getScope(path.substring(scope.getName().length() + 2));
        }
        Map<String, Object> params = conn.getQuerystringParameters();
        String peerId = Long.toHexString(conn.getId());
        Object[] args = new Object[params == null ? 0 : params.size()];
        int i = 0;
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey().replaceFirst("^[?&]", "");
                if ("id".equals(key)) {
                    peerId = peerId + "-" + entry.getValue();
                }
                args[i++] = key + '=' + entry.getValue();
            }
        }
        RTCConnection rconn = new RTCConnection();
        Red5.setConnectionLocal(rconn);
        rconn.setAttribute(RTCConnection.ConnectionAttributeKey.PEER_ID, peerId);
        rconn.setUserAgent(String.valueOf(headers.get("User-Agent")));
        InetSocketAddress remote = (InetSocketAddress) conn.getSession().getRemoteAddress();
        rconn.setHost(conn.getHost());
        rconn.setPath(path);
        rconn.setRemoteAddress(remote.getAddress().getHostAddress());
        rconn.setRemotePort(remote.getPort());
        rconn.setSignalChannel(conn);
        if (params != null) {
            headers.putAll(params);
        }
        headers.put("objectEncoding", Encoding.WEBSOCKET);
        rconn.setup(conn.getHost(), path, headers);
        rconn.doInit(peerId, appScope, args);
        conn.getSession().setAttribute(RTCConnection.ConnectionAttributeKey.CONNECTION_TAG, rconn);
        try {
            if (rconn.connect()) {
                rconn.writeMessage("{\"data\":{\"type\":\"status\",\"code\":\"NetConnection.Connect.Success\"}}");
            } else {
                rconn.writeMessage("{\"data\":{\"type\":\"error\",\"code\":\"NetConnection.Connect.Failed\"}}");
                rconn.close("App adapter connection failed");
            }
        } catch (ClientRejectedException e) {
            rconn.writeMessage("{\"data\":{\"type\":\"error\",\"code\":\"NetConnection.Connect.Rejected\"}}");
            rconn.close("App adapter connection rejected");
        }
        Red5.setConnectionLocal(null);
    }
}
