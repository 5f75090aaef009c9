package com.calvoria.ij.h;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.ad.AdConfigMap;
import com.calvoria.ij.ad.AdSelector;
import com.calvoria.ij.util.ActivityUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's state: the medium code, the report and debug switches, the server's config and the
 * app ids of the networks. The app calls init once, then builds the ad classes itself.
 */
public final class ADShow {
  // the backend's code of this app
  public static String MediumCode = "";
  /**
   * Both switches are static, so the last init call sets them for every ad in the process.
   */
  private static boolean report;
  private static boolean debug;
  /**
   * Made lazily by getInstance under the class lock.
   */
  private static ADShow instance;

  private AdSelector selector;
  // native reward ads handed to NativeAdActivity by key
  private final Map<String, Object> rewardNativeMap = new HashMap<>();

  /**
   * The handle of a reward-native ad.
   */
  public static final class ADRewardNative {
  }

  public static synchronized ADShow getInstance() {
    if (instance == null) {
      instance = new ADShow();
    }
    return instance;
  }

  /**
   * Keeps the switches and the config, and stores the medium code ("AD_MediumCode") and the app id
   * of each network found in the config ("APPID", "APPID1", "APPID4", "APPID5") in the default
   * preferences, where the statistics and the TT classes read them.
   */
  public static void init(Context context, String mediumCode, AdSelector selector, boolean isReport, boolean isDebug) {
    // Calling init again replaces the switches and the selector; app ids stored earlier stay
    // unless the new config names that network again.
    MediumCode = mediumCode;
    report = isReport;
    debug = isDebug;
    getInstance().selector = selector;
    // The application context is used so that the preferences do not hold on to an activity.
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
    editor.putString("AD_MediumCode", mediumCode);
    Map<String, String> appIds = new HashMap<>();
    // Config types 0 to 4 are scanned; a null selector stores only the medium code.
    for (int adType = 0; adType <= 4 && selector != null; adType++) {
      AdConfigMap configMap = selector.getConfig(adType);
      // A type that has no config is skipped.
      if (configMap == null) continue;
      for (List<AdConfig> configs : configMap.configMap.values()) {
        for (AdConfig config : configs) {
          String key = appIdKey(config.adPlatform);
          // the first id of a network wins
          if (key != null && !ActivityUtil.isEmpty(config.appId) && !appIds.containsKey(key)) {
            appIds.put(key, config.appId);
            editor.putString(key, config.appId);
          }
        }
      }
    }
    // apply updates the preferences in memory at once and writes them to disk later, without
    // blocking the caller.
    editor.apply();
  }

  /**
   * Whether statistics are reported; safe with a null context.
   */
  public static boolean isReport(Context context) {
    // The context is not used; the flag comes from init alone.
    return report;
  }

  public static boolean isDebug() {
    return debug;
  }

  /**
   * The app id of a network for a target's position type: from the config, else the stored id of
   * that network, else "".
   */
  public String getAppId(Context context, int positionType, String target, int adPlatform) {
    // The first match across types 0 to 4, in list order, wins.
    for (int adType = 0; adType <= 4 && selector != null; adType++) {
      AdConfigMap configMap = selector.getConfig(adType);
      List<AdConfig> configs = configMap == null ? null : configMap.getConfigs(target);
      if (configs == null) continue;
      for (AdConfig config : configs) {
        // A config with an empty app id is passed over, so a later one or the stored id can
        // answer.
        if (config.positionType == positionType && config.adPlatform == adPlatform && !ActivityUtil.isEmpty(config.appId)) {
          return config.appId;
        }
      }
    }
    String key = appIdKey(adPlatform);
    // With no context, or a network that has no key, the answer is "".
    if (context == null || key == null) {
      return "";
    }
    return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(key, "");
  }

  // the preference key of a network's app id, after AdConfig's numbering
  private static String appIdKey(int adPlatform) {
    // Platform 3 and any other number have no key, so their ids are neither stored nor looked up.
    switch (adPlatform) {
      case 1:
        return "APPID";
      case 2:
        return "APPID1";
      case 4:
        return "APPID4";
      case 5:
        return "APPID5";
      default:
        return null;
    }
  }

  /**
   * These three share the instance's lock, so the map may be used from different threads.
   */
  public synchronized void putRewardNative(String key, Object holder) {
    rewardNativeMap.put(key, holder);
  }

  public synchronized Object getRewardNative(String key) {
    return rewardNativeMap.get(key);
  }

  public synchronized void removeRewardNative(String key) {
    rewardNativeMap.remove(key);
  }
}
