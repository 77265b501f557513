/*
 * Holds one format and exposes it as a FormatControl created through build. getSupportedFormats
 * always reports that single format. setFormat accepts a format only if it matches that one; it
 * then stores and returns their intersection, and otherwise returns null and keeps the current
 * format.
 */
package com.veldano.jmfext.media.protocol;

import javax.media.Format;
import javax.media.control.FormatControl;

import org.jitsi.impl.neomedia.control.AbstractFormatControl;

/**
 * A format control with one supported format; a format set on it is kept when it matches that one.
 */
public class SimpleFormatControl extends AbstractFormatControl {

    private final Format supported;

    private Format format;

    private SimpleFormatControl(Format format) {
        this.supported = format;
        this.format = format;
    }

    public static FormatControl build(Format format) {
        return new SimpleFormatControl(format);
    }

    @Override
    public Format getFormat() {
        return format;
    }

    @Override
    public Format[] getSupportedFormats() {
        return new Format[] { supported };
    }

    @Override
    public Format setFormat(Format format) {
        if (format == null || supported == null || !format.matches(supported)) {
            return null;
        }
        // intersects fills fields the request leaves unspecified from the supported format, so the
        // stored format is as specific as both.
        this.format = format.intersects(supported);
        return this.format;
    }

}
