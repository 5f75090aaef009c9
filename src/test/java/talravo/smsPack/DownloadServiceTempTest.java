package talravo.smsPack;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Binds DownloadServiceTemp directly and plays the DownloadManager's completion broadcast by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTempTest {
  static final String URL = "http://api.example:8090/update.apk";

  Application app;
  DownloadServiceTemp.DownloadBinder binder;
  File apk;

  @Before
  public void bind() {
    app = RuntimeEnvironment.getApplication();
    // The game activity starts first, which also loads FileDown.s_iconNum from preferences.
    Robolectric.buildActivity(SDKHelper.class).setup();
    binder = (DownloadServiceTemp.DownloadBinder) Robolectric.buildService(DownloadServiceTemp.class).create().get().onBind(new Intent());
    // This is where the service asks the DownloadManager to save the update.
    apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
  }

  @Test
  public void completedDownloadOpensTheInstaller() throws Exception {
    write(apk, "earlier");
    long id = binder.startDownload(URL);
    // A file left from before is gone once a download starts.
    assertFalse(apk.exists());
    DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
    assertEquals(Uri.parse(URL), shadowOf(request).getUri());
    assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());

    // the DownloadManager saves the file and reports it complete
    write(apk, "update");
    int count = FileDown.s_iconNum;
    complete(id);
    Intent install = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    // The installer gets a content URI from the app's FileProvider, not a file URI, along with
    // read permission on it.
    assertEquals("content://com.calvoria.ij.fileprovider/update/update.apk", install.getData().toString());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Each opened installer lowers s_iconNum by one, both in memory and in the saved preferences.
    assertEquals(count - 1, FileDown.s_iconNum);
    assertEquals(count - 1, app.getSharedPreferences("FileDown", Context.MODE_PRIVATE).getInt("s_iconNum", 0));
  }

  @Test
  public void unknownIdOrRootModeOpensNoInstaller() throws Exception {
    long id = binder.startDownload(URL);
    write(apk, "update");
    int count = FileDown.s_iconNum;
    // An id the service did not start finds no path; the message is the receiver's second log.
    complete(id + 1);
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals("apkPath is null", ShadowLog.getLogsForTag("DownloadFinishReceiver").get(1).msg);

    // In root mode the install goes through InstallUtil instead of an activity, and the count
    // stays unchanged.
    binder.setInstallMode(true);
    complete(id);
    assertNull(shadowOf(app).getNextStartedActivity());
    assertTrue(ShadowLog.getLogsForTag("InstallUtil").get(0).msg.startsWith("root install " + apk.getAbsolutePath() + ": "));
    assertEquals(count, FileDown.s_iconNum);
  }

  void complete(long id) {
    // The same broadcast the DownloadManager sends when a download ends.
    app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    shadowOf(getMainLooper()).idle();
  }

  static void write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(file);
    out.write(text.getBytes("UTF-8"));
    out.close();
  }
}
