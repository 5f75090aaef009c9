package com.calvoria.ij.http;

/**
 * The outcome of a request: the status and body of the answer, or the failure.
 */
public interface HttpCallback {
  /**
   * Every status, 4xx and 5xx included, comes here with its body; only a thrown exception goes to
   * onFailure.
   */
  void onResponse(int code, String body);

  void onFailure(Exception e);
}
