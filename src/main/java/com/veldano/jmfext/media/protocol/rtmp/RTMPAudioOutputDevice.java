package com.veldano.jmfext.media.protocol.rtmp;

import com.veldano.io.amf.ComDataEvent;
import com.veldano.io.amf.classes.StreamData;
import com.veldano.jmfext.media.protocol.OutputMediaDevice;
import com.veldano.jmfext.renderer.rtmp.io.FiFoSampler2;
import com.veldano.media.codec.AACCodec;
import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.webrtc.codec.AACofCauldron;
import com.veldano.webrtc.stream.MuxMaster;

import javax.media.Buffer;
import javax.media.format.AudioFormat;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.message.Constants;

/**
 * Publisher side audio: the decoded PCM of a WebRTC publisher (48 kHz, 16-bit, the channels of
 * its buffer format, as the decoder gives them) is cut into AAC frames of 1024 samples, encoded to
 * AAC and handed to the MuxMaster as RTMP audio; an AAC sequence header goes first and again every
 * 100 frames (about two seconds), for players that Red5 sends its stored one after their first
 * frames. The Opus payloads as received are emitted to the stream's side streams as they are.
 */
public class RTMPAudioOutputDevice extends OutputMediaDevice {

    /** PCM samples per channel in one AAC frame. */
    private static final int AAC_FRAME_SAMPLES = 1024;

    /** FLV audio tag header: AAC, 44 kHz flag, 16-bit, stereo. */
    private static final byte FLV_AAC = (byte) 0xaf;

    private final MuxMaster muxMaster;

    private final int sampleRate;

    private final int channels;

    // channels of the decoded PCM: libjitsi's Opus decoder gives mono whatever the RTP format says
    private int pcmChannels;

    private FiFoSampler2 fifo;

    private AACofCauldron encoder;

    private boolean configSent;

    private int frames;

    // media time (ms) of the last PCM frame given to the encoder, which hands out each frame one call later
    private long encodedTime = Long.MIN_VALUE;

    public RTMPAudioOutputDevice(MuxMaster muxMaster, AudioFormat format) {
        super(format);
        this.muxMaster = muxMaster;
        this.sampleRate = (int) format.getSampleRate();
        this.channels = format.getChannels();
    }

    /**
     * Takes decoded PCM; its time stamp (ns) is the media time.
     */
    @Override
    public synchronized void onReceive(Buffer pcm) {
        if (muted || pcm.getLength() <= 0) {
            return;
        }
        if (encoder == null) {
            int formatChannels = (pcm.getFormat() instanceof AudioFormat) ? ((AudioFormat) pcm.getFormat()).getChannels() : -1;
            pcmChannels = formatChannels > 0 ? formatChannels : channels;
            fifo = new FiFoSampler2(sampleRate, pcmChannels);
            encoder = new AACofCauldron();
            encoder.open(pcmChannels, sampleRate);
        }
        Buffer chunk = new Buffer();
        chunk.copy(pcm);
        chunk.setData(bytesOf(pcm));
        chunk.setOffset(0);
        fifo.put(chunk);
        Buffer frame;
        while ((frame = fifo.get(new byte[AAC_FRAME_SAMPLES * 2 * pcmChannels])) != null) {
            long frameTime = frame.getTimeStamp() / 1000000L;
            byte[] aac = encoder.encode((byte[]) frame.getData());
            long aacTime = (encodedTime == Long.MIN_VALUE) ? frameTime : encodedTime;
            encodedTime = frameTime;
            if (aac == null || aac.length == 0) {
                // the encoder is still filling its delay
                continue;
            }
            int timestamp = (int) aacTime;
            if (!configSent || ++frames % 100 == 0) {
                configSent = dispatch(audioConfig(), timestamp);
            }
            byte[] tag = new byte[aac.length + 2];
            tag[0] = FLV_AAC;
            tag[1] = 1;
            System.arraycopy(aac, 0, tag, 2, aac.length);
            dispatch(tag, timestamp);
        }
    }

    /**
     * Emits the Opus payload as received to the stream's side streams.
     */
    @Override
    public void onPassThru(Buffer opus) {
        if (muted || opus.getLength() <= 0) {
            return;
        }
        StreamData data = StreamData.build(Constants.TYPE_AUDIO_DATA, (int) (opus.getTimeStamp() / 1000000L), opus.getFlags(), RTPCodecEnum.OPUS.getEncodingName(), bytesOf(opus), sampleRate, channels);
        muxMaster.getProStream().getReceiver().dispatchEvent(ComDataEvent.build(data));
    }

    /**
     * The AAC sequence header: an AudioSpecificConfig for AAC LC at the device's rate and the PCM's channels.
     */
    byte[] audioConfig() {
        int index = 0;
        while (index < AACCodec.AAC_SAMPLERATES.length - 1 && AACCodec.AAC_SAMPLERATES[index] != sampleRate) {
            index++;
        }
        int objectType = 2;
        return new byte[] { FLV_AAC, 0, (byte) ((objectType << 3) | (index >> 1)), (byte) (((index & 1) << 7) | (pcmChannels << 3)) };
    }

    private boolean dispatch(byte[] tag, int timestamp) {
        AudioData audio = new AudioData(IoBuffer.wrap(tag));
        audio.setTimestamp(timestamp);
        try {
            muxMaster.addPacket(audio);
            return true;
        } catch (Exception e) {
            log.warn("Exception adding audio to {}", muxMaster.getPublishedName(), e);
            return false;
        }
    }

    @Override
    public void mute(boolean mute) {
        super.mute(mute);
        if (mute) {
            muxMaster.muteAudio();
        }
    }

    @Override
    public synchronized void destroy() {
        if (encoder != null) {
            fifo.clear();
            encoder.close();
            encoder = null;
        }
        configSent = false;
        encodedTime = Long.MIN_VALUE;
    }

}
