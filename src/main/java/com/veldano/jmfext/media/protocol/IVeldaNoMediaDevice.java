package com.veldano.jmfext.media.protocol;

import javax.media.Buffer;

/**
 * A media device of the project. Receiving devices take the media the stream implementations have
 * read from the network; sending devices only mute and release.
 */
public interface IVeldaNoMediaDevice {

    /**
     * Takes decoded or depacketized media.
     *
     * @param buffer the media
     */
    default void onReceive(Buffer buffer) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not receive media");
    }

    /**
     * Takes media as it arrived, before decoding.
     *
     * @param buffer the media
     */
    default void onPassThru(Buffer buffer) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not receive media");
    }

    /**
     * Mutes or unmutes the device.
     *
     * @param mute true to mute
     */
    void mute(boolean mute);

    /**
     * Releases the device's resources.
     */
    void destroy();

}
