package com.app.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ij.f.d.download.listener.DownloadListener;
import com.ij.f.d.download.state.DownloadState;

/**
 * Turns the download thread's messages into the task's state and listener calls on the main
 * thread: 100 progress (long[]{elapsed ms, bytes}), 1 started, 2 stopped, 3 succeeded, 4 failed
 * (the exception). The listener is read at each message, so it may be set or cleared at any time.
 */
public class DownloadHandler extends Handler {
    private final DownloadTask task;

    DownloadHandler(Looper looper, DownloadTask task) {
        super(looper);
        this.task = task;
    }

    @Override
    public void handleMessage(Message msg) {
        DownloadListener listener = task.listener;
        switch (msg.what) {
            case 100:
                long[] progress = (long[]) msg.obj;
                if (listener != null) {
                    // Progress only informs the listener; the task's state stays as it is.
                    listener.onProgress(task.info, progress[0], progress[1]);
                }
                return;
            case 1:
                changeState(listener, DownloadState.STARTED);
                return;
            case 2:
                changeState(listener, DownloadState.STOPPED);
                return;
            case 3:
                // On success the listener gets onProgress(0, 0) first and the SUCCEED state after
                // it.
                if (listener != null) {
                    listener.onProgress(task.info, 0, 0);
                }
                changeState(listener, DownloadState.SUCCEED);
                return;
            case 4:
                // onError comes before the FAILED state change; msg.obj must be an Exception, or
                // the cast throws on the main thread.
                if (listener != null) {
                    listener.onError(task.info, (Exception) msg.obj);
                }
                changeState(listener, DownloadState.FAILED);
                return;
            default:
                // Unknown codes go to Handler's default handling, which does nothing.
                super.handleMessage(msg);
        }
    }

    private void changeState(DownloadListener listener, DownloadState state) {
        // The state is stored even with no listener, so a later reader of info still sees it.
        task.info.state = state;
        if (listener != null) {
            listener.onStateChanged(task.info, state);
        }
    }
}
