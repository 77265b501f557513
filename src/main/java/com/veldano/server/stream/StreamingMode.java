package com.veldano.server.stream;

/**
 * Metadata key and values that tell players which tracks a stream carries.
 */
public class StreamingMode {

    /** Metadata key of the streaming mode. */
    public static final String MODE = "streamingMode";

    public static final String MODE_A = "Audio";

    public static final String MODE_V = "Video";

    public static final String MODE_AV = "Video/Audio";

    public static final String MODE_Empty = "Empty";

}
