package com.veldano.server.stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.amf.Output;
import org.red5.io.utils.ObjectMap;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.Notify;
import org.junit.jupiter.api.Test;

public class VeldaNoIOTest {

    @Test
    public void metaDataBothWays() {
        ObjectMap<String, Object> props = new ObjectMap<>();
        props.put("type", "rtc");
        props.put("videoBR", 500);
        props.put(StreamingMode.MODE, StreamingMode.MODE_AV);
        Notify notify = VeldaNoIO.createNotify("onMetaData", props);
        assertEquals("onMetaData", notify.getAction());
        assertEquals(Notify.TYPE_STREAM_METADATA, notify.getDataType());
        Map<String, Object> parsed = VeldaNoIO.parseMetaData(notify);
        assertEquals(3, parsed.size());
        assertEquals("rtc", parsed.get("type"));
        assertEquals(500, ((Number) parsed.get("videoBR")).intValue());
        assertEquals("Video/Audio", parsed.get(StreamingMode.MODE));
        // the event's data is left for players, and the result may be changed
        assertEquals(parsed, VeldaNoIO.parseMetaData(notify));
        parsed.put(StreamingMode.MODE, StreamingMode.MODE_A);
        // no metadata yet
        Map<String, Object> none = VeldaNoIO.parseMetaData(null);
        assertTrue(none.isEmpty());
        none.put(StreamingMode.MODE, StreamingMode.MODE_Empty);
    }

    @Test
    public void setDataFrameMetaData() {
        IoBuffer buf = IoBuffer.allocate(64).setAutoExpand(true);
        Output out = new Output(buf);
        out.writeString("@setDataFrame");
        out.writeString("onMetaData");
        ObjectMap<Object, Object> props = new ObjectMap<>();
        props.put("width", 640.0);
        out.writeMap(props);
        buf.flip();
        assertEquals(640.0, VeldaNoIO.parseMetaData(new Notify(buf, "@setDataFrame")).get("width"));
    }

    @Test
    public void copyIsIndependent() {
        AudioData audio = new AudioData(IoBuffer.wrap(new byte[] { (byte) 0xaf, 1, 2, 3 }));
        audio.setTimestamp(1234);
        AudioData copy = (AudioData) VeldaNoIO.copy(audio);
        assertNotSame(audio.getData(), copy.getData());
        audio.getData().put(2, (byte) 9);
        assertEquals(1234, copy.getTimestamp());
        assertEquals(10, copy.getCodecId());
        byte[] bytes = new byte[4];
        copy.getData().get(bytes);
        assertArrayEquals(new byte[] { (byte) 0xaf, 1, 2, 3 }, bytes);
    }

}
