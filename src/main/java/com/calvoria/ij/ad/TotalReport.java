/*
 * Assembles one statistics report and serializes it to JSON. Any attached log entry is embedded as
 * its own JSON string rather than as a nested object.
 */
package com.calvoria.ij.ad;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data statistics
 * </p>数据统计</p>
 *
 */
public final class TotalReport {
  public int adPlatform;     // 广告平台
  public int totalType;// 上报类型
  public String mediumCode;// 客户端代码
  public String packageName;//包名
  public String serialNo;// 客户端设备唯一码
  public int positionType;// 广告位置类型
  public String positionCode;// 广告位置代码
  public LogEntry data;// 附加日志, 以Json字符串上报

  /**
   * These defaults hold only when a caller sets nothing; StatReporter overwrites all three.
   */
  public TotalReport() {
    adPlatform = 4;
    totalType = 0;
    positionType = -1;
  }

  @Override
  public final String toString() {

    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("MediumCode", mediumCode);
      jsonObject.put("PackageName", packageName);
      jsonObject.put("AdPlatform", adPlatform);
      jsonObject.put("TotalType", totalType);
      jsonObject.put("Serial_no", serialNo);
      jsonObject.put("PositionType", positionType);
      jsonObject.put("PositionCode", positionCode);
      // Data goes in via LogEntry.toString, so it becomes a string field containing escaped JSON.
      // Its timestamp reflects when this report is serialized, not when the entry was created.
      if (data != null) {
        jsonObject.put("Data", data.toString());
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }

    return jsonObject.toString();


  }


}
