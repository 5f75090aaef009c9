/*
 * Reads device build fields, JVM system properties and the current connection type into a JSON
 * object. It also converts between dp and pixels using the display density. getDeviceInfo reads
 * the same values as the private getters directly rather than calling them. The connection type
 * comes from the active network and, for mobile data, from the telephony network type.
 */
package com.calvoria.ij.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceUtils {

  /**
   * Labels written under the net key. Mobile connections map to the 2G, 3G or 4G labels, and
   * anything unrecognized falls back to unknown.
   */
  public static final String NETWORK_UNKNOWN = "unknown";
  public static final String NETWORK_WIFI    = "wfif";
  public static final String NETWORK_2G      = "2G";
  public static final String NETWORK_3G      = "3G";
  public static final String NETWORK_4G      = "4G";


  private static String getModel() {
    return Build.MODEL;    // 设备型号
  }

  private static String getBrand() {
    return Build.BRAND;      // 设备品牌
  }

  private static String getProduct() {
    return Build.PRODUCT;     // 整个产品的名称
  }

  private static String getDevice() {
    return Build.DEVICE;     // 设备参数
  }

  private static String getSerial() {
    return Build.SERIAL;    // 硬件序列号
  }

  private static String getCpuAbi() {
    return Build.CPU_ABI;    // ABI指令集
  }

  private static String getCpuAbi2() {
    return Build.CPU_ABI2;   // ABI指令集
  }

  private static String getHardware() {
    return Build.HARDWARE;   // 硬件名
  }

  private static String getManufacturer() {
    return Build.MANUFACTURER; // 硬件制造商
  }

  private static String getHost() {
    return Build.HOST;      // HOST值
  }

  private static String getUser() {
    return Build.USER;      // User名
  }

  private static String getBoard() {
    return Build.BOARD;     // 主板
  }

  private static String getBuildId() {
    return Build.ID;      // 构建标识
  }

  private static String getBootloader() {
    return Build.BOOTLOADER; // bootloader版本
  }

  /**
   * System.getProperty returns null for a property the runtime does not define, and these getters
   * pass that through.
   */
  private static String getOsVersion() {
    return System.getProperty("os.version");  // 操作系统版本
  }

  private static String getOsName() {
    return System.getProperty("os.name");
  }

  private static String getOsArch() {
    return System.getProperty("os.arch");
  }

  private static String getTimezone() {
    return  System.getProperty("user.timezone");  // 时区
  }

  private static String getJavaVersion() {
    return System.getProperty("java.version");
  }

  private static String getJavaVendor() {
    return System.getProperty("java.vendor");
  }

  private static String getAndroidVersion() {
    return Build.VERSION.RELEASE;  // version
  }

  private static int getSdkInt() {
    return Build.VERSION.SDK_INT;// sdk

  }

  /**
   * Requires a non-null context, because the connectivity service is looked up on it without a
   * check. A property that comes back null is omitted, since putting null removes the key. A
   * JSONException skips the remaining puts, so a partly filled object is returned instead of an
   * error.
   */
  public static JSONObject getDeviceInfo(Context context) {
    final JSONObject json = new JSONObject();
    try {
      json.put("version", Build.VERSION.RELEASE);//version
      json.put("sdk_int", Build.VERSION.SDK_INT);// sdk

      json.put("phone_model", Build.MODEL);// 设备型号
      json.put("phone_brand", Build.BRAND); // 设备品牌
      json.put("phone_product", Build.PRODUCT); // 整个产品的名称
      json.put("hardware", Build.HARDWARE);   // 硬件名
      json.put("serial_no", Build.SERIAL);    // 硬件序列号
      json.put("manufacturer", Build.MANUFACTURER); // 硬件制造商
      json.put("cpu_abi", Build.CPU_ABI);    // ABI指令集
      json.put("cup_abi2", Build.CPU_ABI2);   // ABI指令集
      json.put("board", Build.BOARD);     // 主板
      json.put("bootloader", Build.BOOTLOADER); // bootloader版本

      json.put("os_version",  System.getProperty("os.version"));  // 操作系统版本
      json.put("os_name",  System.getProperty("os.name"));
      json.put("os_arch",  System.getProperty("os.arch"));

      json.put("java_version",  System.getProperty("java.version"));
      json.put("java_vendor",  System.getProperty("java.vendor"));

      // Repeats getNetworkName inline: only a connected active network is classified, checking
      // wifi first and then mobile through the telephony type. Any other transport stays unknown.
      String networkName = NETWORK_UNKNOWN;

      ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = manager.getActiveNetworkInfo();
      if ((info != null) && (info.isConnected())) {
        int type = info.getType();
        if (type == ConnectivityManager.TYPE_WIFI) {
          networkName = NETWORK_WIFI;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
          networkName = getMobileNetworkName(context);
        }
      }
      json.put("net", networkName);

    } catch (JSONException e) {
      e.printStackTrace();
    }

    return json;
  }

  /**
   * Rounds to nearest by adding 0.5 before truncating, so 10dp at density 2.75 gives 27.5 + 0.5 =
   * 28px. Zero returns 0 without touching the context. Negative input truncates toward zero: -10dp
   * at 2.75 gives (int)(-27.0) = -27.
   */
  public static int dpToPx(Context context, float dp) {
    int px = 0;
    if (dp != 0) {
      float scale = context.getResources().getDisplayMetrics().density;
      px = (int) (dp * scale + 0.5f);
    }
    return px;
  }

  /**
   * Uses the same rounding as dpToPx: 100px at density 3 gives 33.33 + 0.5 = 33.83, truncated to
   * 33dp.
   */
  public static int pxToDp(Context context, float px) {
    int dp = 0;
    if (px != 0) {
      float scale = context.getResources().getDisplayMetrics().density;
      dp = (int) (px / scale + 0.5f);
    }
    return dp;
  }

  /**
   * Uses isAvailable rather than the isConnected check used elsewhere. A null context or no active
   * network yields false.
   */
  private static boolean isNetworkAvailable(Context context) {
    if (context != null) {
      ConnectivityManager manager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
      NetworkInfo netinfo = manager.getActiveNetworkInfo();
      if (netinfo != null) {
        return netinfo.isAvailable();
      }
    }
    return false;
  }

  private static String getNetworkName(Context context) {
    String networkName = NETWORK_UNKNOWN;

    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();
    if ((info != null) && (info.isConnected())) {
      int type = info.getType();
      if (type == ConnectivityManager.TYPE_WIFI) {
        networkName = NETWORK_WIFI;
      } else if (type == ConnectivityManager.TYPE_MOBILE) {
        networkName = getMobileNetworkName(context);
      }
    }

    return networkName;
  }

  /**
   * Only the listed telephony types are classified. Any other type, including unknown and
   * generations newer than LTE, falls through the switch and stays unknown.
   */
  private static String getMobileNetworkName(Context context) {
    String networkName = NETWORK_UNKNOWN;

    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    int networkType = telephonyManager.getNetworkType();
    switch (networkType) {
      case TelephonyManager.NETWORK_TYPE_GPRS:
      case TelephonyManager.NETWORK_TYPE_EDGE:
      case TelephonyManager.NETWORK_TYPE_CDMA:
      case TelephonyManager.NETWORK_TYPE_1xRTT:
      case TelephonyManager.NETWORK_TYPE_IDEN:
        networkName = NETWORK_2G;
        break;
      case TelephonyManager.NETWORK_TYPE_UMTS:
      case TelephonyManager.NETWORK_TYPE_EVDO_0:
      case TelephonyManager.NETWORK_TYPE_EVDO_A:
      case TelephonyManager.NETWORK_TYPE_EVDO_B:
      case TelephonyManager.NETWORK_TYPE_HSDPA:
      case TelephonyManager.NETWORK_TYPE_HSUPA:
      case TelephonyManager.NETWORK_TYPE_HSPA:
      case TelephonyManager.NETWORK_TYPE_EHRPD:
      case TelephonyManager.NETWORK_TYPE_HSPAP:
        networkName = NETWORK_3G;
        break;
      case TelephonyManager.NETWORK_TYPE_LTE:
        networkName = NETWORK_4G;
        break;

    }

    return networkName;
  }

  /**
   * Reads a string from the application's manifest meta-data bundle. Returns null when the bundle
   * lacks the key, or when the package lookup fails, in which case the stack trace is printed.
   */
  private static String getMetaDataString(Context context, String key) {
    String s = null;
    try {
      ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      s = appInfo.metaData.getString(key);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return s;
  }

}
