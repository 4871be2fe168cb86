package com.zalberel.policeradiolib.util;

import java.io.Closeable;

public class StreamUtil {
    /**
     * Closes the stream if there is one; a failure to close is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }
}
