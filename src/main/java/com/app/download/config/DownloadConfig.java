package com.app.download.config;

public class DownloadConfig {
    /**
     * ms to wait for the connection.
     */
    public int connectTimeout = 10000;
    /**
     * Bytes read per chunk: 16 KiB.
     */
    public int bufferSize = 16 * 1024;
    // ms between two progress reports
    public long progressInterval = 1000;
}
