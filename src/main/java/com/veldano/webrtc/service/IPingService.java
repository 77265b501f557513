/*
 * Lifecycle contract for a ping service, made of a start call and a stop call.
 */
package com.veldano.webrtc.service;

public interface IPingService {

    void start();

    void stop();

}
