package com.calvoria.ij.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request, run on the caller's thread. Nothing is thrown: the answer or the failure goes
 * to the callback.
 */
public final class HttpRequest {
  private final Builder builder;
  private final HttpCallback callback;

  private HttpRequest(Builder builder, HttpCallback callback) {
    this.builder = builder;
    this.callback = callback;
  }

  public static HttpRequest create(Builder builder, HttpCallback callback) {
    return new HttpRequest(builder, callback);
  }

  public void execute() {
    HttpManager manager = HttpManager.getInstance();
    HttpURLConnection conn = null;
    try {
      // A null or malformed url throws here, and like every exception in this block it goes to
      // onFailure.
      conn = (HttpURLConnection) new URL(builder.url).openConnection();
      conn.setConnectTimeout(manager.connectTimeout);
      conn.setReadTimeout(manager.readTimeout);
      // name() gives the verb text, "GET" or "POST".
      conn.setRequestMethod(builder.method.name());
      for (Map.Entry<String, String> header : builder.headers.entrySet()) {
        conn.setRequestProperty(header.getKey(), header.getValue());
      }
      // A body goes out only with POST; with GET it is dropped.
      if (builder.body != null && builder.method == HttpMethod.POST) {
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        // Sent as UTF-8 bytes; no content type is set unless a header names one.
        out.write(builder.body.getBytes("UTF-8"));
        out.close();
      }
      int code = conn.getResponseCode();
      // From 400 up the body comes from the error stream, which is null when the server sent none;
      // the body is then "".
      InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      if (in != null) {
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
          body.write(buffer, 0, n);
        }
        in.close();
      }
      // The callback runs on this thread inside the try, so an exception it throws also reaches
      // onFailure.
      callback.onResponse(code, body.toString("UTF-8"));
    } catch (Exception e) {
      callback.onFailure(e);
    } finally {
      if (conn != null) {
        // The connection is released on failure too.
        conn.disconnect();
      }
    }
  }

  public static final class Builder {
    /**
     * GET unless set; body is used only with POST.
     */
    public HttpMethod method = HttpMethod.GET;
    public String body;
    private String url;
    private final Map<String, String> headers = new LinkedHashMap<>();

    public Builder url(String url) {
      this.url = url;
      return this;
    }

    public Builder header(String name, String value) {
      // LinkedHashMap keeps the headers in order; a repeated name replaces the earlier value.
      headers.put(name, value);
      return this;
    }
  }
}
