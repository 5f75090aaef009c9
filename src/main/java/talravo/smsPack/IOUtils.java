package talravo.smsPack;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class IOUtils {

    /**
     * Removes the earlier download of that name.
     */
    public static void clearApk(Context context, String apkName) {
        File apk = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkName);
        // Nothing happens when no file of that name is there.
        if (apk.exists()) {
            apk.delete();
        }
    }
}
