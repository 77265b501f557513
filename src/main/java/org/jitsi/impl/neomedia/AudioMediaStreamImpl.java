package org.jitsi.impl.neomedia;

import com.veldano.io.rtp.transform.srtp.SrtpControl;
import com.veldano.jmfext.codec.audio.opus.CauldronOpusDecoder;
import com.veldano.jmfext.media.protocol.BufferTransferSink;
import net.sf.velsazo.media.rtp.SendSSRCInfo;
import com.veldano.jmfext.media.protocol.IVeldaNoMediaDevice;
import com.veldano.jmfext.media.protocol.rtmp.RTMPAudioOutputDevice;
import com.veldano.server.stream.util.TimeStream2;
import com.veldano.webrtc.plugin.WebRTCPlugin;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.PriorityBlockingQueue;

import javax.media.Buffer;
import javax.media.PlugIn;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

import org.jitsi.impl.neomedia.device.AudioMediaDeviceSession;
import org.jitsi.impl.neomedia.device.MediaDeviceSession;
import org.jitsi.service.neomedia.AudioMediaStream;
import org.jitsi.service.neomedia.RTPExtension;
import org.jitsi.service.neomedia.RawPacket;
import org.jitsi.service.neomedia.StreamConnector;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.jitsi.utils.MediaType;
import org.slf4j.LoggerFactory;

public class AudioMediaStreamImpl extends MediaStreamImpl {
	
    public static long SILENCE_FILL_THRESHOLD = 320;

    /**
     * <tt>OpusDecoder</tt> input audio format.
     */
    private static final AudioFormat FORMAT_OPUS_RTP;

    static {
        FORMAT_OPUS_RTP = new AudioFormat("opus/rtp", 48000,
                16, 2);
    }

    /**
     * Listens to property changes of the device session.
     */
    private final PropertyChangeListener deviceSessionPropertyChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Only events from the current session are handled; a session that was replaced can no
            // longer change the contributing source list.
            if (deviceSession == evt.getSource()) {
                String propertyName = evt.getPropertyName();
                if (MediaDeviceSession.SSRC_LIST.equals(propertyName)) {
                    onSsrcListChange(evt);
                }
            }
        }

    };
    /**
     * The device session used by this <tt>AudioMediaStreamImpl</tt>.
     */
    private MediaDeviceSession deviceSession;

    /**
     * Decodes received Opus packets.
     */
    CauldronOpusDecoder opusDecoder;
    
    private int lastSequence = -1;    
    /**
     * Whether this audio stream is mute.
     */
    private boolean mute;
    
	private TimeStream2 timer;
	
	private long milliseconds;	
    
	private boolean subscriber;
	
	/**
	 * 
	 * @param connector
	 * @param device
	 * @param control
	 */
    public AudioMediaStreamImpl(StreamConnector connector,
            MediaDevice device, SrtpControl control) {

        super(connector, device, control);
        log = LoggerFactory.getLogger(AudioMediaStreamImpl.class);
        receiveStreams = new CopyOnWriteArraySet<>();
        // The capacity of 3 is only an initial size; a PriorityBlockingQueue grows as needed, and
        // packets leave it in priority order rather than arrival order.
        reorderingPacketQue = new PriorityBlockingQueue<>(3, SEQUENCE_ORDER);
        
        timer = new TimeStream2(48000);
                
        // default target size
        targetQueueSize = 1;
        
    }

    /**
     * (non-Javadoc)
     * 
     * @see MediaStreamImpl#addPropertyChangeListener()
     */
    @Override
    void addPropertyChangeListener() {
        deviceSession.addPropertyChangeListener(deviceSessionPropertyChangeListener);
    }

    /**
     * (non-Javadoc)
     * 
     * @see MediaStreamImpl#removePropertyChangeListener()
     */
    @Override
    void removePropertyChangeListener() {
        deviceSession.removePropertyChangeListener(deviceSessionPropertyChangeListener);
    }

    /**
     * (non-Javadoc)
     * 
     * @see MediaStreamImpl#addRTPExtension(byte, org.jitsi.service.neomedia.RTPExtension)
     */
    @Override
    public void addRTPExtension(byte extensionID, RTPExtension rtpExtension) {
        if (rtpExtension != null) {
            super.addRTPExtension(extensionID, rtpExtension);
        }      
        

    }
    
    /**
     * Releases the resources allocated by this instance in the course of its
     * execution and prepares it to be garbage collected.
     *
     * @see MediaStreamImpl#close
     */
    @Override
    public void close() {
    	
		log.info("closed channel; dropped frames: {}", dropped);

        super.close();
        
        if (deviceSession != null)
            deviceSession.close();
    }

    /**
     * Notifies this instance that the SSRC list of participants has changed.
     *
     * @param ev a PropertyChangeEvent which specifies the old value and the new
     * value of the SSRC list of participants
     */
    final void onSsrcListChange(PropertyChangeEvent ev) {
        log.debug("deviceSessionSsrcListChanged: {}", ev);

        int[] newSsrcs = ev.getNewValue() == null ? null : Arrays.stream((long[]) ev.getNewValue()).mapToInt(ssrc -> (int) ssrc).toArray();

        // A null list clears the local contributing sources instead of keeping stale ones.
        if (newSsrcs == null) {
            localContributingSourceIDs = null;
            return;
        }
        int preserved = 0;

        Vector remoteSourceIDs = this.remoteSourceIDs;
        for (int i = 0; i < newSsrcs.length; i++) {
            if (remoteSourceIDs.contains(newSsrcs[i])) {
                preserved++;
            }
        }
        // When every new SSRC is already a remote source, no local contributing list is kept.
        if (preserved >= newSsrcs.length) {
            /*
             * Every new source is already a remote source, so no local
             * contributing source list is needed.
             */
            localContributingSourceIDs = null;
            return;
        }

        // One extra slot is reserved for localSourceID, and the total is capped at 15, the most
        // CSRCs an RTP header can carry. For example, 4 new SSRCs with 1 already remote give 3 + 1
        // = 4 entries. With more than 14 new sources, only the first 14 are kept.
        int[] csrcs = new int[Math.min(newSsrcs.length - preserved + 1, 15)];
        // Stopping at csrcs.length - 1 keeps the last slot free for the local source ID.
        for (int i = 0, j = 0; i < newSsrcs.length && j < csrcs.length - 1; i++) {
            int ssrc = newSsrcs[i];

            if (!remoteSourceIDs.contains(ssrc)) {
                csrcs[j++] = ssrc;
            }
        }

        /*
         * The last entry is always the source ID of the local stream.
         */
        csrcs[csrcs.length - 1] = localSourceID;

        localContributingSourceIDs = csrcs;

    }

    @Override
	public MediaType getMediaType() {
		return MediaType.AUDIO;
	}

    /**
     * (non-Javadoc)
     *
     * @see MediaStreamImpl#setDeviceSession(MediaDeviceSession)
     */
    @Override
    void setDeviceSession(MediaDeviceSession deviceSession) {
        
    	this.deviceSession = deviceSession;        
    
    }

    /**
     * Gets the value of the <tt>deviceSession</tt> property of this
     * <tt>MediaStream</tt>. For Opus media devices the session is told to skip
     * state waiting.
     *
     * @return
     * the value of the <tt>deviceSession</tt> property of this
     * <tt>MediaStream</tt>
     */
    @Override
	public AudioMediaDeviceSession getDeviceSession() {
    	
        return (AudioMediaDeviceSession) deviceSession;
    }

    /**
     * Returns the last audio level that was measured for a specific
     * contributing source.
     * <p>
     *
     * @param ssrc the ID of the contributing source we'd like to get a level
     * for.
     *
     * @return the last audio level that was measured for the specified
     * <tt>ssrc</tt> or -1 if there is no device session.
     *
     * @see AudioMediaStream#getLastMeasuredAudioLevel(long)
     */
    public int getLastMeasuredAudioLevel(long ssrc)
    {
        AudioMediaDeviceSession deviceSession
            = (AudioMediaDeviceSession)this.deviceSession;

        // -1 means there is no device session. It is not a measured level.
        if (deviceSession == null)
            return -1;

        if (ssrc == getLocalSourceID())
            return deviceSession.getLastMeasuredLocalUserAudioLevel();
        else
            return deviceSession.getLastMeasuredAudioLevel(ssrc);

    }

    /**
     * Returns true if this audio strema is in mute state.
     *
     * @return is audio stream muted.
     */
    @Override
    public boolean isMute()
    {
        return mute;
    }

    /**
     * Mutes or unmutes this audio stream and its device.
     * <p>
     * @param mute whether this audio stream is mute or not.
     */
    @Override
    public void setMute(boolean mute)
    {
        this.mute = mute;
        ((IVeldaNoMediaDevice) this.getDevice()).mute(mute);
    }

    @Override
    void processPacket(RawPacket pkt) {
    	
    	// The device and codec are resolved even for a null packet. A null packet does nothing
    	// else.
    	if(mediaDevice==null) mediaDevice = getDevice();
    	
        String codec = getFormat().getEncoding();
        
        if(pkt!=null) {
        	
            byte[] buffer = pkt.getBuffer();
            // The RTP sequence number is the big-endian 16-bit field at header bytes 2-3, giving
            // 0..65535.
            int sequence = (buffer[2]&0xff)<<8 | (buffer[3]&0xff);            	
            final long micros = pkt.getTimestamp();

            final long timeStamp = timer.deltaScaled(micros);
            
            // refuse old packets
            if (milliseconds >= timeStamp && milliseconds - timeStamp < 65535) {
            	// this packet is late, refuse it
                log.debug("drop late packets");
        		return; 
            }

            // no previously received packet
            // arbitrary sequence number to start with
            if (lastSequence == -1 || (lastSequence > sequence)) {
               	// A lower sequence number shifts lastSequence down by 65535, so the gap computed
               	// across a wrap stays small instead of going negative.
               	if (lastSequence > sequence) {
                    lastSequence -= 65535;                    
                } else {
                    lastSequence = sequence - 1;
                } 
            }

            if (sequence - lastSequence > 1) {
                int missing = (sequence - lastSequence - 1);
                log.debug("dropped packets: {}", missing);
            }
            
          	lastSequence = sequence;
          	
            // The payload runs from the end of the RTP header to the packet length minus any
            // trailing padding.
            byte[] data = Arrays.copyOfRange(buffer,  pkt.getHeaderLength(), pkt.getLength()-pkt.getPaddingSize());
            milliseconds = timeStamp;
		    
            if ("opus".equalsIgnoreCase(codec)) {

                // The decoder is created and opened on the first Opus packet and reused after
                // that.
                if (opusDecoder == null) {
                    opusDecoder = new CauldronOpusDecoder();
                    opusDecoder.setInputFormat(FORMAT_OPUS_RTP);
                    try {
                        opusDecoder.open();
                    } catch (ResourceUnavailableException rue) {
                        log.debug("Failed to open Opus decoder", rue);
                        // not kept, so the next packet opens a new one
                        opusDecoder = null;
                        return;
                    }
                }
                                
                Buffer input = new Buffer();
                input.setFormat(FORMAT_OPUS_RTP);
                
                // While muted, the pass-through copy carries an empty payload.
                if(isMute()) {
                	input.setData(new byte[0]);
                	input.setOffset(0);
                	input.setLength(0);
                } else {
                	input.setData(data);            
                	input.setOffset(0);
                	input.setLength(data.length);
                }
                
                input.setFlags(pkt.getFlags());
                input.setSequenceNumber(sequence);
                // At the 48 kHz Opus clock there are 48 RTP ticks per millisecond, so 20 ms
                // becomes 960.
                input.setTimeStamp(milliseconds*1000000L);
                input.setRtpTimeStamp(milliseconds*48L);	                
                                
                Buffer passThru = new Buffer();
				passThru.copy(input);               
				((IVeldaNoMediaDevice) mediaDevice).onPassThru(passThru);
               
                // The real payload is restored before decoding so the decoder still consumes every
                // packet while muted. Only its output is silenced below.
                if(isMute()) {
                	input.setData(data);            
                	input.setOffset(0);
                	input.setLength(data.length);
                }                
                
                int result;

                do {
                    Buffer output = new Buffer();

                    result = opusDecoder.doProcess(input, output);

                    if (!output.isDiscard() && output.getLength() > 0) {

                    
	                    	// The zero-filled array has the same length as the decoded audio, so
	                    	// downstream timing is unchanged.
	                    	if(isMute()) {
	                    		// output in silence
	                    		// convert to zero filled
	                    		byte[] emptyData = new byte[output.getLength()];
	                    		Arrays.fill(emptyData, (byte)0);
	                    		// set zero filled data
	                    		output.setData(emptyData);
	                    	}
	                    	
	                        output.setTimeStamp(milliseconds*1000000L);
	                        output.setRtpTimeStamp(micros);
	                        
	                        ((IVeldaNoMediaDevice) mediaDevice).onReceive(output);
                    }
                    // repeat while the decoder reports the input as not fully consumed
                } while ((result & PlugIn.INPUT_BUFFER_NOT_CONSUMED) != 0);

            }
                        
        }
        
    }
    
	/**
	 * This only marks the stream started. It does not start the pusher thread.
	 */
	public void bundledStart() {
		log.debug("bundledStart");
		// set started state
		started = true;
	}	
	
    /**
     * Start internal
     *
     */
    void startInternal(SrtpControl srtpControl) {
    	
    	this.srtpControl = srtpControl;
    	
        // Only the first call starts a pusher. A subscriber still sets the flag, so a later call
        // cannot start one either.
        if (pusherStarted.compareAndSet(false, true)) {
        	// get source ID
        	final String id = Integer.toUnsignedString(localSourceID);
        	// create thread name
        	final String threadName = String.format("QuePush@%s:%s", getMediaType(), id);
        	// subscribers get no pusher
        	if(subscriber) {
        		return;
        	}
            queProcessorFuture = WebRTCPlugin.submit(new Runnable() {
                public void run() {
                	// rename the thread
                	String name = Thread.currentThread().getName();
                	Thread.currentThread().setName(threadName);
                    // pushing thread
                    log.debug("start internal {}", started);
                    // Packets are drained only while at least targetQueueSize are queued. Below
                    // that, the thread polls every 5 ms.
                    for (;;) {
                        // process queued packets once enough are queued, otherwise
                        // wait for the next packet to come
                        try {
                        	if(reorderingPacketQue.size() >= targetQueueSize) {
	                            // take (destructive, one time)
		                        RawPacket packet;
		                        while((packet = reorderingPacketQue.poll()) != null) {
		                        	processPacket(packet);
		                            // This also stops draining when started is cleared, so stop
		                            // takes effect between packets.
		                            if (!started || reorderingPacketQue.size() < targetQueueSize) {
		                            	break;
		                            }
		                            
		                        }	                        
                        	} else {
                        		// not enough queued; wait briefly
                        		processPacket(null);
                        		Thread.sleep(5L); //5ms
                        	}
                        } catch (InterruptedException ie) {
                            // An interrupt ends the loop and falls through to the cleanup below. A
                            // packet that fails is lost alone, and the loop goes on.
                            break;
                        } catch (Throwable t) {
                        	log.warn("Exception in take/push", t);
                        }
                        // stop once no longer started
						if (!started) {
						    break;
						}
                    }
                    log.debug("stopping ");
                    // Cleanup runs on this thread after the loop ends, so the RTMP device is
                    // destroyed and the decoder closed only once the pusher has stopped.
                    if(getDevice() instanceof RTMPAudioOutputDevice){
                    	RTMPAudioOutputDevice outputDevice = (RTMPAudioOutputDevice) getDevice();
                    	outputDevice.destroy();
                    }
                    if (opusDecoder != null) {
                        opusDecoder.close();
                    }
                    // restore name
                    Thread.currentThread().setName(name);
                }
            });
        }
    }

    @Override
	protected void onPublisherDropPackets(int dropped) {
		super.onPublisherDropPackets(dropped);
	}	
	
	@Override
	protected void stopInternal() {
		log.debug("stopInternal");
		super.stopInternal();
	}
			
	public BufferTransferSink getAudioSink() {
    	// The sink of this stream's own send stream: the device is shared by the players of a side stream, so
    	// its data source stream holds only the sink of the player that started last. Throws until it exists.
    	return ((SendSSRCInfo) rtpManager.getSendStreams().get(0)).sinkstream;
	}

	public boolean isSubscriber() {
		return subscriber;
	}

	public void setSubscriber(boolean subscriber) {
		this.subscriber = subscriber;
	}	
	
}
