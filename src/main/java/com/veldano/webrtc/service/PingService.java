package com.veldano.webrtc.service;

import com.veldano.webrtc.RTCConnection;

import org.red5.server.api.scope.IScope;
import org.springframework.beans.BeansException;

/**
 * Deprecated. Every operation here is empty except storing the application scope.
 */
@Deprecated
public class PingService implements IPingService {

	/** Constant <code>SERVICE_NAME="service.pinger"</code> */
	public static final String SERVICE_NAME = "service.pinger";
	/** application scope */
	private IScope applicationScope;

	/** {@inheritDoc} */
	@Override
	public void start() {
	}

	/** {@inheritDoc} */
	@Override
	public void stop() {
	}

	/**
	 * <p>add.</p>
	 *
	 * @param conn a {@link com.veldano.webrtc.RTCConnection} object
	 */
	public void add(RTCConnection conn) {
	}

	/**
	 * <p>remove.</p>
	 *
	 * @param conn a {@link com.veldano.webrtc.RTCConnection} object
	 */
	public void remove(RTCConnection conn) {
	}

	public IScope getApplicationScope() {
		return applicationScope;
	}

	/**
	 * Only stores the scope; nothing in this body throws.
	 */
	public void setApplicationScope(IScope applicationScope) throws BeansException {
		this.applicationScope = applicationScope;
	}

}
