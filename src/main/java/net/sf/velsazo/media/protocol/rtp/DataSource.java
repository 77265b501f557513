package net.sf.velsazo.media.protocol.rtp;

import com.veldano.jmfext.media.rtp.RTPSessionMgr;

import javax.media.protocol.PushBufferStream;

import net.sf.fmj.media.protocol.BasicPushBufferDataSource;

/**
 * Data source of the media of one synchronization source (SSRC) of an RTP session.
 */
public class DataSource extends BasicPushBufferDataSource {

	private final PushBufferStream[] streams = new PushBufferStream[0];

	private long ssrc;

	private RTPSessionMgr mgr;

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * The media of the source is handed on by the session's processors, not pulled from here, so
	 * there are no streams.
	 */
	@Override
	public PushBufferStream[] getStreams() {
		return streams;
	}

	public long getSSRC() {
		return ssrc;
	}

	public void setSSRC(long ssrc) {
		this.ssrc = ssrc & 0xffffffffL;
	}

	public void setMgr(RTPSessionMgr mgr) {
		this.mgr = mgr;
	}

	@Override
	public String toString() {
		return "DataSource [ssrc=" + ssrc + ", contentType=" + contentType + ", connected=" + connected + "]";
	}

}
