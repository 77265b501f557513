package com.veldano.webrtc.stream;

import com.veldano.io.rtp.transform.dtls.DtlsControl;
import com.veldano.jmfext.media.protocol.raw.LinearAudioOutputDevice;
import com.veldano.jmfext.media.protocol.raw.YUVVideoOutputDevice;
import com.veldano.jmfext.media.protocol.rtmp.RTMPAudioOutputDevice;
import com.veldano.jmfext.media.protocol.rtmp.RTMPVideoOutputDevice;
import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.media.sdp.SDPUserAgent;
import com.veldano.media.sdp.SessionDescription;
import com.veldano.media.sdp.model.AttributeField;
import com.veldano.media.sdp.model.AttributeKey;
import com.veldano.media.sdp.model.BandwidthField;
import com.veldano.media.sdp.model.ConnectionField;
import com.veldano.media.sdp.model.MediaField;
import com.veldano.media.sdp.model.MediaType;
import com.veldano.media.sdp.model.OriginField;
import com.veldano.server.stream.VeldaNoIO;
import com.veldano.server.stream.StreamingMode;
import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.RTCConnection.ConnectionAttributeKey;
import com.veldano.webrtc.plugin.WebRTCPlugin;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.media.format.AudioFormat;

import org.jitsi.impl.neomedia.AudioMediaStreamImpl;
import org.jitsi.impl.neomedia.BundleMediaStreamImpl;
import org.jitsi.impl.neomedia.MediaStreamImpl;
import org.jitsi.impl.neomedia.VideoMediaStreamImpl;
import org.jitsi.impl.neomedia.format.MediaFormatImpl;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.service.libjitsi.LibJitsi;
import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.MediaStream;
import org.jitsi.service.neomedia.format.MediaFormat;
import org.red5.codec.StreamCodecInfo;
import org.red5.io.utils.ObjectMap;
import org.red5.server.api.scope.IScope;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.message.Header;
import org.slf4j.LoggerFactory;

/**
 * Receives media from a remote WebRTC peer and publishes it as a live stream
 * under the source stream name.
 */
public class RTCSourceStream extends RTCStream {

    // answer sdp
	private String answerSdp;

    // local bw settings for initial offer creation
	int audioBitrate = 64;
	int videoBitrate = 500;

	// Interval of PLI packets in ms
    long pliIntervalMs = 3000;	

    // offer
	private SessionDescription offer;

	/**
	 * Only "rtmp" and "raw" attach an output device. Any other value leaves the streams without
	 * one.
	 */
	private String outputDeviceType = "rtmp";

	private Notify metadata;

	// advanced attributes passed when creating the video media format
	private static final Map<String, String> extraFormatParams = Collections.emptyMap();

	/**
	 * Off by default. When on, start submits a periodic PLI sender for video.
	 */
	private boolean sendPeriodicPli;

	private Future<?> pliSenderTask;

	private MuxMaster muxMaster;

	/**
	 * -1 means not yet taken from the offer's rtpmap.
	 */
	private int audioPayloadType = -1;

	private int videoPayloadType = -1;

    public RTCSourceStream(IScope scope, String sourceStreamName) {
        super(scope);      
        log = LoggerFactory.getLogger(RTCSourceStream.class);
        this.sourceStreamName = sourceStreamName;
        selectedAudioCodec = RTPCodecEnum.NONE;
        selectedVideoCodec = RTPCodecEnum.NONE;
        // Keep only the preferred video codecs that are also available.
        preferredVideoCodecs.retainAll(availableVideoCodecs);
    }

    /**
     * Initialize jitsi media streams.
     */	
	@Override
	public void init(SDPUserAgent ua) throws Exception {
		// offer must already be set through setOffer, because it is read right away.
		log.debug("init id: {} ua: {}", sourceStreamName, ua);
		// create the local sdp
		localSdp = new SessionDescription();		
		localSdp.setUA(ua);
		// checking the bandwidth in the remote offer
		BandwidthField bwf = offer.getBandwidth();
		// A session-level bandwidth line sets only videoBitrate. A per-media bandwidth line found
		// below overrides it.
		if (bwf != null) {
			// use the bandwidth from the offer
    		videoBitrate = bwf.getBandwidth();
    		log.debug("offer bandwidth {}", videoBitrate);
    	}
		// jitsi
		mediaService = LibJitsi.getMediaService();
		String[] audioEncodingNames = RTPCodecEnum.getAudioEncodingNamesAsArray();
    	String[] videoEncodingNames = RTPCodecEnum.getVideoEncodingNamesAsArray();    	
		// get the list of media fields
		MediaField[] mfs = offer.getMediaDescriptions();
		log.debug("Media length: {}", mfs.length);
		// create the mux master
		muxMaster = new MuxMaster(flashStream);
		// iterate through the media fields, and set up media streams depending on what we find
		for (MediaField mf : mfs) {
			MediaType mt = mf.getMediaType();
			if (log.isTraceEnabled()) {
				log.trace("Checking {}", mf);
			}
			if (MediaType.audio.equals(mt)) {
				AttributeField attr = mf.getAttribute(AttributeKey.rtpmap, preferredAudioCodecs);
				String mediaLine = attr.getValue();
				// values should be, for example: 111 opus/48000/2
				String[] parts = mediaLine.split("[\\s|\\/]");				
			    // payload type
				audioPayloadType = Integer.valueOf(parts[0]);
				// codec name
				String codecName = parts[1];
				log.debug("Offerred audio codec: {} {} {}", mediaLine, audioPayloadType, codecName);
				// iterate mapped codecs
				for (String encodingName : audioEncodingNames) {
					// Audio names match regardless of case. The video match below is exact.
					if (encodingName.equalsIgnoreCase(codecName)) {
						// if matching
						selectedAudioCodec = RTPCodecEnum.getByEncodingName(encodingName);
						MediaField audio = new MediaField(mt, 9, MediaField.PROTOCOL_UDP, 1);
						// add it to the local sdp
						localSdp.addMediaDescription(audio);
						log.debug("Audio streams in local sdp: {}  bw: {}", localSdp.getAudio(), mf.getBandwidth());
						BandwidthField mbwf = mf.getBandwidth();
						if (mbwf != null) {
    						// use the audio bandwidth from the offer
    						audioBitrate = mbwf.getBandwidth();
    					}
						// The first available codec that matches wins, and only one audio section
						// is added for each offered audio section.
						break;
					}
				}
			} else if (MediaType.video.equals(mt)) {
				AttributeField attr = mf.getAttribute(AttributeKey.rtpmap, preferredVideoCodecs);
				String mediaLine = attr.getValue();
				// values should be, for example: 96 h264/90000
				String[] parts = mediaLine.split("[\\s|\\/]");				
			    //payload type
				videoPayloadType = Integer.valueOf(parts[0]);
				//codec name
				String codecName = parts[1];
				log.debug("Offerred video codec: {} {} {}", mediaLine, videoPayloadType, codecName);
				// iterate our list
				for (String encodingName : videoEncodingNames) {
					if (encodingName.equals(codecName)) {
						selectedVideoCodec = RTPCodecEnum.getByEncodingName(encodingName);
						//for h264 we build the fmtp line of the answer
						AttributeField afield = null;
						if (selectedVideoCodec == RTPCodecEnum.H264_PMODE1) {
							String profileLevel = "42001f";
							// The fmtp is taken from the offer's video section for the chosen
							// payload type.
							String offeredFmtp = offer.getMediaDescription(MediaType.video).getAttribute(AttributeKey.fmtp, videoPayloadType).getValue();
							log.trace("Offered fmtp: {}", offeredFmtp);
							// Split the offered fmtp on whitespace, '|' or ';', so each key=value
							// pair becomes its own token.
							String[] fmtpParts = offeredFmtp.split("[\\s|\\;]");
							if (log.isTraceEnabled()) {
								log.trace("Split fmtp: {}", Arrays.toString(fmtpParts));
							}
							String offeredProfile = null;
							for (String p : fmtpParts) {
								int off = -1;
								if ((off = p.indexOf("profile-level-id")) != -1) {
									// Skip the 17 characters of "profile-level-id=" to keep only
									// the value. For example, the token "profile-level-id=42e01f"
									// yields "42e01f".
									offeredProfile = p.substring(off + 17);
									profileLevel = offeredProfile;
									log.info("Overriding profile via sdp offer: {}", profileLevel);
									break;
								}
							}
							//for android we overriding the profile again...setting it to offered or the low-power version
							if (conn.isAndroid()) {
								if (offeredProfile == null) {
									profileLevel = "42001e";
								} else {
									profileLevel = offeredProfile;
								}
								log.info("Overriding profile for Android: {}", profileLevel);
							}
							if (conn.isOpera()) {
								if (offeredProfile != null) {
									// This is only a string check: the profile must start with
									// "42" and end with "1f" or "1e". For example, "42e01f" passes
									// and "640c1f" does not.
									if (offeredProfile.startsWith("42") && (offeredProfile.endsWith("1f") || offeredProfile.endsWith("1e"))) {
										log.debug("Opera sent a supported profile: {}", offeredProfile);
									} else {
										//we'll cancel h264 for opera
										log.debug("Opera sent an unsupported profile: {} switching to VP8", offeredProfile);
										selectedVideoCodec = RTPCodecEnum.VP8;
										// Move on to the next available codec name without adding
										// a video section for H264. selectedVideoCodec stays VP8
										// unless a later name matches.
										continue;
									}
								}
							}
							if (conn.isEdge()) {
								if (offeredProfile != null) {
									if (offeredProfile.startsWith("42") && (offeredProfile.endsWith("1f") || offeredProfile.endsWith("1e"))) {
										log.debug("Edge sent a supported profile: {}", offeredProfile);
									} else {
										//we'll change the profile to baseline
										log.debug("Edge sent an unsupported profile: {} switching to baseline", offeredProfile);
										// For Edge an unmatched profile is replaced with the fixed
										// baseline value instead of dropping H264.
										profileLevel = "42001f";
									}
								}
							}
							// For example, with payload 96: "96
							// profile-level-id=42001f;level-asymmetry-allowed=1;packetization-mode=1".
							String fmtp = String.format("%d profile-level-id=%s;level-asymmetry-allowed=1;packetization-mode=1", videoPayloadType, profileLevel);
							afield = new AttributeField(AttributeKey.fmtp, fmtp);
						}
						MediaField video = new MediaField(mt, 9, MediaField.PROTOCOL_UDP, 1);
						// add it to the local sdp
						localSdp.addMediaDescription(video);
						if (afield != null) {
							video.addAttributeField(afield);
						}
						log.debug("Video streams in local sdp: {} bw: {}", localSdp.getVideo(), mf.getBandwidth());
						BandwidthField mbwf = mf.getBandwidth();
						if (mbwf != null) {
    						// use the video bandwidth from the offer
							videoBitrate = mbwf.getBandwidth();
    					}
						break;
					}
				}
			}
		}
		// setup the ice agent
		setupDTLS();
		setupICE(false);
		setRemoteProperties(offer);
		// streams for the bundle or separate use
		AudioMediaStreamImpl audio = null;
		VideoMediaStreamImpl video = null;
		// when using multiplexed / bundle, we dont configure any controls based on media type
		DtlsControl dtlsControl = null;
		// some conditional configuration of each stream we intend to push to jitsi internals
		// (depends on what the sdp description turns out to be)
		if (selectedAudioCodec != RTPCodecEnum.NONE) {
			// grab the control for the bundle or audio
			dtlsControl = controls.get("audio");			
			// create the audio stream
			audio = new AudioMediaStreamImpl(null, null, dtlsControl);
			// set the owner of the steam
			audio.setOwner(conn);
			// set the audio format / out device / payload type / and encoding name from the codec in use as reported in the offer sdp
			AudioFormat audioFormat = null;
			// create an AudioFormat thats compatible with what they'll be sending
			switch (selectedAudioCodec) {
    			case PCMU:
    				audioFormat = new AudioFormat("ULAW/rtp", 8000, 16, 1);
    				break;
    			case PCMA:
    				audioFormat = new AudioFormat("ALAW/rtp", 8000, 16, 1);
    				break;
    			case OPUS:
    			case NONE:
    			default:
    				audioFormat = new AudioFormat("opus/rtp", 48000, 16, 2);
    				break;
			}
			//create an RTMPAudioOutputDevice
			if ("rtmp".equals(outputDeviceType)) {
				audio.setDevice(new RTMPAudioOutputDevice(muxMaster, audioFormat));
			} else if ("raw".equals(outputDeviceType)) {
			    audio.setDevice(new LinearAudioOutputDevice(sourceStreamName, audioFormat));
			}
			// convert to jitsi format
			MediaFormat audioMediaFormat = MediaFormatImpl.createInstance(audioFormat);
			log.trace("Audio format: {}", audioMediaFormat);
			audio.setFormat(audioMediaFormat);
			// get the audio payload type
			audioPayloadType = audioPayloadType == -1 ? selectedAudioCodec.getPayloadType() : audioPayloadType;
			log.debug("Audio codec payload type: {}", audioPayloadType);
			//add the format for the rtp payload
			audio.addDynamicRTPPayloadType((byte) audioPayloadType, audioMediaFormat);
			//set the direction
			audio.setDirection(MediaDirection.RECVONLY);
			//set the sdp media / formats
			MediaField sdpAudioMedia = localSdp.getMediaDescription(MediaType.audio);
			if (sdpAudioMedia != null) {
				String rtpMapAttr = RTPCodecEnum.getRTPMapString(selectedAudioCodec);
				// The codec's default rtpmap string is rewritten to use the payload type from the
				// offer, so the answer echoes the offerer's number.
				if (selectedAudioCodec.payloadType != audioPayloadType) {
					rtpMapAttr = rtpMapAttr.replace(String.valueOf(selectedAudioCodec.payloadType), String.valueOf(audioPayloadType));
				}
				sdpAudioMedia.addAttributeField(new AttributeField(AttributeKey.rtpmap, rtpMapAttr));
				//set the supported format
				sdpAudioMedia.setFormats(new int[]{audioPayloadType});
				//set the supported payload for the rtp transmission
				audio.setPayloadType(audioPayloadType);
			}
		} else {
			log.debug("No audio codec selected");
			MediaField audioMedia = localSdp.getMediaDescription(MediaType.audio);
			if (audioMedia != null) {
				localSdp.remove(audioMedia);
			}
		}			
		if (selectedVideoCodec != RTPCodecEnum.NONE) {
			// In bundle mode the single control comes from audio when audio was selected, and
			// video only when there is no audio. The video stream itself always uses the "video"
			// control.
			if (dtlsControl == null) {
				// grab the control for video
				dtlsControl = controls.get("video");
			}
			// create video stream
			video = new VideoMediaStreamImpl(null, null, controls.get("video")); 
			// set the owner of the steam
			video.setOwner(conn);
			ParameterizedVideoFormat videoFormat = null;
			// set the video format / out device / payload type / and encoding name from the codec in use as reported in the offer sdp
			Map<String, String> formatParams = new HashMap<>();
			// The bitrate parameter is added only when it is positive, so zero or negative means
			// no bitrate hint.
			if (videoBitrate > 0) {
				formatParams.put("bitrate", String.valueOf(videoBitrate));
			}
			// create out buffer based on the video format
			switch (selectedVideoCodec) {
				case VP8:
					videoFormat = new ParameterizedVideoFormat("VP8/rtp", formatParams);
					break;
				case H264_PMODE1:
					formatParams.put("packetization-mode", "1");
					videoFormat = new ParameterizedVideoFormat("h264/rtp", formatParams);
					break;					
				case H264_PMODE0:
					formatParams.put("packetization-mode", "0");
					videoFormat = new ParameterizedVideoFormat("h264/rtp", formatParams);
					break;
				default:
					// other codecs are not supported
					break;
			}
			if (videoFormat != null) {
    			//create set the image handler based on the payload data type
    			if ("rtmp".equals(outputDeviceType)) {
    				video.setDevice(new RTMPVideoOutputDevice(muxMaster, videoFormat));
    			} else if ("raw".equals(outputDeviceType)) {
    			    video.setDevice(new YUVVideoOutputDevice(sourceStreamName, videoFormat));
    			}
    			// convert the clock rate to double and set format
    			MediaFormatImpl<?> videoMediaFormat = MediaFormatImpl.createInstance(videoFormat, 90000d, formatParams, extraFormatParams);
    			log.trace("Video format: {}", videoMediaFormat);
    			video.setFormat(videoMediaFormat);
    			// get the video payload type
    			videoPayloadType = videoPayloadType == -1 ? selectedVideoCodec.getPayloadType() : videoPayloadType;
    			log.debug("Video codec payload type: {}", videoPayloadType);
    			//set the format for the rtp payload
    			video.addDynamicRTPPayloadType((byte) videoPayloadType, videoMediaFormat);
    			//set the direction
    			video.setDirection(MediaDirection.RECVONLY);    			
    			//set the sdp media / formats
    			MediaField sdpVideoMedia = localSdp.getMediaDescription(MediaType.video);
    			if (sdpVideoMedia != null) {
    				String rtpMapAttr = RTPCodecEnum.getRTPMapString(selectedVideoCodec);
    				if (selectedVideoCodec.payloadType != videoPayloadType) {
    					rtpMapAttr = rtpMapAttr.replace(String.valueOf(selectedVideoCodec.payloadType), String.valueOf(videoPayloadType));
    				}
    				sdpVideoMedia.addAttributeField(new AttributeField(AttributeKey.rtpmap, rtpMapAttr));
    				//set the supported format
    				sdpVideoMedia.setFormats(new int[]{videoPayloadType});
    				//set the supported payload for the rtp transmission
    				video.setPayloadType(videoPayloadType);
    			}
			} else {
				log.warn("Unsupported video codec selected: {}", selectedVideoCodec);
				// The unsupported stream is stopped and dropped, so it is never added to
				// mediaStreams.
				video.stop();
				video = null;
			}
		} else {
			log.debug("No video codec selected");
			MediaField videoMedia = localSdp.getMediaDescription(MediaType.video);
			if (videoMedia != null) {
				log.info("removing local video");
				localSdp.remove(videoMedia);
			}
		}
		// bundle if they dictated
		if (useBundle) {
			// Either stream may be null here when its codec was not selected or not supported.
			BundleMediaStreamImpl bundleStream = new BundleMediaStreamImpl(audio, video);
			// set the stream id on it
			bundleStream.setProperty("id", getId());
			// set the owner of the audio and video stream
			bundleStream.setOwner(conn);
			bundleStream.setSrtpControl(dtlsControl);
			// add the bundle
			mediaStreams.add(bundleStream);				
		} else {
			if (audio != null) {
				// set the stream id on it
				audio.setProperty("id", getId());				
				// add the audio stream
				mediaStreams.add(audio);					
			}
			// add the video stream
			if (video != null) {
				// set the stream id on it
				video.setProperty("id", getId());
				// add the video stream
				mediaStreams.add(video);
			}
		}
		log.trace("init - exit");
	}

	/**
	 * Starts the stream and dispatching events.
	 */	
	@Override	
    public boolean start() {  
	    boolean started = false;
	    log.debug("start: {} audio: {}k video: {}k", sourceStreamName, audioBitrate, videoBitrate);
	    // ensure start is only executed once
		if (starting.compareAndSet(false, true)) {
            RTCConnection rtcConn = (RTCConnection) flashStream.getConnection();		
    		// save the stream with the connection
            rtcConn.setAttribute(ConnectionAttributeKey.PUBLISH_ACTIVE, flashStream);
            StreamCodecInfo codecInfo = (StreamCodecInfo) flashStream.getCodecInfo();   
            // if our local sdp doesn't have audio and the codec info does, clear the codec info    		
    		if (!localSdp.hasAudio() && codecInfo.hasAudio()) {
    			codecInfo.setAudioCodec(null);          			
    			codecInfo.setHasAudio(false);
    		}
    		// if our local sdp doesn't have video and the codec info does, clear the codec info            			
    		if (!localSdp.hasVideo() && codecInfo.hasVideo()) {
    			codecInfo.setVideoCodec(null);          			
    			codecInfo.setHasVideo(false);
    		}
    		//pass the audio codec to the stream
    		if (!EnumSet.of(RTPCodecEnum.NONE, RTPCodecEnum.OPUS).contains(selectedAudioCodec)) {
                flashStream.setRtcAudioCodec(selectedAudioCodec);
            }
            //pass the video codec to the stream            
            if (!EnumSet.of(RTPCodecEnum.NONE, RTPCodecEnum.H264_PMODE1, RTPCodecEnum.H264_PMODE0).contains(selectedVideoCodec)) {
                flashStream.setRtcVideoCodec(selectedVideoCodec);
            }                    		
			//start the stream
			flashStream.start();
			// start publishing
			flashStream.startPublishing();
    		//check to see if we're supposed to record
    		if (rtcConn.isRecord()) {
    			try {
    				String recordingType = rtcConn.getStringAttribute(ConnectionAttributeKey.RECORDING_TYPE);
    				if (recordingType != null) {
    					// "{}ing" reads as "recording" or "appending", depending on the recording
    					// type.
    					log.debug("Live broadcast, {}ing flv {}", recordingType, sourceStreamName);
    					if ("record".equals(recordingType)) {
    						flashStream.saveAs(sourceStreamName, false);
    						//send out for websocket media events
    						rtcConn.writeMessage(String.format("{\"status\":\"%s\"}", "NetStream.Record.Start"));            					
    					} else if ("append".equals(recordingType)) {
    						flashStream.saveAs(sourceStreamName, true);
    						//send out for websocket media events
    						rtcConn.writeMessage(String.format("{\"status\":\"%s\"}", "NetStream.Record.Start"));                        						
    					} else {
    						log.warn("Recording mode {}, is unsupported for: {}", recordingType, sourceStreamName);
    					}
    				} else {
    					log.warn("Recording mode was null, please set it prior to starting: {}", sourceStreamName);
    				}
    			} catch (IOException e) {
    				log.warn("Exception configuring recording", e);
    			}
    		} else {
    			log.info("Live broadcast, not recording: {}", sourceStreamName);
    		}
        	// ice
            iceStartTime = System.currentTimeMillis();
    		// starts connectivity establishment
    		agent.startConnectivityEstablishment();
    		log.debug("Connectivity establishment in process");        		
	        // latch which waits for either max or ice completion
	        int maxIceTimeout = rtcSessionService.getMaxICETimeoutMs();
	        try {        		
	            log.debug("Waiting for ICE {} ms", maxIceTimeout);
	            // wait for ice or the max to expire
	            boolean iceComplete = iceSetupLatch.await(maxIceTimeout, TimeUnit.MILLISECONDS);
	            if (iceComplete) {
	            	log.debug("ICE establishment is complete");	            	        		
	        		try {
    	        		// With no media streams nothing is connected or dispatched, and start
    	        		// returns false without stopping.
    	        		if (mediaStreams.isEmpty()) {
    	    				log.trace("MediaStreams creation failed");
    	    			} else {
        	        		// connect the streams
        	                connectStreams();
        	                // build the out-of-band metadata
        	                ObjectMap<String, Object> metaProps = new ObjectMap<>();
        	                metaProps.put("type", "rtc");
        	                //holders for the audio, video
        	                AudioMediaStreamImpl audio = null;
        	                VideoMediaStreamImpl video = null;  	            	            	
        	    			//if a bundle started the stream
                            if (useBundle) {
                            	//get the bundled stream
                                BundleMediaStreamImpl bundle = (BundleMediaStreamImpl) mediaStreams.get(0);
                                //get the audio and video streams of the bundle
                        		audio = bundle.getAudioMediaStream();
                        		video = bundle.getVideoMediaStream(); 
                        		bundle.setProstreamStartTime(flashStream.getStartTime());
                        		// Reduced-size RTCP is switched on only when the first local media
                        		// section carries rtcprsize. createAnswer adds that attribute, so
                        		// it must run before start for this to take effect.
                        		if (localSdp.getMediaDescriptions()[0].getAttribute(AttributeKey.rtcprsize) != null) {
                        			bundle.setReducedSizeRTCP(true);
                        		}
                        		//start the stream
                                bundle.start(false);
    	                    } else {	                          
    	                    	//get the audio and / or video control from mediastreams
                                MediaStreamImpl streamImpl = mediaStreams.get(0);
                                if (streamImpl instanceof AudioMediaStreamImpl) {
                                	//grab audio stream
                                	audio = (AudioMediaStreamImpl) streamImpl;       
                                	//works for non-bundle
                                    controls.get("audio").start();
                                    log.trace("Starting audio stream");
                                    // start the stream
                                    audio.start();
                                    //see if video is present
                                    if (mediaStreams.size() > 1) {
                                    	video = (VideoMediaStreamImpl) mediaStreams.get(1);
                                    	//works for non-bundle
                                    	controls.get("video").start();
                                    	log.trace("Starting video stream");
                                        // start the stream
                                    	video.start();  
                                    }                 
                                } else if (streamImpl instanceof VideoMediaStreamImpl) {
                                	video = (VideoMediaStreamImpl) streamImpl;                                	
                                	//works for non-bundle
                                	controls.get("video").start();
                                    log.trace("Starting video stream");
                                    // start the stream
                                    video.start();                        
                                    //see if audio is present
                                    if (mediaStreams.size() > 1) {
                                    	audio = (AudioMediaStreamImpl) mediaStreams.get(1); 
                                    	//works for non-bundle
                                    	controls.get("audio").start();
                                    	log.trace("Starting audio stream");
                                        // start the stream
                                    	audio.start();
                                    }
                                }
    	                    }
    	                    
    	                    if (audio != null) {
    	    	                //get the local ssrc which was created in init/connect
    	    	                int localSSRC = (int) audio.getLocalSourceID();
    	    	                //get the remote ssrc from the remote sdp
    	    		            AttributeField ssrcField = offer.getMediaDescription(MediaType.audio).getAttribute(AttributeKey.ssrc);
    	    		            String[] parts = ssrcField.getValue().split("\\s");
    	    		            log.trace("SSRC (audio) attr parts: {}", Arrays.toString(parts));
    	    		            //remote ssrc is at the first index
    	    		            int remoteSSRC = Integer.parseUnsignedInt(parts[0]);
    	    		            audio.addRemoteSourceID(remoteSSRC);
    	    		            log.info("SSRC (audio) local: {} remote: {}", Integer.toUnsignedString(localSSRC), parts[0]);
    	    		            //check for audio bitrate notifications
    	    		            if (audioBitrate > 0) {
    	    		                metaProps.put("audioBR", audioBitrate);		            	
    	    		                // The audio bitrate sender runs only for audio-only publishes.
    	    		                // With video, only the video sender is started.
    	    		                if (video == null) {
            	    					//start async audio bitrate notifications since we have no video
            	    					WebRTCPlugin.submit(new AudioBitrateSender(this, localSSRC, audio, remoteSSRC));
            	    				}
    	    		            }
    	                	}
        	        		if (video != null) {
        	    				//get the local ssrc which was created in init/connect
        	    		        int localSSRC = (int) video.getLocalSourceID();
        	    		        //get the remote ssrc from the remote sdp
        	    		        AttributeField ssrcField = offer.getMediaDescription(MediaType.video).getAttribute(AttributeKey.ssrc);
        	    		        String[] parts = ssrcField.getValue().split("\\s");
        	    		        log.trace("SSRC (video) attr parts: {}", Arrays.toString(parts));
        	    		        //remote ssrc is at the first index
        	    		        int remoteSSRC = Integer.parseUnsignedInt(parts[0]);
        	    		        video.addRemoteSourceID(remoteSSRC);
        	    		        video.setPli(usePli, pliIntervalMs);
        	    		        log.info("SSRC (video) local: {} remote: {}", Integer.toUnsignedString(localSSRC), parts[0]);
        	    		        //check for video bitrate notifications
        	    		        if (videoBitrate > 0) {
        	    		        	metaProps.put("videoBR", videoBitrate);
        	    		        	//start async video bitrate notifications
        	    		        	WebRTCPlugin.submit(new VideoBitrateSender(this, localSSRC, video, remoteSSRC));
        	    				}
        	    		        //check for PLI
        	    		        if (sendPeriodicPli) {
        	    		        	//send a PLI packet at given interval
        	    		        	pliSenderTask = WebRTCPlugin.submit(new PliSender(this, localSSRC, remoteSSRC, video));
        	    		        }
        	    			}
        	    			//set a stream codec mode in metadata
        	                if (audio != null && video == null) {
        	                	metaProps.put(StreamingMode.MODE, StreamingMode.MODE_A);
        	                } else if (audio == null && video != null) {
        	                	metaProps.put(StreamingMode.MODE, StreamingMode.MODE_V);
        	                } else if (audio != null && video != null) {   
        	                	metaProps.put(StreamingMode.MODE, StreamingMode.MODE_AV);
        	    			} else {         	                		
        	    				metaProps.put(StreamingMode.MODE, StreamingMode.MODE_Empty);
        	    			}
        	                //release any previous metadata
        	                if (metadata != null) {
        	                	metadata.release();
        	                }   
        	                metadata = VeldaNoIO.createNotify("onMetaData", metaProps);
        	                metadata.setAction("onMetaData");
        	                metadata.setHeader(new Header());
        	                // Stream id 1 with timestamp 0 places the metadata at the start of the
        	                // published stream.
        	                metadata.getHeader().setStreamId(1);
        	                metadata.setTimestamp(0);
        	                //retain for later use
        	                metadata.retain();
        	    			//dispatch the metadata to the stream
        	    			flashStream.dispatchEvent(metadata);
        	    			started = true;
        	            }
	        		} catch (Throwable t) {
			    		log.warn("Exception in start", t);
			    	}        		
	            } else {
	                log.debug("ICE establishment failed for: {}", sourceStreamName);
	                stop();
	            }
	            
	        } catch (InterruptedException e) {
	        	log.warn("Countdown latch interrupted", e);
	        	stop();
	        }
		}
		log.debug("start - exit");
		return started;
	}
    
    /**
     * Returns the wait before the next PLI from maybeSendPli, or the unchanged interval when there
     * is no video stream.
     */
    final long sendPli(VideoMediaStreamImpl videoStream, int sourceSsrc, long interval) throws IOException {
		if (videoStream != null) {
			return videoStream.maybeSendPli(sourceSsrc, interval);
		}
		return interval;
	}
    
    /**
     * Stops the stream and closes all associated media components.
     */	
	@Override
    public void stop() {
        log.debug("stop: {}", sourceStreamName);
        if (pliSenderTask != null) {
        	log.trace("Stopping pli sender");
        	// Cancel with interruption so that a sender blocked in a wait also ends.
        	pliSenderTask.cancel(true);
        }
        if (metadata != null) {
        	metadata.release();
        }
        super.stop();        
    }

	@Override
	void releaseAudio() {
        // Setting the codec to NONE first makes later calls no-ops, so a stream is closed only
        // once.
        if (selectedAudioCodec != RTPCodecEnum.NONE) {
            log.debug("Stopping / closing audio stream");
            //no longer in audio stream
            selectedAudioCodec = RTPCodecEnum.NONE;
            //if audio
            AudioMediaStreamImpl audio = null;        	
        	// get the audio media stream from mediastreams
        	if (useBundle) {
        		BundleMediaStreamImpl bundle =  (BundleMediaStreamImpl) mediaStreams.get(0);
        		audio = bundle.getAudioMediaStream();
        	} else { //get the audio media stream
    			//loop through the streams for the audio stream
        		for (MediaStream ms : mediaStreams) {
        			if (ms instanceof AudioMediaStreamImpl) {
        				audio = (AudioMediaStreamImpl) ms;
        				break;
        			}
        		}                       
            }
        	if (audio != null) {
        		audio.close();
        		DtlsControl dtls = controls.get("audio");
        		if (dtls != null) {
        			dtls.cleanup(audio);
        		}
            }
        }
	}

	@Override
	void releaseVideo() {		
        if (selectedVideoCodec != RTPCodecEnum.NONE) {
            log.debug("Stopping / closing video stream");
            //no longer in video stream
            selectedVideoCodec = RTPCodecEnum.NONE;
            //if video
            VideoMediaStreamImpl video = null;         
        	// get the video media stream from mediastreams
        	if (useBundle) {
        		BundleMediaStreamImpl bundle =  (BundleMediaStreamImpl) mediaStreams.get(0);
        		video = bundle.getVideoMediaStream();
        	} else { //get the video media stream
    			//loop through the streams for the video stream
        		for (MediaStream ms : mediaStreams) {
        			if (ms instanceof VideoMediaStreamImpl) {
        				video = (VideoMediaStreamImpl) ms;
        				break;
        			}
        		}                       
            }
        	if (video != null) {
        		//check output device for release
        		if (video.getDevice() instanceof RTMPVideoOutputDevice) {
        			((RTMPVideoOutputDevice) video.getDevice()).destroy();            			
        		}
        		video.close();
        		DtlsControl dtls = controls.get("video");
        		if (dtls != null) {
        			dtls.cleanup(video);
        		}
            }
        }
	}
	
	public void createAnswer() {
		log.trace("createAnswer");
		long version = 1L;
		try {
			// The answer version is one above the offer's session version. It stays 1 when the
			// offer has no usable origin.
			version = offer.getOrigin().getSessionVersion() + 1L;
		} catch (Exception e) {
			// keep the default version when the offer has no usable origin
		}
		// create local origin
		OriginField originField = new OriginField(String.format("veldano_%s", sourceStreamName), randomNumericStringGenerator.generate(13), version, "0.0.0.0");
		localSdp.setOrigin(originField);
		// advertise ice trickling when the agent uses it
		if (agent != null && agent.isTrickling()) {
			localSdp.addAttributeField(new AttributeField(AttributeKey.iceoptions, "trickle"));
		}
		localSdp.setBundle(useBundle);
		// streams for the bundle or separate use
		AudioMediaStreamImpl audio = null;
		VideoMediaStreamImpl video = null;  
		if (useBundle) {
			// use the bundle
			BundleMediaStreamImpl bundleStream = (BundleMediaStreamImpl) mediaStreams.get(0);
			audio = bundleStream.getAudioMediaStream();
			video = bundleStream.getVideoMediaStream();
		} else {
			//check each stream for audio and video streams
			for (MediaStream stream : mediaStreams) {
				if (stream instanceof AudioMediaStreamImpl) {
					audio = (AudioMediaStreamImpl) stream;
				} else if (stream instanceof VideoMediaStreamImpl) {
					video = (VideoMediaStreamImpl) stream;
				}					
			}
		}
		if (audio != null) {
			MediaField audioField = localSdp.getMediaDescription(MediaType.audio);
			log.debug("Audio streams in local sdp: {}", localSdp.getAudio());
			if (localSdp.hasAudio()) {
				audioField.setConnection(new ConnectionField(publicIPAddress));
				if (audioBitrate > 0) {
					audioField.setBandwidth(new BandwidthField(audioBitrate));
				}				
				// get the dtls control
				DtlsControl control = controls.get("audio");
				// ice creds
				audioField.addAttributeField(new AttributeField(AttributeKey.iceufrag, agent.getLocalUfrag()));
				audioField.addAttributeField(new AttributeField(AttributeKey.icepwd, agent.getLocalPassword()));
				audioField.addAttributeField(new AttributeField(AttributeKey.fingerprint, control.getLocalFingerprintHashFunction() + ' ' + control.getLocalFingerprint()));
				audioField.addAttributeField(new AttributeField(AttributeKey.setup, control.getSetup().toString()));
				// mid
                audioField.addAttributeField(new AttributeField(AttributeKey.mid, offer.getMediaDescription(MediaType.audio).getMediaId()));
                audioField.addAttributeField(new AttributeField(AttributeKey.recvonly, null));
                // must have rtcp-mux
				audioField.addAttributeField(new AttributeField(AttributeKey.rtcpmux, null));
				// reduced-size rtcp
                audioField.addAttributeField(new AttributeField(AttributeKey.rtcprsize, null));
				//get the single payload type
				int payloadType = audioField.getFormats()[0];
				//answer opus without in-band fec when the offer enables it
				if (selectedAudioCodec == RTPCodecEnum.OPUS) {
					List<MediaField> otherAudio = offer.getMediaDescriptions(MediaType.audio);
					if (!otherAudio.isEmpty()) {
						for (MediaField a : otherAudio) {
							String rtpmap = a.getAttribute(AttributeKey.rtpmap).getValue();
							if (rtpmap.contains(selectedAudioCodec.encodingName)) {
								AttributeField fmtpAttr = a.getAttribute(AttributeKey.fmtp);
								// Only the first offered audio section whose rtpmap names the
								// codec is checked. For example, "111
								// minptime=10;useinbandfec=0;cbr=1" is added only when that
								// section's fmtp has useinbandfec=1.
								if (fmtpAttr != null && fmtpAttr.getValue().contains("useinbandfec=1")) {
									//assemble the fmtp line
									String fmtpParams = String.format("%d minptime=10;useinbandfec=0;cbr=1", payloadType);
									//create the field
									audioField.addAttributeField(new AttributeField(AttributeKey.fmtp, fmtpParams));
								}
								//exiting loop because we found our codec
								break;
							}
						}				
					}					
				}
			} else {
				// The section is dropped from the answer, and the media stream is closed as well.
				localSdp.remove(audioField);
				//no longer in audio stream
				releaseAudio();
			}
		}
		if (video != null) {
			MediaField videoField = localSdp.getMediaDescription(MediaType.video);
			//use .hasVideo because .getVideo will return the number of media entries
			log.debug("Video streams in local sdp: {}", localSdp.getVideo());
			if (localSdp.hasVideo()) {
				//get the media description for the remote video
				MediaField remoteVideo = offer.getMediaDescription(MediaType.video);
				videoField.setConnection(new ConnectionField(publicIPAddress));
				if (videoBitrate > 0) {
					videoField.setBandwidth(new BandwidthField(videoBitrate));
				}					
				// get the dtls control
				DtlsControl control = controls.get("video");
				// ice creds
				videoField.addAttributeField(new AttributeField(AttributeKey.iceufrag, agent.getLocalUfrag()));
				videoField.addAttributeField(new AttributeField(AttributeKey.icepwd, agent.getLocalPassword()));
				videoField.addAttributeField(new AttributeField(AttributeKey.fingerprint, control.getLocalFingerprintHashFunction() + ' ' + control.getLocalFingerprint()));
				videoField.addAttributeField(new AttributeField(AttributeKey.setup, control.getSetup().toString()));
				// mid
                videoField.addAttributeField(new AttributeField(AttributeKey.mid, remoteVideo.getMediaId()));
                videoField.addAttributeField(new AttributeField(AttributeKey.recvonly, null));					
                // must have rtcp-mux
				videoField.addAttributeField(new AttributeField(AttributeKey.rtcpmux, null));
				// reduced-size rtcp
                videoField.addAttributeField(new AttributeField(AttributeKey.rtcprsize, null));
				//get the single payload type
				int payloadType = videoField.getFormats()[0];
				//install the allowed feedback messages "(a=rtcp-fb:<payload type> nack pli)"
				videoField.addAttributeField(new AttributeField(AttributeKey.rtcpfb, String.format("%d nack", payloadType)));
				videoField.addAttributeField(new AttributeField(AttributeKey.rtcpfb, String.format("%d nack pli", payloadType)));
				//"(a=rtcp-fb:<payload type> goog-remb (optional))"
				if (remoteVideo.hasAttributeWithValue(AttributeKey.rtcpfb, "goog-remb")) {
					videoField.addAttributeField(new AttributeField(AttributeKey.rtcpfb, String.format("%d goog-remb", payloadType)));
				}
				//"(a=rtcp-fb:<payload type> ccm tmmbr (optional))"
				if (remoteVideo.hasAttributeWithValue(AttributeKey.rtcpfb, "tmmbr")) {
					videoField.addAttributeField(new AttributeField(AttributeKey.rtcpfb, String.format("%d ccm tmmbr", payloadType)));
				}
				//for firefox add max-fs unless the offer already carries it
				if (offer.isFirefox()) {
					// setMaxFs ends up true only when the matching offered fmtp already has
					// max-fs. If no rtpmap matches at all, max-fs is still added.
					boolean setMaxFs = false;
					//firefox includes this as part of the fmtp line
					List<MediaField> otherVideo = offer.getMediaDescriptions(MediaType.video);
					if (!otherVideo.isEmpty()) {
						for (MediaField v : otherVideo) {
							String rtpmap = v.getAttribute(AttributeKey.rtpmap).getValue();
							if (rtpmap.contains(selectedVideoCodec.encodingName)) {
								//if the fmtp line exists and max-fs already exists, then don't bother setting it
								AttributeField fmtpAttr = v.getAttribute(AttributeKey.fmtp);
								if (fmtpAttr != null && fmtpAttr.getValue().contains("max-fs")) {
									setMaxFs = true;
								}
								//exiting loop
								break;
							}
						}				
						if (!setMaxFs) {
							//a=fmtp:96 max-fs=12288
							videoField.addAttributeField(new AttributeField(AttributeKey.fmtp, String.format("%d max-fs=12288", payloadType)));
						}
					}
				}					
			} else {
				localSdp.remove(videoField);
				//no longer in video stream
				releaseVideo();
			}
		}		
		log.debug("Generated answer: {}", localSdp);		
		//replace any new-lines
		answerSdp = localSdp.toString().replaceAll("\\r\\n|\\n", "\\\\n");		
	}

	@Override
	public SessionDescription getSdp() {
		return offer;
	}
	
	public void setOffer(SessionDescription offer) {
		this.offer = offer;
		log.debug("Offer: {}", offer);
		// Bundle mode follows the offer, so the offer must be set before init and createAnswer.
		useBundle = this.offer.isBundle();
	}	

	@Override
	public String getLocalSdp() {
		// Returns null when there is no offer. The answer is built on the first call and cached
		// after that.
		if (offer == null) {
			log.error("No offer sdp is set, answer creation and init will fail");
			return null;
		}		
		if (answerSdp == null) {
			createAnswer();
		}
		return answerSdp;
	}
	
	/**
	 * Returns the answer as an object. It is built on first use, like getLocalSdp.
	 */
	public SessionDescription getAnswerSdp() {
		if (answerSdp == null) {
			createAnswer();
		}
		return localSdp;
	}	
	
	public void setOutputDeviceType(String outputDeviceType) {
		this.outputDeviceType = outputDeviceType;
	}

	/**
	 * init overwrites this when the offer carries a bandwidth line for audio.
	 */
	public void setAudioBR(int audioBR) {
		this.audioBitrate = audioBR;
	}

	/**
	 * init overwrites this when the offer carries a session or video bandwidth line.
	 */
	public void setVideoBR(int videoBR) {
		this.videoBitrate = videoBR;
	}

	public Notify getMetadata() {
		return metadata;
	}

	public void setMetadata(Notify metadata) {
		this.metadata = metadata;
	}
	
	public void setSendPeriodicPLI(boolean periodicPLI) {
		this.sendPeriodicPli = periodicPLI;
	}
	
    /**
     * Passed to the video stream's PLI setting when the stream starts, so set it before start.
     */
    public void setPliInterval(long ms) {
    	this.pliIntervalMs = ms;
    }
	
	@Override
	public String toString() {
		return "RTCSourceStream [starting=" + starting + ", sourceStreamName=" + sourceStreamName + ", scope="
				+ scope.getName() + "]";
	}	

	
}
