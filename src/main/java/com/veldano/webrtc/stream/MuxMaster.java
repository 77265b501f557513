/*
 * Interleaves audio, video and notify packets from separate queues into one ProStream. addPacket
 * queues each packet by type and notes its arrival time. It then sends every packet that
 * pollNextPacket releases into the stream, and flush drains the same way without adding. A track
 * with no packet for longer than RTMPAudioSystem.JITTER_TOL_IN is marked inactive, and any change
 * in the active tracks emits an onMetaData notify whose streamingMode names them. The hasAudio,
 * hasVideo and metaDataPending flags are shared by the add, poll, mute and activate paths.
 */
package com.veldano.webrtc.stream;

import com.veldano.jmfext.renderer.rtmp.RTMPAudioSystem;
import com.veldano.override.ProStream;
import com.veldano.server.stream.VeldaNoIO;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.red5.server.api.event.IEvent;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuxMaster {

    private static Logger log = LoggerFactory.getLogger(MuxMaster.class);

    private final ProStream proStream;

    private ConcurrentLinkedQueue<AudioData> audioQueue = new ConcurrentLinkedQueue<AudioData>();

    private ConcurrentLinkedQueue<VideoData> videoQueue = new ConcurrentLinkedQueue<VideoData>();

    private ConcurrentLinkedQueue<Notify> notifyQueue = new ConcurrentLinkedQueue<Notify>();

    private boolean hasVideo;

    private boolean hasAudio;

    private boolean hasNotify;

    public String streamName;

    private int lastTimestamp = 0;

    private long lastVideoTime;

    private long lastAudioTime;

    private boolean metaDataPending;

    private boolean initialized;
    
    private boolean videoBacklog;

    /**
     * Mixes video and audio into a single AV stream
     *
     */
    public MuxMaster(ProStream proStream) {
        this.streamName = proStream.getPublishedName();
        this.proStream = proStream;
    }

    public int addPacket(IStreamPacket packet) throws Exception {
    	int backlog = 0;
        long now = System.currentTimeMillis();
        if (packet instanceof VideoData) {
            lastVideoTime = now;
            // A packet on an inactive track turns it back on, so metadata is rebuilt on the next
            // poll.
            if (!hasVideo)
                metaDataPending = true;
            // More than 30 queued video packets set videoBacklog; once set, pollNextPacket sends
            // video ahead of notify and audio whenever over four video packets wait.
            if (videoQueue.size() > 30) {
                videoBacklog = true;
                log.warn("rtc pub sync contract");
            }
            // ConcurrentLinkedQueue.add always returns true, so this marks video active.
            hasVideo = videoQueue.add((VideoData) packet) || !videoQueue.isEmpty();
            backlog = videoQueue.size();
        } else if (packet instanceof AudioData) {
            lastAudioTime = now;
            if (!hasAudio)
                metaDataPending = true;
            hasAudio = audioQueue.add((AudioData) packet) || !audioQueue.isEmpty();
            backlog = audioQueue.size();
        } else if (packet instanceof Notify) {
            hasNotify = notifyQueue.add((Notify) packet) || !notifyQueue.isEmpty();
        }
        IStreamPacket next = null;
        // dispatch to the side stream
        while ((next = pollNextPacket(now)) != null) {
            // stamp the packet
            lastTimestamp = next.getTimestamp();
            proStream.dispatchEvent((IEvent) next);
        }
        // Size of this packet's queue, measured before draining; 0 for notify and other types.
        return backlog;
    }

    private synchronized IStreamPacket pollNextPacket(long now) {
        if (!initialized) {
            // take care of video stream that doesnt get any audio data
            initialized = true;
            long init = System.currentTimeMillis();
            if (hasVideo)
                lastVideoTime = init;
            if (hasAudio)
                lastAudioTime = init;
        }
        // Long.MAX_VALUE marks an empty queue. Head timestamps are only compared with this marker,
        // so order follows type priority rather than time: with an audio head at 100 and a video
        // head at 500, video still goes first.
        long notifyTimestamp = Long.MAX_VALUE;
        long videoTimestamp = Long.MAX_VALUE;
        long audioTimestamp = Long.MAX_VALUE;
        if (notifyQueue.size() > 0)
            notifyTimestamp = notifyQueue.peek().getTimestamp();
        if (audioQueue.size() > 0)
            audioTimestamp = audioQueue.peek().getTimestamp();
        if (videoQueue.size() > 0)
            videoTimestamp = videoQueue.peek().getTimestamp();
        // check against timeouts...
        if (now - lastVideoTime > RTMPAudioSystem.JITTER_TOL_IN && hasVideo) {
            hasVideo = false;
            metaDataPending = true;
        }
        if (now - lastAudioTime > RTMPAudioSystem.JITTER_TOL_IN && hasAudio) {
            hasAudio = false;
            metaDataPending = true;
        }
        // Metadata is released before any queued media. buildMetaDataPacket clears the pending
        // flag before it can throw, so a failed build is not retried and polling falls through to
        // media.
        if (metaDataPending) {
            try {
            	return buildMetaDataPacket();
            } catch (Exception ex) {
                // ignores build error
            }
        }
        if (videoBacklog && videoQueue.size() > 4) {
        	return videoQueue.poll();
        }
        if (notifyTimestamp < Long.MAX_VALUE) {
            return notifyQueue.poll();
        } else if (videoTimestamp < Long.MAX_VALUE) {
             return videoQueue.poll();
        } else if (audioTimestamp < Long.MAX_VALUE) {
             return audioQueue.poll();
        }
        return null;
    }

    /**
     * Dispatches the metadata straight to the stream, outside the queues and the drain loop.
     */
    public void muteVideo() {
        hasVideo = false;
        proStream.dispatchEvent((IEvent) buildMetaDataPacket());
    }

    public void muteAudio() {
        hasAudio = false;
        proStream.dispatchEvent((IEvent) buildMetaDataPacket());
    }

    public String getPublishedName() {
        return proStream.getPublishedName();
    }

    public long getCreationTime() {
        return proStream.getCreationTime();
    }

    public ProStream getProStream() {
        return proStream;
    }

    @SuppressWarnings("unchecked")
    private IStreamPacket buildMetaDataPacket() {
        metaDataPending = false;
        Map<String, Object> props = VeldaNoIO.parseMetaData(proStream.getMetaData());
        // Example: audio active and video inactive give "Audio"; neither active gives "Empty".
        String mode = (hasAudio && hasVideo) ? "Video/Audio" : hasAudio ? "Audio" : hasVideo ? "Video" : "Empty";
        // streaming mode reflects which tracks are active; it changes when a track
        // is added or when it runs out of packets for a length of time
        log.debug("state change  {}", mode);
        props.put("streamingMode", mode);
        Notify metaData = VeldaNoIO.createNotify("onMetaData", props);
        // Stamped with the last dispatched packet's timestamp so it sits in sequence with the
        // media already sent.
        metaData.setTimestamp(lastTimestamp);
        return metaData;
    }

    /**
     * Sets the flag without queuing metadata, and a later audio packet then sees the track as
     * active, so the mode is announced only when another change builds metadata.
     */
    public void activateAudio() {
        hasAudio = true;
    }

    public void activateVideo() {
        hasVideo = true;
    }

	
    /**
     * One timestamp serves the whole drain, so timeouts are judged against the moment flush began.
     */
    public void flush() {
    	long now = System.currentTimeMillis();
    	log.debug("flush a:{}  v:{}", audioQueue.size(), videoQueue.size());
        IStreamPacket next = null;
        while ((next = pollNextPacket(now)) != null) {
        	lastTimestamp = next.getTimestamp();
            proStream.dispatchEvent((IEvent) next);
        }
    }
    
}
