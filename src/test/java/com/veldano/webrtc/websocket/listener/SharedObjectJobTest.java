package com.veldano.webrtc.websocket.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.webrtc.EmbeddedRed5;
import com.veldano.webrtc.WsClient;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.red5.client.net.rtmp.RTMPClient;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IAttributeStore;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.so.IClientSharedObject;
import org.red5.server.api.so.ISharedObject;
import org.red5.server.api.so.ISharedObjectBase;
import org.red5.server.api.so.ISharedObjectListener;
import org.red5.server.api.so.ISharedObjectSecurity;

/**
 * Shared objects of the live application over the websocket, with two clients behind the licence gate and an RTMP
 * client on the same shared object.
 */
class SharedObjectJobTest {

    @AfterEach
    void atGate() throws Exception {
        EmbeddedRed5.behindGate(false);
    }

    @Test
    void twoClientsShareAnObject() throws Exception {
        IScope live = EmbeddedRed5.start();
        EmbeddedRed5.behindGate(true);
        WsClient a = WsClient.connect(WsClient.LIVE + "?id=a");
        a.expect("NetConnection.Connect.Success", 10);
        // no connect before GetRemote
        a.send("{\"sharedObjectConnect\":{\"name\":\"chat\"}}");
        a.expect("\"SharedObject.Connect.Fail\"", 10);
        a.send("{\"sharedObjectGetRemote\":{\"name\":\"chat\"}}");
        a.expect("\"SharedObject.GetRemote.Success\"", 10);
        a.send("{\"sharedObjectConnect\":{\"name\":\"chat\"}}");
        // the whole state, then the status
        a.expect("\"attributes\":{}", 10);
        a.expect("\"SharedObject.Connect.Success\"", 10);
        assertTrue(((MultiThreadedApplicationAdapter) live.getHandler()).hasSharedObject(live, "chat"));
        // a security handler judges the shared object that a client connects to
        ISharedObjectSecurity locked = new ISharedObjectSecurity() {
            public boolean isCreationAllowed(IScope scope, String name, boolean persistent) { return true; }
            public boolean isConnectionAllowed(ISharedObject so) { return !"locked".equals(so.getName()); }
            public boolean isWriteAllowed(ISharedObject so, String key, Object value) { return true; }
            public boolean isDeleteAllowed(ISharedObject so, String key) { return true; }
            public boolean isSendAllowed(ISharedObject so, String method, java.util.List<?> params) { return true; }
        };
        ((MultiThreadedApplicationAdapter) live.getHandler()).registerSharedObjectSecurity(locked);
        a.send("{\"sharedObjectGetRemote\":{\"name\":\"locked\"}}");
        a.expect("\"SharedObject.GetRemote.Success\"", 10);
        a.send("{\"sharedObjectConnect\":{\"name\":\"locked\"}}");
        a.expect("\"SharedObject.Connect.Fail\"", 10);
        ((MultiThreadedApplicationAdapter) live.getHandler()).unregisterSharedObjectSecurity(locked);
        WsClient b = WsClient.connect(WsClient.LIVE + "?id=b");
        b.expect("NetConnection.Connect.Success", 10);
        b.send("{\"sharedObjectGetRemote\":{\"name\":\"chat\"}}");
        b.expect("\"SharedObject.GetRemote.Success\"", 10);
        b.send("{\"sharedObjectConnect\":{\"name\":\"chat\"}}");
        b.expect("\"SharedObject.Connect.Success\"", 10);
        // an RTMP client on the same shared object
        CompletableFuture<Object> rtmpTopic = new CompletableFuture<>();
        RTMPClient rtmp = new RTMPClient();
        CompletableFuture<Object> rtmpConnected = new CompletableFuture<>();
        rtmp.connect("127.0.0.1", Integer.getInteger("rtmp.port", 1935), "live", call -> rtmpConnected.complete(call.getResult()));
        rtmpConnected.get(10, TimeUnit.SECONDS);
        IClientSharedObject so = rtmp.getSharedObject("chat", false);
        so.addSharedObjectListener(new Listener() {
            @Override
            public void onSharedObjectUpdate(ISharedObjectBase so, String key, Object value) {
                if ("topic".equals(key)) {
                    rtmpTopic.complete(value);
                }
            }
        });
        so.connect(rtmp.getConnection());

        a.send("{\"sharedObjectSetProperty\":{\"name\":\"chat\",\"key\":\"topic\",\"value\":\"hello\"}}");
        a.expect("\"SharedObject.SetProperty.Success\"", 10);
        String sync = b.expect("\"key\":\"topic\"", 10);
        assertTrue(sync.contains("\"type\":\"sharedObject\"") && sync.contains("\"name\":\"chat\"") && sync.contains("\"value\":\"hello\""), sync);
        assertEquals("hello", rtmpTopic.get(10, TimeUnit.SECONDS));

        a.send("{\"sharedObjectSend\":{\"name\":\"chat\",\"method\":\"onMessage\",\"params\":[\"hi\"]}}");
        String call = b.expect("\"send_message\"", 10);
        assertTrue(call.contains("\"key\":\"onMessage\"") && call.contains("\"value\":[\"hi\"]"), call);

        a.send("{\"sharedObjectClose\":{\"name\":\"chat\"}}");
        a.expect("\"SharedObject.Close.Success\"", 10);
        b.send("{\"sharedObjectSetProperty\":{\"name\":\"chat\",\"key\":\"topic\",\"value\":\"later\"}}");
        b.expect("\"value\":\"later\"", 10);
        assertFalse(a.receives("later", 1000));
        a.send("{\"sharedObjectClose\":{\"name\":\"chat\"}}");
        a.expect("\"SharedObject.Close.Fail\"", 10);
        rtmp.disconnect();
        a.close();
        b.close();
    }

    /** Shared object callbacks that do nothing but the one a test overrides. */
    private abstract static class Listener implements ISharedObjectListener {

        public void onSharedObjectConnect(ISharedObjectBase so) {
        }

        public void onSharedObjectDisconnect(ISharedObjectBase so) {
        }

        public void onSharedObjectUpdate(ISharedObjectBase so, String key, Object value) {
        }

        public void onSharedObjectUpdate(ISharedObjectBase so, IAttributeStore values) {
        }

        public void onSharedObjectUpdate(ISharedObjectBase so, java.util.Map<String, Object> values) {
        }

        public void onSharedObjectDelete(ISharedObjectBase so, String key) {
        }

        public void onSharedObjectClear(ISharedObjectBase so) {
        }

        public void onSharedObjectSend(ISharedObjectBase so, String method, java.util.List<?> params) {
        }
    }
}
