package com.app.download;

import android.content.Context;

import com.app.download.config.DownloadConfig;
import com.app.download.model.DownloadInfo;
import com.ij.f.d.download.listener.DownloadListener;
import com.ij.f.d.download.state.DownloadState;

import java.io.File;

/**
 * One file downloaded on its own thread; set info's url, file name and saveDir, and the listener,
 * then start. start again downloads the file anew.
 */
public class DownloadTask {
    public DownloadInfo info = new DownloadInfo();
    public DownloadListener listener;
    public DownloadHandler handler;
    private final DownloadConfig config = new DownloadConfig();

    public DownloadTask(Context context) {
        handler = new DownloadHandler(context.getMainLooper(), this);
    }

    public void start() {
        // Reset so that the progress of a new start counts from zero.
        info.loadedSize = 0;
        info.state = DownloadState.STARTED;
        // mkdirs returns false when the directory already exists, and its result is not checked.
        new File(info.saveDir).mkdirs();
        // Message 1 is queued before the thread starts, so STARTED reaches the main thread ahead
        // of any message from that thread.
        handler.obtainMessage(1).sendToTarget();
        new DownloadThread(config, info, handler).start();
    }
}
