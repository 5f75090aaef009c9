/*
 * Loads one splash ad through the ad SDK's native loader and places its view in a container the
 * caller supplies. The public constructor stores its arguments in fields inherited from ASplash
 * and validates the activity, container and stored app id. It then clears the container on the UI
 * thread and requests the ad with an AdSlot sized to the screen orientation. The nested
 * SplashAdListener turns SDK errors, timeouts, shows, clicks, skips and countdown ends into
 * ADSplashListener calls, sending stats only when ADShow.isReport allows it. DownloadListener
 * keeps isDownloading current, and the click handler reads that flag to decide whether to show a
 * toast.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.annotation.MainThread;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.h.ao.ASplash;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.LogUtil;
import com.calvoria.ij.util.StatReporter;

public final class TTSplashLoader extends ASplash {

    /**
     * Loader created from the current activity on each load path; reloadAd reuses whatever
     * instance is already here.
     */
    private TTAdNative adNative;

    /**
     * Set only once a load succeeds, so the click handler can ask it for the interaction type.
     */
    private TTSplashAd splashAd;

    /**
     * Load timeout handed to loadSplashAd; a zero from the caller becomes 3000.
     */
    private int timeout = 0;

    /**
     * Copied from slot.positionCode and used both in the AdSlot and as the key in every stat
     * report.
     */
    private String codeId = "";

    /**
     * Written by DownloadListener and read by the click handler, so repeated clicks during a
     * download get a toast instead of silence.
     */
    private boolean isDownloading = false;

    /**
     * Keeps the class from being built without the activity, container and slot that every load
     * path depends on.
     */
    private TTSplashLoader(){
    }

    /**
     * 构造函数
     * @param activity 当前页面的activity
     * @param container 广告展示的容器
     * @param timeOut 超时时间
     * @param target 目标
     * @param listener 监听回调
     * @param slot 广告位置
     */
    public TTSplashLoader(Activity activity, ViewGroup container, View skipContainer,
                          int timeOut, boolean isStretch, String target, ADSplashListener listener, AdConfig slot) {
        this.slot=slot;this.activity = activity;this.adContainer = container;
        this.skipContainer = skipContainer;this.timeout = timeOut;this.target = target;
        this.listener = listener;this.isStretch=isStretch;
        // Zero means no timeout was given, e.g. timeOut 0 ends up as a 3000 load timeout.
        if (this.timeout == 0) {
            this.timeout = 3000;
        }
        // On failure this notifies the listener and then throws, so the constructor stops before
        // any SDK loader is created.
        checkPreconditions();
        isReport = ADShow.isReport(this.activity);adNative = TTAdSdk.getAdManager().createAdNative(activity);codeId = this.slot.positionCode;
        // Clearing must run on the UI thread, and because it is posted it can run after the load
        // request below has started.
        if (adContainer != null && this.activity != null) this.activity.runOnUiThread(new Runnable() {
            @Override public final void run() {adContainer.removeAllViews();
            }});
        // With a listener present, an empty position code ends with onError(-1) and no load
        // request is sent.
        if (ActivityUtil.isEmpty(codeId) && listener != null) {listener.onError(new ADError(-1, "\u5e7f\u544a\u6761ID\u7a7a"));return;}
        if (isReport)StatReporter.reportAdEvent(activity, 2, 2, codeId);
        // The result arrives asynchronously in SplashAdListener; the constructor returns as soon
        // as the request is queued.
        adNative.loadSplashAd(buildAdSlot(), new SplashAdListener(), timeout);
    }

    /**
     * 载入广告
     */
    private void loadAd(){
        // Repeats the constructor's load sequence without the precondition check, refreshing the
        // report flag, loader and code id first.
        isReport = ADShow.isReport(activity);adNative = TTAdSdk.getAdManager().createAdNative(activity);codeId = slot.positionCode;
        if (adContainer != null && activity != null) activity.runOnUiThread(new Runnable() {
            @Override public final void run() {adContainer.removeAllViews();
            }});
        if (ActivityUtil.isEmpty(codeId) && listener != null) {listener.onError(new ADError(-1, "\u5e7f\u544a\u6761ID\u7a7a"));return;}
        if (isReport)StatReporter.reportAdEvent(activity, 2, 2, codeId);
        adNative.loadSplashAd(buildAdSlot(), new SplashAdListener(), this.timeout);
    }

    /**
     * 重新载入广告
     */
    private void reloadAd() {
        // Unlike loadAd, this keeps the existing adNative, codeId and isReport and only issues a
        // new request.
        if (adContainer != null && activity != null) activity.runOnUiThread(new Runnable() {
            @Override public final void run() {adContainer.removeAllViews();
            }});
        if (ActivityUtil.isEmpty(codeId) && listener != null) {listener.onError(new ADError(-1, "\u5e7f\u544a\u6761ID\u7a7a"));return;}
        if (isReport)StatReporter.reportAdEvent(activity, 2, 2, codeId);
        adNative.loadSplashAd(buildAdSlot(), new SplashAdListener(), this.timeout);
    }

    /**
     * 构建广告对象
     * @return
     */
    private AdSlot buildAdSlot(){
        int imageWidth = 1080; //默认竖版图片宽度
        int imageHeight = 1920; //默认竖版图片高度
        if (this.activity != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int orientation = this.activity.getResources().getConfiguration().orientation;
            int widthPixels = displayMetrics.widthPixels;
            // Landscape asks for 1280x755, portrait keeps 1080x1920, and any other value keeps the
            // height 1920 but takes the real screen width, e.g. 720x1920.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                imageWidth = 1280; //横版图片宽度
                imageHeight = 755; //横版图片高度
            } else if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                imageWidth = widthPixels; //方向未定时使用屏幕实际宽度
            }
        }
        // Deep links are allowed and one ad is requested, with the accepted image size taken from
        // the orientation branch above.
        AdSlot.Builder builder = new AdSlot.Builder().setSupportDeepLink(true).setImageAcceptedSize(imageWidth, imageHeight);
        builder.setAdCount(1);
        builder.setCodeId(codeId);
        return builder.build();
    }

    /**
     * 检查Activity、广告容器和AppId，不满足时抛出异常
     */
    private void checkPreconditions() {
        // Each failing check calls listener.onError first and then throws, so the caller sees both
        // the callback and the exception.
        try {
            if (!ActivityUtil.isActivityRunning(activity)) {if(listener!=null)listener.onError(new ADError(-1, "Activity is not running"));
                Exception e = new Exception("Activity is not running");LogUtil.error("ad", "adsplashTT.precondition",e);throw e;
            }
            if (adContainer == null) {if(listener!=null)listener.onError(new ADError(-1,  "\u5e7f\u544a\u5bb9\u5668\u4e0d\u80fd\u4e3anull"));
                Exception e = new Exception("\u5e7f\u544a\u5bb9\u5668\u4e0d\u80fd\u4e3anull");LogUtil.error("ad", "adsplashTT.precondition", e);throw e;
            }
            // The app id is read from the default shared preferences under the key APPID1, and an
            // empty value fails the check.
            if (ActivityUtil.isEmpty(PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID1", "")))
                {if(listener!=null)listener.onError(new ADError(-1, "\u7f51\u76dfAppId\u7a7a"));throw new Exception("\u7f51\u76dfAppId\u7a7a");}
        } catch (Throwable t) {
            // Anything caught, including the checked Exception thrown above, is rethrown unchanged
            // without a throws clause.
            throw sneakyThrow(t);
        }
    }

    /**
     * 不声明受检异常而将其原样抛出
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is erased, this cast is never checked, so the original throwable escapes
        // as-is; the RuntimeException return type exists only so callers can write throw.
        throw (T) thrown;
    }

    private final class SplashAdListener implements TTAdNative.SplashAdListener {
        @Override
        @MainThread
        public final void onError(int code, String message) {
            // The SDK's code and message are logged together, and the same message goes to the
            // stat report and to the listener.
            LogUtil.error("ad", "adsplashTT.onNoAD", new Exception(code + "," + message));
            if (isReport)StatReporter.reportAdEventWithData(activity, 2, 2, codeId, message);
            if(listener!=null)
                listener.onError(new ADError(code, message));
        }

        @Override
        @MainThread
        public final void onSplashAdLoad(TTSplashAd ad) {
            // A null ad is dropped without any callback, so the listener hears nothing for this
            // load.
            if (ad == null) return;
            if (isReport)StatReporter.reportAdLoad(activity, 2, 2, codeId);
            splashAd = ad;
            View view = ad.getSplashView();
            // Clears anything left in the container so the splash view is its only child.
            adContainer.removeAllViews();
            adContainer.addView(view);
            // The caller's skip view is hidden once the splash view is showing.
            if (skipContainer != null && skipContainer.getVisibility() == View.VISIBLE) skipContainer.setVisibility(View.GONE);
            //设置SplashView的交互监听器
            ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                @Override public final void onAdClicked(View view, int type) {
                    if(listener!=null) listener.onClicked();
                    // The toast appears only for download-type ads while a download is in
                    // progress; other clicks only notify and report.
                    if (splashAd != null && splashAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                        if (isDownloading) ActivityUtil.showToast(activity, "\u6b63\u5728\u52aa\u529b\u4e0b\u8f7d\uff0c\u8bf7\u7a0d\u5019");
                    }
                    if (isReport)StatReporter.reportAdClick(activity, 2, 2, codeId);
                }
                // onSuccess fires when the ad is actually shown, not when it loads.
                @Override public final void onAdShow(View view, int type) {
                    if(listener!=null) listener.onSuccess();
                    if (isReport)StatReporter.reportAdShow(activity, 2, 2, codeId);
                }
                // Skip and countdown end both map to onDismissed, so the listener cannot tell them
                // apart.
                @Override public final void onAdSkip() {
                    if(listener!=null) listener.onDismissed();
                }
                @Override public final void onAdTimeOver() {
                    if(listener!=null) listener.onDismissed();
                }
            });
            // Attached after the interaction listener so download progress updates isDownloading
            // for later clicks.
            ad.setDownloadListener(new DownloadListener());
        }

        @Override
        @MainThread
        public final void onTimeout() {
            // The listener gets code -1 with its own message string, not the one logged and
            // reported here.
            LogUtil.error("ad", "adsplashTT.onNoAD", new Exception("-1,\u52a0\u8f7d\u8d85\u65f6"));
            if (isReport)StatReporter.reportAdEventWithData(activity, 2, 2, codeId, "\u52a0\u8f7d\u8d85\u65f6");
            if(listener!=null) listener.onError(new ADError(-1, "\u8d85\u65f6"));
        }
    }

    private final class DownloadListener implements TTAppDownloadListener {
        @Override public final void onIdle() {
            isDownloading = false;
        }
        @Override public final void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            // onDownloadActive fires repeatedly during a download; the flag limits the toast to
            // the first call of each active run.
            if (!isDownloading) {
                isDownloading = true;
                ActivityUtil.showToast(activity, "\u4e0b\u8f7d\u4e2d...");
            }
        }
        @Override public final void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity, "\u4e0b\u8f7d\u6682\u505c");
            // Pause, failure, completion and idle all clear the flag, so a later active callback
            // shows the toast again.
            isDownloading = false;
        }
        @Override public final void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity, "\u4e0b\u8f7d\u5931\u8d25");
            isDownloading = false;
        }
        @Override public final void onDownloadFinished(long totalBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity, "\u4e0b\u8f7d\u5b8c\u6210");
            isDownloading = false;
        }
        /**
         * Installation changes nothing, so the flag keeps whatever value the last download
         * callback set.
         */
        @Override public final void onInstalled(String fileName, String appName) {
        }
    }
}
