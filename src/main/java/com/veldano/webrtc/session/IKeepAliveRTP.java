/*
 * Callbacks that take sent and received packet times and a bye.
 */
package com.veldano.webrtc.session;

public interface IKeepAliveRTP {

	public void updateSendPacketTime(long packetTime);
	
	public void updateReceivePacketTime(long packetTime);
	
	public void onBye();
	
}
