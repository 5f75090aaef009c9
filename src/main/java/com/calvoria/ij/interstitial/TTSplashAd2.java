/*
 * Shows a splash ad built from a self-rendered native ad. The constructor checks the activity, the
 * container and a stored app id, then asks the ad SDK for up to three native ads sized for the
 * screen orientation. When the load callback fires, the first ad whose image mode is not 5 is
 * drawn into a new AdNativeSplash that replaces the container's contents. Its click and impression
 * callbacks go to the ADSplashListener and, when reporting is on, to StatReporter. Detected
 * failures reach listener.onError when a listener is set, and precondition failures also throw out
 * of the constructor.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.h.ao.ASplash;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.LogUtil;
import com.calvoria.ij.util.StatReporter;
import com.calvoria.ij.v.view.AdNativeSplash;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends ASplash, whose inherited fields (activity, adContainer, skipContainer, target, listener,
 * isStretch, slot, isReport) are filled here; the load starts inside the constructor, so creating
 * an instance is what requests and shows the ad.
 */
public final class TTSplashAd2 extends ASplash {
    private TTAdNative adNative;
    /**
     * Number of ads asked for per request; asking for more than one lets the pick loop skip ads
     * with image mode 5 and still find one to show.
     */
    private int adCount = 3;
    /**
     * Timeout handed in by the caller; a zero is replaced with 3000 in the constructor.
     */
    private int timeoutMillis = 0;
    /**
     * Ad position code copied from slot.positionCode; it is the id sent with every StatReporter
     * call and set on the slot, so it must be assigned before a load starts.
     */
    String codeId = "";
    /**
     * The ad picked by the most recent load; it is assigned only inside the pick loops and read by
     * the rendering steps after them.
     */
    TTNativeAd nativeAd;
    /**
     * True from the first onDownloadActive until an idle, pause, failure or finish callback; it
     * keeps the progress toast from repeating.
     */
    private boolean isDownloading = false;

    private TTSplashAd2() {
    }

    /**
     * Does the whole job: stores the arguments, validates, builds the slot and starts the
     * asynchronous load. If checkPrecondition fails, the listener is told and the constructor then
     * throws.
     */
    public TTSplashAd2(final Activity activity, final ViewGroup adContainer, final View skipContainer, final int timeout, final boolean isStretch, final String target, final ADSplashListener splashListener, AdConfig slot) {
        // The fields must be stored before checkPrecondition runs, because it reads activity,
        // adContainer and listener.
        this.slot = slot;
        this.activity = activity;
        this.adContainer = adContainer;
        this.skipContainer = skipContainer;
        this.timeoutMillis = timeout;
        this.target = target;
        this.listener = splashListener;
        this.isStretch = isStretch;

        // A zero timeout becomes 3000 ms; any other value, negative ones included, is kept as
        // given.
        if(timeoutMillis==0){
            timeoutMillis = 3000;
        }
        checkPrecondition();
        // isReport is fixed here; each StatReporter call in the callbacks checks it.
        isReport = ADShow.isReport(activity);
        // The SDK handle is created for this activity and used once for the request below.
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        codeId = slot.positionCode;
        checkPrecondition();
        // These defaults stay when activity is null. Otherwise landscape asks for 1280x755 images,
        // portrait for 1080x1920, and any other orientation for the real pixel width by 1920, e.g.
        // an undefined orientation on a 720-pixel-wide display gives 720x1920.
        int screenWidth = 1080, screenHeight = 1920;
        if (activity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int orientation = activity.getResources().getConfiguration().orientation;
            // Only the width is read from the metrics, and only the last orientation branch uses
            // it.
            int sw = dm.widthPixels;
            if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                screenWidth = 1280;
                screenHeight = 755;
            } else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
                screenWidth = 1080;
                screenHeight = 1920;
            } else {
                screenWidth = sw;
                screenHeight = 1920;
            }
        }
        // Deep links are allowed, and the accepted image size is the pair chosen above.
        AdSlot.Builder adSlotBuilder = new AdSlot.Builder().setSupportDeepLink(true)
                .setImageAcceptedSize(screenWidth, screenHeight);
        adSlotBuilder.setNativeAdType(2);
        // adCount and the codeId set above go into the same slot, so the SDK returns up to three
        // ads for this position.
        adSlotBuilder.setAdCount(adCount);
        adSlotBuilder.setCodeId(codeId);
        // The request is asynchronous: the constructor returns before either callback runs, so the
        // caller learns the outcome only through the listener.
        adNative.loadNativeAd(adSlotBuilder.build(), new TTAdNative.NativeAdListener() {
            @Override
            public void onError(int code, String message) {
                // Code and message are joined with a comma for the log only, e.g. code 20 and
                // message "no fill" give "20,no fill".
                LogUtil.error("ad", "adsplashTT.onADError", new Exception(code + "," + message));
                if (isReport)
                    StatReporter.reportAdEventWithData(TTSplashAd2.this.activity, 2, 9, codeId, message);
                if (listener != null)
                    listener.onError(new ADError(code, message));
            }

            @Override
            public void onNativeAdLoad(List<TTNativeAd> ads) {
                // A null or empty list is reported with code -1, the code used for every local
                // failure here; with no listener the load just ends.
                if (ads == null || ads.size() == 0) {
                    if (listener == null)
                        return;
                    listener.onError(new ADError(-1, "没有原生自渲染"));
                    return;
                }
                // Takes the first ad whose image mode is not 5, e.g. for modes [5, 3, 2] the
                // second ad is chosen; nativeAd changes only on a match.
                for (int i = 0; i < ads.size(); i++) {
                    if (ads.get(i).getImageMode() != 5) {
                        nativeAd = ads.get(i);
                        break;
                    }
                }
                // Rejects the load when nothing matched or the picked ad has no images, because
                // the view below reads image 0.
                if (nativeAd == null || nativeAd.getImageList() == null || nativeAd.getImageList().size() == 0) {
                    if (listener == null)
                        return;
                    listener.onError(new ADError(-1, "没有原生自渲染"));
                    return;
                }
                // The load report is sent only after an ad has passed both checks.
                if (isReport)
                    StatReporter.reportAdLoad(TTSplashAd2.this.activity, 2, 9, codeId);
                if (TTSplashAd2.this.adContainer != null) {
                    // Clearing first makes the splash view the container's only child.
                    TTSplashAd2.this.adContainer.removeAllViews();
                }
                AdNativeSplash splashView = new AdNativeSplash(TTSplashAd2.this.activity);
                // The splash view fills the container in both directions.
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // This relies on checkPrecondition having thrown for a null adContainer, since no
                // null check guards addView.
                TTSplashAd2.this.adContainer.addView(splashView, lp);
                splashView.setImageScaleType(TTSplashAd2.this.isStretch);
                splashView.setSkipView(TTSplashAd2.this.skipContainer);
                // The caller's listener is handed to the view as well as being called from the
                // callbacks below.
                splashView.setListener(listener);

                // The logo is optional, and only the first image URL is shown.
                if (nativeAd.getAdLogo() != null)
                    splashView.setLogoImage(nativeAd.getAdLogo());
                splashView.setImage(nativeAd.getImageList().get(0).getImageUrl());

                // Only download-type ads get the activity and a new AdDownloadListener; other
                // interaction types produce no download toasts.
                if(nativeAd.getInteractionType()==TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                    nativeAd.setActivityForDownloadApp(TTSplashAd2.this.activity);
                    nativeAd.setDownloadListener(new AdDownloadListener());
                }

                // The splash view is both the root registered with the SDK and its only clickable
                // view. The creative list stays empty and onAdCreativeClick does nothing, so
                // clicks reach the caller through onAdClicked.
                List<View> clickViewList = new ArrayList<>();
                clickViewList.add(splashView);
                ArrayList<View> creativeViewList = new ArrayList<>();
                nativeAd.registerViewForInteraction(splashView, clickViewList, creativeViewList, new TTNativeAd.AdInteractionListener() {
                    @Override
                    public void onAdCreativeClick(View view, TTNativeAd ad) {
                    }

                    @Override
                    public void onAdClicked(View view, TTNativeAd ad) {
                        // The listener hears of the click before the click report is sent.
                        if (listener != null)
                            listener.onClicked();
                        // Statistics are sent only when ADShow.isReport returned true at construction.
                        // Every report uses the same 2, 9 and codeId arguments.
                        if (isReport)
                            StatReporter.reportAdClick(TTSplashAd2.this.activity, 2, 9, codeId);
                    }

                    @Override
                    public void onAdShow(TTNativeAd ad) {
                        // Impressions are only reported; the listener gets no show callback from
                        // here.
                        if (isReport)
                            StatReporter.reportAdShow(TTSplashAd2.this.activity, 2, 9, codeId);
                    }
                });
                // The skip control is made visible only on this success path, after the ad has
                // been registered.
                if (TTSplashAd2.this.skipContainer != null)
                    TTSplashAd2.this.skipContainer.setVisibility(View.VISIBLE);
                // onSuccess is the last step and needs both a listener and a non-null activity.
                if (listener != null && TTSplashAd2.this.activity != null)
                    listener.onSuccess();
            }

        });


    }

    /**
     * Repeats the constructor's work after argument storage: it re-reads isReport, creates a new
     * SDK handle and reloads codeId before validating, so a changed slot or report setting is
     * picked up.
     */
    private void requestSplashAd() {

        isReport = ADShow.isReport(activity);
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        codeId = slot.positionCode;
        checkPrecondition();
        int screenWidth = 1080, screenHeight = 1920;
        if (activity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int orientation = activity.getResources().getConfiguration().orientation;
            int sw = dm.widthPixels;
            if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                screenWidth = 1280;
                screenHeight = 755;
            } else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
                screenWidth = 1080;
                screenHeight = 1920;
            } else {
                screenWidth = sw;
                screenHeight = 1920;
            }
        }
        AdSlot.Builder adSlotBuilder = new AdSlot.Builder().setSupportDeepLink(true)
                .setImageAcceptedSize(screenWidth, screenHeight);
        adSlotBuilder.setNativeAdType(2);
        adSlotBuilder.setAdCount(adCount);
        adSlotBuilder.setCodeId(codeId);
        // The callbacks behave as in the constructor; activity, adContainer and the other names
        // reach the same inherited fields without the TTSplashAd2.this prefix.
        adNative.loadNativeAd(adSlotBuilder.build(), new TTAdNative.NativeAdListener() {
            @Override
            public void onError(int code, String message) {
                LogUtil.error("ad", "adsplashTT.onADError", new Exception(code + "," + message));
                if (isReport)
                    StatReporter.reportAdEventWithData(TTSplashAd2.this.activity, 2, 9, codeId, message);
                if (listener != null)
                    listener.onError(new ADError(code, message));
            }

            @Override
            public void onNativeAdLoad(List<TTNativeAd> ads) {
                if (ads == null || ads.size() == 0) {
                    if (listener == null)
                        return;
                    listener.onError(new ADError(-1, "没有原生自渲染"));
                    return;
                }
                // Same skip of image mode 5; when nothing matches, nativeAd keeps whatever an
                // earlier load stored.
                for (int i = 0; i < ads.size(); i++) {
                    if (ads.get(i).getImageMode() != 5) {
                        nativeAd = ads.get(i);
                        break;
                    }
                }
                if (nativeAd == null || nativeAd.getImageList() == null || nativeAd.getImageList().size() == 0) {
                    if (listener == null)
                        return;
                    listener.onError(new ADError(-1, "没有原生自渲染"));
                    return;
                }
                if (isReport)
                    StatReporter.reportAdLoad(activity, 2, 9, codeId);
                if (adContainer != null) {
                    adContainer.removeAllViews();
                }
                AdNativeSplash splashView = new AdNativeSplash(activity);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                adContainer.addView(splashView, lp);
                splashView.setImageScaleType(isStretch);
                splashView.setSkipView(skipContainer);
                splashView.setListener(listener);

                if (nativeAd.getAdLogo() != null)
                    splashView.setLogoImage(nativeAd.getAdLogo());
                splashView.setImage(nativeAd.getImageList().get(0).getImageUrl());

                if(nativeAd.getInteractionType()==TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                    nativeAd.setActivityForDownloadApp(activity);
                    nativeAd.setDownloadListener(new AdDownloadListener());
                }

                List<View> clickViewList = new ArrayList<>();
                clickViewList.add(splashView);
                ArrayList<View> creativeViewList = new ArrayList<>();
                nativeAd.registerViewForInteraction(splashView, clickViewList, creativeViewList, new TTNativeAd.AdInteractionListener() {
                    @Override
                    public void onAdCreativeClick(View view, TTNativeAd ad) {
                    }

                    @Override
                    public void onAdClicked(View view, TTNativeAd ad) {
                        if (listener != null)
                            listener.onClicked();
                        if (isReport)
                            StatReporter.reportAdClick(activity, 2, 9, codeId);
                    }

                    @Override
                    public void onAdShow(TTNativeAd ad) {
                        if (isReport)
                            StatReporter.reportAdShow(activity, 2, 9, codeId);
                    }
                });
                if (skipContainer != null)
                    skipContainer.setVisibility(View.VISIBLE);
                if (listener != null && activity != null)
                    listener.onSuccess();
            }
        });
    }

    /**
     * Runs only validation and the request, reusing adNative, codeId and isReport as they stand,
     * so these must already be assigned, as the constructor does.
     */
    private void loadSplashAd() {
        checkPrecondition();
        int screenWidth = 1080, screenHeight = 1920;
        if (activity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int orientation = activity.getResources().getConfiguration().orientation;
            int sw = dm.widthPixels;
            if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                screenWidth = 1280;
                screenHeight = 755;
            } else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
                screenWidth = 1080;
                screenHeight = 1920;
            } else {
                screenWidth = sw;
                screenHeight = 1920;
            }
        }
        AdSlot.Builder adSlotBuilder = new AdSlot.Builder().setSupportDeepLink(true)
                .setImageAcceptedSize(screenWidth, screenHeight);
        adSlotBuilder.setNativeAdType(2);
        adSlotBuilder.setAdCount(adCount);
        adSlotBuilder.setCodeId(codeId);
        // Callback handling here is the same as in the constructor's request.
        adNative.loadNativeAd(adSlotBuilder.build(), new TTAdNative.NativeAdListener() {
            @Override
            public void onError(int code, String message) {
                LogUtil.error("ad", "adsplashTT.onADError", new Exception(code + "," + message));
                if (isReport)
                    StatReporter.reportAdEventWithData(TTSplashAd2.this.activity, 2, 9, codeId, message);
                if (listener != null)
                    listener.onError(new ADError(code, message));
            }

            @Override
            public void onNativeAdLoad(List<TTNativeAd> ads) {
                if (ads == null || ads.size() == 0) {
                    if (listener == null)
                        return;
                    listener.onError(new ADError(-1, "没有原生自渲染"));
                    return;
                }
                for (int i = 0; i < ads.size(); i++) {
                    if (ads.get(i).getImageMode() != 5) {
                        nativeAd = ads.get(i);
                        break;
                    }
                }
                if (nativeAd == null || nativeAd.getImageList() == null || nativeAd.getImageList().size() == 0) {
                    if (listener == null)
                        return;
                    listener.onError(new ADError(-1, "没有原生自渲染"));
                    return;
                }
                if (isReport)
                    StatReporter.reportAdLoad(activity, 2, 9, codeId);
                if (adContainer != null) {
                    adContainer.removeAllViews();
                }
                AdNativeSplash splashView = new AdNativeSplash(activity);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                adContainer.addView(splashView, lp);
                splashView.setImageScaleType(isStretch);
                splashView.setSkipView(skipContainer);
                splashView.setListener(listener);

                if (nativeAd.getAdLogo() != null)
                    splashView.setLogoImage(nativeAd.getAdLogo());
                splashView.setImage(nativeAd.getImageList().get(0).getImageUrl());

                if(nativeAd.getInteractionType()==TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                    nativeAd.setActivityForDownloadApp(activity);
                    nativeAd.setDownloadListener(new AdDownloadListener());
                }

                List<View> clickViewList = new ArrayList<>();
                clickViewList.add(splashView);
                ArrayList<View> creativeViewList = new ArrayList<>();
                nativeAd.registerViewForInteraction(splashView, clickViewList, creativeViewList, new TTNativeAd.AdInteractionListener() {
                    @Override
                    public void onAdCreativeClick(View view, TTNativeAd ad) {
                    }

                    @Override
                    public void onAdClicked(View view, TTNativeAd ad) {
                        if (listener != null)
                            listener.onClicked();
                        if (isReport)
                            StatReporter.reportAdClick(activity, 2, 9, codeId);
                    }

                    @Override
                    public void onAdShow(TTNativeAd ad) {
                        if (isReport)
                            StatReporter.reportAdShow(activity, 2, 9, codeId);
                    }
                });
                if (skipContainer != null)
                    skipContainer.setVisibility(View.VISIBLE);
                if (listener != null && activity != null)
                    listener.onSuccess();
            }

        });
    }

    /**
     * Builds the same slot as the request paths without loading anything; it reads adCount and
     * codeId, so codeId must be set first.
     */
    private AdSlot buildAdSlot() {
        int screenWidth = 1080, screenHeight = 1920;
        if (activity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int orientation = activity.getResources().getConfiguration().orientation;
            int sw = dm.widthPixels;
            if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                screenWidth = 1280;
                screenHeight = 755;
            } else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
                screenWidth = 1080;
                screenHeight = 1920;
            } else {
                screenWidth = sw;
                screenHeight = 1920;
            }
        }
        AdSlot.Builder adSlotBuilder = new AdSlot.Builder().setSupportDeepLink(true)
                .setImageAcceptedSize(screenWidth, screenHeight);
        adSlotBuilder.setNativeAdType(2);
        adSlotBuilder.setAdCount(adCount);
        adSlotBuilder.setCodeId(codeId);
        return adSlotBuilder.build();
    }

    /**
     * The checks run in order and stop at the first failure: a running activity, then a non-null
     * container, then a non-empty APPID1 in the default shared preferences.
     */
    private void checkPrecondition() {
        if (!ActivityUtil.isActivityRunning(activity)) {
            Exception e = new Exception("Activity is not running");
            // The listener hears the error before the exception is thrown, so a caller sees both.
            if (listener != null)
                listener.onError(new ADError(-1, "Activity is not running"));
            LogUtil.error("ad", "adsplashTT.precondition", e);
            // sneakyThrow never returns; this throw only tells the compiler that the branch ends
            // here.
            throw sneakyThrow(e);
        }
        if (adContainer == null) {
            Exception e = new Exception("广告容器不能为null");
            if (listener != null)
                listener.onError(new ADError(-1, "广告容器不能为null"));
            LogUtil.error("ad", "adsplashTT.precondition", e);
            throw sneakyThrow(e);
        }
        // Reading preferences uses the activity as context, which the first check has already
        // confirmed is running.
        String appid1 = PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID1", "");
        // Both conditions must hold: an empty id with no listener passes the check, and nothing is
        // logged or thrown.
        if (ActivityUtil.isEmpty(appid1) && listener != null) {
            listener.onError(new ADError(-1, "网盟AppId空"));
            throw sneakyThrow(new Exception("网盟AppId空"));
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call sites T is inferred as RuntimeException, so the compiler accepts throwing
        // the checked Exception without a throws clause; the cast is unchecked and does nothing at
        // runtime.
        throw (T) thrown;
    }

    /**
     * Turns download progress into toasts; its callbacks share isDownloading with the enclosing
     * instance.
     */
    final class AdDownloadListener implements TTAppDownloadListener {
        @Override
        public void onIdle() {
            isDownloading = false;
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            // One toast per download run: later progress callbacks find the flag set and stay
            // silent until a stop state clears it.
            if (!isDownloading) {
                isDownloading = true;
                ActivityUtil.showToast(TTSplashAd2.this.activity, "下载中...");
            }
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            // Each stop state shows its toast and clears the flag, so a resumed download toasts
            // again.
            ActivityUtil.showToast(TTSplashAd2.this.activity, "下载暂停");
            isDownloading = false;
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            ActivityUtil.showToast(TTSplashAd2.this.activity, "下载失败");
            isDownloading = false;
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            ActivityUtil.showToast(TTSplashAd2.this.activity, "下载完成");
            isDownloading = false;
        }

        /**
         * Installation changes nothing; the flag keeps the value the finish callback left.
         */
        @Override
        public void onInstalled(String fileName, String appName) {
        }
    }
}
