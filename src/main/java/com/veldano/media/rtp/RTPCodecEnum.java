package com.veldano.media.rtp;

import java.util.Arrays;

import com.veldano.media.sdp.model.MediaType;

/**
 * The RTP codecs the server can send and receive, with the payload types it offers them under.
 * The declaration order is the order of preference when an EnumSet of codecs is walked.
 */
public enum RTPCodecEnum {

    NONE(-1, "none", null, 0, 0, "No codec"),
    OPUS(111, "opus", MediaType.audio, 48000, 2, "Opus 48 kHz stereo"),
    PCMU(0, "PCMU", MediaType.audio, 8000, 1, "G.711 mu-law"),
    PCMA(8, "PCMA", MediaType.audio, 8000, 1, "G.711 A-law"),
    H264_PMODE1(102, "H264", MediaType.video, 90000, 1, "H.264 packetization-mode 1"),
    H264_PMODE0(104, "H264", MediaType.video, 90000, 1, "H.264 packetization-mode 0"),
    VP8(96, "VP8", MediaType.video, 90000, 1, "VP8");

    /** Payload type used in offers; negative for NONE. */
    public final int payloadType;

    /** Encoding name as written in an rtpmap. */
    public final String encodingName;

    private final MediaType mediaType;

    private final int clockRate;

    private final int channels;

    private final String description;

    RTPCodecEnum(int payloadType, String encodingName, MediaType mediaType, int clockRate, int channels, String description) {
        this.payloadType = payloadType;
        this.encodingName = encodingName;
        this.mediaType = mediaType;
        this.clockRate = clockRate;
        this.channels = channels;
        this.description = description;
    }

    public int getPayloadType() {
        return payloadType;
    }

    public String getEncodingName() {
        return encodingName;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Looks a codec up by encoding name (as in an rtpmap, case ignored), by the FMJ names ULAW and
     * ALAW, or by constant name. H264 gives H264_PMODE1. Never null: NONE when nothing matches.
     */
    public static RTPCodecEnum getByEncodingName(String name) {
        if (name != null) {
            String n = name.trim();
            if ("ULAW".equalsIgnoreCase(n)) {
                return PCMU;
            }
            if ("ALAW".equalsIgnoreCase(n)) {
                return PCMA;
            }
            for (RTPCodecEnum codec : values()) {
                if (codec.encodingName.equalsIgnoreCase(n) || codec.name().equalsIgnoreCase(n)) {
                    return codec;
                }
            }
        }
        return NONE;
    }

    /**
     * Returns the rtpmap value of the codec, e.g. "111 opus/48000/2".
     */
    public static String getRTPMapString(RTPCodecEnum codec) {
        String rtpmap = String.format("%d %s/%d", codec.payloadType, codec.encodingName, codec.clockRate);
        return codec.channels > 1 ? rtpmap + '/' + codec.channels : rtpmap;
    }

    public static String[] getAudioEncodingNamesAsArray() {
        return getEncodingNames(MediaType.audio);
    }

    public static String[] getVideoEncodingNamesAsArray() {
        return getEncodingNames(MediaType.video);
    }

    private static String[] getEncodingNames(MediaType type) {
        return Arrays.stream(values()).filter(c -> c.mediaType == type).map(c -> c.encodingName).distinct().toArray(String[]::new);
    }

}
