package com.app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ij.f.d.download.info.DownloadInfo;
import com.ij.f.d.download.listener.DownloadListener;
import com.ij.f.d.download.state.DownloadState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

  @Test
  public void httpErrorReachesTheListenerAsOneExceptionOnTheSameInfo() throws Exception {
    SdkServer.start();
    Application app = RuntimeEnvironment.getApplication();
    final List<Object> calls = new ArrayList<>();
    DownloadTask task = new DownloadTask(app);
    task.info.url = SdkServer.apkUrl("missing");
    task.info.setFileName("missing.apk");
    task.info.saveDir = new File(app.getFilesDir(), "dl").getPath() + "/";
    task.listener = new DownloadListener() {
      public void onProgress(DownloadInfo fileInfo, long elapsed, long downloadSpeed) {}
      public void onError(DownloadInfo fileInfo, Exception e) { calls.add(fileInfo); calls.add(e); }
      public void onStateChanged(DownloadInfo fileInfo, DownloadState state) { calls.add(state); }
    };
    // Listener calls arrive on the main looper, which Robolectric only runs when idled here, so
    // the test polls with a 10 s deadline.
    task.start();
    long end = System.nanoTime() + 10_000_000_000L;
    while (!calls.contains(DownloadState.FAILED)) {
      assertTrue("timed out", System.nanoTime() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertEquals(DownloadState.STARTED, calls.get(0));
    // what the thread wrote is what the listener reads
    assertSame(task.info, calls.get(1));
    // the engine's exception is the listener's exception, with the HTTP status
    com.ij.f.d.download.exception.DownloadException e = (com.ij.f.d.download.exception.DownloadException) calls.get(2);
    // The one object is of both DownloadException types: the cast above and this check both hold.
    assertTrue(e instanceof com.app.download.exception.DownloadException);
    // 13 is the code for an HTTP status other than 200, and the message holds the status.
    assertEquals(13, e.code);
    assertEquals("404", e.getMessage());
    assertEquals(DownloadState.FAILED, task.info.state);
  }

  @Test
  public void theFileTakesTheWholeNameOfContentDisposition() throws Exception {
    SdkServer.start();
    Application app = RuntimeEnvironment.getApplication();
    for (String disposition : new String[]{"attachment;filename=%22game.apk%22", "attachment;%20filename=game.apk", "attachment;filename=game.apk;size=40000"}) {
      DownloadTask task = new DownloadTask(app);
      // There is no setFileName here, so the name must come from the response. Each query is one
      // form of the header: quoted, a space after the semicolon, and a parameter after the name.
      task.info.url = SdkServer.apkUrl("5") + "?" + disposition;
      task.info.saveDir = new File(app.getFilesDir(), "dl").getPath() + "/";
      task.start();
      long end = System.nanoTime() + 10_000_000_000L;
      // This wait relies on start() leaving the state at STARTED; any other state ends it at once.
      while (task.info.state == DownloadState.STARTED) {
        assertTrue("timed out", System.nanoTime() < end);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
      }
      assertEquals(DownloadState.SUCCEED, task.info.state);
      assertEquals(disposition, "game.apk", task.info.fileName);
    }
  }
}
