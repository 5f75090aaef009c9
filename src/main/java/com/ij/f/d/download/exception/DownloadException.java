package com.ij.f.d.download.exception;

/**
 * A download failure with its numeric error code: 1 no file name, 2 file not found, 3 file I/O,
 * 4 bad size or stale file, 8 malformed URL, 9 unknown host, 10 network I/O, 11 reading the
 * network stream, 12 protocol, 13 an HTTP status other than 200 (the message holds it).
 */
public class DownloadException extends RuntimeException {
    /**
     * Not final, so whoever catches the exception can read or change it. The message carries the
     * detail, e.g. "404" for code 13.
     */
    public int code;

    public DownloadException(int code, String message) {
        super(message);
        this.code = code;
    }

    public DownloadException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
