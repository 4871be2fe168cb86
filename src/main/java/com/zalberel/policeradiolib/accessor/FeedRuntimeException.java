/*
 * Unchecked wrapper for feed download and parsing failures, with a message and an optional cause.
 */
package com.zalberel.policeradiolib.accessor;

public class FeedRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FeedRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
