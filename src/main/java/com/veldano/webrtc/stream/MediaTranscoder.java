package com.veldano.webrtc.stream;

import com.veldano.webrtc.model.MediaSample;

/**
 * Takes queued media samples and hands them to the matching audio or video output devices.
 *
 */
class MediaTranscoder implements Runnable {

    final FlashToRTCTransformerStream transformerStream;

    MediaTranscoder(FlashToRTCTransformerStream flashToRTCTransformerStream) {
        transformerStream = flashToRTCTransformerStream;
    }

    @Override
    public void run() {
        // The thread name is restored on exit so the thread does not keep this stream's name.
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName(String.format("MediaTranscode@%s", transformerStream.streamId));
        //loop while attached
        FlashToRTCTransformerStream.log.debug("Start transcoding");
        // The attached check runs after the body, so at least one poll happens even when detached.
        do {
            try {
                //check for a media sample
                MediaSample sample = transformerStream.sampleQueue.poll();
                //check to see if we are stopping
                if (!transformerStream.attached || sample == null || transformerStream.globalPassThrough) {
                    // Backs off 20 ms when detached, in pass-through, or idle. A sample polled in
                    // the same pass is not put back.
                    Thread.sleep(20L);
                } else {
                    //if the sample was audio and we have a reference to the audio output device pass it along
                    if (sample.isAudio() && transformerStream.audioOutput != null) {
                        //get the audio wrappers; the audio output first, as its decoder decodes the shared sample for the others
                        transformerStream.deviceWrappers.values().stream().filter(device -> device.isAudio())
                                .sorted((a, b) -> Boolean.compare(a != transformerStream.audioOutput, b != transformerStream.audioOutput))
                                .forEach(device -> device.process(sample));
                    } else if (sample.isVideo() && transformerStream.videoOutput != null) {
                        //get the video wrappers
                        transformerStream.deviceWrappers.values().stream().filter(device -> device.isVideo()).forEach(device -> {
                            if (FlashToRTCTransformerStream.log.isTraceEnabled()) {
                                FlashToRTCTransformerStream.log.debug("{} device: {}", device, device.getDevice());
                            }
                            // process the sample
                            device.process(sample.deepCopy());
                        });
                    }
                }
            } catch (Exception e) {
                // Exceptions never end the loop; the sample being handled is lost.
                if (FlashToRTCTransformerStream.log.isDebugEnabled()) {
                    FlashToRTCTransformerStream.log.debug(
                            "Exception in transcoder - audio decoder: {} video decoder: {}",
                            new Object[] { (transformerStream.audioOutput != null ? transformerStream.audioOutput.getDecoder() : "device null"),
                                    (transformerStream.videoOutput != null ? transformerStream.videoOutput.getDecoder() : "device null"), e });
                }
            }
        } while (transformerStream.attached);
        FlashToRTCTransformerStream.log.debug("exit");
        Thread.currentThread().setName(oldName);
    }

}
