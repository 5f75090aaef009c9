package com.ij.f.d.ad;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.util.StatReporter;
import com.ij.f.d.download.service.FADDLService;

import org.json.JSONObject;

/**
 * One FAD ad: its text and image, and the app it advertises. The FAD source is ad platform 4.
 */
public class FADNativeDataRef {
    private final Context context;
    private final String slotId;
    private final String title;
    private final String desc;
    private final String imgUrl;
    private final String apkUrl;

    /**
     * optString gives "" for a missing key, so every field is non-null. An ad without ApkUrl still
     * yields an object.
     */
    FADNativeDataRef(Context context, String slotId, JSONObject ad) {
        this.context = context;
        this.slotId = slotId;
        this.title = ad.optString("Title");
        this.desc = ad.optString("Desc");
        this.imgUrl = ad.optString("ImgUrl");
        this.apkUrl = ad.optString("ApkUrl");
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    /**
     * Reports the exposure of the ad shown in view.
     */
    public void onExposured(View view) {
        // Exposure is counted only when reporting is switched on; 4 is the FAD platform.
        if (ADShow.isReport(context)) {
            StatReporter.reportAdShow(context, 4, -1, slotId);
        }
    }

    /**
     * Reports the click and downloads the advertised app with FADDLService.
     */
    public void onClicked(View view) {
        if (ADShow.isReport(context)) {
            StatReporter.reportAdClick(context, 4, -1, slotId);
        }
        // The download starts whether or not the click was reported. The title doubles as the apk
        // name.
        Intent intent = new Intent(context, FADDLService.class);
        intent.putExtra("apk_url", apkUrl);
        intent.putExtra("apk_name", title);
        context.startService(intent);
    }
}
