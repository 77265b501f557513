package com.veldano.io;

import java.util.concurrent.BlockingQueue;

import org.ice4j.socket.IceSocketWrapper;
import org.ice4j.stack.RawMessage;

/**
 * A libjitsi stream connector that sends and receives RTP and RTCP (multiplexed) over an ICE socket and
 * queues what it receives for the RTP input stream.
 */
public interface StreamConnector extends org.jitsi.service.neomedia.StreamConnector {

    /**
     * @return the ICE socket this connector sends and receives through
     */
    IceSocketWrapper getSocket();

    /**
     * @return the queue the received datagrams are put in, oldest first
     */
    BlockingQueue<RawMessage> getIncomingMessageQueue();

    /**
     * @return the name used in logs and as the RTP connector id
     */
    String getName();

    void setName(String name);

}
