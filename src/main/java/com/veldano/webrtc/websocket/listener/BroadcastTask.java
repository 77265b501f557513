/*
 * Sends a text message from one RTCConnection to every other client connection in its scope, then
 * tells the sender how many copies went out. RTCConnection peers get the raw string. Any other
 * client gets it as an AMF-encoded onMetaData notify, with the message under a "data" key, written
 * to output stream 1. The count goes back to the sender as a NetStream.Broadcast.SendCompleted
 * status JSON.
 */
package com.veldano.webrtc.websocket.listener;

import com.veldano.webrtc.RTCConnection;

import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.amf.Output;
import org.red5.io.utils.ObjectMap;
import org.red5.server.api.IConnection;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.message.Header;

/**
 * Task that broadcasts a message to the other client connections of the sender's scope.
 */
class BroadcastTask implements Runnable {

    final RTCConnection connection;

    final String message;

    final long timestamp;

    final JSONDataListener dataListener;

    BroadcastTask(JSONDataListener dataListener, RTCConnection connection, String message,
            long timestamp) {
        this.dataListener = dataListener;
        this.connection = connection;
        this.message = message;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        // Counts recipients of both kinds; a scope holding only the sender reports "Sent 0
        // broadcast messages".
        int cnt = 0;
        // get all client connections and broadcast the message
        for (IConnection client : connection.getScope().getClientConnections()) {
            // Skips the sender, so it never receives its own broadcast.
            if (!connection.equals(client)) {
                if (client instanceof RTCConnection) {
                    ((RTCConnection) client).writeMessage(message);
                } else {
                    // send as RTMP notify packet so other consumers can see it
                    IoBuffer buf = IoBuffer.allocate(16).setAutoExpand(true);
                    // The AMF body is the event name string followed by a map holding the message,
                    // matching the action name set on the notify.
                    Map<Object, Object> props = new ObjectMap<>();
                    props.put("data", message);
                    Output out = new Output(buf);
                    out.writeString("onMetaData");
                    out.writeMap(props);
                    // Flipping sets the limit to the bytes written and the position to 0, so the
                    // notify reads exactly the encoded body and not the empty space after it.
                    out.buf().flip();
                    Notify notify = new Notify(out.buf());
                    notify.setAction("onMetaData");
                    notify.setHeader(new Header());
                    // the RTMP AMF0 data message type
                    notify.getHeader().setDataType(Notify.TYPE_STREAM_METADATA);
                    notify.getHeader().setStreamId(1);
                    // The stored timestamp divided by 1000 and cut to int, e.g. 5000 gives 5 and
                    // 5999 also gives 5.
                    notify.setTimestamp((int) (timestamp / 1000));
                    ((RTMPConnection) client).createOutputStream(1).getData().write(notify);
                }
                cnt++;
            }
        }
        // send complete msg to sender
        connection.writeMessage(String.format(
                "{\"data\":{\"type\":\"status\",\"code\":\"NetStream.Broadcast.SendCompleted\",\"description\":\"Sent %s broadcast messages\"}}",
                cnt));
    }
}
