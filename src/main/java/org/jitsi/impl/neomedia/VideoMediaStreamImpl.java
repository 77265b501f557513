/*
 * Takes received RTP video packets off a reordering queue on a worker thread and turns them into
 * frame buffers for the stream's media device. H.264 payloads are unpacked as single NAL units,
 * STAP-A aggregates or FU-A fragments, and VP8 payloads go through a depacketizer. startInternal
 * starts the worker, which calls processPacket, which in turn uses handleSingleNal, handleStapA
 * and handleFuA. These share keyframe state (needKeyFrame, lastInputKey, pliDelta, doPli) with
 * maybeSendPli, which paces RTCP PLI requests. Resolution attributes set the device session's
 * output size, and SSRC-list events from the device session rebuild the contributing-source list.
 */
package org.jitsi.impl.neomedia;

import org.jitsi.impl.neomedia.RTCPFeedbackMessagePacket;
import com.veldano.io.rtp.RTPConnectorOutputStream;
import com.veldano.io.rtp.transform.srtp.SrtpControl;
import com.veldano.jmfext.media.protocol.BufferTransferSink;
import net.sf.velsazo.media.rtp.SendSSRCInfo;
import com.veldano.jmfext.media.protocol.IVeldaNoMediaDevice;
import com.veldano.jmfext.media.protocol.rtp.VP8MediaDevice;
import com.veldano.server.stream.util.TimeStream2;
import com.veldano.webrtc.codec.util.NALUtil;
import com.veldano.webrtc.plugin.WebRTCPlugin;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.PlugIn;
import javax.media.ResourceUnavailableException;

import org.jitsi.impl.neomedia.codec.video.vp8.DePacketizer;
import org.jitsi.impl.neomedia.device.MediaDeviceSession;
import org.jitsi.impl.neomedia.device.VideoMediaDeviceSession;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.service.neomedia.MediaStream;
import org.jitsi.service.neomedia.RawPacket;
import org.jitsi.service.neomedia.StreamConnector;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.jitsi.service.neomedia.event.RTCPFeedbackMessageEvent;
import org.jitsi.service.neomedia.format.MediaFormat;
import org.jitsi.utils.MediaType;
import org.slf4j.LoggerFactory;

/**
 * Implements a video MediaStream using FMJ.
 *
 * @see MediaStreamImpl
 */
public class VideoMediaStreamImpl extends MediaStreamImpl implements MediaStream {

	/**
	 * Extracts the send and receive resolutions into a two-entry array, with index 0 for send and
	 * index 1 for receive. An entry stays null when neither its point form nor its range form is
	 * found. For a range the upper bounds are used, so "send [x=640,y=480] recv
	 * [x=[320-1280],y=[240-720]]" gives 640x480 and 1280x720. A digit run too long for an int
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	public static Dimension[] parseSendRecvResolution(String resolution) {
		Dimension[] dimensions = new Dimension[2];
		Pattern pointSendPattern = null, pointRecvPattern = null;
		Pattern rangeSendPattern = null, rangeRecvPattern = null;
		Pattern numPattern = null;
		Matcher pointMatch, rangeMatch;
		// The patterns need this exact spacing and no whitespace inside the brackets. The point
		// pattern is tried before the range pattern, so if both forms appear the point wins.
		pointSendPattern = Pattern.compile("send \\[x=[0-9]+,y=[0-9]+\\]");
		pointRecvPattern = Pattern.compile("recv \\[x=[0-9]+,y=[0-9]+\\]");
		rangeSendPattern = Pattern.compile("send \\[x=\\[[0-9]+-[0-9]+\\],y=\\[[0-9]+-[0-9]+\\]\\]");
		rangeRecvPattern = Pattern.compile("recv \\[x=\\[[0-9]+-[0-9]+\\],y=\\[[0-9]+-[0-9]+\\]\\]");
		// Pulls each digit run from the matched text in order: x then y for a point, or xmin,
		// xmax, ymin, ymax for a range.
		numPattern = Pattern.compile("[0-9]+");
		Matcher matchTemp = null;

		pointMatch = pointSendPattern.matcher(resolution);
		rangeMatch= rangeSendPattern.matcher(resolution);
		if (pointMatch.find()) {
			// capture width and height
			int[] dimensionStack = new int[2];
			int idx = 0;
			String temp = resolution.substring(pointMatch.start(), pointMatch.end());
			matchTemp = numPattern.matcher(temp);
			// A point match holds exactly two digit runs, so both slots are filled; the idx bound
			// only guards the array.
			while (matchTemp.find() && idx < 2) {
				dimensionStack[idx++] = Integer.parseInt(temp.substring(matchTemp.start(), matchTemp.end()));
			}		
			// set resolution
			dimensions[0] = new Dimension(dimensionStack[0], dimensionStack[1]);
		}
		else if (rangeMatch.find()) {
			// capture the widths and height
			int[] dimensionStack = new int[4];
			String temp = resolution.substring(rangeMatch.start(), rangeMatch.end());
			matchTemp = numPattern.matcher(temp);
			// A range match holds four runs; slots 1 and 3 hold the maxima used below.
			for (int i = 0; matchTemp.find() && i < 4; ++i) {
				dimensionStack[i] = Integer.parseInt(temp.substring(matchTemp.start(),	matchTemp.end()));
			}
			// always set to the end of max width and max height
			dimensions[0] = new Dimension(dimensionStack[1], dimensionStack[3]);
		}

		// The receive side repeats the same steps on fresh matchers, whether or not a send entry
		// was found.
		pointMatch = pointRecvPattern.matcher(resolution);
		rangeMatch = rangeRecvPattern.matcher(resolution);
		if (pointMatch.find()) {
			// capture width and height
			int[] dimensionStack = new int[2];
			int idx = 0;
			String temp = resolution.substring(pointMatch.start(), pointMatch.end());
			matchTemp = numPattern.matcher(temp);
			while (matchTemp.find() && idx < 2) {
				dimensionStack[idx++] = Integer.parseInt(temp.substring(matchTemp.start(), matchTemp.end()));
			}		
			// set resolution
			dimensions[1] = new Dimension(dimensionStack[0], dimensionStack[1]);
		}
		else if (rangeMatch.find()) {
			// capture the widths and height
			int[] dimensionStack = new int[4];
			String temp = resolution.substring(rangeMatch.start(), rangeMatch.end());
			matchTemp = numPattern.matcher(temp);
			for (int i = 0; matchTemp.find() && i < 4; ++i) {
				dimensionStack[i] = Integer.parseInt(temp.substring(matchTemp.start(),	matchTemp.end()));
			}
			// always set to the end of max width and max height
			dimensions[1] = new Dimension(dimensionStack[1], dimensionStack[3]);
		}
		return dimensions;
	}

    /**
     * Initializes a new <code>VideoMediaStreamImpl</code> instance which will
     * use the specified <code>MediaDevice</code> for both capture and playback
     * of media exchanged via the specified <code>StreamConnector</code>.
     *
     * @param connector the <code>StreamConnector</code> the new instance is to
     * use for sending and receiving media
     * @param device the <code>MediaDevice</code> the new instance is to use for
     * both capture and playback of media exchanged via the specified
     * <code>StreamConnector</code>
     */
    public VideoMediaStreamImpl(
    		StreamConnector connector,
    		MediaDevice device,
    		SrtpControl srtpControl) {
        super(connector, device, srtpControl);
        log = LoggerFactory.getLogger(VideoMediaStreamImpl.class);
        receiveStreams = new CopyOnWriteArraySet<>();
        // Packets wait in a priority queue ordered by SEQUENCE_ORDER; 7 is only its starting
        // capacity, since the queue grows as needed.
        reorderingPacketQue = new PriorityBlockingQueue<>(7, SEQUENCE_ORDER);
        // With a target of 1 the worker takes packets as soon as one is queued, so reordering only
        // applies among packets that pile up while it sleeps or is busy.
        targetQueueSize = 1;
    }

    /**
     * Adds property change listener
     */
    @Override
    void addPropertyChangeListener() {
        // The listener forwards only SSRC_LIST changes, to onSsrcListChange.
        deviceSession.addPropertyChangeListener(
                deviceSessionPropertyChangeListener);
    }

    /**
     * Removes property change listener
     */
    @Override
    void removePropertyChangeListener() {
        deviceSession.removePropertyChangeListener(
                deviceSessionPropertyChangeListener);
    }


    @Override
	public void addRemoteSourceID(int remoteSourceID) {
    	super.addRemoteSourceID(remoteSourceID);
	}

	/**
     * Closes this <code>MediaStream</code> and releases the resources
     * acquired by it. Closes the <code>DePacketizer</code> if created and
     * the device session.
     *
     * @see MediaStreamImpl#close()
     */
    @Override
    public void close()
    {
        log.info("closed channel; dropped frames: {}", dropped);
        // The superclass is closed first; the depacketizer and the device session are then closed,
        // each only if it exists.
        super.close();
    	if (depacketizer != null) {
    		depacketizer.close();
    	}
        if (deviceSession != null)
            deviceSession.close();
    }

    /**
     * Recalculates the contributing sources list based on synchronization
     * source list changes in the device session.
     */
    final void onSsrcListChange(PropertyChangeEvent ev) {

    	log.debug("deviceSessionSsrcListChanged: {}", ev);
    	// The event carries long SSRCs. Each is narrowed to int, keeping its low 32 bits, so it
    	// compares equal to the int values held in remoteSourceIDs.
    	int[] newSsrcList = ev.getNewValue() == null ? null : Arrays.stream((long[]) ev.getNewValue()).mapToInt(ssrc -> (int) ssrc).toArray();
        if (newSsrcList == null) {
            localContributingSourceIDs = null;
            return;
        }

        // any ssrc matching a remote source id is excluded from the contributing list
        int preserved = 0;
        // Counts the new SSRCs that match any remote source ID; the break makes each new entry
        // count at most once.
        Vector<Integer> remoteSsrcList = this.remoteSourceIDs;
        for (int i=0; i < newSsrcList.length; i++) {
            for (Integer ssrc : remoteSsrcList) {
                if  (ssrc == newSsrcList[i]) {
                    preserved++;
                    break;
                }
            }
        }

        // When every new SSRC is remote, or the new list is empty, no contributing list is kept.
        if (preserved >= newSsrcList.length) {
            localContributingSourceIDs = null;
            return;
        }

        // One slot at the end is kept for localSourceID, and the total is capped at 15, the RTP
        // limit on contributing sources. Example: 5 new SSRCs of which 1 is remote give 5 slots, 4
        // copied plus the local one; 20 non-remote SSRCs give 15 slots, with 14 copied.
        int[] contributingSourceIDs
            = new int[Math.min(newSsrcList.length - preserved + 1, 15)];

        // Copy the new synchronization source list in the contributing sources list.
        for (int i=0, j=0; (i < newSsrcList.length) && (j < contributingSourceIDs.length-1); i++) {
            int ssrc = newSsrcList[i];
            boolean skip = false;
            // if we match a remote ssrc skip
            for (Integer remoteSource : remoteSsrcList) {
                if (ssrc == remoteSource) {
                    skip=true;
                    break;
                }
            }
            if (!skip) {
                contributingSourceIDs[j] = ssrc;
                ++j;
            }
        }

        // Copy the local synchronization source identifier in the contributing sources list.
        contributingSourceIDs[contributingSourceIDs.length - 1] = localSourceID;
        // The array is assigned only after it is fully filled.
        localContributingSourceIDs = contributingSourceIDs;
    }

    @Override
    void setDeviceSession(MediaDeviceSession deviceSession) {
        this.deviceSession = deviceSession;
    }

    @Override
    public MediaType getMediaType() {
        return MediaType.VIDEO;
    }

    @Override
    public MediaDeviceSession getDeviceSession() {
        return deviceSession;
    }

    @Override
    public boolean isMute() {
        return mute;
    }

    @Override
    public void setMute(boolean mute)
    {
        this.mute = mute;
        // Muting empties the queue, so packets waiting there are never processed.
        if (mute) {
        	reorderingPacketQue.clear();
        }
        ((IVeldaNoMediaDevice) getDevice()).mute(mute);
    }

    /**
     * {@inheritDoc}
     *
     * Applies the output size given by the format attributes to the device session.
     */
    @Override
    protected void handleAttributes(
    		MediaFormat fmt,
            Map<String, String> attrs)
    {
        log.debug("handleAttributes - format: {} attrs: {}", fmt, attrs);
        // A null map leaves the output size unchanged.
        if (attrs == null) {
            return;
        }
        // width and height are collected across iterations, and the size is applied when the
        // second of the pair is seen, in whatever order the map yields them.
        String width = null;
        String height = null;
        for (Map.Entry<String, String> attr : attrs.entrySet()) {
            String attrName = attr.getKey();
            String attrValue = attr.getValue();
            log.debug("Attribute - {} {}", attrName, attrValue);
            // rtcp-fb is accepted and ignored.
            if (attrName.equals("rtcp-fb")) {
            } else if (attrName.equals("imageattr")) {
                // Once an output size exists, an explicit width or height attribute takes
                // precedence over imageattr. Only the receive entry (index 1) of the parsed pair
                // is applied.
                if ((attrs.containsKey("width") || attrs.containsKey("height")) && outputSize != null)
                	continue;
            	Dimension[] dimensions = parseSendRecvResolution(attrValue);
                if (dimensions != null) {
                    setOutputSize(dimensions[1]);
                	((VideoMediaDeviceSession)deviceSession).setOutputSize(outputSize);
                }
            }
            else if (attrName.equals("CIF")) {
            	// Named sizes only raise the output size. They are skipped if the current size
            	// already reaches 352 in width or 288 in height, so after VGA has set 640x480 a
            	// later CIF is ignored.
            	Dimension outSize = new Dimension(352, 288);//max width and height
            	if (outputSize != null && (outputSize.width >= outSize.width || outputSize.height >= outSize.height)) {
            		continue;
            	}
                setOutputSize(outSize);
            	((VideoMediaDeviceSession)deviceSession).setOutputSize(outputSize);
            }
            else if (attrName.equals("QCIF")) {
            	Dimension outSize = new Dimension(176, 144);//max width and height
            	if (outputSize != null && (outputSize.width >= outSize.width || outputSize.height >= outSize.height)) {
            		continue;
            	}
                setOutputSize(outSize);
            	((VideoMediaDeviceSession)deviceSession).setOutputSize(outputSize);
            }
            else if (attrName.equals("VGA")) {
            	Dimension outSize = new Dimension(640, 480);//max width and height
            	if (outputSize != null && (outputSize.width >= outSize.width || outputSize.height >= outSize.height)) {
            		continue;
            	}
                setOutputSize(outSize);
            	((VideoMediaDeviceSession)deviceSession).setOutputSize(outputSize);
            }
            else if (attrName.equals("CUSTOM")) {
            	// "CUSTOM=<width>,<height>,<framerate>"
            	String[] parts = attrValue.split(",");
            	// Fewer than three comma-separated parts are ignored; the frame rate in parts[2]
            	// is not read.
            	if (parts.length < 3) {
            		continue;
            	}
            	try {
                	Dimension outSize = new Dimension(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));//max width and height
                	// Unlike the named sizes, CUSTOM replaces the size only when it is larger in
                	// both dimensions. A non-numeric part ends in the empty catch and changes
                	// nothing.
                	if (outputSize == null || (outputSize.width < outSize.width && outputSize.height < outSize.height)) {
                		setOutputSize(outSize);
                		((VideoMediaDeviceSession)deviceSession).setOutputSize(outputSize);
                	}
            	} catch (Exception e) {}
            }
            else if (attrName.equals("width")) {
            	log.debug("Attribute - width: {}", attrValue);
            	width = attrValue;
            	if (height != null) {
            		// Integer.valueOf throws NumberFormatException on a non-numeric value, and
            		// that exception leaves handleAttributes.
            		setOutputSize(new Dimension(Integer.valueOf(width), Integer.valueOf(height)));
            		((VideoMediaDeviceSession)deviceSession).setOutputSize(outputSize);
            	}
            }
            else if (attrName.equals("height")) {
            	log.debug("Attribute - height: {}", attrValue);
            	height = attrValue;
            	if (width != null) {
            		setOutputSize(new Dimension(Integer.valueOf(width), Integer.valueOf(height)));
            		((VideoMediaDeviceSession)deviceSession).setOutputSize(outputSize);
            	}
            }
        }
    }

    /**
     * Every change to outputSize goes through here, so each one is logged.
     */
    private void setOutputSize(Dimension newSize) {
    	log.debug("setOutputSize: {}", newSize);
    	outputSize = newSize;
    }

    /**
     * Updates the output size of the video stream from the imageattr attribute.
     */
    public void updateQualityControl(Map<String, String> attrs) {
    	// Acts only on imageattr entries, applying the receive entry as handleAttributes does but
    	// without its width/height precedence check. A null map throws NullPointerException.
    	log.debug("updateQualityControl: {}", attrs);
        for	(Map.Entry<String, String> attr : attrs.entrySet()) {
            String attrName = attr.getKey();
            if (attrName.equals("imageattr")) {
            	Dimension[] dimensions = parseSendRecvResolution(attr.getValue());
                if (dimensions != null) {
                    setOutputSize(dimensions[1]);
                	((VideoMediaDeviceSession)getDeviceSession()).setOutputSize(outputSize);
                }
            }
        }
    }

    @Override
    void processPacket(RawPacket pkt) {
        // The device is looked up on the first packet and kept for the rest of the stream.
        if (mediaDevice == null) {
            mediaDevice = getDevice();
        }
        ++numReceived;
        MediaFormat format = getFormat();
        String subType = format.getEncoding();
        Dimension size = null;
        byte[] data = pkt.getBuffer();
        // convert timestamp here
        long ts = pkt.getTimestamp();
        // tsms is treated as milliseconds. Times 90 it rebuilds the RTP timestamp on the 90 kHz
        // clock (40 ms gives 3600), and times 1000000 it gives the buffer's nanosecond timestamp.
        long tsms = timer.deltaScaled(ts);
        long rtpTimeStamp = 90L * tsms;
        // create the output format on first use
        if (outputFormat == null) {
        	Map<String, String> fmtParams = format.getFormatParameters();
        	size = null;
        	if (fmtParams.containsKey("width")) {
        		size = new Dimension(Integer.valueOf(fmtParams.get("width")), Integer.valueOf(fmtParams.get("height")));
            	outputFormat = new ParameterizedVideoFormat(subType, size, -1, Format.byteArray, -1.0f, fmtParams);
        	} else {
            	outputFormat = new ParameterizedVideoFormat(subType, fmtParams);
        	}
        }
        final int payloadOffset = pkt.getPayloadOffset();
        int payloadLength = pkt.getPayloadLength();
        // check header
        int version = (data[0] >> 6) & 3; // Should be 2 for RTP
        if (version != 2) {
            log.warn("Incorrect RTP version: {}", version);
        }
        boolean padding = ((data[0] >> 5) & 1) == 1;
        // Padding bytes are taken out of the payload length, and a packet that is all padding is
        // dropped.
        if (padding) {
            payloadLength -= pkt.getPaddingSize();
            if (payloadLength == 0) {
                log.debug("Entire payload was padding, skipping");
            	return;
            }
        }
        //Marker - should signal end of the frame
        boolean marker = ((data[1] >> 7) & 1) == 1;
        // For H.264 the type in the first payload byte selects single-NAL, STAP-A (24) or FU-A
        // (28) handling.
        if ("h264".equalsIgnoreCase(subType)) {
        	//check for single nalu
        	final byte nalu = data[pkt.getHeaderLength()];
        	final int ntype = NALUtil.readNalType(nalu);
        	log.debug("Nalu: {}   off {} header {} pad {} len:{}", ntype, pkt.getOffset(), pkt.getHeaderLength(), pkt.getPaddingSize(), pkt.getLength());
        	if (ntype == 7) {
        		log.info("critical header ");
        	}
        	Buffer buffer;
        	switch (ntype) {
        		case 1: //slice (non-IDR)
        		case 5: // Slice (IDR)
        		case 6: // SEI (Supplemental enhancement information)
        		case 7: // SPS (sequence parameter set)
        		case 8: // PPS (picture parameter set)
                    //Single nal units have header and body together, ie sprop params
                    buffer = handleSingleNal(data, payloadOffset, payloadLength, tsms);
                    // While needKeyFrame is set, output is discarded. handleSingleNal clears it on
                    // an IDR slice or SPS before this check, so that NAL itself is delivered.
                    if (needKeyFrame) {
                        break;
                    }
                    if (buffer != null) {
                    	// All buffers from one packet get the same timestamps.
                    	buffer.setTimeStamp(tsms * 1000000L);
                    	buffer.setRtpTimeStamp(rtpTimeStamp);
                    	if (marker) {
                        	buffer.setFlags(buffer.getFlags() | Buffer.FLAG_RTP_MARKER);
                    	}
                    	((IVeldaNoMediaDevice) mediaDevice).onReceive(buffer);
                    }
                    break;
        		case 24:
                    final List<Buffer> list = handleStapA(data, payloadOffset, payloadLength, tsms);
                    // If the aggregate held no IDR slice or SPS while a keyframe was needed, the
                    // whole list is dropped.
                    if (needKeyFrame) {
                        break;
                    }
                    for (int i = 0; i < list.size(); i++) {
                    	buffer = list.get(i);
                    	buffer.setTimeStamp(tsms * 1000000L);
                    	buffer.setRtpTimeStamp(rtpTimeStamp);
                    	// The marker flag goes only on the last unit of the aggregate, because the
                    	// RTP marker belongs to the end of the packet.
                    	if (marker && (i == (list.size() - 1))) {
                        	buffer.setFlags(buffer.getFlags() | Buffer.FLAG_RTP_MARKER);
                    	}
                    	((IVeldaNoMediaDevice) mediaDevice).onReceive(buffer);
                    }
        			break;
        		case 28:
                    // handleFuA returns a buffer only when an end fragment completes a NAL; start
                    // and middle fragments deliver nothing.
                    buffer = handleFuA(data, payloadOffset, payloadLength, tsms, pkt.getSequenceNumber());
                    if (needKeyFrame) {
                        break;
                    }
                    if (buffer != null) {
                    	buffer.setTimeStamp(tsms * 1000000L);
                    	buffer.setRtpTimeStamp(rtpTimeStamp);
                    	if (marker) {
                        	buffer.setFlags(buffer.getFlags() | Buffer.FLAG_RTP_MARKER);
                    	}
                    	((IVeldaNoMediaDevice) mediaDevice).onReceive(buffer);
                    }
                    break;
                default:
                	// Any other NAL type is logged and dropped.
                	log.debug("Unhandled NAL type: {}", NALUtil.AVC_NAL_TYPES[ntype]);
        	}
        } else if ("VP8".equalsIgnoreCase(subType)) {
        	// The depacketizer is created on the first VP8 packet and reused after that.
        	if (depacketizer == null) {
        		depacketizer = new DePacketizer();
        		try {
					depacketizer.open();
				} catch (ResourceUnavailableException e) {
					log.debug("Failed to open VP8 depacketizer", e);
					// not kept, so the next packet opens a new one
					depacketizer = null;
					return;
				}
        	}
            // inBuffer is reused across packets; every field it carries is overwritten below for
            // each packet.
            if (inBuffer == null) {
                inBuffer = new Buffer();
                inBuffer.setFormat(VP8MediaDevice.FORMAT_VP8_RTP);
            }
            inBuffer.setData(data);
            inBuffer.setSequenceNumber(pkt.getSequenceNumber());
            inBuffer.setOffset(payloadOffset);
            inBuffer.setLength(payloadLength);
            inBuffer.setFlags(marker ? Buffer.FLAG_RTP_MARKER : 0);
            inBuffer.setRtpTimeStamp(rtpTimeStamp);
            inBuffer.setTimeStamp(tsms * 1000000L);
        	// A new output buffer is made for each packet because it is handed on to the device.
        	Buffer outBuffer = new Buffer();
        	outBuffer.setFormat(outputFormat);
        	int result = depacketizer.process(inBuffer, outBuffer);
        	// Any result other than BUFFER_PROCESSED_OK means the depacketizer is still collecting
        	// the frame.
        	if (result == PlugIn.BUFFER_PROCESSED_OK) {
	        	if (!outBuffer.isDiscard()) {
	        		if (marker) {
	        			outBuffer.setFlags(outBuffer.getFlags() | Buffer.FLAG_RTP_MARKER);
	        		}
		            outBuffer.setTimeStamp(tsms * 1000000L);
                    // The pass-through copy is taken after the marker flag and timestamp are set,
                    // so both buffers carry them.
                    Buffer passthru = new Buffer();
                    passthru.copy(outBuffer);
	            	((IVeldaNoMediaDevice) mediaDevice).onReceive(outBuffer);
	            	((IVeldaNoMediaDevice) mediaDevice).onPassThru(passthru);
	        	} else {
                    log.warn("Discarding VPX frame");
                }
        	} else {
        		log.debug("Entire VPX frame not available yet");
        	}
        } else {
            log.warn("Unexpected encoding: {}", subType);
        }
    }

	@Override
	protected void onPublisherDropPackets(int missedPackets) {
        // Upstream loss sets needKeyFrame. H.264 output then stops until an IDR slice or SPS
        // arrives, and maybeSendPli skips its wait.
        needKeyFrame = true;
		super.onPublisherDropPackets(missedPackets);
	}

	/**
	 * Builds one buffer holding NAL_PREFIX followed by len bytes from off. It is flagged as a key
	 * frame for IDR (5) or PPS (8), and as no-drop for SPS (7). An IDR slice or SPS clears
	 * needKeyFrame, and an IDR slice also records the keyframe time used for PLI pacing. Returns
	 * null only when the array is empty.
	 */
	private Buffer handleSingleNal(byte[] data, int off, int len, long timeStamp) {
        int ntype;
        Buffer buf = null;
    	if (data.length > 0) {
			ntype = NALUtil.readNalType(data[off]);
    		log.debug("Single nalu: {} timeStamp: {}   length: {}", NALUtil.AVC_NAL_TYPES[ntype], timeStamp, len);
			long keyTime = System.currentTimeMillis();
    		// On an IDR slice, lastInputKey takes the current time. pliDelta becomes the delay
    		// since the last PLI, but only once a PLI has been sent, because pliSent starts at 0.
    		if (ntype == 5) {
                needKeyFrame = false;
    			long lastKey = lastInputKey.getAndSet(keyTime);
    			log.debug("Got a keyframe duration seconds: {}   response time ms: {}  {}", ((keyTime - lastKey) / 1000.0), keyTime - pliSent, data.length);
    			if (pliSent > 0) {
    				pliDelta = keyTime - pliSent;
    			}
    		}
    		if (ntype == 7) {
                needKeyFrame = false;
    		}
    		// doPli turns true once the time since the last keyframe reaches the interval less the
    		// measured response delay. Example: with pliInterval 3000 and pliDelta 200, after 2800
    		// ms without an IDR slice doPli becomes true. Right after an IDR slice it is false.
    		if (usePli && pliInterval > 0) {
            	if ((keyTime - lastInputKey.get()) >= (pliInterval - pliDelta)) {
            		doPli.set(true);
            	} else {
            		doPli.set(false);
            	}
    		}
    		// make new nal
			buf = new Buffer();
			// always prefix the nal with the start code
			final byte[] workingChunk = new byte[len + NALUtil.NAL_PREFIX.length];
			System.arraycopy(NALUtil.NAL_PREFIX, 0, workingChunk, 0, NALUtil.NAL_PREFIX.length);
			System.arraycopy(data, off, workingChunk, NALUtil.NAL_PREFIX.length, len);
			buf.setData(workingChunk);
			buf.setFormat(outputFormat);
			buf.setOffset(0);
			buf.setLength(workingChunk.length);
			//signal if keyframe
                buf.setFlags(ntype == 5 || ntype == 8 ? Buffer.FLAG_KEY_FRAME : 0);
                // FLAG_NO_DROP is added to the flags already set; for SPS the key-frame flag stays
                // unset.
                if (ntype == 7) { //add critical flag for SPS
                    log.debug("set critical");
                    buf.setFlags(buf.getFlags() | Buffer.FLAG_NO_DROP);
                }
    		}
    	return buf;
    }

    /**
     * A reused result list that each handleStapA call clears, so the caller must finish with the
     * returned list before the next call.
     */
    private LinkedList<Buffer> staps = new LinkedList<>();

    private List<Buffer> handleStapA(byte[] data, int off, final int len, long timeStamp) {
    	Buffer buffer;
    	int ntype, size, pos;
        // Aggregation packet (STAP)
    	pos = off + 1; // 1st pos after nalu
    	staps.clear();
    	//body--unpack single units
    	while (pos <= (len + off - 2)) {
			// size declared
			size = ((data[pos++] & 0xff) << 8) | (data[pos++] & 0xff);
			// A zero, oversized or overrunning size ends the parse, and the units already unpacked
			// are kept.
			if (size < 1 || size >= len || size > (off + len - pos)) {
				break;
			}
			if (log.isTraceEnabled()) {
				ntype = NALUtil.readNalType(data[pos]);
				log.debug("Inner STAP type: {} length: {} timeStamp: {}", ntype, size, timeStamp);
			}
			buffer = handleSingleNal(data, pos, size, timeStamp); 
			if (buffer != null) {
                staps.add(buffer);
			}
			pos += size;
		}
		return staps;
	}

	/**
	 * Links fragments to one NAL: middle and end fragments are kept only if their timestamp
	 * matches the start fragment's.
	 */
	private long fuaTimestamp;
	// chunking holders
	private ByteArrayOutputStream fuaChunks = new ByteArrayOutputStream(8192);
	private Buffer handleFuA(byte[] data, int off, final int len, long timeStamp, int seq) {
		// At least two bytes are needed, one for the FU indicator and one for the FU header.
		if (len < 2) {
			return null;
		}
        // Fragmentation unit (FU-A)
        //FU indicator
		if (data[off] >> 7 != 0) {
            log.warn("Syntax violation!! {}", Integer.toBinaryString(data[off] & 0xff));
        }
        //Type
        int type = (data[off] & 31);
        // check if type of fragment unit is correct
        if (type != 28) {
            log.warn("Fragment type is invalid: {}", type);
            return null;
        }
        if (log.isTraceEnabled()) {
        	log.debug("FU header: {}", Integer.toBinaryString(data[off + 1] & 0xff));
        }
        boolean start = ((data[off + 1] >> 7) & 1) == 1;
        boolean end = data[off + 1] >> 6 == 1;
        boolean middle = (!start && !end);
        // check if the reserved bit is set
        if (((data[off + 1] >> 5) & 1) != 0) {
        	log.warn("Reserved bit is invalid!! {}", Integer.toBinaryString(data[off + 1] & 0xff));
		}
        int fragmentType = data[off + 1] & 31; //fragmented type
        log.debug("Fragmented type: {} timeStamp: {} start: {} end: {}", fragmentType, timeStamp, start, end);
        // A start fragment throws away any unfinished NAL and begins a new one from the bytes
        // after the two FU bytes.
        if (start) {
            fuaTimestamp = timeStamp;
        	//drop any existing chunks data
        	fuaChunks.reset();
        	fuaChunks.write(data, off + 2, len - 2);
        } else {
        	if (middle) {
        		// A middle fragment with a different timestamp empties the collector, and that NAL
        		// is lost until the next start fragment.
        		if (fuaTimestamp != timeStamp) {
                    log.warn("Fragment loss for timestamp: {}", fuaTimestamp);
                    fuaChunks.reset();
        		} else {
                    fuaChunks.write(data, off + 2, len - 2);
        		}
        	}
        }
        if (end) {
        	if (fuaTimestamp != timeStamp) {
                log.warn("Fragment loss for timestamp: {}", fuaTimestamp);
        		fuaChunks.reset();
        	} else {
                //add last chunk
                fuaChunks.write(data, off + 2, len - 2);
            	//rebuild into working chunk
        		final byte[] workingChunk = new byte[1 + fuaChunks.size()];
        		// now add the original header in
        		workingChunk[0] = (byte) ((data[off] & 224) | (data[off + 1] & 31));
        		// The header built above keeps the indicator's top three bits (forbidden bit and
        		// NRI) and takes the type from the FU header's low five bits. Example: indicator
        		// 0x7C with FU header 0x45 gives 0x65, an IDR slice.
        		System.arraycopy(fuaChunks.toByteArray(), 0, workingChunk, 1, fuaChunks.size());
        		//reset the timestamp
        		fuaTimestamp = Long.MIN_VALUE;
        		// With fuaTimestamp at Long.MIN_VALUE, stray fragments of the finished NAL fail
        		// the timestamp check.
        		fuaChunks.reset();
                log.debug("Fragment completed: {}", timeStamp);
        		// process
        		return handleSingleNal(workingChunk, 0, workingChunk.length, timeStamp);
        	}
        }
        // Start fragments, middle fragments and mismatched end fragments return null.
        return null;
	}

    /**
     * The worker loop in startInternal runs while started is true. It must be true when the loop
     * first checks it, or the worker ends after its first pass.
     */
    public void bundledStart() {
        log.debug("bundledStart");
    	started = true;
    }

    void startInternal(SrtpControl srtpControl) {
        this.srtpControl = srtpControl;
        // The compare-and-set lets only the first call go further. A subscriber stream sets the
        // flag but starts no worker, and later calls do nothing.
        if (this.pusherStarted.compareAndSet(false, true)) {
            String threadName = String.format("QuePush@%s:%s", this.getMediaType(), Integer.toUnsignedString(localSourceID));
            if (subscriber) {
                return;
            }
            this.queProcessorFuture = WebRTCPlugin.submit(new Runnable() {
                @Override
                public void run() {
                    String name = Thread.currentThread().getName();
                    // The pool thread is renamed for this task, and its name is restored when the
                    // loop ends.
                    Thread.currentThread().setName(threadName);
                    log.debug("start internal {}", started);
                    do {
                        RawPacket pkt;
                        try {
                            // With fewer than targetQueueSize packets queued, the worker polls
                            // every 5 ms instead of blocking in take, so each pass reaches the
                            // started check.
                            if (reorderingPacketQue.size() < targetQueueSize) {
                                Thread.sleep(5L);
                                continue;
                            }
                            // Once enough packets are queued, it drains the queue to below the
                            // target in the queue's priority order.
                            do {
                                pkt = reorderingPacketQue.take();
                                if (log.isTraceEnabled()) {
                                    log.debug("Packet pulled: {}, queue size: {}", pkt, reorderingPacketQue.size());
                                }
                                processPacket(pkt);
                            } while (reorderingPacketQue.size() >= targetQueueSize);
                        } catch (InterruptedException ex) {
                            // An interrupt ends the worker; it is logged only when debug is on and
                            // the stream is still started.
                            if (log.isDebugEnabled() && started) {
                                log.warn("Exception in take/push", ex);
                            }
                            break;
                        } catch (Throwable ex) {
                            // a packet that fails is lost alone; the next ones are still pushed
                            log.warn("Exception in take/push", ex);
                        }
                    } while (started);
                    log.debug("stopping {}", started);
                    Thread.currentThread().setName(name);
                }
            });
        }
    }

    @Override
    protected void stopInternal() {
        log.debug("stopInternal");
        super.stopInternal();
    }

    /**
     * Sends an RTCP PLI toward ssrc when one is due and returns the milliseconds to wait before
     * calling again; pli is the requested interval. Example: with pli 3000, pliDelta 200, 1000 ms
     * since the last keyframe, and neither doPli nor needKeyFrame set, it returns 1800 without
     * sending. Once a PLI is due it sends and returns 2800.
     */
    public long maybeSendPli(int ssrc, long pli) throws IOException {
    	RTPConnectorOutputStream connectorOutputStream = rtpConnector.getOutputStream();
    	// doublecheck for start errors
    	if (connectorOutputStream == null || !connectorOutputStream.isDTLSReady() || !srtpControl.isStarted()) {
    		return pli;
    	}
    	remoteSsrc = ssrc;
        long now = System.currentTimeMillis();
        // We don't send PLI every GOP to save bandwidth
        // and skip PLI requests if needed
        if ((now - pliSent) < 500L) { // prevent flood
        	return pli;
        }
        // pliInterval is stored before the remaining checks, so the doPli test in handleSingleNal
        // uses the latest interval.
        pliInterval = pli;
        // A response delay at or above the interval sets pli to 0. With a non-negative gopTime the
        // wait branch then fails, so the PLI is sent and 0 is returned.
        if (pliDelta >= pli) {
        	pli = 0;
        }
        long gopTime = now - lastInputKey.get();
        // doPli or needKeyFrame forces a send. Otherwise the time left until the interval, less
        // the response delay, is returned.
        if (!doPli.get() && (pli - pliDelta) > gopTime && !needKeyFrame) {
        	return pli - pliDelta - gopTime;
        }
	    log.trace("Sending pli, keyframe delta: {}, pliInterval  {}", gopTime, pli);
        // FMT 1 (PLI), payload type 206 (PSFB)
        new RTCPFeedbackMessagePacket(RTCPFeedbackMessageEvent.FMT_PLI, RTCPFeedbackMessageEvent.PT_PS, localSourceID,
                remoteSsrc).writeTo(connectorOutputStream);
        // pliSent feeds the 500 ms flood guard and the response-delay measurement in
        // handleSingleNal.
        pliSent = now;
        // adjust by time to response for future cycles (a response slower than the interval: ask again at once)
        return Math.max(0L, pli - pliDelta);
    }

    /**
     * Takes the first send stream from the RTP manager, which must exist and be a SendSSRCInfo.
     */
    public BufferTransferSink getVideoSink() {
    	// this stream's own send stream: the side stream's device, and so its transfer sink, is shared by its players
    	return ((SendSSRCInfo) rtpManager.getSendStreams().get(0)).sinkstream;
	}

    /**
     * Both values feed the doPli test in handleSingleNal; an interval of 0 or below turns that
     * test off.
     */
    public void setPli(boolean usePli, long pli) {
		this.usePli = usePli;
		this.pliInterval = pli;
	}

    public boolean isSubscriber() {
		return subscriber;
	}

    /**
     * Must be set before startInternal for a subscriber stream to skip the worker.
     */
    public void setSubscriber(boolean subscriber) {
		this.subscriber = subscriber;
	}

	/**
	 * Created with the instance and registered by addPropertyChangeListener; the same object must
	 * be passed to remove it.
	 */
	private final PropertyChangeListener deviceSessionPropertyChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent ev) {
            final String prop = ev.getPropertyName();
            log.debug("deviceSessionPropertyChangeListener: {} {}", prop, ev);
            if (MediaDeviceSession.SSRC_LIST.equals(prop)) {
            	onSsrcListChange(ev);
            }
        }
    };

	/**
	 * handleAttributes and updateQualityControl cast this to VideoMediaDeviceSession, so it must
	 * be one when size attributes arrive.
	 */
	private MediaDeviceSession deviceSession;
    private DePacketizer depacketizer;
    private ParameterizedVideoFormat outputFormat;
    private boolean mute;
    /**
     * Starts at construction time, so the first keyframe age is measured from stream creation.
     */
    private AtomicLong lastInputKey = new AtomicLong(System.currentTimeMillis());
    private Dimension outputSize;
	/**
	 * Converts RTP timestamps on the 90000 Hz video clock into the scaled value used as tsms.
	 */
	private TimeStream2 timer = new TimeStream2(90000L);
    // re-use buffer
    private Buffer inBuffer;
    /**
     * Set on upstream packet loss and cleared by an IDR slice or SPS. While it is set, H.264
     * output is dropped and maybeSendPli does not wait.
     */
    private boolean needKeyFrame;
    private int remoteSsrc;
    private long pliInterval;
    private boolean usePli;
    // pli
	private AtomicBoolean doPli = new AtomicBoolean();

	/**
	 * pliSent is the time of the last PLI, or 0 before any is sent. pliDelta is the last measured
	 * delay from a PLI to the next IDR slice, and both pacing checks subtract it from the
	 * interval.
	 */
	private long pliSent, pliDelta;
    private boolean subscriber;

}
