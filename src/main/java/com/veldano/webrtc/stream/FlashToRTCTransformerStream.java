/*
 * Bridges one published RTMP stream to RTP outputs for RTC subscribers. onAttach reads the chosen
 * RTP codecs and any metadata bitrates, builds one output device wrapper per available codec,
 * submits config tasks and then calls onActivate, which submits the transcoder and pusher tasks
 * and registers this object as the stream's packet listener. packetReceived turns each RTMP audio
 * or video packet into a MediaSample on sampleQueue, or metadata into JSON on metadataQueue;
 * output Buffers collect in audioBuffers and videoBuffers, and notifyEvent feeds VP8 and Opus
 * payloads straight into them. A static registry lets instances that share a provision guid and
 * video codec find each other's quality levels for multi-bitrate switching, and onRemove tears
 * everything down in a fixed order.
 */
package com.veldano.webrtc.stream;

import com.google.gson.JsonObject;
import com.veldano.cluster.streams.Provision;
import com.veldano.cluster.streams.ProvisionIndex;
import org.jitsi.utils.MediaType;
import com.veldano.io.amf.classes.StreamData;
import com.veldano.io.cycle.CrtcEvent;
import com.veldano.jmfext.media.rtp.IRTPOutputDevice;
import com.veldano.media.SourceType;
import com.veldano.media.codec.AACCodec;
import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.override.ISideStreamSubscriber;
import com.veldano.override.ProStream;
import com.veldano.server.stream.VeldaNoIO;
import com.veldano.webrtc.codec.AudioDecoder;
import com.veldano.webrtc.codec.RTMPVideoCodec;
import com.veldano.webrtc.model.MediaSample;
import com.veldano.webrtc.plugin.WebRTCPlugin;
import com.veldano.webrtc.util.ByteUtil;
import com.veldano.webrtc.util.WebSocketUtils;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.AudioFormat;
import javax.media.format.YUVFormat;

import org.apache.mina.core.buffer.IoBuffer;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.red5.codec.AudioCodec;
import org.red5.codec.IStreamCodecInfo;
import org.red5.codec.VideoCodec;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventListener;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.messaging.PipeConnectionEvent;
import org.red5.server.messaging.PipeConnectionEvent.EventType;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.event.VideoData.FrameType;
import org.red5.server.net.rtmp.message.Constants;
import org.red5.server.plugin.PluginRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles a single stream: Flash (RTMP) into RTC (RTP)
 *
 */
public class FlashToRTCTransformerStream implements IBufferHandler, RTCSideStream, IEventListener {

	static Logger log = LoggerFactory.getLogger(FlashToRTCTransformerStream.class);

	/**
	 * Shared by all instances; only setMediaPusherThreadPriority changes it from the default of 6.
	 */
	static int mediaPusherThreadPriority = 6;

	/**
	 * Registry of attached instances: resolveProvision adds to it, onRemove removes from it, and
	 * hasVariant, getAllVariants and getMBR scan it. Copy-on-write lets those scans run while
	 * other threads add or remove streams.
	 */
	private static List<FlashToRTCTransformerStream> streams = new CopyOnWriteArrayList<FlashToRTCTransformerStream>();

	public static boolean globalTranscoder;

	/**
	 * Static, yet every constructor call assigns it from that instance's properties, so the most
	 * recently built instance decides the value for all of them.
	 */
	static boolean subscriberPayout;

	/**
	 * Built in the constructor by formatting URI_FORMAT with the scope name and the given id;
	 * returned by getId and used in log lines.
	 */
	final String streamId;

	private String streamName;

	/**
	 * Set in onAttach and set to null at the very end of onRemove; getBitrate checks for null
	 * because lookups by other streams can still reach a removed instance.
	 */
	ProStream proStream;

	/**
	 * Ensures onActivate starts tasks only once and onRemove tears down only once: each side flips
	 * the flag with compareAndSet, and only the call that wins does the work.
	 */
	private AtomicBoolean activated = new AtomicBoolean();

	/**
	 * Defaults used when metadata lacks audioBR or videoBR; onAttach passes them to each wrapper
	 * through setBitrate.
	 */
	private int audioBitrate = 56, videoBitrate = 256;

	/**
	 * Null until the first audio packet has configured a decoder; it is reset to null when decoder
	 * creation fails, so the next audio packet retries setup.
	 */
	private AudioCodec flashAudioCodec;

	/**
	 * Null until the first video packet names a supported codec; only AVC is accepted.
	 */
	private VideoCodec flashVideoCodec;

	/**
	 * Output codecs taken from the ProStream in onAttach; NONE means no wrappers are built for
	 * that media type.
	 */
	private RTPCodecEnum rtcAudioCodec;

	private RTPCodecEnum rtcVideoCodec;

	/**
	 * transcoderTask and pusherTask are submitted in onActivate, metadataTask only on the first
	 * metadata packet; onRemove waits on each one that exists.
	 */
	private Future<?> transcoderTask, pusherTask, metadataTask;

	/**
	 * Comes from the plugin when it is registered, otherwise from the classpath resource; read by
	 * getProperty and in the constructor.
	 */
	private Properties properties;

	/**
	 * Resets the level to 0, then asks every non-null provider for a provision for this context
	 * path and stream name. Each hit overwrites the previous one, so the last provider that
	 * answers decides both currentProvision and provisionLevel. It reads proStream and streamName,
	 * so onAttach must set both first.
	 */
	private void resolveProvision() {
		final String context = proStream.getScope().getContextPath();
		provisionLevel = 0;
		ProvisionIndex.providers.forEach(index -> {
			if (index != null) {
				final Provision provision = index.resolveProvision(context, streamName);
				if (provision != null) {
					currentProvision = provision;
					provisionLevel = currentProvision.getQualityLevel();
				}
			}
		});
		log.debug("Resolving provision {}   {}", provisionLevel, String.valueOf(currentProvision));
		if (provisionLevel > 0) {
			CrtcEvent.Log(CrtcEvent.StreamEvent, "adding MBR session level {}", provisionLevel);
		}
		// Registration happens only after level and provision are set, so scans by other instances
		// match this stream by provision guid and level.
		streams.add(this);
	}

	/**
	 * Returns the average video bitrate of the first registered stream that has the same provision
	 * guid, the requested level and the same RTP video codec; this stream itself can match.
	 * Without a provision or a match it returns -1. A match always yields at least 0, e.g. a
	 * matched stream whose proStream is gone reports 0, which callers can tell apart from -1.
	 */
	@Override
	public long hasVariant(int level) {
		// check to see if this stream has the level
		boolean found = false;
		long variantBitrate = -1L;
		if(currentProvision!=null) {
			for (FlashToRTCTransformerStream stream : streams) {
				// same provision guid
				if (stream.getProvision() != null && currentProvision.getGuid().equals(stream.getProvision().getGuid())) {
					if (level == stream.getProvisionLevel()) {
						// must also be of same codec
						if (getVideoCodec() == stream.getVideoCodec()) {
							variantBitrate = stream.getBitrate();
							found = true;
							log.debug("found variant {} from {} -> {}  with codec {}", level, provisionLevel, stream.getProvisionLevel(), stream.getVideoCodec());
							break;
						}
					}
				}
			}
		}
		if(!found) {
			log.warn("no variant for level {}", level);
			return variantBitrate;
		}
		// must be > -1 to be a variant bitrate
		return Math.max(0, variantBitrate);
	}

	/**
	 * Collects every registered stream in the same provision with the same video codec but a
	 * different level; this stream and any sibling at its own level are left out. Returns a new
	 * list, empty when there is no provision.
	 */
	public List<FlashToRTCTransformerStream> getAllVariants() {
		List<FlashToRTCTransformerStream> variants = new ArrayList<>();
		if(currentProvision!=null) {
			for (FlashToRTCTransformerStream stream : streams) {
				// same provision guid
				if (stream.getProvision() != null && currentProvision.getGuid().equals(stream.getProvision().getGuid())) {
					// must also be of same codec
					if (getVideoCodec() == stream.getVideoCodec()) {
						if (provisionLevel != stream.getProvisionLevel()) {
							log.trace("has variant {}  {}  with codec {}", provisionLevel, stream.getProvisionLevel(), stream.getVideoCodec());
							variants.add(stream);
						}
					}
				}
			}
		}
		return variants;
	}

	// find the variant stream at the given level
	public RTCSideStream getMBR(int level) {
		// Uses the same matching rules as hasVariant but returns the stream itself, or null.
		// Asking for this stream's own level returns this instance.
		RTCSideStream mbrStream = null;
		log.trace("Get variant {} current {} codec {}", level, provisionLevel, getVideoCodec());
		if(currentProvision!=null) {
			for (FlashToRTCTransformerStream stream : streams) {
				// same provision guid
				if (stream.getProvision() != null && currentProvision.getGuid().equals(stream.getProvision().getGuid())) {
					if (level == stream.getProvisionLevel()) {
						// must also be of same codec
						if (getVideoCodec() == stream.getVideoCodec()) {
							log.trace("found variant {}  {}  with codec {}", provisionLevel, stream.getProvisionLevel(), stream.getVideoCodec());
							mbrStream = stream;
							break;
						}
					}
				}
			}
		}
		return mbrStream;
	}

	/**
	 * Only RTCBroadcastStream subscribers that are neither pending nor already broadcasting are
	 * granted; anything else returns null. Granting clears idle, so later video is buffered again,
	 * although packetReceived still waits for a keyframe if skipping was already set.
	 */
	private StreamSwitchFuture requestService(RTCSideStreamSubscriber subscriber) {
		log.debug("requestService");
		StreamSwitchFuture future = null;
		// if not already pending subscriber, then granted
		if (subscriber instanceof RTCBroadcastStream) {
			if (!pendingSubscribers.contains(subscriber) && !broadcastSubscribers.contains(subscriber)) {
				log.debug("granted");
				// accepts subscriber and return a future
				if (pendingSubscribers.add((RTCBroadcastStream) subscriber)) {
					// treat as active
					idle = false;
					// The future carries this stream, not the one the request came through, so the
					// subscriber is bound to the variant.
					future = new StreamSwitchFuture(this, subscriber);
				}
			}
		}
		return future;
	}

	/**
	 * Looks up the target variant with getMBR and asks that stream for service. Returns null when
	 * no stream has the level or it refuses; this stream's own subscriber sets are left unchanged.
	 */
	@Override
	public StreamSwitchFuture switchToVariant(int variant, RTCSideStreamSubscriber subscriber) {
		StreamSwitchFuture future = null;
		final FlashToRTCTransformerStream newStream = (FlashToRTCTransformerStream) getMBR(variant);
		if (newStream != null) {
			// request service
			future = newStream.requestService(subscriber);
		} else {
			log.warn("variant not found  {}  {}", provisionLevel, variant);
		}
		return future;
	}

	@Override
	public void cueSubscriber(RTCBroadcastStream subscriber) {

	}

	/** {@inheritDoc} */
	@Override
	public boolean onAttach(ProStream proStream) {

		// Order matters here: the codecs are read first because the wrapper setup below depends on
		// them, and proStream and streamName must be set before resolveProvision, which reads
		// both.
		this.rtcAudioCodec = proStream.getRtcAudioCodec();
		this.rtcVideoCodec = proStream.getRtcVideoCodec();
		log.debug("onAttach: {} audio: {} video: {}", proStream, rtcAudioCodec, rtcVideoCodec);

		// Subscribing to the receiver is what routes stream events into notifyEvent.
		proStream.getReceiver().addEventListener(this);

		this.proStream = proStream;

		streamName = proStream.getPublishedName();

		resolveProvision();

		// check metadata for bitrates
		Notify metaData = proStream.getMetaData();
		if (metaData != null) {
			// Bitrate values arrive as strings. A value without a dot goes through
			// Integer.valueOf; one with a dot is truncated, e.g. "128.7" gives 128. Any
			// non-numeric value throws out of onAttach.
			Map<String, Object> parsedMeta = VeldaNoIO.parseMetaData(metaData);
			if (parsedMeta != null) {
				if (parsedMeta.containsKey("audioBR")) {
					String audioBitrateStr = parsedMeta.get("audioBR").toString();
					if (audioBitrateStr.indexOf(".") < 0) {
						audioBitrate = Integer.valueOf(audioBitrateStr);
					} else if (audioBitrateStr.indexOf(".") >= 0) {
						audioBitrate = Double.valueOf(audioBitrateStr).intValue();
					}
				}
				if (parsedMeta.containsKey("videoBR")) {
					String videoBitrateStr = parsedMeta.get("videoBR").toString();
					if (videoBitrateStr.indexOf(".") < 0) {
						videoBitrate = Integer.valueOf(videoBitrateStr);
					} else if (videoBitrateStr.indexOf(".") >= 0) {
						videoBitrate = Double.valueOf(videoBitrateStr).intValue();
					}
				}
			}
		}

		// audio
		if (!RTPCodecEnum.NONE.equals(rtcAudioCodec)) {
			// A wrapper is built for every available audio codec, not just the selected one, so
			// getAudioDeviceWrapper can serve subscribers that negotiate a different codec.
			RTCStream.availableAudioCodecs.forEach(codec -> {
				IRTPOutputDevice<?> wrapper = null;
				switch (codec) {
					case PCMA:
						wrapper = new PCMAAudioDeviceWrapper(this);
						wrapper.setBitrate(audioBitrate);
						deviceWrappers.put(codec, wrapper);
						break;
					case PCMU:
						wrapper = new PCMUAudioDeviceWrapper(this);
						wrapper.setBitrate(audioBitrate);
						deviceWrappers.put(codec, wrapper);
						break;
					case OPUS:
						// pass-through when opus is published from an RTC source, whose opus is relayed (notifyEvent) only
						// along with VP8; otherwise the stream's AAC is decoded
						boolean rtpMode = RTPCodecEnum.OPUS.equals(rtcAudioCodec) && SourceType.RTC.equals(proStream.getSourceType()) && RTPCodecEnum.VP8.equals(rtcVideoCodec);
						wrapper = new OpusAudioDeviceWrapper(this, rtpMode);
						wrapper.setBitrate(audioBitrate);
						deviceWrappers.put(codec, wrapper);
						break;
					default:
						break;
				}
				// keep track of our audio output
				if (codec.equals(rtcAudioCodec)) {
					audioOutput = (RTCAudioOutputDevice) wrapper;
				}
			});
		} else {
			log.debug("No audio codec specified");
		}

		// video
		if (!RTPCodecEnum.NONE.equals(rtcVideoCodec)) {
			// Both H264 entries get their own wrapper; they differ only in RTP packetization mode,
			// 0 or 1.
			RTCStream.availableVideoCodecs.forEach(codec -> {
				IRTPOutputDevice<?> wrapper = null;
				switch (codec) {
					case H264_PMODE0:
						wrapper = new H264VideoDeviceWrapper(this);
						wrapper.setBitrate(videoBitrate);
						wrapper.setPacketizationMode(0);
						deviceWrappers.put(codec, wrapper);
						break;
					case H264_PMODE1:
						wrapper = new H264VideoDeviceWrapper(this);
						wrapper.setBitrate(videoBitrate);
						wrapper.setPacketizationMode(1);
						deviceWrappers.put(codec, wrapper);
						break;
					case VP8:
						// VP8 is passed through when the published video is already VP8, as only an RTC
						// source publishes it. Otherwise the wrapper decodes via flash.h264.decoder into
						// YUV 4:2:0 input.
						boolean passThrough = RTPCodecEnum.VP8.equals(rtcVideoCodec) && SourceType.RTC.equals(proStream.getSourceType());
						wrapper = new VP8VideoDeviceWrapper(this, passThrough);
						wrapper.setBitrate(videoBitrate);
						try {
							if (!passThrough) {
								((RTCVideoOutputDevice) wrapper).setDecoder((RTMPVideoCodec) Class.forName(getProperty("flash.h264.decoder")).newInstance());
								wrapper.setInputFormat(new YUVFormat(new Dimension(), Format.NOT_SPECIFIED, Format.byteArray, Format.NOT_SPECIFIED, YUVFormat.YUV_420, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED));
							} else {
								wrapper.process(null);
							}
							// The wrapper is stored only when configuration did not throw.
							deviceWrappers.put(codec, wrapper);
						} catch (Exception e) {
							log.warn("Exception configuring vp8 wrapper", e);
						}
						break;
					default:
						break;
				}
				// keep track of our video output
				if (codec.equals(rtcVideoCodec)) {
					// The selected codec's wrapper becomes the video output that packetReceived
					// and notifyEvent write through.
					videoOutput = (RTCVideoOutputDevice) wrapper;
				}
			});
		} else {
			log.debug("No video codec specified");
		}

		if (log.isDebugEnabled()) {
			log.debug("Device wrappers: {}", deviceWrappers);
		}

		// Config tasks are submitted only when there is an output for that media type and the
		// codec info reports it. They run asynchronously, so they may finish after onActivate
		// below.
		IStreamCodecInfo codecInfo = proStream.getCodecInfo();
		log.debug("Stream: {} codec info: {}", proStream.getPublishedName(), codecInfo);

		// config audio if available
		if (audioOutput != null) {
			if (codecInfo.hasAudio()) {
				WebRTCPlugin.submit(new AudioConfigTask(this, codecInfo, proStream));
			}
		}
		// config video if available
		if (videoOutput != null) {
			if (codecInfo.hasVideo()) {
				WebRTCPlugin.submit(new VideoConfigPusher(this, codecInfo, proStream));
			}
		}
		// consider us attached
		attached = true;
		// call activation
		onActivate();
		// return attached
		return attached;
	}

	/**
	 * True from the end of onAttach until onRemove; onAttach returns it, so it reports true unless
	 * something threw first.
	 */
	boolean attached;

	/**
	 * Built from the first Opus payload in notifyEvent and reused for every later audio buffer.
	 */
	private AudioFormat audioFormat;

	/**
	 * Built from the first VP8 payload in notifyEvent and reused for every later frame, so it
	 * keeps the dimension of that first frame.
	 */
	private ParameterizedVideoFormat videoFormat;

	/** {@inheritDoc} */
	@Override
	public void onRemove() {
		// The stream leaves the registry first, even if it was never activated, so variant lookups
		// stop finding it. The remaining teardown runs only for the call that flips activated:
		// removing the packet listener comes before clearing sampleQueue so no new samples arrive,
		// and each get blocks until its task ends, ignoring any exception.
		CrtcEvent.Log(CrtcEvent.StreamEvent, "removing MBR session provision level {}", provisionLevel);
		streams.remove(this);
		if (activated.compareAndSet(true, false)) {
			log.info("Closing transformer");
			onDeactivate();
			// clear the sample queue
			sampleQueue.clear();
			// no longer attached
			attached = false;
			// wait for the buffer tasks to finish
			if (transcoderTask != null) {
				try {
					transcoderTask.get();
				} catch (Exception e) {
				}
			}
			if (pusherTask != null) {
				try {
					pusherTask.get();
				} catch (Exception e) {
				}
			}
			// done with metadata
			if (metadataTask != null) {
				try {
					metadataTask.get();
				} catch (Exception e) {
				}
			}
			// stop the subscribers/broadcasters
			broadcastSubscribers.forEach(subscriber -> {
				try {
					// remove subscriber
					onRemoveSubscriber(subscriber);
					// stop subscriber
					subscriber.sendUnpublish();
					subscriber.stop();
				} catch (Exception e) {
					log.warn("Exception removing/stopping: {}", subscriber, e);
				}
			});
			broadcastSubscribers.clear();
			// close/shutdown the various output device wrappers
			deviceWrappers.forEach((codec, wrapper) -> {
				try {
					log.debug("Closing {} output device", codec);
					wrapper.close();
					if (wrapper.equals(audioOutput)) {
						audioOutput = null;
					} else if (wrapper.equals(videoOutput)) {
						videoOutput = null;
					}
				} catch (Exception e) {
					log.warn("Exception closing: {}", wrapper, e);
				}
			});
			deviceWrappers.clear();
			// stop receiving the stream's events, then release the proStream ref
			proStream.getReceiver().removeEventListener(this);
			proStream = null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onActivate() {
		// Only a call that moves activated from false to true submits the tasks and adds the
		// packet listener, which is what starts packetReceived; onRemove sets the flag back.
		log.info("Activate {}", streamId);
		if (activated.compareAndSet(false, true)) {
			transcoderTask = WebRTCPlugin.submit(new MediaTranscoder(this));
			pusherTask = WebRTCPlugin.submit(new MediaPusher(this));
			log.debug("Adding packet listener");
			// add the packet listener to process media packets
			proStream.addStreamListener(this);
		}
	}

	/**
	 * Adds the live thread count, then calls every public get-prefixed method declared on the OS
	 * bean's concrete class. Each key is the name without "get", in lower case, e.g.
	 * getProcessCpuLoad becomes "processcpuload". A call that throws stores the exception's text
	 * as the value.
	 */
	final String systemInfoJson() {
		JsonObject systemInfo = new JsonObject();
		OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
		systemInfo.addProperty("threadCount", Long.valueOf(ManagementFactory.getThreadMXBean().getThreadCount()));
		for (Method method : osBean.getClass().getDeclaredMethods()) {
			// Needed because the bean's concrete class need not be public, and invoking through it
			// would otherwise fail.
			method.setAccessible(true);
			if (!method.getName().startsWith("get") || !Modifier.isPublic(method.getModifiers())) {
				continue;
			}
			Object value;
			try {
				value = method.invoke(osBean);
			} catch (Exception e) {
				value = e;
			}
			systemInfo.addProperty(method.getName().substring(3).toLowerCase(), String.valueOf(value));
		}
		return systemInfo.toString();
	}

	/** {@inheritDoc} */
	@Override
	public void onDeactivate() {
		// Only stops packet delivery; onRemove calls it while proStream is still set.
		proStream.removeStreamListener(this);
	}

	/** {@inheritDoc} */
	@Override
	public void onAddSubscriber(ISideStreamSubscriber subscriber) {
		// A subscriber already in the set is not added again, and no connect event is sent for it;
		// on success idle is cleared so video is buffered again.
		log.debug("onAddSubscriber {}", subscriber);
		// add the RTC broadcast-subscriber
		if (broadcastSubscribers.add((RTCBroadcastStream) subscriber)) {
			// treat as active
			idle = false;
			// build inform event
			PipeConnectionEvent pce = PipeConnectionEvent.build(ProStream.NULL_SUBSCRIBER_PIPE, EventType.CONSUMER_CONNECT_PUSH,
					ProStream.NULL_CONSUMER, Collections.<String, Object> emptyMap());
			// dispatch event to ProStream
			proStream.onPipeConnectionEvent(pce);
		} else {
			log.debug("Subscriber {} was not added", subscriber);
		}
		log.debug("Post-add subscriber count: {}", broadcastSubscribers.size());
	}

	/** {@inheritDoc} */
	@Override
	public void onRemoveSubscriber(ISideStreamSubscriber subscriber) {
		log.debug("onRemoveSubscriber {}", subscriber);
		// remove the RTC broadcast-subscriber
		Optional<RTCBroadcastStream> optional = broadcastSubscribers.stream().filter(rtcStream -> ((RTCBroadcastStream) subscriber).getId().equals(rtcStream.getId()))
				.findFirst();
		if (optional.isPresent() && broadcastSubscribers.remove(optional.get())) {
			log.debug("Subscriber {} was removed", subscriber);
			// build inform event
			PipeConnectionEvent pce = PipeConnectionEvent.build(ProStream.NULL_SUBSCRIBER_PIPE, EventType.CONSUMER_DISCONNECT, ProStream.NULL_CONSUMER,
					Collections.<String, Object> emptyMap());
			// dispatch event to ProStream
			proStream.onPipeConnectionEvent(pce);
			// if no subscribers idle
			if (broadcastSubscribers.size() == 0 && pendingSubscribers.size() == 0) {
				// if video was received, then the stream is "warmed up" and we
				// can set idling if no subs
				idle = (videoReceived) ? true : false;
			}
		} else {
			log.warn("Subscriber {} was not removed, subscribers: {}", subscriber, broadcastSubscribers.size());
		}
		log.debug("Post-remove subscriber count: {}", broadcastSubscribers.size());
	}

	/**
	 * Threshold above which audioBufferReceived logs the backlog; also the default for
	 * subscriberGroupSize.
	 */
	public static final int BUFFER_CACHE_SIZE = 200;

	/**
	 * Only grows: setVideoGroupSize keeps the largest size it has been given.
	 */
	int videoGroupSize = 0;

	/**
	 * Overwritten in the constructor from rtc.subscriber.group; a non-numeric value makes the
	 * constructor throw.
	 */
	int subscriberGroupSize = BUFFER_CACHE_SIZE;

	/**
	 * idle is set when video arrives with no subscribers and cleared when one is added or granted.
	 * skipUntilKeyframe is set on backlog or idle and cleared only by a video keyframe.
	 */
	private boolean idle, videoReceived, skipUntilKeyframe;

	/**
	 * Updated only while debug logging is on, for gap detection in audioBufferReceived.
	 */
	private long lastSequenceNumber = -1;

	/**
	 * Holds the first positive timestamp; 0 means not yet set, so a packet stamped 0 never sets
	 * it.
	 */
	private int firstTimestamp;

	private int provisionLevel;

	private Provision currentProvision;

	/**
	 * Input samples waiting for the transcoder task; its growth is held back only by the
	 * 120-sample checks in packetReceived.
	 */
	ConcurrentLinkedDeque<MediaSample> sampleQueue = new ConcurrentLinkedDeque<>();

	/** {@inheritDoc} */
	@Override
	public void packetReceived(IBroadcastStream broadcastStream, IStreamPacket packet) {
		if (log.isTraceEnabled() && (broadcastSubscribers.size() > 0)) {
			log.warn("packetReceived: {} flash in: {} rtc out: audio={} video={} subs: {}", streamId, sampleQueue.size(), audioBuffers.size(), videoBuffers.size(), broadcastSubscribers.size());
		}

		// treat as idle when sample queue is above 120 samples
		boolean isIdle = (packet instanceof VideoData && (sampleQueue.size() > 120 || idle));
		if (isIdle) {
			skipUntilKeyframe = true;
		} else if (packet instanceof AudioData) {
			// if audio, we just drop
			if (sampleQueue.size() > 120) {
				skipUntilKeyframe = true;
				return;
			}
		}
		// check to see if we received keyframe
		if (skipUntilKeyframe) {
			if (packet instanceof VideoData) {
				if (!((VideoData) packet).getFrameType().equals(FrameType.KEYFRAME)) {
					// if we dont get here then other threads will continue
					// draining our queue
					return;
				}
				skipUntilKeyframe = false;
			}
		}

		try {
			// copy the packet
			IStreamPacket copiedPacket = (IStreamPacket) VeldaNoIO.copy((IRTMPEvent) packet);
			// get the type and timestamp
			byte dataType = copiedPacket.getDataType();
			int ts = copiedPacket.getTimestamp();

			// Records the first positive timestamp seen on any packet type.
			if (firstTimestamp == 0 && ts > 0) {
				firstTimestamp = ts;
			}
			AudioFormat fmt = null;
			switch (dataType) {
				case Constants.TYPE_AUDIO_DATA:
					// check for audio output device
					if (audioOutput != null) {
						IoBuffer audioData = ((AudioData) copiedPacket).getData();

						if (audioData != null) {
							// First audio packet: reads the FLV audio tag's flag byte and
							// packet-type byte, then rewinds so the full payload is copied below.
							// If setup returns early, the codec stays null and the next packet
							// tries again.
							if (flashAudioCodec == null) {

								byte flags = audioData.get();
								byte packetType = audioData.get();
								audioData.rewind();

								ByteUtil flagBits = new ByteUtil(flags);

								int soundFormat = flagBits.nibble(4);
								int soundRate = flagBits.nibble(2);
								int soundSize = (flagBits.nibble(1) == 0) ? 8 : 16;
								// number of channels used
								// ** Not reliable, AAC asc will determine stereo or mono
								int soundType = 1 + flagBits.nibble(1);

								// Operator precedence groups this as (format is neither 0 nor 3)
								// or 16-bit. For example format 0 with 8-bit samples gives false,
								// and format 0 with 16-bit samples gives true.
								boolean isSigned = soundFormat != 3 && soundFormat != 0 || soundSize == 16;

								switch (soundRate) {
									case 0:
										soundRate = 5500;
										break;
									case 1:
										soundRate = 11025;
										break;
									case 2:
										soundRate = 22050;
										break;
									case 3:
										soundRate = 44100;
										break;
									default:
										break;
								}

								String classNameAudioDecoder = null;
								// Sets the codec and takes the decoder class name from a property.
								// An unsupported format returns without setting the codec, so
								// every later audio packet is re-examined and dropped.
								switch (soundFormat) {
									case 0: // Linear PCM
										flashAudioCodec = AudioCodec.PCM;
										classNameAudioDecoder = getProperty("flash.pcm.decoder");
										break;
									case 2: // MP3
										flashAudioCodec = AudioCodec.MP3;
										classNameAudioDecoder = getProperty("flash.mp3.decoder");
										break;
									case 7: // G711A
										flashAudioCodec = AudioCodec.PCM_ALAW;
										classNameAudioDecoder = getProperty("flash.alaw.decoder");
										break;
									case 8: // G711U
										flashAudioCodec = AudioCodec.PCM_MULAW;
										classNameAudioDecoder = getProperty("flash.ulaw.decoder");
										break;
									case 10: // Advanced AAC
										// if packet type is 0, decoder config data is contained and should be used
										if (packetType != 0) {
											log.debug("Waiting for config");
											return;
										} else {
											log.debug("Received inband config");
										}
										// skip the two header bytes
										audioData.position(2);
										// read the 2 byte audio specific config
										byte[] audioSpecCfg = new byte[2];
										audioData.get(audioSpecCfg);
										audioData.rewind();

										// get the first 5 bits, the audio object type
										int current = audioSpecCfg[0];
										current >>= 3; // drop the right(last) three bits
										int aacObjectType = (current & 0x1F);

										// get the last three from first byte and first bit from the second, then
										// drop 1 bit from the right(last)
										current = (audioSpecCfg[0] & 0x07) << 1 | audioSpecCfg[1] >> 7 & 0x01;
										int samplingFreqIndex = current;

										// channel configuration: the 4 bits following the first bit of the 2nd byte
										current = audioSpecCfg[1];
										current &= 0x78;
										current >>= 3;
										soundType = current;

										soundRate = AACCodec.AAC_SAMPLERATES[samplingFreqIndex];

										log.info("aac config sample rate {} type {} channels {}", soundRate, aacObjectType, soundType);

										flashAudioCodec = AudioCodec.AAC;
										classNameAudioDecoder = getProperty("flash.aac.decoder");

										break;
									// Speex settings are forced to mono at 16000 Hz whatever the
									// flag byte says.
									case 11: // Speex
										flashAudioCodec = AudioCodec.SPEEX;
										classNameAudioDecoder = getProperty("flash.speex.decoder");
										// handle special case for speex
										soundType = 1;
										soundRate = 16000;
										break;
									case 14: // 8 kHz MP3
										flashAudioCodec = AudioCodec.MP3_8K;
										classNameAudioDecoder = getProperty("flash.mp3.decoder");
										soundRate = 8000;
										break;
									default:
										log.warn("Unsupported audio codec: {}", soundFormat);
										return;
								}
								log.debug("Using {} decoder for - codec: {} sample rate: {} channels: {} bits: {} signed: {}", classNameAudioDecoder, flashAudioCodec, soundRate, soundType, soundSize, isSigned);
								try {
									// create the decoder
									Constructor<?> decoderConstructor = Class.forName(classNameAudioDecoder).getConstructor(int.class, int.class, int.class, boolean.class);
									AudioDecoder decoder = (AudioDecoder) decoderConstructor.newInstance(soundRate, soundType, soundSize, isSigned);
									audioOutput.setDecoder(decoder);
								} catch (Exception e) {
									log.warn("Instantiation of {} failed", classNameAudioDecoder, e);
									// setup runs again on the next audio packet
									flashAudioCodec = null;
									return;
								}
								log.trace("Type: {} rate: {} channels: {}", flashAudioCodec, soundRate, soundType);
							}
							// The sample keeps the tag header bytes, so samples[1] is the AAC
							// packet type. For example 0xAF 0x00 marks a config sample and 0xAF
							// 0x01 a raw frame, while type 2 is dropped. A payload shorter than 2
							// bytes throws, and the outer catch logs it.
							final byte[] samples = new byte[audioData.remaining()];
							audioData.get(samples);
							audioData.rewind();

							if ((flashAudioCodec == AudioCodec.AAC) && (samples[1] == 0x02)) {
								// skip AAC packets of type 2
								return;
							}

							boolean isConfig = ((flashAudioCodec == AudioCodec.AAC) && (samples[1] == 0x00));

							MediaSample mediaSample = MediaSample.build(ts, samples, MediaType.AUDIO, isConfig);
							mediaSample.setSourceName(streamName);

							if (!sampleQueue.offer(mediaSample)) {
								log.warn("Audio was not accepted");
							}
						}
					}
					break;
				case Constants.TYPE_VIDEO_DATA:
					// only if there is output
					if (videoOutput != null) {
						// The decoder goes onto the H264_PMODE1 wrapper, whichever RTP video codec
						// was selected.
						RTCVideoOutputDevice videoDeviceWrapper = (RTCVideoOutputDevice) deviceWrappers.get(RTPCodecEnum.H264_PMODE1);
						IoBuffer videoData = ((VideoData) copiedPacket).getData();
						if (videoData != null) {
							if (flashVideoCodec == null) {

								// Unlike the audio decoders, this class name is fixed rather than
								// read from properties.
								String classNameVideoDecoder = "com.veldano.webrtc.codec.H264PassThruVideoDecoder";

								// the codec id is in the lower four bits of the first byte
								int codecId = videoData.get() & 0x0f;

								switch (codecId) {
									case 7: // Avc || H.264
										flashVideoCodec = VideoCodec.AVC;
										// try to instantiate the decoder
										try {
											// create the decoder
											videoDeviceWrapper.setDecoder((RTMPVideoCodec) Class.forName(classNameVideoDecoder).newInstance());
										} catch (Exception e) {
											log.warn("Instantiation of {} failed", classNameVideoDecoder, e);
											return;
										}
										// log the info
										log.debug("Using {} decoder for - codec: {}", classNameVideoDecoder, flashVideoCodec);
										// reset the frame position
										videoData.rewind();
										break;
									default:
										log.warn("Unsupported video codec: {}", codecId);
										return;
								}

							}

							// Only AVC frames are queued. frameBytes[1] is the AVC packet type: 0
							// is a config sample, 1 is a frame, and 2, the end of sequence, is
							// dropped. A first byte of 0x17 (keyframe, codec 7) sets the key-frame
							// flag; 0x27 does not.
							if (flashVideoCodec == VideoCodec.AVC) {
								byte[] frameBytes = new byte[videoData.remaining()];
								videoData.get(frameBytes);
								// reset the position
								videoData.rewind();

								if ((flashVideoCodec == VideoCodec.AVC) && (frameBytes[1] == 0x02)) {
									// skip end of sequence packets
									return;
								}

								boolean isConfig = ((flashVideoCodec == VideoCodec.AVC) && (frameBytes[1] == 0x00));

								MediaSample mediaSample = MediaSample.build(ts, frameBytes, MediaType.VIDEO, isConfig);
								mediaSample.setSourceName(streamName);

								if (frameBytes[0] == 0x17) { // keyframe data
									mediaSample.setFlags(Buffer.FLAG_KEY_FRAME);
								}

								if (!sampleQueue.offer(mediaSample)) {
									log.warn("Video was not accepted");
								}
							}

						}
					}
					break;
				// Metadata is serialized as {"data":{...},"type":"metadata","method":action} and
				// queued. The MetadataPusher is submitted on the first metadata packet only and
				// reused afterwards.
				case Constants.TYPE_NOTIFY:
					log.trace("Received metadata");
					try {
						Notify notifyEvent = (Notify) copiedPacket;
						// parse metadata from the event
						Map<String, Object> parsed = VeldaNoIO.parseMetaData(notifyEvent);

						JsonObject dto = new JsonObject();

						JsonObject data = new JsonObject();

						WebSocketUtils.serializeMap(data, (Map) parsed);

						dto.add("data", data);
						dto.addProperty("type", "metadata");
						dto.addProperty("method", notifyEvent.getAction());

						metadataQueue.offer(dto);

						if (metadataTask == null) {
							metadataTask = WebRTCPlugin.submit(new MetadataPusher(this));
						}
					} catch (Throwable e) {
						log.warn("Exception handling metadata", e);
					}
					break;
				default:
					log.trace("Unhandled packet type: {}", dataType);
					break;
			}
		} catch (Exception e) {
			log.debug("Exception in receive packet", e);
		}

	}

	/**
	 * Audio output Buffers appended by audioBufferReceived and by notifyEvent for Opus.
	 */
	ConcurrentLinkedDeque<Buffer> audioBuffers = new ConcurrentLinkedDeque<>();

	/**
	 * Video output Buffers appended by videoBufferReceived and by notifyEvent for VP8 packets.
	 */
	ConcurrentLinkedDeque<Buffer> videoBuffers = new ConcurrentLinkedDeque<>();

	/** {@inheritDoc} */
	@Override
	public void audioBufferReceived(Buffer buf) {
		// The cap is only logged; every buffer is appended.
		if (audioBuffers.size() > BUFFER_CACHE_SIZE) {
			log.debug("Audio buffer exceeding expected limit: {}", audioBuffers.size());
		}
		if (log.isDebugEnabled()) {
			// are we dropping packets?
			final long diff = lastSequenceNumber - buf.getSequenceNumber();
			if (diff != -1) {
				log.debug("dropped audio {}", lastSequenceNumber - buf.getSequenceNumber());
			}
			lastSequenceNumber = buf.getSequenceNumber();
		}
		audioBuffers.add(buf);
	}

	/** {@inheritDoc} */
	@Override
	public void videoBufferReceived(Buffer buf) {
		// Above 1000 the backlog is only logged. Receiving video marks the stream as warmed up,
		// which onRemoveSubscriber relies on when deciding idle.
		if (videoBuffers.size() > 1000) {
			log.debug("Video buffer exceeding expected limit: {}", videoBuffers.size());
		}
		if (!videoReceived) {
			// this may be the first video data
			videoReceived = true;
		}
		// only buffer video if there are rtc subscribers
		if (broadcastSubscribers.size() == 0 && pendingSubscribers.size() == 0) {
			// turn idle on w/ no subs
			idle = true;
			return;
		}
		videoBuffers.add(buf);
	}

	/**
	 * Returns null when no wrapper was built for that codec in onAttach or when onRemove has
	 * cleared the map.
	 */
	@Override
	public RTCAudioOutputDevice getAudioDeviceWrapper(RTPCodecEnum rtpCodec) {
		return (RTCAudioOutputDevice) deviceWrappers.get(rtpCodec);
	}

	@Override
	public RTCVideoOutputDevice getVideoDeviceWrapper(RTPCodecEnum rtpCodec) {
		return (RTCVideoOutputDevice) deviceWrappers.get(rtpCodec);
	}

	/** {@inheritDoc} */
	@Override
	public MediaDevice getAudioDevice(RTPCodecEnum rtpCodec) {
		// Returns the underlying media device of the codec's wrapper, or null when there is none.
		log.debug("Get audio device for: {}", rtpCodec);
		RTCAudioOutputDevice wrapper = (RTCAudioOutputDevice) deviceWrappers.get(rtpCodec);
		if (wrapper != null) {
			return wrapper.getDevice();
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public MediaDevice getVideoDevice(RTPCodecEnum rtpCodec) {
		log.debug("Get video device for: {}", rtpCodec);
		RTCVideoOutputDevice wrapper = (RTCVideoOutputDevice) deviceWrappers.get(rtpCodec);
		if (wrapper != null) {
			return wrapper.getDevice();
		}
		return null;
	}

	/**
	 * Look up property. Reads values from plugin if plugin available, else tries local property file.
	 *
	 * @param key
	 * @return
	 */
	public String getProperty(String key) {
		// Reads the Properties chosen in the constructor or replaced by setProperties; returns
		// null when the key is absent.
		return properties.getProperty(key);
	}

	/**
	 * Look up property. Reads values from plugin if plugin available, else tries local property file.
	 *
	 * @param key
	 * @return
	 */
	public String getProperty(String key, String defVal) {
		return properties.getProperty(key, defVal);
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * Replacing the properties does not recompute subscriberGroupSize or subscriberPayout, which
	 * the constructor already read.
	 */
	public void setProperties(Properties props) {
		this.properties = props;
	}

	/** {@inheritDoc} */
	@Override
	public int getProvisionLevel() {
		return provisionLevel;
	}

	public Provision getProvision() {
		return currentProvision;
	}

	@Override
	public RTPCodecEnum getAudioCodec() {
		return rtcAudioCodec;
	}

	@Override
	public RTPCodecEnum getVideoCodec() {
		return rtcVideoCodec;
	}

	@Override
	public long getBitrate() {
		// Truncates the ProStream's average video bitrate to a long; returns 0 after onRemove has
		// cleared proStream. hasVariant reports this value for a matched variant.
		long bitrate = 0;
		if (proStream != null) {
			bitrate = (long) proStream.getAverageVideoBitrate();
		}
		return bitrate;
	}

	/** {@inheritDoc} */
	@Override
	public void onRecord(String streamName, boolean doRecord) {
	}

	public String getId() {
		return streamId;
	}

	@Override
	public ProStream getStream() {
		return proStream;
	}

	public static List<FlashToRTCTransformerStream> getStreamingModel() {
		return streams;
	}

	public FlashToRTCTransformerStream(IScope scope, String streamId) {
		// grab the plugin
		WebRTCPlugin plugin = (WebRTCPlugin) PluginRegistry.getPlugin("VeldaNo-Web-RTC");
		// if the plugin is present use its properties
		if (plugin != null) {
			// With the plugin registered under this name its shared Properties are used; otherwise
			// the classpath resource is loaded into a fresh instance.
			properties = plugin.getProperties();
		} else {
			log.trace("WebRTCPlugin was not available, attempting to read properties from classpath");
			// create properties instance
			properties = new Properties();
			// not able to load properties from plugin, so we will load from classpath
			try (InputStream is = getClass().getResourceAsStream("/webrtc-plugin.properties")) {
				// load properties from the input stream
				properties.load(is);
			} catch (IOException e) {
				log.warn("Exception reading properties", e);
			}
		}
		this.streamId = String.format(URI_FORMAT, scope.getName(), streamId);
		// Both settings are read with defaults "200" and "false".
		subscriberGroupSize = Integer.valueOf((String) properties.getOrDefault("rtc.subscriber.group", "200"));
		subscriberPayout = Boolean.valueOf((String) properties.getOrDefault("rtc.subscriber.payout", "false"));
	}

	@Override
	public void notifyEvent(IEvent event) {
		// Handles stream events only when the selected RTP video codec is VP8, and only those
		// carrying StreamData; other events are logged and ignored.
		log.info("notifyEvent: {}", event);
		if (RTPCodecEnum.VP8.equals(rtcVideoCodec)) {
			if (event.getObject() instanceof StreamData) {
				if (!globalPassThrough) {
					log.info("Setting globalPassThrough");
					globalPassThrough = true;
				}
				StreamData data = (StreamData) event.getObject();
				if (data != null) {
					log.info("convertToBuffer: {}", data);
					// wrap it and push it to buffer
					Buffer buffer = new Buffer();
					buffer.setData(data.data);
					buffer.setLength(data.data.length);
					// The timestamp is treated as milliseconds: multiplying by 1,000,000 gives
					// nanoseconds, and multiplying by the clock in kHz gives RTP units. For
					// example, 20 ms of 48000 Hz audio gives 20×48 = 960, and 33 ms of video at 90
					// kHz gives 2970.
					buffer.setTimeStamp(data.timestamp * 1000000L);
					buffer.setFlags(data.flags);
					// RTP time at the payload's clock: the audio's sample rate, 90 kHz for video
					buffer.setRtpTimeStamp(data.timestamp * (data.sampleRate > 0 ? data.sampleRate / 1000L : 90L));
					// VP8 frames are split by the selected video output, and all of the resulting
					// packets are appended to videoBuffers. Opus payloads are appended whole to
					// audioBuffers, and any other encoding is ignored.
					if (data.encoding.equals(RTPCodecEnum.VP8.getEncodingName())) {
						// create video format
						if (videoFormat == null) {
							videoFormat = new ParameterizedVideoFormat("VP8/rtp",
									data.dimension, Format.NOT_SPECIFIED, Format.byteArray, Format.NOT_SPECIFIED,
									ParameterizedVideoFormat.toMap(new String[] { "bitrate", "256000" }));
						}
						// set the format
						buffer.setFormat(videoFormat);
						// add the frame's RTP payloads to the queue
						videoBuffers.addAll(videoOutput.packetize(buffer));
					} else if (data.encoding.equals(RTPCodecEnum.OPUS.getEncodingName())) {
						// create audio format
						if (audioFormat == null) {
							// The channel count is at least 2, so a mono payload is described as
							// two channels.
							audioFormat = new AudioFormat("opus/rtp", data.sampleRate * 1.0, 16, Math.max(data.channels, 2));
						}
						// set the format
						buffer.setFormat(audioFormat);
						// add to queue
						audioBuffers.add(buffer);
					}
				} else {
					log.warn("No stream data offered");
				}
			}
		}
	}

	@Override
	public String toString() {
		return "FlashToRTCTransformerStream [id=" + streamId + ", audioBitrate=" + audioBitrate + ", videoBitrate=" + videoBitrate + "]";
	}

	public static void setMediaPusherThreadPriority(int mediaPusherThreadPriority) {
		FlashToRTCTransformerStream.mediaPusherThreadPriority = mediaPusherThreadPriority;
	}

	/**
	 * Set to true by notifyEvent on the first StreamData event and never reset in this class.
	 */
	protected boolean globalPassThrough;

	/**
	 * JSON metadata entries filled by packetReceived; the MetadataPusher task is built with this
	 * instance.
	 */
	ConcurrentLinkedDeque<JsonObject> metadataQueue = new ConcurrentLinkedDeque<JsonObject>();

	@Override
	public void setVideoGroupSize(int size) {
		// Keeps the maximum size given: 5 followed by 3 leaves 5.
		if (videoGroupSize < size) {
			videoGroupSize = size;
		}
	}

	/**
	 * One wrapper per RTP codec, filled in onAttach and closed and cleared in onRemove; the
	 * capacity hint is only an initial size.
	 */
	ConcurrentHashMap<RTPCodecEnum, IRTPOutputDevice<?>> deviceWrappers = new ConcurrentHashMap<RTPCodecEnum, IRTPOutputDevice<?>>(2);

	/**
	 * The wrapper for the selected RTP audio codec; packetReceived skips audio while it is null.
	 */
	RTCAudioOutputDevice audioOutput;

	/**
	 * The wrapper for the selected RTP video codec; packetReceived skips video while it is null.
	 */
	RTCVideoOutputDevice videoOutput;

	/**
	 * Active RTC subscribers. Together with pendingSubscribers they decide whether video is
	 * buffered and whether the stream goes idle.
	 */
	CopyOnWriteArraySet<RTCBroadcastStream> broadcastSubscribers = new CopyOnWriteArraySet<RTCBroadcastStream>();

	// populated by requestService
	CopyOnWriteArraySet<RTCBroadcastStream> pendingSubscribers = new CopyOnWriteArraySet<>();

	@Override
	public void cancelService(RTCSideStreamSubscriber subscriber) {
		// Drops the subscriber from both sets without sending a disconnect event or updating idle,
		// unlike onRemoveSubscriber.
		pendingSubscribers.remove(subscriber);
		broadcastSubscribers.remove(subscriber);
	}

	@Override
	public String getStreamName() {
		return streamName;
	}
	
}
