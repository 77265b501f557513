/*
 * Acts as an RTC side-stream subscriber whose feedback callbacks do nothing and report no PLI
 * request, a zero REMB value and no standby. emit wraps each non-null audio or video JMF buffer in
 * a StreamData record, builds a ComDataEvent from it and hands it to the dispatcher, audio first.
 */
package com.veldano.webrtc.stream;

import com.veldano.io.amf.ComDataEvent;
import com.veldano.io.amf.classes.StreamData;
import net.sf.fmj.media.rtp.RTCPRRPacket;
import com.veldano.media.rtp.RTPCodecEnum;

import javax.media.Buffer;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;

import org.red5.server.api.event.IEventDispatcher;
import org.red5.server.net.rtmp.message.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows relays to emit stream packet data directly to subscribers
 */
public class RTCSubscriberEventEmitter implements RTCSideStreamSubscriber {

    private static Logger log = LoggerFactory.getLogger(RTCSubscriberEventEmitter.class);

    private final IEventDispatcher dispatcher;

    /**
     * The dispatcher receives every event emit builds.
     */
    public RTCSubscriberEventEmitter(IEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void switchingTo(RTCSideStream to) {
        // do nothing
    }

    @Override
    public boolean isRequestingPLI() {
        // just return false
        return false;
    }

    @Override
    public void onREMB(long exp, long mantissa) {
        // do nothing for now
    }

    @Override
    public void onRR(RTCPRRPacket rtcp) {
        // do nothing for now
    }

    @Override
    public long getRtcRembValue() {
        return 0;
    }

    @Override
    public boolean isSubscriberModeStandby() {
        return false;
    }

    /**
     * audio + video emitted
     *
     * @param audioBuffer
     * @param videoBuffer
     */
    public void emit(Buffer audioBuffer, Buffer videoBuffer) {
        if (audioBuffer != null) {
            // JMF buffer timestamps are in nanoseconds and are divided down to milliseconds:
            // 2,500,000,000 becomes 2500. Audio is always labeled OPUS, and the buffer must carry
            // byte[] data and an AudioFormat, or the casts throw.
            StreamData data = StreamData.build(Constants.TYPE_AUDIO_DATA, (int) (audioBuffer.getTimeStamp() / 1000000L), audioBuffer.getFlags(), RTPCodecEnum.OPUS.getEncodingName(),
                    (byte[]) audioBuffer.getData(), (int) ((AudioFormat) audioBuffer.getFormat()).getSampleRate(), ((AudioFormat) audioBuffer.getFormat()).getChannels());
            log.debug("Dispatching audio for broadcast: {}", data);
            ComDataEvent cde = ComDataEvent.build(data);
            dispatcher.dispatchEvent(cde);
        }
        if (videoBuffer != null) {
            // Video is always labeled VP8 and sized from its VideoFormat, under the same
            // millisecond conversion and cast rules as audio.
            StreamData data = StreamData.build(Constants.TYPE_VIDEO_DATA, (int) (videoBuffer.getTimeStamp() / 1000000L), videoBuffer.getFlags(), RTPCodecEnum.VP8.getEncodingName(),
                    (byte[]) videoBuffer.getData(), ((VideoFormat) videoBuffer.getFormat()).getSize());
            log.debug("Dispatching video for broadcast: {}", data);
            ComDataEvent cde = ComDataEvent.build(data);
            dispatcher.dispatchEvent(cde);
        }
    }

}
