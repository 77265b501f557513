/*
 * Runs on a pool thread submitted by setupRTCSubscriber to configure an RTCBroadcastStream and
 * start the connection's session. It takes the bundle flag and negotiated codecs from the
 * positional options, and the preferred codecs and packetization mode from the service. It then
 * starts the session that setupRTCSubscriber placed on the connection before submitting, while the
 * caller waits on this task's future and stops the session if it has not started.
 */
package com.veldano.webrtc.service;

import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.stream.RTCBroadcastStream;

class SubscriberSetupTask implements Runnable {

        final String requestId;

        final RTCBroadcastStream broadcastStream;

        final Object[] options;

        final RTCConnection connection;

        final RTCSessionService service;

        SubscriberSetupTask(RTCSessionService service, String requestId, RTCBroadcastStream broadcastStream, Object[] options,
                            RTCConnection connection) {
            this.service = service;
            this.requestId = requestId;
            this.broadcastStream = broadcastStream;
            this.options = options;
            this.connection = connection;
        }

        @Override
        public void run() {
            String currentThread = Thread.currentThread().getName();
            // The thread is renamed for this request and restored at the end; an exception thrown
            // in between leaves the new name in place.
            Thread.currentThread().setName(String.format("SubscriberSetup@%s", requestId));
            // set the rtc stream options
            broadcastStream.useBundle((boolean) options[0]);
            broadcastStream.setPreferredAudioCodec(service.rtcOutAudioCodec);
            broadcastStream.setPreferredVideoCodec(service.rtcOutVideoCodec);
            // codecs negotiated by the connection
            broadcastStream.setSelectedAudioCodec((RTPCodecEnum) options[1]);
            broadcastStream.setSelectedVideoCodec((RTPCodecEnum) options[2]);
            broadcastStream.setPacketizationMode(service.packetizationMode);
            // start the stream session (get streaming going)
            connection.getSession().start(connection.getUserAgentEnum());
            Thread.currentThread().setName(currentThread);
        }
    }
