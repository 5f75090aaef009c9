/*
 * Loads one express-template ad through the TTAdSdk loader and shows it as a splash screen inside
 * the caller's container, reporting the outcome through an ADSplashListener. The public
 * constructor does all the work: it checks preconditions, builds an AdSlot sized from the screen,
 * arms a main-thread timeout and starts the request. The load callback picks an ad, reports it,
 * attaches an interaction listener, renders it, and on render success swaps an AdNativeSplash
 * holding the ad view into the container. Download-type ads also get a listener that turns
 * download progress into toasts, using isDownLoading as shared state.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.h.ao.ASplash;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.DeviceUtils;
import com.calvoria.ij.util.LogUtil;
import com.calvoria.ij.util.StatReporter;
import com.calvoria.ij.v.view.AdNativeSplash;

import java.util.List;

import lombok.SneakyThrows;

/**
 * 闪屏
 */

public final class SplashAdLoader extends ASplash {

    // 广告加载对象
    private TTAdNative adNative;
    // 开屏广告对象
    private TTSplashAd splashAd;
    // 开屏页面倒计时
    private int countdown = 3;
    // 开屏广告超时策略
    private int timeout = 0;
    /**
     * Set when the load has not answered within the timeout; the listener then hears onError and
     * a later answer is dropped.
     */
    private boolean timedOut = false;
    /**
     * Bound to the main looper, so timeoutTask runs on the UI thread; the load callbacks use the
     * same handler to remove it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only sets timedOut and reports an error; it does not cancel the SDK request, so the
     * callbacks must check timedOut and drop any late answer themselves.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            timedOut = true;
            if (listener != null) {
                listener.onError(new ADError(-1, "超时"));
            }
        }
    };
    /**
     * Filled from slot.positionCode before the slot is built; every AdSlot built here and every
     * StatReporter call carries it.
     */
    String codeId = "";
    /**
     * True from the first progress callback of a download run until it pauses, fails, finishes or
     * goes idle; it keeps the progress toast to one per run.
     */
    private boolean isDownLoading = false;

    /**
     * Kept private, so other classes can only create instances through the full constructor, which
     * starts the load at once.
     */
    private SplashAdLoader() {

    }

    /**
     * There is no separate load call: the result arrives later as onSuccess or onError on the
     * listener. A failed precondition does both things: it calls onError and throws out of this
     * constructor.
     */
    public SplashAdLoader(Activity activity, ViewGroup adContainer, View skipContainer,
                          int timeout, boolean isStretch, String target,
                          ADSplashListener listener, AdConfig slot) {
        this.slot = slot;
        this.activity = activity;
        this.adContainer = adContainer;
        this.skipContainer = skipContainer;
        this.timeout = timeout;
        this.target = target;
        this.listener = listener;
        this.isStretch = isStretch;

        // Zero means no timeout was given and becomes 3000; a negative value passes through
        // unchanged and times the load out at once.
        if (this.timeout == 0) {
            this.timeout = 3000;
        }

        // Must run before the activity is used below; it throws if the activity is not running,
        // the container is null or no AppId is stored.
        checkPrecondition();

        // Read once here; it gates every StatReporter call made in the callbacks below.
        isReport = ADShow.isReport(this.activity);
        this.adNative = TTAdSdk.getAdManager().createAdNative(this.activity);
        this.codeId = this.slot.positionCode;
        checkPrecondition();
        TTAdNative mTTAdNative = this.adNative;
        // Image size in pixels depends on orientation alone: portrait asks for 1080 by 1920,
        // landscape for 1280 by 755.
        AdSlot.Builder builder = new AdSlot.Builder()
                .setSupportDeepLink(true)
                .setImageAcceptedSize(buildWidth(), buildHeight());
        String id = this.codeId;
        // The express view size instead follows the real screen, read from the display metrics and
        // converted to dp.
        DisplayMetrics dm = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        builder.setExpressViewAcceptedSize(
                DeviceUtils.pxToDp(this.activity, dm.widthPixels),
                DeviceUtils.pxToDp(this.activity, dm.heightPixels));

        builder.setCodeId(id);
        AdSlot mAdSlot = builder.build();

        // The SDK's express load takes no timeout, so the loader times it itself.
        handler.postDelayed(timeoutTask, this.timeout);
        mTTAdNative.loadInteractionExpressAd(mAdSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                // The timeout is cancelled first so it cannot also fire. If it already fired, the
                // listener has heard onError once, and this late answer is dropped.
                handler.removeCallbacks(timeoutTask);
                if (timedOut) {
                    return;
                }
                LogUtil.error("ad", "adsplashTT.onError没有原生模板", new Exception(code + ";" + message));
                // Only this SDK load error is reported with its message; the empty-list and
                // render-failure paths below only log or notify the listener.
                if (isReport) {
                    StatReporter.reportAdEventWithData(SplashAdLoader.this.activity, 2, 14, codeId, message);
                }
                if (SplashAdLoader.this.listener != null) {
                    SplashAdLoader.this.listener.onError(new ADError(code, message));
                }
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                handler.removeCallbacks(timeoutTask);
                if (timedOut) {
                    return;
                }

                // An answer with no ads is handled like an error, with code -1.
                if (ads == null || ads.size() == 0) {
                    if (SplashAdLoader.this.listener != null) {
                        SplashAdLoader.this.listener.onError(new ADError(-1, "adsplashTT没有原生模板"));
                    }
                    return;
                }

                // Takes the first ad whose image mode is not 5. For modes [5, 3, 5] the second ad
                // is picked. If every ad has mode 5, the final else reports the same no-template
                // error as an empty list.
                TTNativeExpressAd mTTAd = null;
                for (int i = 0; i < ads.size(); i++) {
                    if (ads.get(i).getImageMode() != 5) {
                        mTTAd = ads.get(i);
                        break;
                    }
                }

                if (mTTAd != null) {

                    // The load is reported as soon as an acceptable ad is found, before it
                    // renders.
                    if (isReport) {
                        StatReporter.reportAdLoad(SplashAdLoader.this.activity, 2, 14, codeId);
                    }
                    // Set before render() so the render success or failure callbacks reach this
                    // listener.
                    mTTAd.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, int type) {

                            if (isReport) {
                                StatReporter.reportAdClick(SplashAdLoader.this.activity, 2, 14, codeId);
                            }
                        }

                        @Override
                        public void onAdDismiss() {
                        }

                        @Override
                        public void onAdShow(View view, int type) {
                        }

                        @Override
                        public void onRenderFail(View view, String msg, int code) {
                            // The timeout was already cancelled when the load answered, so a
                            // render failure always reaches the listener. It is not reported to
                            // StatReporter.
                            LogUtil.error("ad", "adsplashTT.onRenderFail没有原生模板", new Exception(code + ";" + msg));

                            if (SplashAdLoader.this.listener != null) {
                                SplashAdLoader.this.listener.onError(new ADError(code, msg));
                            }
                        }

                        @Override
                        public void onRenderSuccess(View view, float width, float height) {
                            // With a null container, the rendered view is dropped and the listener
                            // hears nothing, neither success nor error.
                            if (SplashAdLoader.this.adContainer != null) {
                                // Removes whatever the container held, so the splash view fills it
                                // alone.
                                SplashAdLoader.this.adContainer.removeAllViews();
                                AdNativeSplash splashView = new AdNativeSplash(SplashAdLoader.this.activity);
                                ViewGroup.LayoutParams params_ad_container = new ViewGroup.LayoutParams(  ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT);
                                SplashAdLoader.this.adContainer.addView(splashView, params_ad_container);
                                splashView.setImageScaleType(SplashAdLoader.this.isStretch);
                                splashView.setSkipView(SplashAdLoader.this.skipContainer);
                                splashView.setListener(SplashAdLoader.this.listener);
                                // The splash view's own image is hidden and its container shown,
                                // so only the express view handed over next is visible.
                                splashView.splashImage.setVisibility(View.INVISIBLE);
                                splashView.container.setVisibility(View.VISIBLE);
                                splashView.setAdView(view);

                                //检查跳过控件
                                if (SplashAdLoader.this.skipContainer != null) {
                                    SplashAdLoader.this.skipContainer.setVisibility(View.VISIBLE);
                                }

                                // onSuccess also needs a non-null activity. The skip view is shown
                                // before this check, even when the check fails.
                                if (SplashAdLoader.this.listener != null && SplashAdLoader.this.activity != null) {
                                    SplashAdLoader.this.listener.onSuccess();
                                }
                            }
                        }
                    });
                    // The method continues after render(): non-download ads return here, and only
                    // download-type ads get a DownloadStatusListener.
                    mTTAd.render();
                    //判断是否下载类广告
                    if (mTTAd.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                        return;
                    }

                    //应用下载相关监听
                    mTTAd.setDownloadListener(new DownloadStatusListener());
                } else if (SplashAdLoader.this.listener != null) {
                    SplashAdLoader.this.listener.onError(new ADError(-1, "adsplashTT没有原生模板"));
                }
            }
        });
    }

    /**
     * Builds the same request as the constructor, but reads isReport, a new loader and codeId
     * afresh, and arms no timeout, so a slow answer is never cut off or dropped.
     */
    private void loadAd() {
        isReport = ADShow.isReport(activity);
        this.adNative = TTAdSdk.getAdManager().createAdNative(activity);
        this.codeId = slot.positionCode;
        checkPrecondition();
        TTAdNative mTTAdNative = this.adNative;
        AdSlot.Builder builder = new AdSlot.Builder()
                .setSupportDeepLink(true)
                .setImageAcceptedSize(buildWidth(), buildHeight());
        String id = this.codeId;
        DisplayMetrics dm = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        builder.setExpressViewAcceptedSize(
                DeviceUtils.pxToDp(this.activity, dm.widthPixels),
                DeviceUtils.pxToDp(this.activity, dm.heightPixels));

        builder.setCodeId(id);
        AdSlot mAdSlot = builder.build();

        // These callbacks match the constructor's, except that none of them cancel or check a
        // timeout.
        mTTAdNative.loadInteractionExpressAd(mAdSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                LogUtil.error("ad", "adsplashTT.onError没有原生模板", new Exception(code + ";" + message));
                if (isReport) {
                    StatReporter.reportAdEventWithData(activity, 2, 14, codeId, message);
                }
                if (listener != null) {
                    listener.onError(new ADError(code, message));
                }
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {

                if (ads == null || ads.size() == 0) {
                    if (listener != null) {
                        listener.onError(new ADError(-1, "adsplashTT没有原生模板"));
                    }
                    return;
                }

                TTNativeExpressAd mTTAd = null;
                for (int i = 0; i < ads.size(); i++) {
                    if (ads.get(i).getImageMode() != 5) {
                        mTTAd = ads.get(i);
                        break;
                    }
                }

                if (mTTAd != null) {

                    if (isReport) {
                        StatReporter.reportAdLoad(activity, 2, 14, codeId);
                    }
                    mTTAd.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, int type) {

                            if (isReport) {
                                StatReporter.reportAdClick(activity, 2, 14, codeId);
                            }
                        }

                        @Override
                        public void onAdDismiss() {
                        }

                        @Override
                        public void onAdShow(View view, int type) {
                        }

                        @Override
                        public void onRenderFail(View view, String msg, int code) {
                            LogUtil.error("ad", "adsplashTT.onRenderFail没有原生模板", new Exception(code + ";" + msg));

                            if (listener != null) {
                                listener.onError(new ADError(code, msg));
                            }
                        }

                        @Override
                        public void onRenderSuccess(View view, float width, float height) {
                            if (adContainer != null) {
                                adContainer.removeAllViews();
                                AdNativeSplash splashView = new AdNativeSplash(activity);
                                ViewGroup.LayoutParams params_ad_container = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT);
                                adContainer.addView(splashView, params_ad_container);
                                splashView.setImageScaleType(isStretch);
                                splashView.setSkipView(skipContainer);
                                splashView.setListener(listener);
                                splashView.splashImage.setVisibility(View.INVISIBLE);
                                splashView.container.setVisibility(View.VISIBLE);
                                splashView.setAdView(view);

                                //检查跳过控件
                                if (skipContainer != null) {
                                    skipContainer.setVisibility(View.VISIBLE);
                                }

                                if (listener != null && activity != null) {
                                    listener.onSuccess();
                                }
                            }
                        }
                    });
                    mTTAd.render();
                    //判断是否下载类广告
                    if (mTTAd.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                        return;
                    }

                    //应用下载相关监听
                    mTTAd.setDownloadListener(new DownloadStatusListener());
                } else if (listener != null) {
                    listener.onError(new ADError(-1, "adsplashTT没有原生模板"));
                }
            }
        });
    }

    /**
     * Reuses the adNative, codeId and isReport already stored by the constructor instead of
     * reading them again, then repeats the request without a timeout.
     */
    private void reloadAd() {
        checkPrecondition();
        TTAdNative mTTAdNative = this.adNative;
        AdSlot.Builder builder = new AdSlot.Builder()
                .setSupportDeepLink(true)
                .setImageAcceptedSize(buildWidth(), buildHeight());
        String id = this.codeId;
        DisplayMetrics dm = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        builder.setExpressViewAcceptedSize(
                DeviceUtils.pxToDp(this.activity, dm.widthPixels),
                DeviceUtils.pxToDp(this.activity, dm.heightPixels));

        builder.setCodeId(id);
        AdSlot mAdSlot = builder.build();

        // Same handling as loadAd: empty lists and mode-5-only lists give the -1 no-template
        // error, and an ad that renders replaces the container's contents.
        mTTAdNative.loadInteractionExpressAd(mAdSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                LogUtil.error("ad", "adsplashTT.onError没有原生模板", new Exception(code + ";" + message));
                if (isReport) {
                    StatReporter.reportAdEventWithData(activity, 2, 14, codeId, message);
                }
                if (listener != null) {
                    listener.onError(new ADError(code, message));
                }
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {

                if (ads == null || ads.size() == 0) {
                    if (listener != null) {
                        listener.onError(new ADError(-1, "adsplashTT没有原生模板"));
                    }
                    return;
                }

                TTNativeExpressAd mTTAd = null;
                for (int i = 0; i < ads.size(); i++) {
                    if (ads.get(i).getImageMode() != 5) {
                        mTTAd = ads.get(i);
                        break;
                    }
                }

                if (mTTAd != null) {

                    if (isReport) {
                        StatReporter.reportAdLoad(activity, 2, 14, codeId);
                    }
                    mTTAd.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, int type) {

                            if (isReport) {
                                StatReporter.reportAdClick(activity, 2, 14, codeId);
                            }
                        }

                        @Override
                        public void onAdDismiss() {
                        }

                        @Override
                        public void onAdShow(View view, int type) {
                        }

                        @Override
                        public void onRenderFail(View view, String msg, int code) {
                            LogUtil.error("ad", "adsplashTT.onRenderFail没有原生模板", new Exception(code + ";" + msg));

                            if (listener != null) {
                                listener.onError(new ADError(code, msg));
                            }
                        }

                        @Override
                        public void onRenderSuccess(View view, float width, float height) {
                            if (adContainer != null) {
                                adContainer.removeAllViews();
                                AdNativeSplash splashView = new AdNativeSplash(activity);
                                ViewGroup.LayoutParams params_ad_container = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT);
                                adContainer.addView(splashView, params_ad_container);
                                splashView.setImageScaleType(isStretch);
                                splashView.setSkipView(skipContainer);
                                splashView.setListener(listener);
                                splashView.splashImage.setVisibility(View.INVISIBLE);
                                splashView.container.setVisibility(View.VISIBLE);
                                splashView.setAdView(view);

                                //检查跳过控件
                                if (skipContainer != null) {
                                    skipContainer.setVisibility(View.VISIBLE);
                                }

                                if (listener != null && activity != null) {
                                    listener.onSuccess();
                                }
                            }
                        }
                    });
                    mTTAd.render();
                    //判断是否下载类广告
                    if (mTTAd.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                        return;
                    }

                    //应用下载相关监听
                    mTTAd.setDownloadListener(new DownloadStatusListener());
                } else if (listener != null) {
                    listener.onError(new ADError(-1, "adsplashTT没有原生模板"));
                }
            }
        });
    }

    /**
     * 应用下载监听
     */
    final class DownloadStatusListener implements TTAppDownloadListener {
        /**
         * Idle only resets the flag, with no toast, so the next active callback toasts again.
         */
        @Override
        public void onIdle() {
            isDownLoading = false;
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            // Only the first active callback of a run shows a toast. For example, active, active,
            // paused, active gives "下载中...", "下载暂停", "下载中...".
            if (!isDownLoading) {
                isDownLoading = true;
                ActivityUtil.showToast(activity,"下载中...");
            }
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity,"下载暂停");
            isDownLoading = false;
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity,"下载失败");
            isDownLoading = false;
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            // Finished resets the flag like pause and failure, so a new download later starts with
            // a fresh progress toast.
            ActivityUtil.showToast(activity,"下载完成");
            isDownLoading = false;
        }

        @Override
        public void onInstalled(String fileName, String appName) {
        }
    }

    /**
     * Puts together in one place the slot the load methods build inline: pixel image size from
     * buildWidth and buildHeight, the code id, and the express size in dp from the screen metrics.
     */
    private AdSlot buildAdSlot() {
        AdSlot.Builder builder = new AdSlot.Builder()
                .setSupportDeepLink(true)
                .setImageAcceptedSize(buildWidth(), buildHeight());

        builder.setCodeId(this.codeId);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        builder.setExpressViewAcceptedSize(DeviceUtils.pxToDp(activity, dm.widthPixels), DeviceUtils.pxToDp(activity, dm.heightPixels));

        return builder.build();
    }

    /**
     * Portrait keeps 1080 and landscape gives 1280. Any other orientation value, such as
     * undefined, uses the screen width in pixels. With no activity, the width stays 1080.
     */
    private int buildWidth() {
        int expressViewAcceptedWidth = 1080;

        if (activity != null) {
            //获取屏幕宽，高；
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            //获取方向；
            int orientation = activity.getResources().getConfiguration().orientation;
            int mWidth = dm.widthPixels;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                expressViewAcceptedWidth = 1280;
            } else if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                expressViewAcceptedWidth = mWidth;
            }
        }

        return expressViewAcceptedWidth;
    }

    /**
     * Only landscape changes the height, to 755; every other orientation, and a null activity,
     * keep 1920. Paired with buildWidth, an undefined orientation on a screen 720 pixels wide
     * gives 720 by 1920.
     */
    private int buildHeight() {
        int expressViewAcceptedHeight = 1920;

        if (activity != null) {
            //获取方向；
            int orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                expressViewAcceptedHeight = 755;
            }
        }

        return expressViewAcceptedHeight;
    }

    @SneakyThrows
    private void checkPrecondition() {
        // 1. 检查activity是否合格
        if (!ActivityUtil.isActivityRunning(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception e = new Exception("Activity is not running");
            LogUtil.error("ad", "adsplashTT.precondition", e);
            throw e;
        }

        // 2. 检查广告容器
        if (adContainer == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "广告容器不能为null"));
            }
            Exception e = new Exception("广告容器不能为null");
            LogUtil.error("ad", "adsplashTT.precondition", e);
            throw e;
        }

        // 3. 检查网盟AppId
        SharedPreferences share_app = PreferenceManager.getDefaultSharedPreferences(activity);
        String appId = share_app.getString("APPID1", "");
        // An empty AppId stops loading, with or without a listener. A missing APPID1 key reads as
        // empty.
        if (ActivityUtil.isEmpty(appId)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "网盟AppId空"));
            }
            // Unlike the two checks above, this one throws without logging.
            throw new Exception("网盟AppId空");
        }
    }
}
