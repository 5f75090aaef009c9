/*
 * Downloads APK files requested through start intents, shows a progress notification for each, and
 * opens the finished file with an ACTION_VIEW intent. onStartCommand reads the apk_url and
 * apk_name extras. Based on the state stored for that URL in downloadTasks, it starts a new
 * DownloadTask, resumes a stopped one, opens a file already on disk or just shows a toast.
 * startDownload posts the notification, stores a TaskNotification under the URL and starts the
 * task with a MyDownloadListener. The listener looks that entry up by URL again to refresh the
 * notification and record the latest DownloadInfo, and on success it moves the temp file to its
 * final name and launches the viewer. onDestroy cancels the notifications and detaches or stops
 * each stored task.
 */
package com.ij.f.d.download.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.ij.f.d.ad.FADFileProvider;
import com.ij.f.d.data.TaskNotification;
import com.app.download.DownloadTask;
import com.ij.f.d.download.exception.DownloadException;
import com.ij.f.d.download.info.DownloadInfo;
import com.ij.f.d.download.listener.DownloadListener;
import com.ij.f.d.download.state.DownloadState;
import com.ij.f.d.util.AppInfoHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FADDLService extends Service {

    private final String logTag = TaskNotification.class.getSimpleName();
    /**
     * Assigned in startDownload before any task starts, so listener callbacks find it set;
     * onDestroy fetches it again for the case where no download ever started.
     */
    private NotificationManager notificationManager = null;
    private String downloadDir = "";
    /**
     * Keyed by download URL; a new startDownload for the same URL replaces the entry, and no
     * method in this class removes one.
     */
    private Map<String, TaskNotification> downloadTasks;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        downloadTasks = new HashMap<>();

        // External storage is used when its state is MEDIA_MOUNTED, otherwise the app's private
        // files directory, each with a FADDOWNLOAD subfolder and a trailing slash so names can be
        // appended directly.
        downloadDir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
                Environment.getExternalStorageDirectory().getAbsolutePath()+ "/FADDOWNLOAD/" :
                this.getApplicationContext().getFilesDir().getAbsolutePath()+ "/FADDOWNLOAD/";
        File dirFile = new File(downloadDir);
        if(!dirFile.exists())
            dirFile.mkdirs();
    }

    @Override
    public void onDestroy() {
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Collection<TaskNotification> tnSet = downloadTasks.values();
        if(tnSet != null){
            for (TaskNotification tn:tnSet){
                // Each task gets its own try, so an exception from one, such as a missing info or
                // handler, doesn't stop cleanup of the others.
                try{
                    notificationManager.cancel(tn.notificationId);
                    // Dropping the listener first keeps the task's later callbacks from touching
                    // this service's notifications.
                    tn.task.listener = null;
                    // stop the task: a running download is marked stopped, a finished one notifies its handler
                    DownloadTask task = tn.task;
                    Log.i("TAG", "DownloadTask# stop()# mFileInfo.getState(): " + task.info.state);
                    // A running task is only flagged STOPPED in its info, and a finished one gets
                    // message 2 on its handler; NEW, INITIALIZED, STOPPED and UNKNOWN are left as
                    // they are.
                    switch (task.info.state) {
                        case STARTED:
                            task.info.state = DownloadState.STOPPED;
                            break;
                        case SUCCEED:
                        case FAILED:
                            task.handler.obtainMessage(2).sendToTarget();
                            break;
                        default:
                            break;
                    }
                }catch(Exception ignored){

                }
            }
        }
        super.onDestroy();
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a sticky service with a null intent, and then there is no URL to act
        // on.
        if(intent == null)
            return super.onStartCommand(intent, flags, startId);

        String apkUrl = intent.getStringExtra("apk_url");
        String apkName = intent.getStringExtra("apk_name");

        if(apkUrl != null && apkUrl.trim().length()>0){
            // The file name comes from the URL; when that yields null, the current millisecond
            // time plus .apk is used, for example 1234.apk.
            String fileName = fileNameFromUrl(apkUrl);
            if(fileName == null)
                fileName = System.currentTimeMillis() + ".apk";

            TaskNotification taskNotification = downloadTasks.get(apkUrl);
            // An entry counts only when it has info with a state, which onStateChanged or onError
            // supplies; otherwise the file on disk decides.
            if(taskNotification != null && taskNotification.info != null && taskNotification.info.state != null){
                switch(taskNotification.info.state){
                    // A download for this URL is still pending or running, so a second one is not
                    // started.
                    case NEW:
                    case INITIALIZED:
                    case STARTED:
                        Toast.makeText(this, "", Toast.LENGTH_LONG).show();
                        break;
                    // Failed or unknown downloads restart from scratch; startDownload replaces the
                    // entry and its notification.
                    case FAILED:
                    case UNKNOWN:
                        startDownload(apkUrl, downloadDir + fileName, apkName);
                        break;
                    case STOPPED:
                        // A stopped download resumes on its existing task object when one is
                        // stored.
                        if(taskNotification.task == null)
                            startDownload(apkUrl, downloadDir + fileName, apkName);
                        else
                            taskNotification.task.start();
                        break;
                    case SUCCEED:
                        // A finished file is opened if it is still on disk; otherwise it is
                        // downloaded again.
                        File apkFile = new File(downloadDir+fileName);
                        if(apkFile.exists()){
                            openFile(this,apkFile);
                        }else{
                            startDownload(apkUrl, downloadDir + fileName, apkName);
                        }
                        break;
                }
            }else{
                // With no usable entry, a file of this name already on disk is opened instead of
                // downloaded.
                File apkFile = new File(downloadDir+fileName);
                if(!apkFile.exists()){
                    startDownload(apkUrl, downloadDir + fileName, apkName);
                }else{
                    openFile(this,apkFile);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static String fileNameFromUrl(String pUrl) {
        String ret = null;

        String u = pUrl;

        int start = u.lastIndexOf("/");
        int end = u.lastIndexOf(".");

        if(start != -1 && end > start)
            ret = u.substring(start+1, end) + ".apk";

        return ret;
    }

    private void initDownloadDir() {
        downloadDir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
                Environment.getExternalStorageDirectory().getAbsolutePath()+ "/FADDOWNLOAD/" :
                this.getApplicationContext().getFilesDir().getAbsolutePath()+ "/FADDOWNLOAD/";
        File dirFile = new File(downloadDir);
        if(!dirFile.exists())
            dirFile.mkdirs();
    }

    private void openFile(Context context, File file) {
        try{
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FADFileProvider.getUriForFile(context, context.getPackageName() + ".FADFileProvider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(contentUri, context.getContentResolver().getType(contentUri));
            } else {
                intent.setDataAndType(Uri.fromFile(file), getMimeType(file));
            }
            context.startActivity(intent);
        }catch(Exception e){
            // A failure such as no app being able to handle the file ends in a toast.
            e.printStackTrace();
            Toast.makeText(FADDLService.this, "", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Synchronized on the service, so two startDownload calls run one after the other.
     */
    private synchronized void startDownload(String url, String fName, String title) {
        MyDownloadListener myDownloadListener = new MyDownloadListener();

        DownloadTask downloadTask = new DownloadTask(getApplicationContext());
        downloadTask.info.url = url;
        // fName is a full path, and fileNameFromUrl keeps only its last segment, so downloadDir
        // plus app.apk becomes app.apk, while saveDir supplies the directory.
        downloadTask.info.setFileName(fileNameFromUrl(fName));
        downloadTask.info.saveDir = downloadDir;
        downloadTask.listener = myDownloadListener;

        // The id is the millisecond clock cast to int, which keeps the low 32 bits and may be
        // negative; each download also gets its own channel named after it.
        int notificationId = (int)System.currentTimeMillis();
        String channelId = "my_channel_" + notificationId;
        String appName = AppInfoHelper.getAppName(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // 如果是8.0及以上的系统使用NotificationCompat.Builder这个方法中接收两个参数，第二个参数就是channelId，所以我们这里传入channelID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 第一个参数是channelId，第二个参数是渠道名，第三个是 优先级
            NotificationChannel channel = new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder;
        // If building or posting the notification throws, the entry below is never stored, yet the
        // task still starts, and its callbacks then find no entry to update.
        try{
            builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
            builder.setSmallIcon(android.R.drawable.stat_sys_download);
            builder.setLargeIcon(AppInfoHelper.drawableToBitmap(AppInfoHelper.getAppIcon(this)));
            // A missing or empty apk_name falls back to the app name.
            String contentTitle = (title == null || title.length() == 0) ? appName:title;
            builder.setContentTitle(contentTitle);
            builder.setContentText("正在下载,请稍后...");
            builder.setNumber(0);
            builder.setAutoCancel(true);
            builder.setWhen(System.currentTimeMillis());
            notificationManager.notify(notificationId, builder.build());

            // onStateChanged later stores the task's DownloadInfo in this entry, and
            // onStartCommand checks that on the next request.
            TaskNotification taskNotification = new TaskNotification(builder, notificationId, downloadTask);
            downloadTasks.put(url, taskNotification);

        }catch(Exception e){
            e.printStackTrace();
        }
        downloadTask.start();
    }

    /**
     * There is one instance per task; each callback looks its entry up by fileInfo.url, so it acts
     * on whichever TaskNotification currently holds that URL.
     */
    private class MyDownloadListener implements DownloadListener {

        @Override
        public void onProgress(DownloadInfo fileInfo, long elapsed, long loadedBytes) {

            //计算速度
            int progress = (fileInfo.totalSize == 0)?0:(int) (fileInfo.loadedSize * 100 / fileInfo.totalSize);    // On current progress
            // progress and speed feed only the log line; for example, 2500000 of 10000000 loaded
            // bytes gives progress 25, and speed is loadedBytes divided by elapsed.
            long speed = 0;
            if(loadedBytes != 0)
                speed = loadedBytes / elapsed;

            Log.d(logTag, "onProgress()# progress, speed: " + progress + ", " + speed);

            String url = fileInfo.url;
            TaskNotification taskNotification = downloadTasks.get(url);
            if(taskNotification!=null){
                NotificationCompat.Builder builder = taskNotification.builder;

                //更新通知栏
                builder.setProgress((int) fileInfo.totalSize, (int) fileInfo.loadedSize, false);
                // The label shows a two-decimal percentage of the int-cast sizes, for example
                // 25.00% for 2500000 of 10000000.
                builder.setContentInfo(formatPercent((int) fileInfo.loadedSize, (int) fileInfo.totalSize));
                // Posting with the same id replaces the existing notification instead of adding
                // another.
                notificationManager.notify(taskNotification.notificationId, builder.build());
            }
        }

        @Override
        public void onError(DownloadInfo fileInfo, Exception e) {

            e.printStackTrace();

            // Joins the exception's message and its cause's message on two lines, which covers
            // DownloadExceptions that wrap an IOException.
            String cause = e.getCause() == null ? e.getMessage() : e.getMessage() + "\n" + e.getCause().getMessage();
            Log.d(logTag, "onError()# Message: " + cause);
            Toast.makeText(FADDLService.this, "", Toast.LENGTH_SHORT).show();

            String url = fileInfo.url;
            //更新记录
            TaskNotification taskNotification = downloadTasks.get(url);
            if(taskNotification!=null){
                // An info already recorded by onStateChanged is kept; fileInfo only fills a
                // missing one.
                if(taskNotification.info == null)
                    taskNotification.info = fileInfo;
                NotificationCompat.Builder builder = taskNotification.builder;
                builder.setContentText("");
                notificationManager.notify(taskNotification.notificationId, builder.build());
            }

            // This branch only logs; no retry is made from here.
            if (e instanceof DownloadException) {
                DownloadException downloadException = (DownloadException) e;
                // 11: reading the network stream failed
                if (downloadException.code == 11) {
                    Log.d(logTag, "onError()# !!!!!! DownloadException.EXCEPTION_NETWORK_FILE_IO_EXCEPTION !!!!!! Message: " + e.getMessage());
                }
            }
        }

        @Override
        public void onStateChanged(DownloadInfo fileInfo, DownloadState state) {

            Log.d(logTag, "MyDownloadListener# onStateChanged()# ---------- " + state + " ----------");

            String url = fileInfo.url;
            //更新记录
            TaskNotification taskNotification = downloadTasks.get(url);
            if(taskNotification!=null){
                // Unlike onError, an existing entry's info is replaced on every call, so
                // onStartCommand sees the latest state.
                taskNotification.info = fileInfo;
            }

            switch (state) {
                case STARTED:
                    Toast.makeText(FADDLService.this, "", Toast.LENGTH_LONG).show();
                    break;
                case SUCCEED:
                    try{
                        String fName = fileInfo.fileName;
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Uri contentUri;
                        String type;
                        // An old file with the final name is deleted first, so the temp file can
                        // take that name.
                        File temp = new File(fileInfo.saveDir + fName);
                        if(temp.exists()){
                            // 如果存在同名文件，删除之
                            temp.delete();
                        }
                        // The downloaded data sits under tempName in saveDir until it is renamed
                        // here.
                        File tempFile = new File(fileInfo.saveDir + fileInfo.tempName);
                        if(tempFile.exists()){
                            // 如果临时文件存在，重命名临时文件为文件名
                            tempFile.renameTo(new File(fileInfo.saveDir + fName));
                            // 删除临时文件
                            tempFile.delete();
                        }

                        File file = new File(fileInfo.saveDir + fName);
                        // Same URI choice as openFile: a content URI with a read grant from
                        // Android 7 on, a file URI before that.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            contentUri = FADFileProvider.getUriForFile(FADDLService.this, getPackageName() + ".FADFileProvider", file);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            type = getContentResolver().getType(contentUri);
                        } else {
                            contentUri = Uri.fromFile(file);
                            type = getMimeType(file);
                        }
                        intent.setDataAndType(contentUri, type);
                        if(taskNotification != null){
                            NotificationCompat.Builder builder = taskNotification.builder;
                            // The notification gets a PendingIntent for the same viewer intent,
                            // but the viewer is also started right away and the notification is
                            // cancelled a few lines later.
                            PendingIntent pendingIntent = PendingIntent.getActivity(FADDLService.this, 0, intent, 0);
                            builder.setContentText("下载完成,请点击安装");
                            builder.setContentIntent(pendingIntent);
                            notificationManager.notify(taskNotification.notificationId, builder.build());
                            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            assert vibrator != null;
                            vibrator.vibrate(250);
                            startActivity(intent);
                            notificationManager.cancel(taskNotification.notificationId);
                            Toast.makeText(FADDLService.this, "", Toast.LENGTH_SHORT).show();
                        }else{
                            // Without an entry there is no notification, so only the viewer is
                            // launched, with its own failure toast.
                            try{
                                startActivity(intent);
                            }catch(Exception e){
                                e.printStackTrace();
                                Toast.makeText(FADDLService.this, "", Toast.LENGTH_LONG).show();
                            }
                        }
                    }catch(Exception e){
                        // Any failure while renaming, building the URI or notifying is only
                        // printed; the new state was already stored above.
                        e.printStackTrace();
                    }
                    break;
                case FAILED:
                    try{
                        // No retry happens here; a later start request for the URL restarts the
                        // download through onStartCommand's FAILED case.
                        if(taskNotification != null){
                            NotificationCompat.Builder builder = taskNotification.builder;
                            builder.setContentText("");
                            notificationManager.notify(taskNotification.notificationId, builder.build());
                            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            assert vibrator != null;
                            vibrator.vibrate(250);
                            Toast.makeText(FADDLService.this, "", Toast.LENGTH_SHORT).show();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            Log.d(logTag, "MyDownloadListener# onStateChanged()# fileInfo: " + fileInfo);
        }
    }

    /**
     * 格式化精确到小数点后两位的百分比
     * @param pComplete 已经完成
     * @param pTotal 全部
     */
    private static String formatPercent(int pComplete, int pTotal) {
        // 1 of 3 gives 33.33% and a zero total gives 0.00%; the pattern multiplies by 100, and the
        // decimal separator follows the default locale.
        double percent = pTotal == 0 ? 0.0 : pComplete * 1.0 / pTotal;
        DecimalFormat df = new DecimalFormat("0.00%");
        return df.format(percent);
    }

    private static String getMimeType(File file) {
        String suffix = "";
        try{
            String name = file.getName();
            final int idx = name.lastIndexOf(".");
            // The suffix is the text after the last dot, lowercased, so App.APK looks up apk; the
            // package-archive type below is returned only when this throws.
            suffix = name.substring(idx + 1, name.length()).toLowerCase();
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
        }catch(Exception e){
            e.printStackTrace();
        }
        return "application/vnd.android.package-archive";
    }

    /**
     * 判断外部存储是否可用
     * @return boolean
     */
    private static boolean isExternalStorageMounted() {
        // True only for MEDIA_MOUNTED, so a read-only mount counts as unavailable.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }
}
