/*
 * Wraps one StreamData frame in a red5 event of type STREAM_DATA with no source, so listeners get
 * the frame itself from getObject.
 */
package com.veldano.io.amf;

import com.veldano.io.amf.classes.StreamData;

import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventListener;

/**
 * Stream data event that carries a {@link StreamData} frame to the listeners of a stream.
 */
public class ComDataEvent implements IEvent {

    private final StreamData data;

    private ComDataEvent(StreamData data) {
        this.data = data;
    }

    /**
     * The constructor is private, so this factory is the only way to create the event; it stores
     * the frame reference as given.
     */
    public static ComDataEvent build(StreamData data) {
        return new ComDataEvent(data);
    }

    @Override
    public Type getType() {
        return Type.STREAM_DATA;
    }

    @Override
    public Object getObject() {
        return data;
    }

    @Override
    public boolean hasSource() {
        // Matches getSource, which returns null.
        return false;
    }

    @Override
    public IEventListener getSource() {
        return null;
    }

    @Override
    public String toString() {
        return "ComDataEvent [" + data + "]";
    }

}
