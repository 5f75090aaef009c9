package com.calvoria.ij.http;

import android.util.Log;

/**
 * The answer to an error log post. A failure is only printed here: posting it to the log again
 * would loop.
 */
public final class LogCallback implements HttpCallback {

  /**
   * The manager is not used.
   */
  public LogCallback(HttpManager manager) {
  }

  @Override
  public void onResponse(int code, String body) {
    Log.d("ApiService", "post log:" + code + " " + body);
  }

  @Override
  public void onFailure(Exception e) {
    // Only logged, never posted again.
    Log.w("ApiService", "post log failed", e);
  }
}
