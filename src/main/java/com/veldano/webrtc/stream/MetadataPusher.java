package com.veldano.webrtc.stream;

import com.google.gson.JsonObject;

/**
 * Pushes metadata off to subscribers.
 *
 */
class MetadataPusher implements Runnable {

    final FlashToRTCTransformerStream transformerStream;

    MetadataPusher(FlashToRTCTransformerStream flashToRTCTransformerStream) {
        transformerStream = flashToRTCTransformerStream;
    }

    @Override
    public void run() {
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName(String.format("MetaPusher@%s", transformerStream.streamId));
        //poll while attached to the source
        try {
            // When the queue is empty it checks again every 66 ms.
            while (transformerStream.attached) {
                //grab from queue
                JsonObject metadata = transformerStream.metadataQueue.poll();
                if (metadata != null) {
                    //TODO maybe check for key frame before sending?
                    // send out to subscribers
                    final String json = metadata.toString();
                    //walk the subscribers
                    transformerStream.broadcastSubscribers.stream().filter(subscriber -> {
                        // Only subscribers with a connection and a signal channel get this item.
                        // It is already off the queue, so the others never receive it.
                        return subscriber.conn != null && subscriber.conn.hasSignalChannel();
                    }).forEach(subscriber -> {
                        //push the current metadata onto the subscriber
                        subscriber.conn.writeMessage(json);
                    });
                } else {
                    Thread.sleep(66L);
                }
            }
        } catch (InterruptedException ie) {
            // Returning here still runs the finally block, which clears the queue and restores the
            // thread name.
            return;
        } finally {
            //clear remaining
            transformerStream.metadataQueue.clear();
            Thread.currentThread().setName(oldName);
        }
    }

}
