package com.calvoria.ij.http;

import android.util.Log;

/**
 * The answer to a statistics post; failures are printed, not posted to the log.
 */
public final class TotalCallback implements HttpCallback {

  /**
   * The manager is not used.
   */
  public TotalCallback(HttpManager manager) {
  }

  @Override
  public void onResponse(int code, String body) {
    Log.d("ApiService", "post total:" + code + " " + body);
  }

  @Override
  public void onFailure(Exception e) {
    // Only logged, never posted again.
    Log.w("ApiService", "post total failed", e);
  }
}
