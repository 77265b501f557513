package com.veldano.webrtc.util;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONObject;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.CandidateTcpType;
import org.ice4j.ice.CandidateType;
import org.ice4j.ice.Component;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.RemoteCandidate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts ICE candidates between the SDP candidate line ("candidate:foundation component transport
 * priority address port typ type [raddr address rport port] [tcptype type] ..."), ice4j remote
 * candidates and the JSON form of ORTC clients (foundation, priority, ip, protocol, port, type,
 * tcpType, relatedAddress, relatedPort).
 */
public class CandidateParser {

    private static final Logger log = LoggerFactory.getLogger(CandidateParser.class);

    /**
     * Returns the candidate line of an ORTC candidate.
     *
     * @param candidate ORTC candidate
     * @return candidate line
     */
    public static String parseRemoteCandidate(JSONObject candidate) {
        StringBuilder sb = new StringBuilder("candidate:");
        sb.append(candidate.get("foundation"));
        sb.append(' ').append("RTCP".equalsIgnoreCase(String.valueOf(candidate.get("component"))) ? Component.RTCP : Component.RTP);
        sb.append(' ').append(String.valueOf(candidate.get("protocol")).toLowerCase());
        sb.append(' ').append(candidate.getAsNumber("priority").longValue());
        sb.append(' ').append(candidate.get("ip"));
        sb.append(' ').append(candidate.getAsNumber("port").intValue());
        sb.append(" typ ").append(candidate.get("type"));
        if (candidate.get("relatedAddress") != null) {
            sb.append(" raddr ").append(candidate.get("relatedAddress"));
            sb.append(" rport ").append(candidate.getAsNumber("relatedPort").intValue());
        }
        if (candidate.get("tcpType") != null) {
            sb.append(" tcptype ").append(candidate.get("tcpType"));
        }
        return sb.toString();
    }

    /**
     * Returns the remote candidates of a candidate line for the stream's component it names; the
     * caller adds them to the component. A candidate of a component the stream does not have (RTCP
     * when muxed) or with an address that does not resolve (e.g. an mDNS name) gives none.
     *
     * @param stream ICE media stream
     * @param candidateLine candidate line, with or without "a=" and "candidate:"
     * @return remote candidates
     */
    public static List<RemoteCandidate> parseRemoteCandidates(IceMediaStream stream, String candidateLine) {
        List<RemoteCandidate> candidates = new ArrayList<>(1);
        String[] t = tokens(candidateLine);
        Component component = stream.getComponent(Integer.parseInt(t[1]));
        if (component == null) {
            log.debug("No component for candidate: {}", candidateLine);
            return candidates;
        }
        Transport transport = Transport.parse(t[2].toLowerCase());
        TransportAddress address = new TransportAddress(t[4], Integer.parseInt(t[5]), transport);
        if (address.isUnresolved()) {
            log.debug("Unresolved candidate address: {}", candidateLine);
            return candidates;
        }
        CandidateType type = null;
        String tcpType = null;
        String ufrag = null;
        RemoteCandidate related = null;
        String relatedAddress = null;
        for (int i = 6; i + 1 < t.length; i += 2) {
            switch (t[i]) {
                case "typ":
                    type = CandidateType.parse(t[i + 1]);
                    break;
                case "raddr":
                    relatedAddress = t[i + 1];
                    break;
                case "rport":
                    related = component.findRemoteCandidate(new TransportAddress(relatedAddress, Integer.parseInt(t[i + 1]), transport));
                    break;
                case "tcptype":
                    tcpType = t[i + 1];
                    break;
                case "ufrag":
                    ufrag = t[i + 1];
                    break;
                default:
                    break;
            }
        }
        RemoteCandidate candidate = new RemoteCandidate(address, component, type, t[0], Long.parseLong(t[3]), related, ufrag);
        if (tcpType != null) {
            candidate.setTcpType(CandidateTcpType.parse(tcpType));
        }
        candidates.add(candidate);
        return candidates;
    }

    /**
     * Returns the ORTC JSON text of a candidate line.
     *
     * @param candidateLine candidate line, with or without "a=" and "candidate:"
     * @return JSON text
     */
    public static String toJson(String candidateLine) {
        String[] t = tokens(candidateLine);
        JSONObject json = new JSONObject();
        json.put("foundation", t[0]);
        json.put("component", Integer.parseInt(t[1]) == Component.RTCP ? "RTCP" : "RTP");
        json.put("protocol", t[2].toLowerCase());
        json.put("priority", Long.parseLong(t[3]));
        json.put("ip", t[4]);
        json.put("port", Integer.parseInt(t[5]));
        for (int i = 6; i + 1 < t.length; i += 2) {
            switch (t[i]) {
                case "typ":
                    json.put("type", t[i + 1]);
                    break;
                case "raddr":
                    json.put("relatedAddress", t[i + 1]);
                    break;
                case "rport":
                    json.put("relatedPort", Integer.parseInt(t[i + 1]));
                    break;
                case "tcptype":
                    json.put("tcpType", t[i + 1]);
                    break;
                default:
                    break;
            }
        }
        return json.toJSONString();
    }

    /**
     * Splits a candidate line: foundation, component, transport, priority, address, port, then name
     * and value pairs.
     */
    private static String[] tokens(String candidateLine) {
        String line = candidateLine.trim();
        if (line.startsWith("a=")) {
            line = line.substring(2);
        }
        if (line.startsWith("candidate:")) {
            line = line.substring("candidate:".length());
        }
        return line.split("\\s+");
    }

}
