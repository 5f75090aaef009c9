package com.app.download.exception;

/**
 * The download engine's name for the same failure, so that a listener's instanceof check and
 * code see the engine's own errors too.
 */
public class DownloadException extends com.ij.f.d.download.exception.DownloadException {

    /**
     * code and message go unchanged to the engine's exception.
     */
    public DownloadException(int code, String message) {
        super(code, message);
    }

    /**
     * The cause is kept for the listener's stack trace.
     */
    public DownloadException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
