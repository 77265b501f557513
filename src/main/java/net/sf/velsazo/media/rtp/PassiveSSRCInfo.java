package net.sf.velsazo.media.rtp;

import javax.media.rtp.rtcp.ReceiverReport;

/**
 * Only makes an SSRCInfo usable as a ReceiverReport; adds no state or behavior.
 */
public class PassiveSSRCInfo extends SSRCInfo implements ReceiverReport {

	PassiveSSRCInfo(SSRCCache ssrccache, int i) {
		super(ssrccache, i);
	}

	public PassiveSSRCInfo(SSRCInfo ssrcinfo) {
		super(ssrcinfo);
	}
}
