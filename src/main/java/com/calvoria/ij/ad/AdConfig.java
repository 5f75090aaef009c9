/*
 * Parses one ad slot entry from a JSON object into fields, using a fixed default for each absent
 * key. The app identifier is read from a different key depending on the platform value. Some
 * fields are public while the rest sit behind private getters. toString renders platform, code and
 * type as a query-style string.
 */
package com.calvoria.ij.ad;

import org.json.JSONObject;

public final class AdConfig {
  public int adPlatform;
  public int positionType; // 广告类型
  public int direction = 1;

  public int proportion = 0;

  public String positionCode;//广告代码
  private String id;
  private String mediumCode;
  private String mediumName;
  public String appId;
  private int isLoad = 1;
  private int isShowClose = 0;
  int orderIndex;  // 广告顺序
  private String positionId;
  private String positionName;
  private int refreshTime = 30;

  public AdConfig(JSONObject json) {
    // A null object leaves every field at its initializer value instead of the JSON defaults.
    // adPlatform, positionType, proportion and orderIndex stay 0, direction and isLoad stay 1,
    // refreshTime stays 30, and all strings stay null rather than empty.
    if (json == null) return;

    adPlatform = json.optInt("AdPlatform", -1);
    // resolveAppId reads adPlatform, so it must run after adPlatform is assigned above. Run any
    // earlier, it would see 0 and always return the empty string.
    appId = resolveAppId(json);
    direction = json.optInt("Direction", 1);
    id = json.optString("Id", "");
    isLoad = json.optInt("IsLoad", 1);
    isShowClose = json.optInt("IsShowClose", 0);
    mediumCode = json.optString("MediumCode", "");
    mediumName = json.optString("MediumName", "");
    orderIndex = json.optInt("OrderIndex", 1);
    positionType = json.optInt("PositionType", -1);
    positionCode = json.optString("PositionCode", "");
    positionId = json.optString("PositionID", "");
    positionName = json.optString("PositionName", "");
    proportion = json.optInt("Proportion", 0);
    refreshTime = json.optInt("RefreshTime", 30);
  }

  private int getAdPlatform() {
    return adPlatform;
  }

  /**
   * Maps the platform value to the key holding its app id: 1 reads AppID, 2 reads AppID1, 4 reads
   * AppID4 and 5 reads AppID5. Any other value, including the -1 default, yields an empty string.
   */
  private String resolveAppId(JSONObject o) {
    if (adPlatform == 1) {
      return o.optString("AppID", "");
    }
    if (adPlatform == 2) {
      return o.optString("AppID1", "");
    }
    if (adPlatform == 4) {
      return o.optString("AppID4", "");
    }
    if (adPlatform == 5) {
      return o.optString("AppID5", "");
    }
    return "";
  }

  private String getAppId() {
    return appId;
  }

  private int getDirection() {
    return direction;
  }

  private String getId() {
    return id;
  }

  private int getIsLoad() {
    return isLoad;
  }

  private int getIsShowClose() {
    return isShowClose;
  }

  private String getMediumCode() {
    return mediumCode;
  }

  private String getMediumName() {
    return mediumName;
  }

  private int getOrderIndex() {
    return orderIndex;
  }

  private int getPositionType() {
    return positionType;
  }

  private String getPositionCode() {
    return positionCode;
  }

  private String getPositionId() {
    return positionId;
  }

  private String getPositionName() {
    return positionName;
  }

  private int getProportion() {
    return proportion;
  }

  private int getRefreshTime() {
    return refreshTime;
  }

  @Override
  public final String toString() {
    // Values are concatenated without encoding, so platform 2, code X and type 3 give
    // platform=2&code=X&type=3.
    return "platform=" + adPlatform + "&code=" + positionCode + "&type=" + positionType;
  }
}
