/*
 * Tests the SDP layer: SDPFactory parses description text into SessionDescription, MediaField and
 * attribute objects, and toString writes them back as text. The tests check parsing against stored
 * offer and answer resources and against a hand-written offer with no usable codec. Codec choice
 * goes through MediaField.getAttribute with a set of preferred RTPCodecEnum values. Two helpers
 * build an answer and an offer in code, and their written text must parse back to the same string.
 * A further test converts JSON sender capabilities to SDP and back again.
 */
package com.veldano.media.sdp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;

import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.media.sdp.model.AttributeField;
import com.veldano.media.sdp.model.AttributeKey;
import com.veldano.media.sdp.model.BandwidthField;
import com.veldano.media.sdp.model.ConnectionField;
import com.veldano.media.sdp.model.MediaField;
import com.veldano.media.sdp.model.MediaType;
import com.veldano.media.sdp.model.OriginField;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class SDPFactoryTest {

    /**
     * Preferred audio codecs for rtpmap lookups.
     */
    private static final EnumSet<RTPCodecEnum> AUDIO = EnumSet.of(RTPCodecEnum.OPUS);

    /**
     * Preferred video codecs: H.264 in packetization mode 1, and VP8.
     */
    private static final EnumSet<RTPCodecEnum> VIDEO = EnumSet.of(RTPCodecEnum.H264_PMODE1, RTPCodecEnum.VP8);

    /**
     * The fingerprint written into built descriptions. The capabilities test drops its first 8
     * characters, "sha-256 ", to get the bare value.
     */
    private static final String FINGERPRINT = "sha-256 0F:8D:5E:6A:21:07:C4:3B:99:AE:52:10:DD:7F:36:E8:4B:A1:C9:02:5D:73:EE:18:64:B0:2A:9F:C5:31:7D:86";

    /**
     * Reads an SDP resource from the /sdp/ classpath folder as UTF-8 text, closing the stream
     * afterwards.
     */
    private static String resource(String name) throws Exception {
        try (InputStream in = SDPFactoryTest.class.getResourceAsStream("/sdp/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Value of the attribute that getAttribute returns for this key; the ssrc checks rely on this
     * being the first such line in the section.
     */
    private static String value(MediaField media, AttributeKey key) {
        return media.getAttribute(key).getValue();
    }

    @Test
    public void chromiumOfferGivesWhatTheStreamsRead() throws Exception {
        // A two-section offer read from the stored resource.
        SessionDescription offer = SDPFactory.createSessionDescription(resource("chromium-offer.sdp"));
        // Exactly one of the three user-agent checks holds for this offer.
        assertTrue(offer.isChrome());
        assertFalse(offer.isFirefox() || offer.isEdge());
        assertTrue(offer.isBundle());
        assertEquals(2L, offer.getOrigin().getSessionVersion());
        assertEquals("b53ae6bd-7afe-4ec0-9138-31050cc524b7", offer.getMsid());
        // The offer has no session-level b= line, so getBandwidth gives null.
        assertNull(offer.getBandwidth());
        assertEquals(2, offer.getMediaDescriptions().length);
        assertTrue(offer.hasAudio() && offer.hasVideo());
        MediaField audio = offer.getMediaDescription(MediaType.audio);
        MediaField video = offer.getMediaDescription(MediaType.video);
        assertEquals("0", audio.getMediaId());
        assertEquals("1", video.getMediaId());
        // ICE credentials, fingerprint, setup and the RTCP mux and reduced-size flags must be
        // readable from each section.
        for (MediaField media : offer.getMediaDescriptions()) {
            assertEquals("0b1s", value(media, AttributeKey.iceufrag));
            assertEquals("1kNE4jkGUm3JuDvls3b9pi1F", value(media, AttributeKey.icepwd));
            assertTrue(value(media, AttributeKey.fingerprint).startsWith("sha-256 77:DF:2A:45:"));
            assertEquals("actpass", value(media, AttributeKey.setup));
            assertTrue(media.getAttribute(AttributeKey.rtcpmux) != null && media.getAttribute(AttributeKey.rtcprsize) != null);
        }
        // codecs: the first preferred codec the section offers, H.264 by packetization mode
        assertEquals("111 opus/48000/2", audio.getAttribute(AttributeKey.rtpmap, AUDIO).getValue());
        assertEquals("111 minptime=10;useinbandfec=1", audio.getAttribute(AttributeKey.fmtp).getValue());
        // The H.264 encoding name appears under several payload types, and the codec set decides
        // the match: H264_PMODE1 gives 102, H264_PMODE0 gives 104.
        assertEquals("102 H264/90000", video.getAttribute(AttributeKey.rtpmap, VIDEO).getValue());
        assertEquals("104 H264/90000", video.getAttribute(AttributeKey.rtpmap, EnumSet.of(RTPCodecEnum.H264_PMODE0)).getValue());
        assertEquals("96 VP8/90000", video.getAttribute(AttributeKey.rtpmap, EnumSet.of(RTPCodecEnum.VP8)).getValue());
        // This fmtp lookup goes by payload type number rather than by a codec set.
        assertTrue(video.getAttribute(AttributeKey.fmtp, 102).getValue().contains("profile-level-id=42001f"));
        // getFormats keeps all 23 payload types from the video m= line, not just the preferred
        // ones.
        assertEquals(23, video.getFormats().length);
        // Feedback types are matched by value across all rtcp-fb lines.
        assertTrue(video.hasAttributeWithValue(AttributeKey.rtcpfb, "goog-remb"));
        assertFalse(video.hasAttributeWithValue(AttributeKey.rtcpfb, "tmmbr"));
        // the first ssrc line holds the media ssrc (before the rtx one)
        assertEquals("4285632298", value(audio, AttributeKey.ssrc).split("\\s")[0]);
        assertEquals("3295209260", value(video, AttributeKey.ssrc).split("\\s")[0]);
        // attributes the server does not use are left out
        assertFalse(offer.toString().contains("extmap"));
    }

    @Test
    public void codecTable() {
        // Lookup by encoding name ignores case, and a plain H264 resolves to packetization mode 1.
        assertEquals(RTPCodecEnum.H264_PMODE1, RTPCodecEnum.getByEncodingName("H264"));
        assertEquals(RTPCodecEnum.H264_PMODE1, RTPCodecEnum.getByEncodingName("h264"));
        assertEquals(RTPCodecEnum.H264_PMODE0, RTPCodecEnum.getByEncodingName("H264_PMODE0"));
        assertEquals(RTPCodecEnum.OPUS, RTPCodecEnum.getByEncodingName("OPUS"));
        // ULAW and ALAW are accepted as names for PCMU and PCMA.
        assertEquals(RTPCodecEnum.PCMU, RTPCodecEnum.getByEncodingName("ULAW"));
        assertEquals(RTPCodecEnum.PCMA, RTPCodecEnum.getByEncodingName("alaw"));
        // An unknown name and null both give NONE rather than an error, and NONE's own encoding
        // name maps back to NONE.
        assertEquals(RTPCodecEnum.NONE, RTPCodecEnum.getByEncodingName("VP9"));
        assertEquals(RTPCodecEnum.NONE, RTPCodecEnum.getByEncodingName(null));
        assertEquals(RTPCodecEnum.NONE, RTPCodecEnum.getByEncodingName(RTPCodecEnum.NONE.getEncodingName()));
    }

    /** Answer as RTCSourceStream.createAnswer builds it. */
    private static SessionDescription answer(SessionDescription offer) {
        SessionDescription answer = new SessionDescription();
        answer.setUA(SDPUserAgent.CHROME);
        // The session version is one above the offer's, so the stored offer's 2 becomes the 3
        // checked in the written text.
        answer.setOrigin(new OriginField("veldano_cam1", "4096813377122", offer.getOrigin().getSessionVersion() + 1, "0.0.0.0"));
        answer.addAttributeField(new AttributeField(AttributeKey.iceoptions, "trickle"));
        answer.setBundle(offer.isBundle());
        for (MediaField remote : offer.getMediaDescriptions()) {
            boolean isAudio = remote.getMediaType() == MediaType.audio;
            // Picks the first offered line for a preferred codec; its first token is the payload
            // type, so "102 H264/90000" gives 102.
            String rtpmap = remote.getAttribute(AttributeKey.rtpmap, isAudio ? AUDIO : VIDEO).getValue();
            int pt = Integer.parseInt(rtpmap.split(" ")[0]);
            // Port 9 with the UDP profile, written as "m=audio 9 UDP/TLS/RTP/SAVPF 111" in the
            // expected text.
            MediaField media = new MediaField(remote.getMediaType(), 9, MediaField.PROTOCOL_UDP, 1);
            answer.addMediaDescription(media);
            media.addAttributeField(new AttributeField(AttributeKey.rtpmap, rtpmap));
            // Only the chosen payload type is listed, so the parsed answer's video formats contain
            // just that one.
            media.setFormats(new int[] { pt });
            media.setConnection(new ConnectionField("127.0.0.1"));
            // Bandwidth in kbit/s: the audio section is written as b=AS:64, and the video value
            // reads back as 500.
            media.setBandwidth(new BandwidthField(isAudio ? 64 : 500));
            media.addAttributeField(new AttributeField(AttributeKey.iceufrag, "k3Zp"));
            media.addAttributeField(new AttributeField(AttributeKey.icepwd, "Qm8s7Xw2Lr4Tn6Vb1Hc9Jd0F"));
            media.addAttributeField(new AttributeField(AttributeKey.fingerprint, FINGERPRINT));
            media.addAttributeField(new AttributeField(AttributeKey.setup, "passive"));
            // The answer reuses the offer's mid, so its BUNDLE group lists the same ids, 0 and 1.
            media.addAttributeField(new AttributeField(AttributeKey.mid, remote.getMediaId()));
            // A null value writes a flag attribute with no value, as done here for recvonly,
            // rtcp-mux and rtcp-rsize.
            media.addAttributeField(new AttributeField(AttributeKey.recvonly, null));
            media.addAttributeField(new AttributeField(AttributeKey.rtcpmux, null));
            media.addAttributeField(new AttributeField(AttributeKey.rtcprsize, null));
            if (isAudio) {
                media.addAttributeField(new AttributeField(AttributeKey.fmtp, pt + " minptime=10;useinbandfec=0;cbr=1"));
            } else {
                media.addAttributeField(new AttributeField(AttributeKey.fmtp, pt + " profile-level-id=42001f;level-asymmetry-allowed=1;packetization-mode=1"));
                media.addAttributeField(new AttributeField(AttributeKey.rtcpfb, pt + " nack"));
                media.addAttributeField(new AttributeField(AttributeKey.rtcpfb, pt + " nack pli"));
            }
        }
        return answer;
    }

    /** Offer as RTCBroadcastStream.createOffer builds it for Chrome. */
    private static SessionDescription offer() {
        SessionDescription offer = new SessionDescription();
        // This msid reappears in the written msid-semantic line and in the ssrc msid line.
        offer.setMsid("1a2b3c4d");
        // The user agent is set before any section is built, so the isChrome check in the loop
        // sees it and adds the rtcp line.
        offer.setUA(SDPUserAgent.CHROME);
        offer.setOrigin(new OriginField("veldano_cam1_7", "8127364501928", 1L, "0.0.0.0"));
        offer.setBundle(true);
        // One section per codec: audio for Opus and video for VP8. The written offer checked later
        // shows the audio section first.
        for (RTPCodecEnum codec : EnumSet.of(RTPCodecEnum.OPUS, RTPCodecEnum.VP8)) {
            MediaField media = new MediaField(codec == RTPCodecEnum.OPUS ? MediaType.audio : MediaType.video, 9, MediaField.PROTOCOL_UDP, 1);
            offer.addMediaDescription(media);
            // The rtpmap text comes from the codec table; for VP8 it reads back as "96 VP8/90000".
            media.addAttributeField(new AttributeField(AttributeKey.rtpmap, RTPCodecEnum.getRTPMapString(codec)));
            media.setFormats(new int[] { codec.payloadType });
            media.setConnection(new ConnectionField("0.0.0.0"));
            if (offer.isChrome()) {
                media.addAttributeField(new AttributeField(AttributeKey.rtcp, "9 IN IP4 0.0.0.0"));
            }
            media.addAttributeField(new AttributeField(AttributeKey.fingerprint, FINGERPRINT));
            media.addAttributeField(new AttributeField(AttributeKey.setup, "actpass"));
            // The mid is taken from the section's own id before any mid attribute exists. The
            // written BUNDLE line lists the two ids as audio and video.
            media.addAttributeField(new AttributeField(AttributeKey.mid, media.getMediaId()));
            media.addAttributeField(new AttributeField(AttributeKey.sendonly, null));
            media.addAttributeField(new AttributeField(AttributeKey.rtcpfb, codec.payloadType + " goog-remb"));
            // Both ssrc lines use the same ssrc: one carries the cname and the other the msid with
            // a label.
            media.addAttributeField(new AttributeField(AttributeKey.ssrc, "305419896 cname:cam1"));
            media.addAttributeField(new AttributeField(AttributeKey.ssrc, "305419896 msid:" + offer.getMsid() + " label1"));
        }
        return offer;
    }

    @Test
    public void writtenAnswerAndOfferParseBack() throws Exception {
        SessionDescription chromiumOffer = SDPFactory.createSessionDescription(resource("chromium-offer.sdp"));
        String answer = answer(chromiumOffer).toString();
        // The header order is fixed: version, origin, session name, timing, the BUNDLE group and
        // ice-options. The first m= section follows, with its connection and bandwidth lines.
        assertTrue(answer.startsWith("v=0\r\no=veldano_cam1 4096813377122 3 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0 1\r\na=ice-options:trickle\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 127.0.0.1\r\nb=AS:64\r\n"));
        // Every line ends with CRLF, and no bare LF remains once the CRLF pairs are removed.
        assertTrue(answer.endsWith("\r\n") && answer.replace("\r\n", "").indexOf('\n') < 0);
        SessionDescription parsedAnswer = SDPFactory.createSessionDescription(answer);
        // Parsing the written text and writing it again must give the identical string.
        assertEquals(answer, parsedAnswer.toString());
        MediaField video = parsedAnswer.getMediaDescription(MediaType.video);
        assertEquals("1", video.getMediaId());
        assertArrayEquals(new int[] { 102 }, video.getFormats());
        assertEquals(500, video.getBandwidth().getBandwidth());
        assertEquals("Qm8s7Xw2Lr4Tn6Vb1Hc9Jd0F", value(video, AttributeKey.icepwd));
        assertEquals(FINGERPRINT, value(video, AttributeKey.fingerprint));
        assertTrue(video.getAttribute(AttributeKey.recvonly) != null);

        String offer = offer().toString();
        // The written offer holds the BUNDLE group named by media type, the msid-semantic line
        // built from the msid, and the rtcp line added for this user agent.
        assertTrue(offer.contains("a=group:BUNDLE audio video\r\na=msid-semantic: WMS 1a2b3c4d\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\n"));
        SessionDescription parsedOffer = SDPFactory.createSessionDescription(offer);
        assertEquals(offer, parsedOffer.toString());
        assertEquals("1a2b3c4d", parsedOffer.getMsid());
        assertEquals("96 VP8/90000", value(parsedOffer.getMediaDescription(MediaType.video), AttributeKey.rtpmap));

        // Chromium's answer to a written offer: codec, feedback and DTLS role the broadcast stream reads
        SessionDescription chromiumAnswer = SDPFactory.createSessionDescription(resource("chromium-answer.sdp"));
        MediaField answered = chromiumAnswer.getMediaDescription(MediaType.video);
        assertTrue(chromiumAnswer.isBundle() && chromiumAnswer.hasVideo());
        assertEquals("video", answered.getMediaId());
        // The split pattern is a character class of whitespace, '|' and '/'. A line such as "107
        // H264/90000" splits into 107, H264 and 90000, so index 1 is the encoding name.
        assertEquals(RTPCodecEnum.H264_PMODE1, RTPCodecEnum.getByEncodingName(answered.getAttributes(AttributeKey.rtpmap)[0].getValue().split("[\\s|/]")[1]));
        assertTrue(answered.hasAttributeWithValue(AttributeKey.rtcpfb, "goog-remb"));
        assertFalse(answered.hasAttributeWithValue(AttributeKey.rtcpfb, "tmmbr"));
        // A setup value of active means the answering side opens the DTLS handshake.
        assertEquals("active", value(answered, AttributeKey.setup));
    }

    @Test
    public void capabilitiesRoundTrip() {
        // Sender capabilities with ICE and DTLS parameters plus one audio and one video section.
        // The fingerprint value is FINGERPRINT without its 8-character algorithm prefix.
        String caps = "{\"iceParameters\":{\"usernameFragment\":\"Fq3w\",\"password\":\"Yx1c9Vn4Lm7Qz2Rt5Ks8Hb0D\"},"
                + "\"dtlsParameters\":{\"role\":\"auto\",\"fingerprints\":[{\"algorithm\":\"sha-256\",\"value\":\"" + FINGERPRINT.substring(8) + "\"}]},"
                + "\"audio\":{\"muxId\":\"0\",\"codecs\":[{\"name\":\"opus\",\"payloadType\":111,\"clockRate\":48000,\"numChannels\":2,"
                + "\"parameters\":{\"minptime\":10,\"useinbandfec\":1},\"rtcpFeedback\":[]}],"
                + "\"encodings\":[{\"ssrc\":3735928559,\"maxBitrate\":64000}],\"rtcp\":{\"cname\":\"edgecam\",\"reducedSize\":true,\"mux\":true}},"
                + "\"video\":{\"muxId\":\"1\",\"codecs\":[{\"name\":\"H264\",\"payloadType\":107,\"clockRate\":90000,"
                + "\"parameters\":{\"packetization-mode\":1,\"profile-level-id\":\"42e01f\"},"
                + "\"rtcpFeedback\":[{\"type\":\"nack\",\"parameter\":\"pli\"},{\"type\":\"goog-remb\",\"parameter\":\"\"}]},"
                + "{\"name\":\"VP8\",\"payloadType\":100,\"clockRate\":90000,\"parameters\":{},\"rtcpFeedback\":[]}],"
                + "\"encodings\":[{\"ssrc\":12345678}],\"rtcp\":{\"cname\":\"edgecam\",\"reducedSize\":false,\"mux\":true}}}";
        SessionDescription sdp = SDPFactory.senderCapabilitiesToSdp((JSONObject) JSONValue.parse(caps));
        // A description built from capabilities passes the isEdge check and is bundled.
        assertTrue(sdp.isEdge() && sdp.isBundle());
        MediaField video = sdp.getMediaDescription(MediaType.video);
        // The formats follow the codec order in the JSON: 107, then 100.
        assertArrayEquals(new int[] { 107, 100 }, video.getFormats());
        assertEquals("107 H264/90000", video.getAttribute(AttributeKey.rtpmap, EnumSet.of(RTPCodecEnum.H264_PMODE1)).getValue());
        assertTrue(video.getAttribute(AttributeKey.sendonly) != null);
        // With DTLS role auto, the section gets setup actpass.
        assertEquals("actpass", value(video, AttributeKey.setup));
        // The encoding's ssrc is joined with the section's rtcp cname in one ssrc line.
        assertEquals("12345678 cname:edgecam", value(video, AttributeKey.ssrc));
        // maxBitrate 64000 bit/s becomes a bandwidth of 64 kbit/s.
        assertEquals(64, sdp.getMediaDescription(MediaType.audio).getBandwidth().getBandwidth());
        // the SDP text parses to the same description
        assertEquals(sdp.toString(), SDPFactory.createSessionDescription(sdp.toString()).toString());
        // Converting back to receiver capabilities gives JSON equal to the input once both are
        // parsed as objects, so key order in the text does not matter.
        assertEquals(JSONValue.parse(caps), JSONValue.parse(SDPFactory.receiverCapabilitiesFromSdp(sdp)));
    }

    @Test
    public void offerWithNoUsableCodec() {
        // A hand-written offer with an audio section using G722 and telephone-event, a VP9 video
        // section, a data channel section and a rejected video section on port 0. The session id
        // here does not fit in 32 bits.
        String sdp = "v=0\r\no=mozilla...THIS_IS_SDPARTA-115.0 4294967296 0 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n"
                + "a=fingerprint:" + FINGERPRINT + "\r\na=group:BUNDLE 0 1\r\na=msid-semantic:WMS *\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 9 101\r\nc=IN IP4 0.0.0.0\r\nb=TIAS:40000\r\na=mid:0\r\n"
                + "a=rtpmap:9 G722/8000/1\r\na=rtpmap:101 telephone-event/8000\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 98\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\na=rtpmap:98 VP9/90000\r\n"
                + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:2\r\n"
                + "m=video 0 UDP/TLS/RTP/SAVPF 120\r\nc=IN IP4 0.0.0.0\r\na=inactive\r\na=mid:3\r\n";
        SessionDescription offer = SDPFactory.createSessionDescription(sdp);
        assertTrue(offer.isFirefox());
        // The msid-semantic line is kept as written, with no space after the colon.
        assertTrue(offer.toString().contains("a=msid-semantic:WMS *"));
        // This fingerprint is at session level, not inside a section, and is read through the
        // session's own attributes.
        assertEquals(FINGERPRINT, offer.getAttribute(AttributeKey.fingerprint).getValue());
        // the data channel section is left out, the rejected video section is counted but not used
        assertEquals(3, offer.getMediaDescriptions().length);
        // getVideo gives 2, counting both the VP9 section and the rejected one.
        assertEquals(2, offer.getVideo());
        // The BUNDLE group still lists only 0 and 1, as written.
        assertTrue(offer.toString().contains("a=group:BUNDLE 0 1\r\n"));
        MediaField audio = offer.getMediaDescription(MediaType.audio);
        // b=TIAS:40000, given in bit/s, is read as 40 kbit/s.
        assertEquals(40, audio.getBandwidth().getBandwidth());
        // none preferred: the offerer's first choice comes back, and it maps to no codec
        String rtpmap = audio.getAttribute(AttributeKey.rtpmap, AUDIO).getValue();
        // The first rtpmap line, G722, is returned because no line matched Opus.
        assertEquals("9 G722/8000/1", rtpmap);
        assertEquals(RTPCodecEnum.NONE, RTPCodecEnum.getByEncodingName(rtpmap.split("[\\s|\\/]")[1]));
        MediaField video = offer.getMediaDescription(MediaType.video);
        assertEquals(RTPCodecEnum.NONE, RTPCodecEnum.getByEncodingName(video.getAttribute(AttributeKey.rtpmap, VIDEO).getValue().split("[\\s|\\/]")[1]));
        // Removing the rejected third section leaves the VP9 section, so video is still present;
        // removing that one too leaves audio only.
        offer.remove(offer.getMediaDescriptions()[2]);
        assertTrue(offer.hasVideo());
        offer.remove(video);
        assertFalse(offer.hasVideo());
        assertTrue(offer.hasAudio());
    }

}
