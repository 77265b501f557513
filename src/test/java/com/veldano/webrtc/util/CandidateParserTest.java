package com.veldano.webrtc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.util.List;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.ice4j.Transport;
import org.ice4j.ice.Agent;
import org.ice4j.ice.CandidateTcpType;
import org.ice4j.ice.CandidateType;
import org.ice4j.ice.Component;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.RemoteCandidate;
import org.junit.jupiter.api.Test;

public class CandidateParserTest {

    private static final String CHROME_HOST = "candidate:3442447574 1 udp 2122260223 127.0.0.1 54321 typ host generation 0 ufrag kB9z network-id 1 network-cost 10";

    private static final String CHROME_SRFLX = "candidate:842163049 1 udp 1686052607 127.0.0.1 60000 typ srflx raddr 127.0.0.1 rport 54321 generation 0 ufrag kB9z network-id 1";

    private static final String RELAY = "candidate:1 1 udp 41885439 127.0.0.1 3478 typ relay raddr 127.0.0.1 rport 60000";

    private static final String TCP_ACTIVE = "candidate:1055 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active generation 0 ufrag kB9z";

    @Test
    public void remoteCandidatesOfLines() throws Exception {
        Agent agent = new Agent();
        try {
            IceMediaStream stream = agent.createMediaStream("stream-0");
            int port;
            try (DatagramSocket socket = new DatagramSocket(0)) {
                port = socket.getLocalPort();
            }
            Component component = agent.createComponent(stream, Transport.UDP, port, port, port);
            RemoteCandidate host = single(stream, CHROME_HOST);
            assertSame(component, host.getParentComponent());
            assertEquals(CandidateType.HOST_CANDIDATE, host.getType());
            assertEquals("3442447574", host.getFoundation());
            assertEquals(2122260223L, host.getPriority());
            assertEquals(54321, host.getTransportAddress().getPort());
            assertEquals(Transport.UDP, host.getTransport());
            assertEquals("kB9z", host.getUfrag());
            component.addRemoteCandidate(host);
            // the related address names the host candidate added before
            RemoteCandidate srflx = single(stream, "a=" + CHROME_SRFLX);
            assertEquals(CandidateType.SERVER_REFLEXIVE_CANDIDATE, srflx.getType());
            assertSame(host, srflx.getRelatedCandidate());
            assertEquals(CandidateType.RELAYED_CANDIDATE, single(stream, RELAY).getType());
            RemoteCandidate tcp = single(stream, TCP_ACTIVE);
            assertEquals(Transport.TCP, tcp.getTransport());
            assertEquals(CandidateTcpType.ACTIVE, tcp.getTcpType());
            // Firefox writes the transport in capitals
            assertEquals(Transport.UDP, single(stream, "candidate:0 1 UDP 2122252543 127.0.0.1 40000 typ host").getTransport());
            // no RTCP component when RTP and RTCP share one, and no unresolvable mDNS names
            assertTrue(CandidateParser.parseRemoteCandidates(stream, "candidate:3442447574 2 udp 2122260222 127.0.0.1 54322 typ host").isEmpty());
            assertTrue(CandidateParser.parseRemoteCandidates(stream, "candidate:1 1 udp 2122260223 0b1d3c4e-2f1a-4b5c-9d8e-7f6a5b4c3d2e.local 54321 typ host").isEmpty());
        } finally {
            agent.free();
        }
    }

    @Test
    public void ortcJsonBothWays() {
        JSONObject json = (JSONObject) JSONValue.parse(CandidateParser.toJson(CHROME_SRFLX));
        assertEquals("842163049", json.get("foundation"));
        assertEquals("RTP", json.get("component"));
        assertEquals("udp", json.get("protocol"));
        assertEquals(1686052607L, json.getAsNumber("priority").longValue());
        assertEquals("127.0.0.1", json.get("ip"));
        assertEquals(60000, json.getAsNumber("port").intValue());
        assertEquals("srflx", json.get("type"));
        assertEquals("127.0.0.1", json.get("relatedAddress"));
        assertEquals(54321, json.getAsNumber("relatedPort").intValue());
        assertEquals("candidate:842163049 1 udp 1686052607 127.0.0.1 60000 typ srflx raddr 127.0.0.1 rport 54321", CandidateParser.parseRemoteCandidate(json));
        // a local candidate as the server sends it, with the tcp type appended
        String local = "candidate:1 1 tcp 2130706431 127.0.0.1 50000 typ host tcptype passive";
        JSONObject tcp = (JSONObject) JSONValue.parse(CandidateParser.toJson(local));
        assertEquals("passive", tcp.get("tcpType"));
        assertEquals(local, CandidateParser.parseRemoteCandidate(tcp));
        assertEquals("candidate:1 1 udp 41885439 127.0.0.1 3478 typ relay raddr 127.0.0.1 rport 60000",
                CandidateParser.parseRemoteCandidate((JSONObject) JSONValue.parse(CandidateParser.toJson(RELAY))));
    }

    private static RemoteCandidate single(IceMediaStream stream, String line) {
        List<RemoteCandidate> candidates = CandidateParser.parseRemoteCandidates(stream, line);
        assertEquals(1, candidates.size());
        return candidates.get(0);
    }

}
