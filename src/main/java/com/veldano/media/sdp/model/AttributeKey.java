package com.veldano.media.sdp.model;

/**
 * SDP attributes the server reads and writes. The declaration order is the order in which the
 * attribute lines of a section are written.
 */
public enum AttributeKey {

    rtcp("rtcp"),
    iceufrag("ice-ufrag"),
    icepwd("ice-pwd"),
    iceoptions("ice-options"),
    fingerprint("fingerprint"),
    setup("setup"),
    mid("mid"),
    sendrecv("sendrecv"),
    sendonly("sendonly"),
    recvonly("recvonly"),
    inactive("inactive"),
    msid("msid"),
    rtcpmux("rtcp-mux"),
    rtcprsize("rtcp-rsize"),
    rtpmap("rtpmap"),
    rtcpfb("rtcp-fb"),
    fmtp("fmtp"),
    ssrc("ssrc");

    private final String sdpName;

    AttributeKey(String sdpName) {
        this.sdpName = sdpName;
    }

    /** Name as written after "a=". */
    public String getSdpName() {
        return sdpName;
    }

    /** Returns the key for an attribute name, or null when the attribute is not one of these. */
    public static AttributeKey fromSdpName(String name) {
        for (AttributeKey key : values()) {
            if (key.sdpName.equals(name)) {
                return key;
            }
        }
        return null;
    }

}
