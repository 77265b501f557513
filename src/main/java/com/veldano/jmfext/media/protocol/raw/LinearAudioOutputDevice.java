package com.veldano.jmfext.media.protocol.raw;

import javax.media.Buffer;
import javax.media.format.AudioFormat;

/**
 * Debug output of a published stream's audio: the decoded PCM (16-bit little-endian, the rate and
 * channels of the format) goes to "streamName.pcm", the payloads as received to
 * "streamName.opus".
 */
public class LinearAudioOutputDevice extends RawFileDevice {

    public LinearAudioOutputDevice(String streamName, AudioFormat format) {
        super(streamName, format);
    }

    @Override
    public void onReceive(Buffer pcm) {
        if (!muted && pcm.getLength() > 0) {
            write(".pcm", (byte[]) pcm.getData(), pcm.getOffset(), pcm.getLength(), false);
        }
    }

}
