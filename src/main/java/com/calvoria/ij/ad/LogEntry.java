/*
 * Holds a log record's fields and serializes them to a JSON string, stamped with the local time at
 * the moment toString is called.
 */
package com.calvoria.ij.ad;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Platform log
 * </p>日志平台</p>
 *
 */

public final class LogEntry {
  public String mediumCode;
  public String serialNo;
  public String description;

  @Override
  public final String toString() {

    JSONObject jsonObject = new JSONObject();
    try {
      // Putting a null value removes the key in org.json, so any unset field is simply left out of
      // the output.
      jsonObject.put("MediumCode", mediumCode);
      jsonObject.put("Serial_no", serialNo);
      jsonObject.put("Description", description);

      // Creating the formatter per call means no SimpleDateFormat instance is shared between
      // threads. The stamp uses the default time zone and carries no zone marker.
      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
      jsonObject.put("LogTime", df.format(new Date()));// new Date()为获取当前系统时间
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return jsonObject.toString();


  }
}
