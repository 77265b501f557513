package com.veldano.override;

import com.veldano.media.SourceType;
import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.override.internal.SideStreamFactory;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventDispatcher;
import org.red5.server.api.event.IEventListener;
import org.red5.server.messaging.AbstractPipe;
import org.red5.server.messaging.IConsumer;
import org.red5.server.messaging.InMemoryPushPushPipe;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.stream.ClientBroadcastStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The live stream of the server, for RTMP and WebRTC publishers alike. Besides the Red5 broadcast stream it knows its
 * source type and RTC codecs, and keeps side streams (one per id, built by the registered factory) that it attaches,
 * activates, tells of recording and removes with itself.
 */
public class ProStream extends ClientBroadcastStream {

    private static final Logger log = LoggerFactory.getLogger(ProStream.class);

    /**
     * Pipe and consumer that stand for side-stream subscribers in pipe connection events, so that they are counted.
     */
    public static final AbstractPipe NULL_SUBSCRIBER_PIPE = new InMemoryPushPushPipe();

    public static final IConsumer NULL_CONSUMER = (source, pipe, message) -> log.trace("Control message for side-stream subscribers: {}", message);

    private final ConcurrentMap<String, ISideStream> sideStreams = new ConcurrentHashMap<>();

    private final EventRelay receiver = new EventRelay();

    private final EventRelay broadcaster = new EventRelay();

    private SourceType sourceType;

    private RTPCodecEnum rtcAudioCodec = RTPCodecEnum.OPUS;

    private RTPCodecEnum rtcVideoCodec = RTPCodecEnum.H264_PMODE1;

    private long videoBytes;

    private long firstVideoTime;

    /**
     * Returns the side stream with the given id, building and attaching it on first use.
     *
     * @return the side stream, or null when the stream is closed, no factory is registered or none was built
     */
    public ISideStream getSideStream(String id) {
        if (closed.get()) {
            return null;
        }
        return sideStreams.computeIfAbsent(id, key -> {
            SideStreamFactory factory = SideStreamFactory.registered();
            if (factory == null) {
                log.warn("No side stream factory registered for {}", key);
                return null;
            }
            ISideStream sideStream = null;
            try {
                sideStream = factory.create(getScope(), getPublishedName(), this);
                if (sideStream != null && sideStream.onAttach(this)) {
                    log.debug("Side stream {} attached to {}", key, getPublishedName());
                    return sideStream;
                }
            } catch (Exception e) {
                log.warn("Exception attaching side stream {}", key, e);
            }
            if (sideStream != null) {
                // not attached: release what it took
                sideStream.onRemove();
            }
            return null;
        });
    }

    @Override
    public void startPublishing() {
        super.startPublishing();
        sideStreams.values().forEach(ISideStream::onActivate);
    }

    @Override
    public void saveAs(String name, boolean isAppend) throws IOException {
        super.saveAs(name, isAppend);
        sideStreams.values().forEach(sideStream -> sideStream.onRecord(name, true));
    }

    /**
     * Keeps the metadata for players that join later at time 0, as RTMP publishers send it: Red5 takes the time of the
     * first message it sends a live player as the start of the stream, and sends the decoder configurations at 0.
     */
    @Override
    public void setMetaData(Notify metaData) {
        metaData.setTimestamp(0);
        super.setMetaData(metaData);
    }

    @Override
    public void stopRecording() {
        // close() clears the recording listener's reference but keeps it: a stop after close records nothing more
        if (recordingListener != null && recordingListener.get() == null) {
            recordingListener = null;
        }
        boolean wasRecording = isRecording();
        super.stopRecording();
        if (wasRecording) {
            sideStreams.values().forEach(sideStream -> sideStream.onRecord(getPublishedName(), false));
        }
    }

    /**
     * Removes the side streams before Red5 drops the stream listeners.
     */
    @Override
    public void close() {
        sideStreams.forEach((id, sideStream) -> {
            sideStreams.remove(id);
            try {
                sideStream.onDeactivate();
                sideStream.onRemove();
            } catch (Exception e) {
                log.warn("Exception removing side stream {}", id, e);
            }
        });
        receiver.listeners.clear();
        super.close();
    }

    /**
     * Measures video for the average bitrate; events that are not RTMP packets go to the receiver's listeners.
     */
    @Override
    public void dispatchEvent(IEvent event) {
        if (event instanceof VideoData) {
            IoBuffer data = ((VideoData) event).getData();
            if (data != null) {
                if (firstVideoTime == 0L) {
                    firstVideoTime = System.currentTimeMillis();
                }
                videoBytes += data.limit();
            }
        } else if (!(event instanceof IRTMPEvent)) {
            receiver.dispatchEvent(event);
            return;
        }
        super.dispatchEvent(event);
    }

    /**
     * @return average video bitrate in bits per second since the first video packet
     */
    public double getAverageVideoBitrate() {
        long elapsed = System.currentTimeMillis() - firstVideoTime;
        return (firstVideoTime == 0L || elapsed <= 0L) ? 0d : videoBytes * 8000d / elapsed;
    }

    /**
     * The publish name Red5 set, or the published name for streams Red5 did not set one on (WebRTC publishers).
     */
    @Override
    public String getBroadcastStreamPublishName() {
        String name = super.getBroadcastStreamPublishName();
        return name != null ? name : getPublishedName();
    }

    /**
     * Dispatcher for stream data this stream sends to other servers' streams.
     */
    public EventRelay getBroadcaster() {
        return broadcaster;
    }

    /**
     * Dispatcher for stream data that reaches this stream from elsewhere.
     */
    public EventRelay getReceiver() {
        return receiver;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public RTPCodecEnum getRtcAudioCodec() {
        return rtcAudioCodec;
    }

    public void setRtcAudioCodec(RTPCodecEnum rtcAudioCodec) {
        this.rtcAudioCodec = rtcAudioCodec;
    }

    public RTPCodecEnum getRtcVideoCodec() {
        return rtcVideoCodec;
    }

    public void setRtcVideoCodec(RTPCodecEnum rtcVideoCodec) {
        this.rtcVideoCodec = rtcVideoCodec;
    }

    /**
     * Hands each event to the listeners added to it.
     */
    public static class EventRelay implements IEventDispatcher {

        private final Set<IEventListener> listeners = new CopyOnWriteArraySet<>();

        public void addEventListener(IEventListener listener) {
            listeners.add(listener);
        }

        public void removeEventListener(IEventListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void dispatchEvent(IEvent event) {
            listeners.forEach(listener -> listener.notifyEvent(event));
        }

    }

}
