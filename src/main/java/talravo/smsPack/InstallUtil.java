package talravo.smsPack;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;

public class InstallUtil {
    public static void install(Context context, String path, boolean isRoot) {
        if (isRoot) {
            installRoot(context, path);
        } else {
            installApkFile(context, path);
            FileDown.s_iconNum--;
            FileDown.SaveData();
        }
    }

    public static void install(Context context, String path) {
        install(context, path, false);
    }

    private static void installNormal(Context context, String path) {
    }


    private static void installRoot(Context context, String path) {
        String result;
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", "pm install -r \"" + path + "\""});
            process.getOutputStream().close();
            result = "exit " + process.waitFor();
            process.destroy();
        } catch (Exception e) {
            result = e.toString();
        }
        Log.i("InstallUtil", "root install " + path + ": " + result);
    }

    public static void installApkFile(Context mContext, String path) {
        File apkFile = new File(path);
        if (!apkFile.exists()) {
            return;
        }
        try {
            String[] command = {"chmod", "644", apkFile.getAbsolutePath()};
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor();
            process.destroy();

        } catch (Exception e) {
            e.printStackTrace();
        }
        Uri uri;
        //Android 7.0之后获取uri要用contentProvider
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }
}
