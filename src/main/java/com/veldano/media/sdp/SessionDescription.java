package com.veldano.media.sdp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import com.veldano.media.sdp.model.AttributeField;
import com.veldano.media.sdp.model.AttributeKey;
import com.veldano.media.sdp.model.BandwidthField;
import com.veldano.media.sdp.model.MediaField;
import com.veldano.media.sdp.model.MediaType;
import com.veldano.media.sdp.model.OriginField;

/**
 * An SDP offer or answer: session lines and attributes, and the media sections in m-line order.
 * The browser family comes from the user agent for a local SDP and from the text for a parsed one.
 */
public class SessionDescription {

    private SDPUserAgent ua = SDPUserAgent.UNKNOWN;

    private OriginField origin;

    private BandwidthField bandwidth;

    private String msid;

    private boolean bundle;

    private boolean unified;

    private final List<AttributeField> attributes = new ArrayList<>();

    private final List<MediaField> media = new ArrayList<>();

    public void setUA(SDPUserAgent ua) {
        this.ua = ua;
    }

    public boolean isChrome() {
        return ua.isChromium();
    }

    public boolean isFirefox() {
        return ua == SDPUserAgent.FIREFOX;
    }

    public boolean isEdge() {
        return ua == SDPUserAgent.EDGE;
    }

    public boolean isSafari() {
        return ua == SDPUserAgent.SAFARI;
    }

    public OriginField getOrigin() {
        return origin;
    }

    public void setOrigin(OriginField origin) {
        this.origin = origin;
    }

    /** Returns the session level bandwidth, or null. */
    public BandwidthField getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(BandwidthField bandwidth) {
        this.bandwidth = bandwidth;
    }

    /** Media stream id announced in a=msid-semantic. */
    public String getMsid() {
        return msid;
    }

    public void setMsid(String msid) {
        this.msid = msid;
    }

    /** Whether all media sections share one transport (a=group:BUNDLE). */
    public boolean isBundle() {
        return bundle;
    }

    public void setBundle(boolean bundle) {
        this.bundle = bundle;
    }

    /** Unified plan: the stream ids are announced as "WMS *". */
    public void setUnified(boolean unified) {
        this.unified = unified;
    }

    public void addAttributeField(AttributeField field) {
        attributes.add(field);
    }

    /** Returns the first session level attribute with the key, or null. */
    public AttributeField getAttribute(AttributeKey key) {
        return attributes.stream().filter(field -> field.getKey() == key).findFirst().orElse(null);
    }

    public void addMediaDescription(MediaField field) {
        media.add(field);
    }

    public boolean remove(MediaField field) {
        return media.remove(field);
    }

    public MediaField[] getMediaDescriptions() {
        return media.toArray(new MediaField[0]);
    }

    public List<MediaField> getMediaDescriptions(MediaType type) {
        return media.stream().filter(field -> field.getMediaType() == type).collect(Collectors.toList());
    }

    /** Returns the first media section of the type, or null. */
    public MediaField getMediaDescription(MediaType type) {
        return media.stream().filter(field -> field.getMediaType() == type).findFirst().orElse(null);
    }

    /** Number of audio sections, rejected ones included. */
    public int getAudio() {
        return getMediaDescriptions(MediaType.audio).size();
    }

    /** Number of video sections, rejected ones included. */
    public int getVideo() {
        return getMediaDescriptions(MediaType.video).size();
    }

    /** Whether an audio section is not rejected (port not 0). */
    public boolean hasAudio() {
        return getMediaDescriptions(MediaType.audio).stream().anyMatch(field -> field.getPort() != 0);
    }

    /** Whether a video section is not rejected (port not 0). */
    public boolean hasVideo() {
        return getMediaDescriptions(MediaType.video).stream().anyMatch(field -> field.getPort() != 0);
    }

    /**
     * Returns the SDP text with CRLF line ends: v, o, s, b, t, then the bundle group, the session
     * attributes and the stream ids, then the media sections.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("v=0\r\n");
        if (origin != null) {
            sb.append(origin).append("\r\n");
        }
        sb.append("s=-\r\n");
        if (bandwidth != null) {
            sb.append(bandwidth).append("\r\n");
        }
        sb.append("t=0 0\r\n");
        if (bundle && !media.isEmpty()) {
            sb.append("a=group:BUNDLE");
            media.stream().filter(field -> field.getPort() != 0).forEach(field -> sb.append(' ').append(field.getMediaId()));
            sb.append("\r\n");
        }
        attributes.stream().sorted(Comparator.comparing(AttributeField::getKey)).forEach(field -> sb.append(field).append("\r\n"));
        if (unified) {
            sb.append("a=msid-semantic:WMS *\r\n");
        } else if (msid != null) {
            sb.append("a=msid-semantic: WMS ").append(msid).append("\r\n");
        }
        media.forEach(sb::append);
        return sb.toString();
    }

}
