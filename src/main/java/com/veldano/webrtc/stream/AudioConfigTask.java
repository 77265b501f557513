package com.veldano.webrtc.stream;

import com.veldano.override.ProStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.codec.AACAudio;
import org.red5.codec.IAudioStreamCodec;
import org.red5.codec.IStreamCodecInfo;
import org.red5.server.net.rtmp.event.AudioData;

/**
 * Sends AudioData with config data if AAC, after parent stream has had time
 * to receive audio codec configuration message.
 */
class AudioConfigTask implements Runnable {

    /**
     * Renames the thread while running and restores the previous name at the end.
     */
    @Override
    public void run() {
        final String name = Thread.currentThread().getName();
        Thread.currentThread().setName(String.format("AudioDeviceConfig@%s", owner.streamId));
        // send audio decoder config since we know the audio codec
        IAudioStreamCodec audioCodec = codecInfo.getAudioCodec();
        if (audioCodec instanceof AACAudio) {
            // Polls every 250 ms for up to 2000 ms, which means at most 8 tries before giving up.
            int waitTime = 2000; //this should be a max timeout of 2s
            IoBuffer config = null;
            do {
                config = codecInfo.getAudioCodec().getDecoderConfiguration();
                if (config == null) {
                    try {
                        // An interrupt ends polling, and the thread keeps its interrupt status.
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        // stopped: keep the interrupt and give up
                        Thread.currentThread().interrupt();
                        break;
                    }
                    waitTime -= 250;
                } else {
                    // break the loop
                    break;
                }
            } while (waitTime > 0);
            FlashToRTCTransformerStream.log.debug("Audio codec config loop exited");
            // build the packet
            if (config != null) {
                FlashToRTCTransformerStream.log.debug("Has codec config: {}", config);
                AudioData audioConf = new AudioData(config, true);
                // Stamped with the parent stream's current time, so it sits in line with live
                // packets.
                audioConf.setTimestamp(stream.getCurrentTimestamp());
                try {
                    // Passed through the owner's normal packet path, as if received from the
                    // stream.
                    owner.packetReceived(stream, audioConf);
                } catch (Exception e) {
                    FlashToRTCTransformerStream.log.debug("Exception dispatching audio config", e);
                }
            } else {
                FlashToRTCTransformerStream.log.debug("Audio codec configuration data was missing");
            }
        } else {
            // Non-AAC codecs, or none yet, send no config.
            FlashToRTCTransformerStream.log.debug("Audio type is: {}", audioCodec != null ? audioCodec.getName() : null);
        }
        Thread.currentThread().setName(name);
    }

    final FlashToRTCTransformerStream owner;

    final IStreamCodecInfo codecInfo;

    final ProStream stream;

    AudioConfigTask(FlashToRTCTransformerStream owner, IStreamCodecInfo codecInfo, ProStream stream) {
        this.owner = owner;
        this.codecInfo = codecInfo;
        this.stream = stream;
    }
}
