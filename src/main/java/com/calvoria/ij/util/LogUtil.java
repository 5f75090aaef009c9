/*
 * Wraps Android logging with a fixed tag suffix and picks levels using ADShow's debug and report
 * flags. error logs locally, then on a new thread posts a JSON record to a remote log endpoint.
 * The record holds the medium code, device serial, message and local timestamp, and uploadLog
 * builds the same request for a given message. Each upload runs on its own thread and swallows any
 * exception, so callers never wait for or see upload failures.
 */
package com.calvoria.ij.util;

import android.os.Build;
import android.util.Log;

import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.http.HttpManager;
import com.calvoria.ij.http.HttpMethod;
import com.calvoria.ij.http.HttpRequest;
import com.calvoria.ij.http.LogCallback;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class LogUtil {

  /**
   * Warnings are emitted only when ADShow reports debug mode; otherwise they are dropped.
   */
  private static void warn(String tag, String msg) {
    if (ADShow.isDebug()) {
      Log.w(tag + TAG_SUFFIX, msg);
    }
  }

  public static void debug(String tag, String msg) {
    // With debug or isReport on, messages go out at info level so they show up in filtered logcat.
    if (ADShow.isDebug() ||ADShow.isReport( null)) {
      Log.i(tag + TAG_SUFFIX, msg);
    } else {
      Log.d(tag + TAG_SUFFIX, msg);
    }
  }
  /**
   * Logs at info level unconditionally, ignoring both flags.
   */
  public static void info(String tag, String msg) {

      Log.i(tag + TAG_SUFFIX, msg);

  }

  public static void error(String tag, String msg, Throwable t) {
    Log.e(tag + TAG_SUFFIX, msg, t);

    // The throwable is appended through its toString, so only its class and message reach the
    // remote record, not the stack trace. A null throwable appends the text null.
    final String detail = tag + TAG_SUFFIX + ">>" + msg + t;

    // The upload runs off the calling thread, so the caller never waits on the network; any
    // failure only prints a stack trace.
    new Thread(new Runnable() {

      @Override
      public final void run() {
        try {
          JSONObject jsonObject = new JSONObject();
          jsonObject.put("MediumCode", ADShow.MediumCode);
          jsonObject.put("serial_no", Build.SERIAL);
          jsonObject.put("Description", detail);
          SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
          jsonObject.put("LogTime", df.format(new Date()));// new Date()为获取当前系统时间
          HttpManager manager = HttpManager.getInstance();
          String params = jsonObject.toString();

          HttpRequest.Builder builder = new HttpRequest.Builder().url("http://api.example:8090/api/Logs");
          builder.method = HttpMethod.POST;
          HttpRequest.Builder request = builder.header("Content-Type", "application/json; charset=UTF-8");
          request.body = params;
          HttpRequest.create(request, new LogCallback(manager)).execute();

        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }).start();

  }

  /**
   * Builds the same payload and request as the upload inside error, for a message the caller has
   * already formatted.
   */
  private static void uploadLog(final String detail) {

    new Thread(new Runnable() {

      @Override
      public final void run() {
        try {
          JSONObject jsonObject = new JSONObject();
          jsonObject.put("MediumCode", ADShow.MediumCode);
          jsonObject.put("serial_no", Build.SERIAL);
          jsonObject.put("Description", detail);
          SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
          jsonObject.put("LogTime", df.format(new Date()));// new Date()为获取当前系统时间
          HttpManager manager = HttpManager.getInstance();
          String params = jsonObject.toString();

          HttpRequest.Builder builder = new HttpRequest.Builder().url("http://api.example:8090/api/Logs");
          builder.method = HttpMethod.POST;
          HttpRequest.Builder request = builder.header("Content-Type", "application/json; charset=UTF-8");
          request.body = params;
          HttpRequest.create(request, new LogCallback(manager)).execute();

        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }).start();

  }

  /**
   * Appended directly to every tag with no separator.
   */
  private static final String TAG_SUFFIX = "1.3.2";
}
