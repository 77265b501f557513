/*
 * Parses SDP text line by line into the SessionDescription model, and converts between that model
 * and ORTC JSON parameters. The parser keeps the most recent m= section as its current target, so
 * c=, b= and a= lines attach to that section, or to the session when no section has been seen yet.
 * The sender conversion builds one bundled sendonly section per media kind present in the JSON.
 * The receiver conversion walks an answer's sections and takes ICE and DTLS from the first one.
 * Malformed numeric fields or missing required keys surface as runtime exceptions from parsing or
 * casting rather than as a null result.
 */
package com.veldano.media.sdp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import com.veldano.media.sdp.model.AttributeField;
import com.veldano.media.sdp.model.AttributeKey;
import com.veldano.media.sdp.model.BandwidthField;
import com.veldano.media.sdp.model.ConnectionField;
import com.veldano.media.sdp.model.MediaField;
import com.veldano.media.sdp.model.MediaType;
import com.veldano.media.sdp.model.OriginField;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads SDP text into a SessionDescription, and converts between SDP and the ORTC parameters
 * that ORTC clients send instead of an offer:
 *
 * <pre>
 * {"iceParameters": {"usernameFragment": "..", "password": ".."},
 *  "dtlsParameters": {"role": "auto|client|server", "fingerprints": [{"algorithm": "sha-256", "value": ".."}]},
 *  "audio"|"video": {"muxId": "0",
 *     "codecs": [{"name": "opus", "payloadType": 111, "clockRate": 48000, "numChannels": 2,
 *                 "parameters": {"minptime": 10}, "rtcpFeedback": [{"type": "nack", "parameter": "pli"}]}],
 *     "encodings": [{"ssrc": 1234, "maxBitrate": 500000}], "rtcp": {"cname": "..", "reducedSize": true, "mux": true}}}
 * </pre>
 *
 * Codecs may also carry "mimeType", "preferredPayloadType" and "channels" as in RTCRtpCapabilities.
 */
public final class SDPFactory {

    private static final Logger log = LoggerFactory.getLogger(SDPFactory.class);

    private SDPFactory() {
    }

    /**
     * Parses SDP text. Attributes other than those of AttributeKey, and media sections other than
     * audio and video, are left out.
     */
    public static SessionDescription createSessionDescription(String sdp) {
        SessionDescription sd = new SessionDescription();
        MediaField media = null;
        boolean skip = false;
        // Accepts both LF and CRLF line endings; each line is trimmed before it is checked.
        for (String line : sdp.split("\\r?\\n")) {
            line = line.trim();
            // Drops lines that are not of the form "x=...". After an unsupported m= line, skip
            // stays set until the next m= line, so that section's lines do not attach to the
            // section before it.
            if (line.length() < 2 || line.charAt(1) != '=' || (skip && line.charAt(0) != 'm')) {
                continue;
            }
            String value = line.substring(2);
            switch (line.charAt(0)) {
                case 'o':
                    String[] o = value.split(" ");
                    // Takes the o= fields username, session version (index 2, parsed as a long)
                    // and address (index 5); an o= line with fewer than six fields throws.
                    sd.setOrigin(new OriginField(o[0], o[1], Long.parseLong(o[2]), o[5]));
                    sd.setUA(userAgentOf(o[0]));
                    break;
                case 'm':
                    media = parseMedia(value);
                    // A null media also becomes the current section, so later c= lines and
                    // media-level a= lines are ignored until a supported m= appears.
                    skip = media == null;
                    if (media != null) {
                        sd.addMediaDescription(media);
                    }
                    break;
                case 'c':
                    if (media != null) {
                        media.setConnection(new ConnectionField(value.split(" ")[2]));
                    }
                    break;
                case 'b':
                    // Bandwidth kinds other than AS and TIAS yield null and are dropped.
                    BandwidthField bandwidth = parseBandwidth(value);
                    if (bandwidth == null) {
                        break;
                    }
                    if (media != null) {
                        media.setBandwidth(bandwidth);
                    } else {
                        sd.setBandwidth(bandwidth);
                    }
                    break;
                case 'a':
                    parseAttribute(sd, media, value);
                    break;
                default:
                    break;
            }
        }
        return sd;
    }

    /**
     * Builds the SDP offer that the ORTC sender parameters stand for: one sendonly section per
     * kind, all on the one ICE and DTLS transport the parameters describe (bundled).
     */
    public static SessionDescription senderCapabilitiesToSdp(JSONObject caps) {
        SessionDescription sd = new SessionDescription();
        // ORTC is the object model of Edge
        sd.setUA(SDPUserAgent.EDGE);
        // The session id is a random positive long below Long.MAX_VALUE; the version is fixed at
        // 1.
        sd.setOrigin(new OriginField("-", Long.toString(ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE)), 1L, "127.0.0.1"));
        Map<?, ?> ice = (Map<?, ?>) caps.get("iceParameters");
        Map<?, ?> dtls = (Map<?, ?>) caps.get("dtlsParameters");
        // Sections follow the order of MediaType.values(), not the order of the JSON keys. A kind
        // missing from the JSON produces no section.
        for (MediaType type : MediaType.values()) {
            Map<?, ?> rtp = (Map<?, ?>) caps.get(type.name());
            if (rtp == null) {
                continue;
            }
            MediaField media = new MediaField(type, 9, MediaField.PROTOCOL_UDP, 1);
            media.setConnection(new ConnectionField("0.0.0.0"));
            // Every section repeats the same ufrag, password and fingerprints, because all
            // sections share one transport.
            media.addAttributeField(new AttributeField(AttributeKey.iceufrag, (String) ice.get("usernameFragment")));
            media.addAttributeField(new AttributeField(AttributeKey.icepwd, (String) ice.get("password")));
            for (Object item : (List<?>) dtls.get("fingerprints")) {
                Map<?, ?> fingerprint = (Map<?, ?>) item;
                media.addAttributeField(new AttributeField(AttributeKey.fingerprint, fingerprint.get("algorithm") + " " + fingerprint.get("value")));
            }
            Object role = dtls.get("role");
            // Maps DTLS role client to active and server to passive; auto, absent or any other
            // role becomes actpass.
            media.addAttributeField(new AttributeField(AttributeKey.setup, "client".equals(role) ? "active" : "server".equals(role) ? "passive" : "actpass"));
            if (rtp.get("muxId") != null) {
                media.addAttributeField(new AttributeField(AttributeKey.mid, rtp.get("muxId").toString()));
            }
            media.addAttributeField(new AttributeField(AttributeKey.sendonly, null));
            media.addAttributeField(new AttributeField(AttributeKey.rtcpmux, null));
            Map<?, ?> rtcp = (Map<?, ?>) rtp.get("rtcp");
            if (rtcp != null && Boolean.TRUE.equals(rtcp.get("reducedSize"))) {
                media.addAttributeField(new AttributeField(AttributeKey.rtcprsize, null));
            }
            List<Integer> formats = new ArrayList<>();
            for (Object item : (List<?>) rtp.get("codecs")) {
                Map<?, ?> codec = (Map<?, ?>) item;
                // payloadType takes precedence over preferredPayloadType. Without a name, the kind
                // prefix is cut from mimeType: for "video/VP8" in a video section, 5 + 1
                // characters are removed, leaving "VP8".
                int pt = ((Number) (codec.get("payloadType") != null ? codec.get("payloadType") : codec.get("preferredPayloadType"))).intValue();
                String name = codec.get("name") != null ? (String) codec.get("name") : ((String) codec.get("mimeType")).substring(type.name().length() + 1);
                Number channels = (Number) (codec.get("numChannels") != null ? codec.get("numChannels") : codec.get("channels"));
                formats.add(pt);
                // Example: pt 111, opus, 48000 Hz, 2 channels gives "111 opus/48000/2". A channel
                // count of 1 or none gives just "0 PCMU/8000".
                media.addAttributeField(new AttributeField(AttributeKey.rtpmap, String.format("%d %s/%s%s", pt, name, codec.get("clockRate"), channels != null && channels.intValue() > 1 ? "/" + channels : "")));
                Map<?, ?> parameters = (Map<?, ?>) codec.get("parameters");
                if (parameters != null && !parameters.isEmpty()) {
                    StringBuilder fmtp = new StringBuilder();
                    // Joins the parameters with ';' and no spaces, in the map's iteration order:
                    // minptime 10 and useinbandfec 1 give "minptime=10;useinbandfec=1".
                    parameters.forEach((k, v) -> fmtp.append(fmtp.length() == 0 ? "" : ";").append(k).append('=').append(v));
                    media.addAttributeField(new AttributeField(AttributeKey.fmtp, pt + " " + fmtp));
                }
                if (codec.get("rtcpFeedback") != null) {
                    for (Object fb : (List<?>) codec.get("rtcpFeedback")) {
                        Object parameter = ((Map<?, ?>) fb).get("parameter");
                        // A null or empty parameter gives "96 nack"; parameter "pli" gives "96
                        // nack pli".
                        String text = parameter == null || parameter.toString().isEmpty() ? "" : " " + parameter;
                        media.addAttributeField(new AttributeField(AttributeKey.rtcpfb, pt + " " + ((Map<?, ?>) fb).get("type") + text));
                    }
                }
            }
            // The m-line format list keeps the order in which the codecs were listed.
            media.setFormats(formats.stream().mapToInt(Integer::intValue).toArray());
            List<?> encodings = (List<?>) rtp.get("encodings");
            if (encodings != null && !encodings.isEmpty()) {
                // Only the first encoding is read. Its ssrc becomes "1234 cname:x", with "-" as
                // the cname when rtcp has none.
                Map<?, ?> encoding = (Map<?, ?>) encodings.get(0);
                if (encoding.get("ssrc") != null) {
                    Object cname = rtcp != null && rtcp.get("cname") != null ? rtcp.get("cname") : "-";
                    media.addAttributeField(new AttributeField(AttributeKey.ssrc, ((Number) encoding.get("ssrc")).longValue() + " cname:" + cname));
                }
                if (encoding.get("maxBitrate") != null) {
                    // maxBitrate is in bit/s and the b= field in kbit/s: 500000 becomes 500.
                    media.setBandwidth(new BandwidthField(((Number) encoding.get("maxBitrate")).intValue() / 1000));
                }
            }
            sd.addMediaDescription(media);
        }
        // Bundle is set only when more than one section was built.
        sd.setBundle(sd.getMediaDescriptions().length > 1);
        return sd;
    }

    /**
     * Returns the ORTC receiver parameters (JSON text, shape as above) of an answer: ICE and DTLS
     * parameters, and per kind the codecs, the rtcp settings and, when present, ssrc and bitrate.
     */
    public static String receiverCapabilitiesFromSdp(SessionDescription sd) {
        JSONObject caps = new JSONObject();
        for (MediaField media : sd.getMediaDescriptions()) {
            String kind = media.getMediaType().name();
            // Only the first section of each kind is read; later sections of the same kind are
            // ignored.
            if (caps.containsKey(kind)) {
                continue;
            }
            // ICE and DTLS come from the first section processed, each value looked up at media
            // level first and then at session level.
            if (!caps.containsKey("iceParameters")) {
                JSONObject ice = new JSONObject();
                ice.put("usernameFragment", attribute(sd, media, AttributeKey.iceufrag));
                ice.put("password", attribute(sd, media, AttributeKey.icepwd));
                caps.put("iceParameters", ice);
                JSONArray fingerprints = new JSONArray();
                AttributeField[] fields = media.getAttributes(AttributeKey.fingerprint);
                // Falls back to the single session-level fingerprint when the section has none.
                // Each value must be "algorithm value".
                for (AttributeField field : fields.length > 0 ? fields : new AttributeField[] { sd.getAttribute(AttributeKey.fingerprint) }) {
                    String[] parts = field.getValue().split(" ");
                    JSONObject fingerprint = new JSONObject();
                    fingerprint.put("algorithm", parts[0]);
                    fingerprint.put("value", parts[1]);
                    fingerprints.add(fingerprint);
                }
                String setup = attribute(sd, media, AttributeKey.setup);
                JSONObject dtls = new JSONObject();
                // Reverses the sender mapping: active becomes client, passive becomes server, and
                // anything else becomes auto.
                dtls.put("role", "active".equals(setup) ? "client" : "passive".equals(setup) ? "server" : "auto");
                dtls.put("fingerprints", fingerprints);
                caps.put("dtlsParameters", dtls);
            }
            JSONObject rtp = new JSONObject();
            rtp.put("muxId", media.getMediaId());
            JSONArray codecs = new JSONArray();
            for (AttributeField rtpmap : media.getAttributes(AttributeKey.rtpmap)) {
                // Splitting on whitespace or '/' turns "111 opus/48000/2" into 111, opus, 48000,
                // 2; a fourth part exists only when channels are given.
                String[] parts = rtpmap.getValue().split("[\\s/]");
                int pt = Integer.parseInt(parts[0]);
                JSONObject codec = new JSONObject();
                codec.put("name", parts[1]);
                codec.put("payloadType", pt);
                codec.put("clockRate", Integer.parseInt(parts[2]));
                if (parts.length > 3) {
                    codec.put("numChannels", Integer.parseInt(parts[3]));
                }
                JSONObject parameters = new JSONObject();
                AttributeField fmtp = media.getAttribute(AttributeKey.fmtp, pt);
                if (fmtp != null) {
                    // Removes the leading "pt " from the fmtp value and splits the rest at ';'.
                    for (String param : fmtp.getValue().substring(fmtp.getValue().indexOf(' ') + 1).split(";")) {
                        String[] kv = param.trim().split("=", 2);
                        // Values of 1 to 18 digits always fit a long and become numbers, so
                        // "minptime=10" gives 10. Other values, such as "42e01f", stay text, and a
                        // key without '=' gets "".
                        parameters.put(kv[0], kv.length < 2 ? "" : kv[1].matches("\\d{1,18}") ? (Object) Long.valueOf(kv[1]) : kv[1]);
                    }
                }
                codec.put("parameters", parameters);
                JSONArray feedback = new JSONArray();
                for (AttributeField fb : media.getAttributes(AttributeKey.rtcpfb)) {
                    String[] fbParts = fb.getValue().split(" ", 3);
                    // Feedback is matched by payload type text. The limit of 3 keeps a parameter
                    // with spaces, such as "ccm fir", whole.
                    if (fbParts[0].equals(parts[0])) {
                        JSONObject item = new JSONObject();
                        item.put("type", fbParts[1]);
                        item.put("parameter", fbParts.length > 2 ? fbParts[2] : "");
                        feedback.add(item);
                    }
                }
                codec.put("rtcpFeedback", feedback);
                codecs.add(codec);
            }
            rtp.put("codecs", codecs);
            JSONObject rtcp = new JSONObject();
            rtcp.put("mux", media.getAttribute(AttributeKey.rtcpmux) != null);
            rtcp.put("reducedSize", media.getAttribute(AttributeKey.rtcprsize) != null);
            JSONObject encoding = new JSONObject();
            // Only the first ssrc attribute is read, and the cname only when it is the second
            // token, as in "1234 cname:abc".
            AttributeField ssrc = media.getAttribute(AttributeKey.ssrc);
            if (ssrc != null) {
                String[] parts = ssrc.getValue().split(" ");
                encoding.put("ssrc", Long.valueOf(parts[0]));
                if (parts.length > 1 && parts[1].startsWith("cname:")) {
                    rtcp.put("cname", parts[1].substring(6));
                }
            }
            if (media.getBandwidth() != null) {
                // Converts kbit/s back to bit/s: 500 becomes 500000.
                encoding.put("maxBitrate", media.getBandwidth().getBandwidth() * 1000);
            }
            JSONArray encodings = new JSONArray();
            // With neither an ssrc nor a bandwidth, encodings stays an empty array.
            if (!encoding.isEmpty()) {
                encodings.add(encoding);
            }
            rtp.put("encodings", encodings);
            rtp.put("rtcp", rtcp);
            caps.put(kind, rtp);
        }
        return caps.toJSONString();
    }

    /** Returns the media level value of the key, or the session level one. */
    private static String attribute(SessionDescription sd, MediaField media, AttributeKey key) {
        // A media-level value overrides a session-level one; null when neither exists.
        AttributeField field = media.getAttribute(key);
        if (field == null) {
            field = sd.getAttribute(key);
        }
        return field != null ? field.getValue() : null;
    }

    /**
     * The origin user name tells the browser family: Firefox writes "mozilla...", the ORTC shim of
     * Edge "thisisadapterortc", and libwebrtc browsers (Chrome and the other Chromium browsers,
     * Safari too) "-"; those are reported as Chrome.
     */
    private static SDPUserAgent userAgentOf(String username) {
        if (username.startsWith("mozilla")) {
            return SDPUserAgent.FIREFOX;
        }
        if (username.startsWith("thisisadapterortc")) {
            return SDPUserAgent.EDGE;
        }
        // Any other origin user name gives UNKNOWN.
        return "-".equals(username) ? SDPUserAgent.CHROME : SDPUserAgent.UNKNOWN;
    }

    /** Parses "audio 9 UDP/TLS/RTP/SAVPF 111 0"; null for other media. */
    private static MediaField parseMedia(String value) {
        // MediaType.valueOf matches exactly, so "application" and any other unlisted kind return
        // null and the section is skipped.
        String[] parts = value.split(" ");
        MediaType type;
        try {
            type = MediaType.valueOf(parts[0]);
        } catch (IllegalArgumentException e) {
            log.debug("Leaving out media section: {}", value);
            return null;
        }
        // A port of the form "9/2" carries a port count after the slash; without one the count is
        // 1.
        String[] port = parts[1].split("/");
        MediaField media = new MediaField(type, Integer.parseInt(port[0]), parts[2], port.length > 1 ? Integer.parseInt(port[1]) : 1);
        // Every token after the protocol must be a numeric payload type; any other token throws
        // NumberFormatException.
        int[] formats = new int[parts.length - 3];
        for (int i = 0; i < formats.length; i++) {
            formats[i] = Integer.parseInt(parts[i + 3]);
        }
        media.setFormats(formats);
        return media;
    }

    /** Parses "AS:512" (kbit/s) or "TIAS:512000" (bit/s) into kbit/s; null for other kinds. */
    private static BandwidthField parseBandwidth(String value) {
        String[] parts = value.split(":");
        // AS is taken as kbit/s unchanged. TIAS is bit/s, divided with truncation: 512000 gives
        // 512, and 64500 gives 64.
        if ("AS".equals(parts[0])) {
            return new BandwidthField(Integer.parseInt(parts[1].trim()));
        }
        if ("TIAS".equals(parts[0])) {
            return new BandwidthField(Integer.parseInt(parts[1].trim()) / 1000);
        }
        return null;
    }

    /**
     * Splits at the first colon only, so a value such as "sha-256 AB:CD" keeps its later colons; a
     * flag attribute with no colon gets a null value.
     */
    private static void parseAttribute(SessionDescription sd, MediaField media, String value) {
        int colon = value.indexOf(':');
        String name = colon < 0 ? value : value.substring(0, colon);
        String attrValue = colon < 0 ? null : value.substring(colon + 1);
        if (media == null && "group".equals(name)) {
            // Any session-level group whose value begins with BUNDLE turns bundling on; other
            // group semantics are ignored.
            if (attrValue.startsWith("BUNDLE")) {
                sd.setBundle(true);
            }
        } else if (media == null && "msid-semantic".equals(name)) {
            // "WMS *" marks the session as unified, "WMS stream1" records stream1 as its msid, and
            // a bare "WMS" changes nothing.
            String[] parts = attrValue.trim().split("\\s+");
            if (parts.length > 1) {
                if ("*".equals(parts[1])) {
                    sd.setUnified(true);
                } else {
                    sd.setMsid(parts[1]);
                }
            }
        } else {
            // Names unknown to AttributeKey are dropped. Known ones go to the current section, or
            // to the session before the first m= line.
            AttributeKey key = AttributeKey.fromSdpName(name);
            if (key == null) {
                log.trace("Leaving out attribute: {}", value);
            } else if (media != null) {
                media.addAttributeField(new AttributeField(key, attrValue));
            } else {
                sd.addAttributeField(new AttributeField(key, attrValue));
            }
        }
    }

}
