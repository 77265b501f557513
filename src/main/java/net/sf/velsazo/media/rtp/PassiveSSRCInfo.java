/*
 * Exposes an SSRC entry as a ReceiverReport, adding no state or behavior beyond SSRCInfo.
 */
package net.sf.velsazo.media.rtp;

import javax.media.rtp.rtcp.ReceiverReport;

public class PassiveSSRCInfo extends SSRCInfo implements ReceiverReport {

	/**
	 * Package-private, so only code in this package can create entries from a cache.
	 */
	PassiveSSRCInfo(SSRCCache cache, int ssrc) {
		super(cache, ssrc);
	}

	public PassiveSSRCInfo(SSRCInfo info) {
		super(info);
	}
}
