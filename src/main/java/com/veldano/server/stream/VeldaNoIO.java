package com.veldano.server.stream;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.amf.Input;
import org.red5.io.amf.Output;
import org.red5.io.object.Deserializer;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;

/**
 * Reads and writes stream data events: AMF0 metadata notifications and copies of media events.
 */
public class VeldaNoIO {

    /**
     * Returns the properties of a data event such as onMetaData (an action name, optionally after
     * "@setDataFrame", then an object or mixed array) from the start of its buffer, leaving the
     * buffer as it is.
     *
     * @param notify data event, may be null
     * @return a new, mutable map: empty when there is no event or no properties
     */
    public static Map<String, Object> parseMetaData(Notify notify) {
        Map<String, Object> props = new HashMap<>();
        if (notify != null && notify.getData() != null) {
            IoBuffer buf = notify.getData().asReadOnlyBuffer().rewind();
            Input input = new Input(buf);
            Object value = Deserializer.deserialize(input, Object.class);
            if ("@setDataFrame".equals(value)) {
                Deserializer.deserialize(input, Object.class);
            }
            if (buf.hasRemaining()) {
                value = Deserializer.deserialize(input, Object.class);
                if (value instanceof Map) {
                    ((Map<?, ?>) value).forEach((k, v) -> props.put(String.valueOf(k), v));
                }
            }
        }
        return props;
    }

    /**
     * Returns a stream data event that players and recorders take as the given action with the
     * given properties, in the form Red5 stores a published onMetaData.
     *
     * @param action action name, e.g. "onMetaData"
     * @param props properties
     * @return data event
     */
    @SuppressWarnings("unchecked")
    public static Notify createNotify(String action, Map<String, Object> props) {
        IoBuffer buf = IoBuffer.allocate(256);
        buf.setAutoExpand(true);
        Output out = new Output(buf);
        out.writeString(action);
        out.writeMap((Map<Object, Object>) (Map<?, ?>) props);
        buf.flip();
        return new Notify(buf, action);
    }

    /**
     * Returns an independent copy of an audio, video or data event: its own copy of the whole data
     * buffer (as Red5 copies events), with the timestamp, source type and header of the original.
     *
     * @param event event
     * @return copy
     */
    public static IRTMPEvent copy(IRTMPEvent event) {
        IRTMPEvent copy;
        if (event instanceof AudioData) {
            copy = new AudioData(copyOf(((AudioData) event).getData()));
        } else if (event instanceof VideoData) {
            copy = new VideoData(copyOf(((VideoData) event).getData()));
        } else if (event instanceof Notify) {
            copy = new Notify(copyOf(((Notify) event).getData()), ((Notify) event).getAction());
        } else {
            throw new IllegalArgumentException("Cannot copy " + event);
        }
        copy.setTimestamp(event.getTimestamp());
        copy.setSourceType(event.getSourceType());
        if (event.getHeader() != null) {
            copy.setHeader(event.getHeader().clone());
        }
        return copy;
    }

    private static IoBuffer copyOf(IoBuffer data) {
        if (data == null) {
            return IoBuffer.allocate(0);
        }
        IoBuffer src = data.asReadOnlyBuffer().rewind();
        byte[] bytes = new byte[src.remaining()];
        src.get(bytes);
        return IoBuffer.wrap(bytes);
    }

}
