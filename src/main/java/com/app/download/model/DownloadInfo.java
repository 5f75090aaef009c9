package com.app.download.model;

/**
 * The download engine's name for the same record: the thread writes the very object that the
 * listener gets.
 */
public class DownloadInfo extends com.ij.f.d.download.info.DownloadInfo {
    // ms from the first byte to the last one written
    public long costTime;
}
