package com.veldano.jmfext.media.protocol;

import javax.media.format.VideoFormat;

import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;

/**
 * A data source of a sending video device: raw or encoded input, RTP output.
 */
public interface IVeldaNoDataSource {

    /**
     * @return the single stream of the source, or null while it cannot be built
     */
    IVeldaNoDataSourceStream getStream();

    void setInputFormat(VideoFormat format);

    void setOutputFormat(ParameterizedVideoFormat format);

}
