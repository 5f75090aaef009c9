package com.calvoria.ij.http;

/**
 * The settings shared by all requests.
 */
public final class HttpManager {
  private static HttpManager instance;

  /**
   * ms; each request reads them when it runs, so a change applies to later requests.
   */
  public int connectTimeout = 10000;
  public int readTimeout = 10000;

  public static synchronized HttpManager getInstance() {
    if (instance == null) {
      instance = new HttpManager();
    }
    return instance;
  }
}
