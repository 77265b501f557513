package com.veldano.webrtc.stream;

import com.veldano.override.ProStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.codec.AVCVideo;
import org.red5.codec.IStreamCodecInfo;
import org.red5.codec.IVideoStreamCodec;
import org.red5.codec.IVideoStreamCodec.FrameData;
import org.red5.server.net.rtmp.event.VideoData;

/**
 * Polls the video codec of the incoming stream for both decoder config and any key frames.
 * Those are then passed to the transformer stream as video.
 *
 * TODO: Make this an event based capture instead of polling.
 *
 */
class VideoConfigPusher implements Runnable {

    final FlashToRTCTransformerStream transformerStream;

    final IStreamCodecInfo codecInfo;

    final ProStream proStream;

    VideoConfigPusher(FlashToRTCTransformerStream flashToRTCTransformerStream, IStreamCodecInfo codecInfo, ProStream proStream) {
      transformerStream = flashToRTCTransformerStream;
      this.codecInfo = codecInfo;
      this.proStream = proStream;
    }

    @Override
    public void run() {
        // The caller's thread name is saved here and put back at the end, so the thread leaves
        // with the name it arrived with.
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName(String.format("VideoDeviceConfig@%s", transformerStream.streamId));
        // get access to the video codec info
        IVideoStreamCodec videoCodec = codecInfo.getVideoCodec();
        // Only AVC codecs are handled; for any other codec nothing is sent and the method just
        // logs and returns.
        if (videoCodec instanceof AVCVideo) {
            // loop waiting for the config AVCC box
            IoBuffer config = null;
            // give up after 7 seconds without data
            int timeout = 7000;
            // Polls every 250 ms for at most 7000 ms, which is 28 attempts. Each pass re-reads the
            // codec from codecInfo instead of using videoCodec.
            do {
                // get the decoder info
                config = codecInfo.getVideoCodec().getDecoderConfiguration();
                if (config != null) {
                    break;
                }
                // sleep a bit
                try {
                    Thread.sleep(250L);
                } catch (InterruptedException e) {
                    // stopped: keep the interrupt and give up
                    Thread.currentThread().interrupt();
                    break;
                }
                timeout -= 250L;
            } while (timeout > 0);
            FlashToRTCTransformerStream.log.debug("Video codec config loop exited");
            // dont send buffer unless values present
            if (config != null) {
                FlashToRTCTransformerStream.log.debug("Has codec config: {}", config);
                // The config and every key frame get this one timestamp, so downstream sees them
                // as a single instant.
                int timestamp = proStream.getCurrentTimestamp();
                // construct a VideoData event to hold the decoder information
                VideoData decoderConfig = new VideoData(config, true);
                // set the timestamp
                decoderConfig.setTimestamp(timestamp);
                // The config is delivered before the key frames so they can be decoded. An
                // exception skips any remaining key frames and is only logged.
                try {
                    // receive packet
                    transformerStream.packetReceived(proStream, decoderConfig);
                    // check for keyframe
                    FrameData[] keyframes = videoCodec.getKeyframes();
                    // send keyframes
                    FlashToRTCTransformerStream.log.debug("Has key frame(s): {} at {}", keyframes.length, timestamp);
                    // An empty key frame array means only the config is sent.
                    for (FrameData fd : keyframes) {
                        // construct a VideoData event to hold the keyframe
                        decoderConfig = new VideoData(fd.getFrame(), true);
                        // set the timestamp
                        decoderConfig.setTimestamp(timestamp);
                        transformerStream.packetReceived(proStream, decoderConfig);
                    }
                } catch (Exception e) {
                    FlashToRTCTransformerStream.log.warn("Exception receiving packet", e);
                }
            } else {
                FlashToRTCTransformerStream.log.trace("Video codec configuration data was missing");
            }
        } else {
            FlashToRTCTransformerStream.log.debug("Video type is not supported: {}", videoCodec != null ? videoCodec.getName() : null);
        }
        Thread.currentThread().setName(oldName);
    }
}
