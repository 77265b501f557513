package com.veldano.media.sdp.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import com.veldano.media.rtp.RTPCodecEnum;

/**
 * A media section of an SDP: the "m=" line with its connection, bandwidth and attributes.
 */
public class MediaField {

    public static final String PROTOCOL_UDP = "UDP/TLS/RTP/SAVPF";

    private final MediaType mediaType;

    private final int port;

    private final String protocol;

    private final int portCount;

    private int[] formats = new int[0];

    private ConnectionField connection;

    private BandwidthField bandwidth;

    private final List<AttributeField> attributes = new ArrayList<>();

    /**
     * @param portCount number of ports of the m-line, written only when above one
     */
    public MediaField(MediaType mediaType, int port, String protocol, int portCount) {
        this.mediaType = mediaType;
        this.port = port;
        this.protocol = protocol;
        this.portCount = portCount;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    /** Port of the m-line; 0 marks a rejected section. */
    public int getPort() {
        return port;
    }

    /**
     * Returns the a=mid value, or the media type name while the section has no mid.
     */
    public String getMediaId() {
        AttributeField mid = getAttribute(AttributeKey.mid);
        return mid != null ? mid.getValue() : mediaType.name();
    }

    public void addAttributeField(AttributeField field) {
        attributes.add(field);
    }

    /** Returns the first attribute with the key, or null. */
    public AttributeField getAttribute(AttributeKey key) {
        for (AttributeField field : attributes) {
            if (field.getKey() == key) {
                return field;
            }
        }
        return null;
    }

    /** Returns the attribute with the key for a payload type (value "PT ..."), or null. */
    public AttributeField getAttribute(AttributeKey key, int payloadType) {
        String prefix = payloadType + " ";
        for (AttributeField field : attributes) {
            if (field.getKey() == key && field.getValue() != null && field.getValue().startsWith(prefix)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns the attribute with the key for the payload type of the first codec of the set (in
     * its order) that this section offers. For H.264 the fmtp packetization-mode must match the
     * codec (no mode means mode 0). When the section offers none of them, the first attribute with
     * the key is returned, so the caller sees the offerer's own first choice; null when there is
     * none.
     */
    public AttributeField getAttribute(AttributeKey key, EnumSet<RTPCodecEnum> preferred) {
        for (RTPCodecEnum codec : preferred) {
            for (AttributeField rtpmap : getAttributes(AttributeKey.rtpmap)) {
                String[] parts = rtpmap.getValue().split("[\\s/]");
                if (parts.length > 1 && codec.encodingName.equalsIgnoreCase(parts[1])) {
                    int payloadType = Integer.parseInt(parts[0]);
                    if (codec == RTPCodecEnum.H264_PMODE0 || codec == RTPCodecEnum.H264_PMODE1) {
                        AttributeField fmtp = getAttribute(AttributeKey.fmtp, payloadType);
                        boolean mode1 = fmtp != null && fmtp.getValue().contains("packetization-mode=1");
                        if (mode1 != (codec == RTPCodecEnum.H264_PMODE1)) {
                            continue;
                        }
                    }
                    return key == AttributeKey.rtpmap ? rtpmap : getAttribute(key, payloadType);
                }
            }
        }
        return getAttribute(key);
    }

    public AttributeField[] getAttributes(AttributeKey key) {
        return attributes.stream().filter(field -> field.getKey() == key).toArray(AttributeField[]::new);
    }

    /** Returns whether an attribute with the key has a value containing the text. */
    public boolean hasAttributeWithValue(AttributeKey key, String text) {
        for (AttributeField field : attributes) {
            if (field.getKey() == key && field.getValue() != null && field.getValue().contains(text)) {
                return true;
            }
        }
        return false;
    }

    public int[] getFormats() {
        return formats;
    }

    public void setFormats(int[] formats) {
        this.formats = formats;
    }

    public void setConnection(ConnectionField connection) {
        this.connection = connection;
    }

    public BandwidthField getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(BandwidthField bandwidth) {
        this.bandwidth = bandwidth;
    }

    /**
     * Returns the section as SDP lines, each ending in CRLF; attributes are written in the order
     * of AttributeKey, and in the order they were added within one key.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("m=").append(mediaType).append(' ').append(port);
        if (portCount > 1) {
            sb.append('/').append(portCount);
        }
        sb.append(' ').append(protocol);
        Arrays.stream(formats).forEach(format -> sb.append(' ').append(format));
        sb.append("\r\n");
        if (connection != null) {
            sb.append(connection).append("\r\n");
        }
        if (bandwidth != null) {
            sb.append(bandwidth).append("\r\n");
        }
        attributes.stream().sorted(Comparator.comparing(AttributeField::getKey)).forEach(field -> sb.append(field).append("\r\n"));
        return sb.toString();
    }

}
