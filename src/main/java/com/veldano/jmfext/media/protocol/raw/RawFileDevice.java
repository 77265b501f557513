package com.veldano.jmfext.media.protocol.raw;

import com.veldano.jmfext.media.protocol.OutputMediaDevice;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.media.Format;

/**
 * A debug device of a published stream that writes what it receives to files named after the
 * stream in the temporary directory: decoded media as it is, media as received with a 4-byte
 * big-endian length before each payload.
 */
abstract class RawFileDevice extends OutputMediaDevice {

    protected final String streamName;

    private final Map<String, DataOutputStream> files = new HashMap<>();

    RawFileDevice(String streamName, Format rtpFormat) {
        super(rtpFormat);
        this.streamName = streamName;
    }

    /**
     * Writes to the file "streamName" + suffix.
     *
     * @param suffix file name suffix
     * @param framed true to write the length before the data
     */
    protected synchronized void write(String suffix, byte[] data, int offset, int length, boolean framed) {
        try {
            DataOutputStream out = files.get(suffix);
            if (out == null) {
                File file = new File(System.getProperty("java.io.tmpdir"), streamName + suffix);
                log.info("Writing {}", file);
                out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
                files.put(suffix, out);
            }
            if (framed) {
                out.writeInt(length);
            }
            out.write(data, offset, length);
        } catch (IOException e) {
            log.warn("Exception writing {}{}", streamName, suffix, e);
        }
    }

    /**
     * Writes the media as received, framed, to "streamName.encoding".
     */
    @Override
    public void onPassThru(javax.media.Buffer buffer) {
        if (!muted && buffer.getLength() > 0) {
            write("." + getEncodingName(), (byte[]) buffer.getData(), buffer.getOffset(), buffer.getLength(), true);
        }
    }

    @Override
    public synchronized void destroy() {
        for (Map.Entry<String, DataOutputStream> file : files.entrySet()) {
            try {
                file.getValue().close();
            } catch (IOException e) {
                log.warn("Exception closing {}{}", streamName, file.getKey(), e);
            }
        }
        files.clear();
    }

}
