package talravo.smsPack;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.util.LongSparseArray;

import java.io.File;

public class DownloadServiceTemp extends Service {

    private DownloadBinder mBinder = new DownloadBinder();
    private DownloadManager mDownloadManager;
    private LongSparseArray<String> mApkPaths;
    private DownloadFinishReceiver mReceiver;
    private boolean mIsRoot = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mApkPaths = new LongSparseArray<>();
        }
        mReceiver = new DownloadFinishReceiver();
        registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));


    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class DownloadBinder extends Binder {

        public long startDownload(String downloadUrl) {
            IOUtils.clearApk(DownloadServiceTemp.this, "update.apk");
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            File folder = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(folder, "update.apk");
            request.setDestinationUri(Uri.fromFile(file));

            long downloadId = mDownloadManager.enqueue(request);

            Log.d("DownloadBinder", file.getAbsolutePath());
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                mApkPaths.put(downloadId, file.getAbsolutePath());
            }
            return downloadId;
        }


        public boolean isFileExist() {
            File folder = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(folder, "update.apk");
            return file.exists();
        }

        public void setInstallMode(boolean isRoot) {
            mIsRoot = isRoot;
        }

        public int getProgress(long downloadId) {
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            Cursor cursor = null;
            int progress = 0;
            try {
                cursor = mDownloadManager.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    int downloadedSoFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int totalSize = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    progress = totalSize > 0 ? (int) (downloadedSoFar * 1.0f / totalSize * 100) : 0;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return progress;
        }
    }

    private class DownloadFinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            String apkPath = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                apkPath = mApkPaths.get(downloadId);
            }
            Log.d("DownloadFinishReceiver", String.valueOf(apkPath));

            //安装下载完成的apk
            if (apkPath != null && !apkPath.isEmpty()) {
                InstallUtil.install(context, apkPath, mIsRoot);
            } else {
                Log.e("DownloadFinishReceiver", "apkPath is null");
            }
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
