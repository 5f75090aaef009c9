package com.ij.f.d.download.listener;

import com.ij.f.d.download.info.DownloadInfo;
import com.ij.f.d.download.state.DownloadState;

/**
 * Called on the main thread.
 */
public interface DownloadListener {
    /**
     * @param elapsed       ms since the last report
     * @param loadedBytes   bytes since the last report
     */
    void onProgress(DownloadInfo fileInfo, long elapsed, long loadedBytes);

    /**
     * On a failure this comes after the STARTED state change and before FAILED; e may be a
     * DownloadException.
     */
    void onError(DownloadInfo fileInfo, Exception e);

    void onStateChanged(DownloadInfo fileInfo, DownloadState state);
}
