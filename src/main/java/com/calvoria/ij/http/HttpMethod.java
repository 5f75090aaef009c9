package com.calvoria.ij.http;

public enum HttpMethod {
  /**
   * A GET never sends a body, even when one is set.
   */
  GET,
  POST
}
