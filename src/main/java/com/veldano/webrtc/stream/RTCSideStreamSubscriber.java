package com.veldano.webrtc.stream;

import net.sf.fmj.media.rtp.RTCPRRPacket;
import com.veldano.override.ISideStreamSubscriber;

/**
 * Allows RTC stream to communicate subscriber state
 */
public interface RTCSideStreamSubscriber extends ISideStreamSubscriber {

    /**
     * Called to notify the target subscriber that RTC should change its stream
     *
     * @param to target stream
     */
    public void switchingTo(RTCSideStream to);

    /**
     * Return true if PLI requested
     */
    public boolean isRequestingPLI();

    /**
     * Attempts to notify the target stream of a REMB packet
     *
     * @param exp exponent of the REMB bitrate
     * @param mantissa mantissa of the REMB bitrate
     */
    public void onREMB(long exp, long mantissa);

    /**
     * Attempts to notify the target stream of a RR packet
     *
     * @param rtcp rr packet
     */
    public void onRR(RTCPRRPacket rtcp);

    /**
     * @return bitrate set by receivers
     */
    public long getRtcRembValue();

    /**
     * Return if subscriber mode is standby
     *
     * @return true if it should be left alone
     */
    public boolean isSubscriberModeStandby();

}
