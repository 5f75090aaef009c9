package com.mob4399.adunion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mob4399.adunion.listener.OnAuInitListener;

/**
 * Stand-in for the 4399 ad union SDK (the real one can't be had here; the ad service is not
 * rebuilt). init answers onSucceed for an app id of digits, else onFailed. Every answer comes later,
 * posted to the main thread. An ad fills when its placement id is all digits, else it fails with a
 * message; its text is built from the placement id, and its views are plain Android views.
 */
public class AdUnionSDK {
    private static final String TAG = "AdUnionSDK";

    public static void init(Context context, final AdUnionParams params, final OnAuInitListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (params.debug) {
                    Log.d(TAG, "init " + params.appId);
                }
                if (fills(params.appId)) {
                    listener.onSucceed();
                } else {
                    listener.onFailed("app id " + params.appId + " is not a 4399 app id");
                }
            }
        });
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static boolean fills(String id) {
        return id != null && id.matches("\\d+");
    }

    static String noFill(String placementId) {
        return "no ad for placement " + placementId;
    }

    static TextView text(Context context, String text, int background) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(background);
        view.setGravity(Gravity.CENTER);
        view.setPadding(24, 24, 24, 24);
        return view;
    }

    static Button close(Context context, View.OnClickListener onClick) {
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(onClick);
        return close;
    }

    /**
     * Shows a full-screen ad screen with its text and a Close button; closing it runs onClose.
     */
    static void screen(Activity activity, String text, final Runnable onClose) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.BLACK);
        layout.addView(text(activity, text, Color.DKGRAY));
        layout.addView(close(activity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        }));
        dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                onClose.run();
            }
        });
        dialog.show();
    }
}
