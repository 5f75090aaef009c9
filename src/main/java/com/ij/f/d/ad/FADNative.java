package com.ij.f.d.ad;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.calvoria.ij.http.HttpCallback;
import com.calvoria.ij.http.HttpRequest;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the SDK's own (FAD) native ads of an app id and slot from the SDK's server; the listener
 * gets them, or onNoAD, on the main thread.
 */
public class FADNative {
    private final Activity activity;
    private final String appId;
    private final String slotId;
    private final FADNativeListener listener;
    /**
     * Results go to the main looper, whatever thread the request ends on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FADNative(Activity activity, String appId, String slotId, FADNativeListener listener) {
        this.activity = activity;
        this.appId = appId;
        this.slotId = slotId;
        this.listener = listener;
    }

    /**
     * Asks the server for up to count ads on a new thread.
     */
    public void loadAd(final int count) {
        // appendQueryParameter encodes the values, so an id holding spaces or "&" stays one
        // parameter.
        final String url = Uri.parse("http://api.example:8090/api/FAD").buildUpon()
                .appendQueryParameter("AppID", appId)
                .appendQueryParameter("PositionCode", slotId)
                .appendQueryParameter("Count", String.valueOf(count))
                .build().toString();
        // HttpRequest blocks the thread it runs on, so each load gets a thread of its own and the
        // main thread is left free.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpRequest.create(new HttpRequest.Builder().url(url), new HttpCallback() {
                    @Override
                    public void onResponse(int code, String body) {
                        try {
                            // Only 200 counts; any other status, with its body, becomes onNoAD.
                            if (code != 200) {
                                deliver(null, new FADError(-1, "http " + code + " " + body));
                                return;
                            }
                            JSONArray ads = new JSONArray(body);
                            List<FADNativeDataRef> list = new ArrayList<>();
                            // At most count ads are kept, even when the server sends more; a count
                            // of zero or less gives an empty list and so onNoAD.
                            for (int i = 0; i < ads.length() && i < count; i++) {
                                list.add(new FADNativeDataRef(activity, slotId, ads.getJSONObject(i)));
                            }
                            // An empty list is a failure, not a call to onADLoaded with nothing in
                            // it.
                            deliver(list, list.isEmpty() ? new FADError(-1, "no ad for " + slotId) : null);
                        } catch (Exception e) {
                            // Parse errors take the same path as network failures.
                            onFailure(e);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // The exception's text becomes the message.
                        deliver(null, new FADError(-1, String.valueOf(e)));
                    }
                }).execute();
            }
        }).start();
    }

    private void deliver(final List<FADNativeDataRef> list, final FADError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // An error wins when one is set; list is null only together with an error.
                if (error != null) {
                    listener.onNoAD(error);
                } else {
                    listener.onADLoaded(list);
                }
            }
        });
    }
}
