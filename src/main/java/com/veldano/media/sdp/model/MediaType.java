package com.veldano.media.sdp.model;

/**
 * Media of an SDP m-line, named as written in SDP.
 */
public enum MediaType {
    audio, video
}
