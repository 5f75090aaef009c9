package com.calvoria.ij.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.os.Build;

import com.calvoria.ij.ad.AdSelector;
import com.calvoria.ij.h.ADShow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServer;

/**
 * Checks that statistics and error logs are posted to SdkServer. Each post carries the medium code
 * given to ADShow.init.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
  @Before
  public void start() throws Exception {
    SdkServer.start();
    ADShow.init(RuntimeEnvironment.getApplication(), "MR7", new AdSelector(new JSONArray()), true, false);
  }

  @Test
  public void statisticsReachTheServer() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The arguments come back as AdPlatform 1 and PositionType 0, and a show is counted as
    // TotalType 3.
    StatReporter.reportAdShow(app, 1, 0, "pos-shown");
    JSONObject total = new JSONObject(SdkServer.awaitPost("/api/Total", "pos-shown", 10000));
    assertEquals("MR7", total.getString("MediumCode"));
    assertEquals(app.getPackageName(), total.getString("PackageName"));
    assertEquals(1, total.getInt("AdPlatform"));
    assertEquals(3, total.getInt("TotalType"));
    assertEquals(0, total.getInt("PositionType"));

    // The event type 2 becomes TotalType. The data is a JSON object encoded as a string inside the
    // "Data" field.
    StatReporter.reportAdEventWithData(app, 2, 5, "pos-data", "why");
    total = new JSONObject(SdkServer.awaitPost("/api/Total", "pos-data", 10000));
    assertEquals(2, total.getInt("TotalType"));
    assertEquals("why", new JSONObject(total.getString("Data")).getString("Description"));
  }

  @Test
  public void errorLogReachesTheServer() throws Exception {
    LogUtil.error("ad", "load failed", new IllegalStateException("no fill"));
    String body = SdkServer.awaitPost("/api/Logs", "load failed", 10000);
    assertNotNull(body);
    JSONObject log = new JSONObject(body);
    assertEquals("MR7", log.getString("MediumCode"));
    assertEquals(Build.SERIAL, log.getString("serial_no"));
    // Tag, "1.3.2", ">>", message and the exception's toString are run together with no spaces.
    assertEquals("ad1.3.2>>load failedjava.lang.IllegalStateException: no fill", log.getString("Description"));
  }
}
