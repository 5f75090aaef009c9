/*
 * Wraps the SDK's unified interstitial ad for one slot. Each load releases any earlier SDK object
 * and container, checks that the activity is running, builds a new ad object with the resolved app
 * id and the slot's position code, sets its video options, and starts the fetch 100 ms later.
 * InterstitialListener receives the SDK callbacks. On receipt it reports the load, attaches
 * VideoListener for video ads, shows the ad as a popup when autoShow is set, and then signals
 * success. On no ad it forwards the error, and on close it calls onClose and releases the ad. The
 * activity, listener, slot, target, isReport and container fields come from the base class, and
 * the callbacks read the same fields as the load.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;

import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AInterstitial;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.LogUtil;
import com.calvoria.ij.util.StatReporter;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener;
import com.qq.e.comm.constants.AdPatternType;
import com.qq.e.comm.util.AdError;

import lombok.SneakyThrows;

/**
 * 插屏广告
 */
public final class InterstitialAd extends AInterstitial {
    /**
     * The current SDK ad. It is null before a load and after releaseAd, so the delayed fetch, show
     * and the callbacks all test or use it.
     */
    private UnifiedInterstitialAD interstitialAD;

    /**
     * Position code copied from the slot in the constructor. When it is empty and a listener
     * exists, loadInterstitial reports an error and builds nothing.
     */
    private String posId = "";

    /**
     * Any earlier SDK ad is closed and destroyed before the new fields are set and the load
     * starts. A load that fails, as for an activity that is not running, is only logged.
     */
    public InterstitialAd(Activity activity, boolean autoShow, String target, ADListener adListener, AdConfig slot) {
        try {
            releaseAd();
        } catch (Exception e) {
            LogUtil.error("ad", "initInterstitial.destory", e);
        }
        this.slot = slot;
        this.activity = activity;
        this.autoShow = autoShow;
        listener = adListener;
        this.target = target;

        // Worked out once for each instance; it gates every StatReporter call in this class.
        isReport = ADShow.isReport(activity);
        posId = slot.positionCode;

        loadAd();
    }

    /**
     * This returns the app id that goes to the SDK. An explicit slot appId wins.
     * In portrait, type 7 is tried and type 1 is the fallback when type 7 is empty, while
     * landscape uses type 1 only.
     */
    private String getAppId(Context context) {
        String appId;
        if (ActivityUtil.isEmpty(slot.appId)) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                appId = ADShow.getInstance().getAppId(context, 7, target, 1);
                if (TextUtils.isEmpty(appId)) {
                    appId = ADShow.getInstance().getAppId(context, 1, target, 1);
                }
            } else {
                appId = ADShow.getInstance().getAppId(context, 1, target, 1);
            }
        } else {
            appId = slot.appId;
        }
        return appId;
    }

    @Override
    public void loadAd() {
        // The release sits in its own try, so a failure tearing down an old ad still lets the new
        // load run.
        try {
            releaseAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // When the activity is not running, checkActivity notifies the listener and throws;
            // the catch only logs, so loadAd itself never throws.
            checkActivity();
            loadInterstitial();
        } catch (Exception e) {
            LogUtil.error("ad", "AInterstitial.loadAd", e);
        }
    }

    private void loadInterstitial() {
        releaseAd();
        checkActivity();
        if (ActivityUtil.isEmpty(posId) && listener != null) {
            //广告加载失败回调
            listener.onError(new ADError(-1, "无普通广告位"));
            return;
        }

        //初始化一个插屏广告对象
        interstitialAD = new UnifiedInterstitialAD(activity, getAppId(activity), posId, new InterstitialListener());

        VideoOption.Builder builder = new VideoOption.Builder();
        builder.build();
        // Sets auto-play muted with policy 1 and sound on the detail page. Because the option
        // carries policy 1, resolvePlayPolicy returns 1 for the play policy set next.
        VideoOption option = builder.setAutoPlayMuted(true).setAutoPlayPolicy(1).setDetailPageMuted(false).build();
        interstitialAD.setVideoOption(option);
        interstitialAD.setVideoPlayPolicy(resolvePlayPolicy(option.getAutoPlayPolicy(), activity));

        if (isReport) {
            StatReporter.reportAdEvent(activity, 1, 1, posId);
        }
        // new Handler() binds to the calling thread's looper, so this must run on a looper thread.
        // The fetch is skipped if a release has cleared interstitialAD during the 100 ms delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (interstitialAD != null) {
                    interstitialAD.loadAD();
                }
            }
        }, 100);
    }

    //根据自动播放策略和当前网络决定视频播放策略
    private static int resolvePlayPolicy(int autoPlayPolicy, Context context) {
        // Policies 1 and 2 pass through unchanged. For 0 the result depends on Wi-Fi: connected
        // gives 1, otherwise 2, and a failed lookup gives 0. Any other value also gives 0.
        if (autoPlayPolicy == 1) {
            return 1;
        } else if (autoPlayPolicy == 0) {
            try {
                // getNetworkInfo returns null on a device without Wi-Fi; the null check below
                // treats that as not connected.
                NetworkInfo activeNetInfo = ((ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                return activeNetInfo != null && activeNetInfo.isConnected() ? 1 : 2;
            } catch (Exception e) {
                return 0;
            }
        } else if (autoPlayPolicy == 2) {
            return 2;
        } else {
            return 0;
        }
    }

    @Override
    public void closeAd() {
        try {
            releaseAd();
        } catch (Exception e) {
            LogUtil.error("ad", "closeAd", e);
        }
    }

    @Override
    public void show() {
        // Does nothing before a load or after a release. The activity overload is used while the
        // activity is alive, and the no-argument form otherwise.
        if (interstitialAD != null) {
            if (activity != null && !activity.isFinishing()) {
                interstitialAD.show(activity);
            } else {
                interstitialAD.show();
            }
            // The show is reported as soon as the SDK show call returns.
            if (isReport) {
                StatReporter.reportAdShow(activity, 1, 1, posId);
            }
        }
    }

    @Override
    public void showAsPopupWindow() {
        if (interstitialAD != null) {
            if (activity != null && !activity.isFinishing()) {
                interstitialAD.showAsPopupWindow(activity);
            } else {
                interstitialAD.showAsPopupWindow();
            }
            if (isReport) {
                StatReporter.reportAdShow(activity, 1, 1, posId);
            }
        }
    }

    /**
     * Closes, destroys and drops the SDK ad, then empties and drops the container. A second call
     * finds both fields null and does nothing. It runs before each load, from closeAd and from
     * onADClosed.
     */
    private void releaseAd() {
        if (interstitialAD != null) {
            interstitialAD.close();
            interstitialAD.destroy();
            interstitialAD = null;
        }
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
    }

    @SneakyThrows
    private void checkActivity() {
        if (!ActivityUtil.isRunning(activity)) {
            //广告加载失败回调
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception e = new Exception("Activity is not running");
            LogUtil.error("ad", "adinterstitial.precondition", e);
            throw e;
        }
    }

    /**
     * Receives SDK callbacks for the ad built in loadInterstitial; only receive, no-ad, close and
     * click do any work.
     */
    final class InterstitialListener implements UnifiedInterstitialADListener {
        @Override
        public void onADReceive() {
            if (isReport) {
                StatReporter.reportAdLoad(activity, 1, 1, posId);
            }
            // A media listener is attached only for the native video pattern, and all of its
            // methods are empty.
            if (interstitialAD.getAdPatternType() == AdPatternType.NATIVE_VIDEO) {
                interstitialAD.setMediaListener(new VideoListener());
            }

            // With autoShow the ad is shown as a popup at once, before onSuccess is delivered.
            if (autoShow && interstitialAD != null) {
                if (activity != null && !activity.isFinishing()) {
                    interstitialAD.showAsPopupWindow(activity);
                } else {
                    interstitialAD.showAsPopupWindow();
                }
            }
            if (listener != null && interstitialAD != null) {
                listener.onSuccess();
            }
        }

        @Override
        public void onVideoCached() {
        }

        @Override
        public void onNoAD(AdError adError) {
            // The SDK error code and message are logged, reported as data, and passed on unchanged
            // inside an ADError.
            LogUtil.error("ad", "adinterstitial.onNoAD",
                    new Exception(String.valueOf(adError.getErrorCode()) + "," + adError.getErrorMsg()));

            if (isReport) {
                StatReporter.reportAdEventWithData(activity, 1, 1, posId, adError.getErrorMsg());
            }
            if (listener != null) {
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
        }

        @Override
        public void onADClosed() {
            if (listener != null) {
                // The listener hears onClose first, and then the ad is released, so showing again
                // needs a new loadAd.
                listener.onClose();
            }
            try {
                releaseAd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onADOpened() {
        }

        @Override
        public void onADLeftApplication() {
        }

        @Override
        public void onADExposure() {
        }

        @Override
        public void onADClicked() {
            // Clicks are only reported; the listener is not told about them.
            if (isReport) {
                StatReporter.reportAdClick(activity, 1, 1, posId);
            }
        }
    }

    /**
     * Registered only for native video ads; every callback is empty, so video progress and video
     * errors are ignored.
     */
    final class VideoListener implements UnifiedInterstitialMediaListener {

        @Override
        public void onVideoInit() {

        }

        @Override
        public void onVideoLoading() {

        }

        @Override
        public void onVideoReady(long l) {

        }

        @Override
        public void onVideoStart() {

        }

        @Override
        public void onVideoPause() {

        }

        @Override
        public void onVideoComplete() {

        }

        @Override
        public void onVideoError(AdError adError) {

        }

        @Override
        public void onVideoPageOpen() {

        }

        @Override
        public void onVideoPageClose() {

        }
    }
}
