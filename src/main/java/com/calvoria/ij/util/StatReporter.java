/*
 * Sends ad statistics reports to a remote endpoint, each on its own new thread. The public methods
 * differ only in the report type passed to postTotal: 0 for reportAdEvent, 1 for load, 2 for the
 * variant with a description, 3 for show and 4 for click. Every report carries the package name,
 * the device serial and a medium code. The medium code is cached statically and reloaded from
 * default shared preferences while it is still empty.
 */
package com.calvoria.ij.util;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calvoria.ij.ad.LogEntry;
import com.calvoria.ij.ad.TotalReport;
import com.calvoria.ij.http.HttpManager;
import com.calvoria.ij.http.HttpMethod;
import com.calvoria.ij.http.HttpRequest;
import com.calvoria.ij.http.TotalCallback;

public final class StatReporter {
    /**
     * Stays empty until a non-empty value is found in preferences, so the lookup repeats on every
     * report until then.
     */
    private static String mediumCode = "";

    public static void reportAdEvent(Context context, int platform, int positionType, String positionCode) {
        postTotal(context, null, platform, positionType, positionCode, 0);
    }

    public static void reportAdEventWithData(Context context, int platform, int positionType, String positionCode, String desc) {
        // Loads the medium code here as well, ahead of postTotal's own check, because the log
        // entry copies the value immediately on the calling thread.
        if (ActivityUtil.isEmpty(mediumCode) && context != null) {
            mediumCode = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                    .getString("AD_MediumCode", "");
        }

        LogEntry data = new LogEntry();
        data.mediumCode = mediumCode;
        data.description = desc;
        data.serialNo = Build.SERIAL;

        postTotal(context, data, platform, positionType, positionCode, 2);
    }

    /**
     * Builds and posts the report on a new thread, so callers never wait for the network. A null
     * context passes the preferences check, but callers must still pass one, since its package
     * name is read below without a check.
     */
    private static void postTotal(final Context context, final LogEntry data, final int platform, final int positionType, final String positionCode, final int totalType) {
        new Thread(new Runnable() {

            @Override
            public final void run() {
                if (ActivityUtil.isEmpty(mediumCode) && context != null) {
                    mediumCode = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                            .getString("AD_MediumCode", "");
                }

                TotalReport report = new TotalReport();
                report.mediumCode = mediumCode;
                report.packageName = context.getPackageName();
                report.totalType = totalType;
                report.positionCode = positionCode;
                report.positionType = positionType;
                report.adPlatform = platform;
                report.serialNo = Build.SERIAL;
                // Without data the report has no Data key at all, because TotalReport adds that
                // key only when data is set.
                if (data != null)
                    report.data = data;

                HttpManager manager = HttpManager.getInstance();
                String params = report.toString();
                // Every outgoing payload is logged at error level under a fixed tag, regardless of
                // the debug flags.
                Log.e("ApiService","post total:"+params);

                HttpRequest.Builder builder = new HttpRequest.Builder().url("http://api.example:8090/api/Total");
                builder.method = HttpMethod.POST;
                HttpRequest.Builder request = builder.header("Content-Type", "application/json; charset=UTF-8");
                request.body = params;
                HttpRequest.create(request, new TotalCallback(manager)).execute();
            }
        }).start();
    }

    public static void reportAdShow(Context context, int platform, int positionType, String positionCode) {
        postTotal(context, null, platform, positionType, positionCode, 3);
    }

    public static void reportAdLoad(Context context, int platform, int positionType, String positionCode) {
        postTotal(context, null, platform, positionType, positionCode, 1);
    }

    public static void reportAdClick(Context context, int platform, int positionType, String positionCode) {
        postTotal(context, null, platform, positionType, positionCode, 4);
    }
}
