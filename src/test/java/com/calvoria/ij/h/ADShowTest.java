package com.calvoria.ij.h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calvoria.ij.ad.AdSelector;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ADShowTest {
  static final String CONFIG = "[{\"AdType\":0,\"Data\":{\"main\":["
      + "{\"AdPlatform\":1,\"PositionType\":0,\"PositionCode\":\"1001\",\"Proportion\":1,\"AppID\":\"gdt-banner\"},"
      + "{\"AdPlatform\":2,\"PositionType\":0,\"PositionCode\":\"2001\",\"Proportion\":1,\"AppID1\":\"tt-app\"}]}},"
      + "{\"AdType\":2,\"Data\":{\"main\":["
      + "{\"AdPlatform\":1,\"PositionType\":1,\"PositionCode\":\"1002\",\"Proportion\":1,\"AppID\":\"\"}]}}]";

  @Test
  public void startStoresTheMediumCodeAndAppIds() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // report is on here, so isReport answers true even without a context.
    ADShow.init(context, "M42", new AdSelector(new JSONArray(CONFIG)), true, false);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    assertEquals("M42", prefs.getString("AD_MediumCode", null));
    // init stores the GDT id from AppID and the TT id from AppID1.
    assertEquals("gdt-banner", prefs.getString("APPID", null));
    assertEquals("tt-app", prefs.getString("APPID1", null));
    assertEquals("M42", ADShow.MediumCode);
    assertTrue(ADShow.isReport(null));
  }

  @Test
  public void appIdComesFromConfigElseStoredElseEmpty() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // Stored before init, since the FAD id has no config to come from.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("APPID4", "fad-stored").apply();
    ADShow.init(context, "M42", new AdSelector(new JSONArray(CONFIG)), false, false);
    ADShow show = ADShow.getInstance();
    assertEquals("gdt-banner", show.getAppId(context, 0, "main", 1));
    // the interstitial's own id is empty: the stored GDT id serves
    assertEquals("gdt-banner", show.getAppId(context, 1, "main", 1));
    // CONFIG has no FAD entry, so the stored APPID4 is used.
    assertEquals("fad-stored", show.getAppId(context, 12, "main", 4));
    // Neither config nor storage holds an id for platform 5, so it is empty.
    assertEquals("", show.getAppId(context, 0, "main", 5));
    assertEquals("", show.getAppId(null, 0, "other", 1));
  }
}
