package com.ij.f.d.data;

import android.support.v4.app.NotificationCompat;

import com.app.download.DownloadTask;
import com.ij.f.d.download.info.DownloadInfo;

/**
 * A download of FADDLService with its notification.
 */
public class TaskNotification {
    public NotificationCompat.Builder builder;
    public int notificationId;
    public DownloadTask task;
    public DownloadInfo info;

    /**
     * task must not be null. info takes task.info as it is now, so a later replacement of
     * task.info is not seen here.
     */
    public TaskNotification(NotificationCompat.Builder builder, int notificationId, DownloadTask task) {
        this.builder = builder;
        this.notificationId = notificationId;
        this.task = task;
        this.info = task.info;
    }
}
