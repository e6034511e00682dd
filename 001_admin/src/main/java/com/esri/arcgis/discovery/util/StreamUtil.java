package com.esri.arcgis.discovery.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers.
 */
public class StreamUtil {

    /** Reads the stream to its end as UTF-8 text and closes it. */
    public static String readStringFromStream(InputStream in) throws IOException {
        return new String(readBytesFromStream(in), StandardCharsets.UTF_8);
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readBytesFromStream(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /** The text as a stream of its UTF-8 bytes. */
    public static InputStream convertToStream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
