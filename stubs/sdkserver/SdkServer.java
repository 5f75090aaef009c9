package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the SDK's own server, http://api.example:8090. It listens where api.example points
 * (runs point it at this machine with -Djdk.net.hosts.file), keeps the bodies posted to
 * /api/Total (statistics) and /api/Logs (error logs), and serves the ads' placeholder image
 * (stubs/sdkserver/ad.png, read from the project's folder) at /img/<any name>. It answers the
 * FAD ad requests and serves the advertised apps' files (serveFad).
 */
public final class SdkServer {
  private static HttpServer server;
  private static final Map<String, List<String>> posts = new HashMap<>();

  public static synchronized void start() throws IOException {
    if (server != null) {
      return;
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), 8090), 0);
    HttpHandler record = new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        synchronized (posts) {
          List<String> list = posts.get(exchange.getRequestURI().getPath());
          if (list == null) {
            list = new ArrayList<>();
            posts.put(exchange.getRequestURI().getPath(), list);
          }
          list.add(body);
          posts.notifyAll();
        }
        reply(exchange, 200, "application/json", "{\"Code\":0}".getBytes("UTF-8"));
      }
    };
    server.createContext("/api/Total", record);
    server.createContext("/api/Logs", record);
    server.createContext("/img/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        reply(exchange, 200, "image/png", Files.readAllBytes(Paths.get("stubs", "sdkserver", "ad.png")));
      }
    });
    serveFad();
    server.start();
  }

  /**
   * The FAD ad requests, /api/FAD?AppID=&PositionCode=&Count=: a slot whose code is all digits
   * gets Count ads built from the ids, each advertising an app file under /apk/; any other slot
   * gets none ([]). /apk/<digits and dashes>.apk serves a file of some bytes with its
   * Content-Length, and the query, if any, as its Content-Disposition; any other name is missing
   * (404).
   */
  private static void serveFad() {
    server.createContext("/api/FAD", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
          int eq = pair.indexOf('=');
          if (eq > 0) {
            query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
          }
        }
        String appId = String.valueOf(query.get("AppID"));
        String slot = String.valueOf(query.get("PositionCode"));
        int count = query.containsKey("Count") ? Integer.parseInt(query.get("Count")) : 1;
        StringBuilder ads = new StringBuilder("[");
        for (int i = 1; slot.matches("[0-9]+") && i <= count; i++) {
          ads.append(i > 1 ? "," : "")
              .append("{\"Title\":").append(quote("FAD " + slot + "-" + i))
              .append(",\"Desc\":").append(quote("ad " + i + " of slot " + slot + " for app " + appId))
              .append(",\"ImgUrl\":").append(quote(imageUrl("fad-" + slot + "-" + i)))
              .append(",\"ApkUrl\":").append(quote(apkUrl(slot + "-" + i)))
              .append("}");
        }
        reply(exchange, 200, "application/json", ads.append("]").toString().getBytes("UTF-8"));
      }
    });
    server.createContext("/apk/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/apk/".length());
        if (!name.matches("[0-9-]+\\.apk")) {
          reply(exchange, 404, "text/plain", ("no file " + name).getBytes("UTF-8"));
          return;
        }
        if (exchange.getRequestURI().getQuery() != null) {
          exchange.getResponseHeaders().set("Content-Disposition", exchange.getRequestURI().getQuery());
        }
        reply(exchange, 200, "application/vnd.android.package-archive", apkBytes(name));
      }
    });
  }

  /**
   * The address of the advertised file name (without ".apk").
   */
  public static String apkUrl(String name) {
    return "http://api.example:8090/apk/" + name + ".apk";
  }

  /**
   * The bytes served at /apk/<name>: 40000 bytes made of the name.
   */
  public static byte[] apkBytes(String name) throws IOException {
    byte[] seed = name.getBytes("UTF-8");
    byte[] bytes = new byte[40000];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = seed[i % seed.length];
    }
    return bytes;
  }

  private static String quote(String text) {
    return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  /**
   * Waits up to millis for a body posted to path that contains text, and returns it, or null.
   */
  public static String awaitPost(String path, String text, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    synchronized (posts) {
      while (true) {
        List<String> list = posts.get(path);
        if (list != null) {
          for (String body : list) {
            if (body.contains(text)) {
              return body;
            }
          }
        }
        long left = end - System.currentTimeMillis();
        if (left <= 0) {
          return null;
        }
        posts.wait(left);
      }
    }
  }

  /**
   * The address of the placeholder image served for name.
   */
  public static String imageUrl(String name) {
    return "http://api.example:8090/img/" + name + ".png";
  }

  static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
    }
    return out.toString("UTF-8");
  }

  static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }
}
