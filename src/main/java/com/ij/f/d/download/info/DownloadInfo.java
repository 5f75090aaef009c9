package com.ij.f.d.download.info;

import com.ij.f.d.download.state.DownloadState;

/**
 * One download: the file at url is written to saveDir + tempName and renamed to saveDir + fileName
 * when it is complete.
 */
public class DownloadInfo {
    public String url;
    public String fileName;
    // ends with "/"
    public String saveDir;
    public String tempName;
    public long totalSize;
    public long loadedSize;
    // written on the main thread, polled by the download thread
    public volatile DownloadState state = DownloadState.NEW;

    /**
     * Always set the name here so tempName follows it: "game.apk" gives "game.apk.tmp". Assigning
     * fileName directly leaves tempName as it was.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
        this.tempName = fileName + ".tmp";
    }

    @Override
    public String toString() {
        return "DownloadInfo{url=" + url + ", file=" + saveDir + fileName + ", " + loadedSize + "/" + totalSize + ", " + state + "}";
    }
}
