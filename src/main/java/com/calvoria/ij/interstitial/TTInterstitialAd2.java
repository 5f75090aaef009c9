/*
 * Loads and shows a TTAdSdk interaction (interstitial) ad for one position code. The constructor
 * checks the stored APPID1 preference, creates a TTAdNative and, if the activity is running, posts
 * loadAd 100 ms later. loadAd requests an ad sized by buildAdSlot; InteractionListener stores it,
 * wires click, dismiss and download callbacks, reports success and shows it at once when autoShow
 * is set. show and showAsPopupWindow display the stored ad on the UI thread, and the isDownloading
 * flag, shared between the download callbacks and the click handler, picks the toast text.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTInteractionAd;
import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AInterstitial;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.LogUtil;
import com.calvoria.ij.util.StatReporter;

/**
 * 穿山甲插屏广告
 */
public final class TTInterstitialAd2 extends AInterstitial {

    private TTAdNative adNative;
    private String adCodeId = "";
    /**
     * Never reassigned in this class, so every request asks for one ad.
     */
    private int adCount = 1;
    /**
     * Set by onInteractionAdLoad; showing does nothing while it is null.
     */
    private TTInteractionAd interactionAd;
    /**
     * True from the first active download callback until a pause, failure, finish or idle
     * callback; onAdClicked reads it to decide on the reminder toast.
     */
    private boolean isDownloading = false;

    public TTInterstitialAd2(Activity activity, boolean autoShow, String target, ADListener listener, AdConfig slot) {
        try {
            clearContainer();
        } catch (Exception e) {
            LogUtil.error("ad", "initInterstitialTT.destory", e);
        }
        this.slot = slot;
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        if (this.activity != null) {
            String appId = PreferenceManager.getDefaultSharedPreferences(this.activity).getString("APPID1", "");
            // An empty APPID1 stops construction only when there is a listener to tell; with no
            // listener, or with a null activity, setup continues.
            if (ActivityUtil.isEmpty(appId) && this.listener != null) {
                this.listener.onError(new ADError(-1, "网盟AppId空"));
                return;
            }
        }
        this.isReport = ADShow.isReport(this.activity);
        this.adNative = TTAdSdk.getAdManager().createAdNative(activity);
        this.adCodeId = slot.positionCode;
        this.clearContainer();
        // When the activity is not running, the listener receives onError and no load is
        // scheduled.
        try {
            this.checkPrecondition();
        } catch (Exception e) {
            return;
        }
        // Handler() uses the calling thread's Looper, so this must run on a thread that has one.
        // The delay lets the constructor return before loading starts.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        }, 100L);
    }

    private void reload() {
        this.clearContainer();
        // Unlike the constructor, this does not catch the precondition failure, so a stopped
        // activity makes it throw to the caller after notifying the listener.
        this.checkPrecondition();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        }, 100L);
    }

    /**
     * A portrait screen 1080 px wide asks for 980 x 980 images. Landscape uses the height instead,
     * so a landscape screen 1080 px tall also gives 980 x 980. Any other orientation, or a null
     * activity, keeps 600 x 600.
     */
    private AdSlot buildAdSlot() {
        int width = 600;
        int height = 600;
        int margin = 100;
        if (this.activity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int orientation = this.activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = metrics.heightPixels - margin;
                height = width;
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = metrics.widthPixels - margin;
                height = width;
            }
        }
        return new AdSlot.Builder()
                // 广告位ID
                .setCodeId(this.adCodeId)
                // 设置支持深度链接
                .setSupportDeepLink(true)
                // 期望图片的宽高
                .setImageAcceptedSize(width, height)
                // 期望广告数量
                .setAdCount(this.adCount)
                .build();
    }

    @Override
    public void closeAd() {
        try {
            this.clearContainer();
        } catch (Exception e1) {
            LogUtil.error("ad", "closeAd", e1);
        }
    }

    @Override
    public void loadAd() {
        try {
            // A cleanup failure is only printed, so the load still runs.
            this.clearContainer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // When the activity is not running, this notifies the listener and throws; the catch
            // below only logs, so no request is made.
            this.checkPrecondition();
            if (null != adNative) {
                // 上报广告请求
                if (this.isReport) {
                    StatReporter.reportAdEvent(this.activity, 2, 7, this.adCodeId);
                }
                // The result arrives in a new InteractionListener, which replaces interactionAd on
                // success.
                adNative.loadInteractionAd(this.buildAdSlot(), new InteractionListener());
            }
        } catch (Exception e1) {
            LogUtil.error("ad", "AInterstitialTT.loadAd", e1);
        }
    }

    /**
     * 显示广告
     */
    @Override
    public void show() {
        this.showAsPopupWindow();
    }

    @Override
    public void showAsPopupWindow() {
        // Nothing happens if the activity is not running or no ad has loaded yet. The ad is shown
        // inside runOnUiThread, so show can be called from any thread.
        if (ActivityUtil.isRunning(this.activity)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (TTInterstitialAd2.this.interactionAd != null) {
                        TTInterstitialAd2.this.interactionAd.showInteractionAd(TTInterstitialAd2.this.activity);
                        // The show is reported only after showInteractionAd returns.
                        if (TTInterstitialAd2.this.isReport) {
                            StatReporter.reportAdShow(TTInterstitialAd2.this.activity,
                                    2, 7, TTInterstitialAd2.this.adCodeId);
                        }
                    }
                }
            });
        }
    }

    /**
     * Also sets container to null, so a second call does nothing.
     */
    private void clearContainer() {
        if (this.container != null) {
            this.container.removeAllViews();
            this.container = null;
        }
    }

    private void checkPrecondition() {
        if (!ActivityUtil.isRunning(this.activity)) {
            if (this.listener != null) {
                this.listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception e = new Exception("Activity is not running");
            LogUtil.error("ad", "adinterstitialTT.precondition", e);
            throw sneakyThrow(e);
        }
    }

    // 不声明地抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    final class InteractionListener implements TTAdNative.InteractionAdListener {

        /**
         * Load failures are logged, reported with the SDK message when reporting is on, and passed
         * on with the SDK's own code.
         */
        @Override
        public void onError(int code, String message) {
            LogUtil.error("ad", "adinterstitialTT.onNoAD", new Exception(code + "," + message));
            if (isReport) {
                StatReporter.reportAdEventWithData(activity, 2, 7, adCodeId, message);
            }
            if (listener != null) {
                listener.onError(new ADError(code, message));
            }
        }

        @Override
        public void onInteractionAdLoad(TTInteractionAd ad) {
            interactionAd = ad;
            if (isReport) {
                StatReporter.reportAdLoad(activity, 2, 7, adCodeId);
            }
            // The callbacks are attached before onSuccess and the autoShow display below, so they
            // are in place before the ad can appear.
            ad.setAdInteractionListener(new TTInteractionAd.AdInteractionListener() {
                @Override
                public void onAdClicked() {
                    if (interactionAd != null) {
                        // The reminder toast appears only for download ads whose download is
                        // already active; the click is reported for every ad type.
                        if (interactionAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                            if (isDownloading) {
                                ActivityUtil.showToast(activity, "正在努力下载，请稍候");
                            }
                        }
                        if (isReport) {
                            StatReporter.reportAdClick(activity, 2, 7, adCodeId);
                        }
                    }
                }

                @Override
                public void onAdShow() {
                }

                @Override
                public void onAdDismiss() {
                    // The listener hears onClose before the container is cleared. interactionAd is
                    // kept, so a later show call reuses the same ad object.
                    if (listener != null) {
                        listener.onClose();
                    }
                    try {
                        clearContainer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                ad.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                        // The first active callback announces the download start; later active
                        // callbacks, while the flag is still set, show the reminder instead.
                        if (!isDownloading) {
                            isDownloading = true;
                            ActivityUtil.showToast(activity, "下载中...");
                        } else {
                            ActivityUtil.showToast(activity, "正在努力下载，请稍候");
                        }
                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                        ActivityUtil.showToast(activity, "下载失败");
                        isDownloading = false;
                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        ActivityUtil.showToast(activity, "下载完成");
                        isDownloading = false;
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                        ActivityUtil.showToast(activity, "下载暂停");
                        // Paused, failed, finished and idle all clear the flag, so the next active
                        // callback counts as a new start.
                        isDownloading = false;
                    }

                    @Override
                    public void onIdle() {
                        isDownloading = false;
                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {
                    }
                });
            }
            // onSuccess comes before the autoShow display, so listeners learn of the load before
            // the ad appears.
            if (listener != null) {
                listener.onSuccess();
            }
            if (autoShow) {
                show();
            }
        }
    }


    /**
     * Same reactions as the inline listener, without its reminder on later active callbacks.
     * Nothing here attaches it.
     */
    final class DownloadListener implements TTAppDownloadListener {

        @Override
        public void onIdle() {
            isDownloading = false;
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            // Only the first active callback after the flag is cleared shows the start toast.
            if (!isDownloading) {
                isDownloading = true;
                ActivityUtil.showToast(activity, "下载中...");
            }
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity, "下载暂停");
            isDownloading = false;
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity, "下载失败");
            isDownloading = false;
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity, "下载完成");
            isDownloading = false;
        }

        @Override
        public void onInstalled(String fileName, String appName) {
        }
    }
}
