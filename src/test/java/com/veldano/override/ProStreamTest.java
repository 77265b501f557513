package com.veldano.override;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.override.internal.SideStreamFactory;
import com.veldano.webrtc.stream.RTCBroadcastStream;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventListener;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamPacket;

class ProStreamTest {

    /** Side stream that records the calls of its parent. */
    static class RecordingSideStream implements ISideStream, IEventListener {

        final List<String> calls = new ArrayList<>();

        @Override
        public boolean onAttach(ProStream proStream) {
            calls.add("attach");
            proStream.getReceiver().addEventListener(this);
            return true;
        }

        @Override
        public void onActivate() {
            calls.add("activate");
        }

        @Override
        public void onDeactivate() {
            calls.add("deactivate");
        }

        @Override
        public void onRemove() {
            calls.add("remove");
        }

        @Override
        public void onAddSubscriber(ISideStreamSubscriber subscriber) {
        }

        @Override
        public void onRemoveSubscriber(ISideStreamSubscriber subscriber) {
        }

        @Override
        public void cueSubscriber(RTCBroadcastStream subscriber) {
        }

        @Override
        public void onRecord(String streamName, boolean doRecord) {
            calls.add("record " + doRecord);
        }

        @Override
        public void packetReceived(IBroadcastStream stream, IStreamPacket packet) {
        }

        @Override
        public void notifyEvent(IEvent event) {
            calls.add("event " + event.getObject());
        }
    }

    private final List<RecordingSideStream> created = new ArrayList<>();

    private ProStream stream;

    @BeforeEach
    void setUp() {
        SideStreamFactory.register((scope, name, parent) -> {
            RecordingSideStream sideStream = new RecordingSideStream();
            created.add(sideStream);
            return sideStream;
        });
        stream = new ProStream();
        stream.setRegisterJMX(false);
        stream.setPublishedName("cam");
    }

    @AfterEach
    void tearDown() {
        SideStreamFactory.register(null);
    }

    @Test
    void sideStreamIsCreatedOncePerIdAndRemovedWithItsStream() {
        ISideStream first = stream.getSideStream("rtc//live/cam");
        assertSame(first, stream.getSideStream("rtc//live/cam"));
        assertNotSame(first, stream.getSideStream("rtc//other/cam"));
        assertEquals(2, created.size());
        // stream data that reaches the stream from elsewhere goes to the side stream
        stream.dispatchEvent(new IEvent() {

            public Type getType() {
                return Type.STREAM_DATA;
            }

            public Object getObject() {
                return "data";
            }

            public boolean hasSource() {
                return false;
            }

            public IEventListener getSource() {
                return null;
            }
        });
        stream.close();
        assertEquals(List.of("attach", "event data", "deactivate", "remove"), created.get(0).calls);
        assertTrue(created.get(1).calls.contains("remove"));
        assertNull(stream.getSideStream("rtc//live/cam"));
        assertEquals(2, created.size());
    }

}
