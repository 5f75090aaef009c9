/*
 * Loads one rewarded video through the ad SDK and either plays it as soon as it arrives (autoShow)
 * or holds it for showAd. The constructor checks the Activity, an app id in the default shared
 * preferences and the position code, then loads at once when autoShow is set. loadAd reuses a held
 * ad that has not expired; otherwise it calls loadRewardAd, which clears the ready state and
 * requests with a fresh RewardVideoListener. onRewardVideoAdLoad attaches the listeners and sets
 * rewardReady. With autoShow it plays the ad before onSuccess. Load errors go straight to the
 * listener with no retry.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AReward;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.LogUtil;
import com.calvoria.ij.util.StatReporter;

import java.util.Date;

/**
 * 激励广告
 */
public final class RewardTT extends AReward {

    private TTAdNative adNative;
    private TTRewardVideoAd rewardVideoAd;

    /**
     * True between a successful load and the first show; together with rewardVideoAd it decides
     * expiry, reuse in loadAd and showAd.
     */
    private boolean rewardReady;
    /**
     * Cleared when a request starts and set when the SDK reports the video cached.
     */
    private boolean cached;

    private String codeId = "";
    /**
     * Wall-clock millis of the last successful load, the base of the thirty-minute expiry.
     */
    private long loadTime;

    //私有化constructor,默认构造方法将无法调用
    @SuppressWarnings("unused")
    private RewardTT() {
    }

    /**
     * codeId is set before checkPrecondition because that method checks it, and isReport is set
     * before the autoShow load so the load report sees it.
     */
    public RewardTT(Activity activity, boolean autoShow, String target, ADRewardListener listener, AdConfig adConfig){
        this.slot = adConfig;
        this.activity = activity;
        this.listener = listener;
        this.autoShow=autoShow;
        this.target = target;

        codeId=adConfig.positionCode;
        checkPrecondition();
        adNative=TTAdSdk.getAdManager().createAdNative(activity.getApplicationContext());
        isReport=ADShow.isReport(activity);
        if(this.autoShow) {
            loadRewardAd();
        }
    }

    final class RewardVideoListener implements TTAdNative.RewardVideoAdListener {

        @Override
        public void onError(int code, String message) {
            LogUtil.error("ad", "adrewardTT.onADError", new Exception(code + "," + message));
            // Each load error is reported and forwarded once; no retry is scheduled.
            reportError(message);
            if (activity != null && listener != null) {
                listener.onError(new ADError(code, message));
            }
        }

        @Override
        public void onRewardVideoAdLoad(final TTRewardVideoAd ad) {
            loadTime=System.currentTimeMillis();
            rewardVideoAd=ad;

            if(isReport) {
                StatReporter.reportAdLoad(activity,2,8,codeId);
            }
            rewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                @Override
                public void onAdShow() {
                    LogUtil.debug("ad", "激励广告显示");
                }

                @Override
                public void onAdVideoBarClick() {
                    // The waiting toast shows only for download-type ads whose download is already
                    // active.
                    if(rewardVideoAd!=null && rewardVideoAd.getInteractionType()==TTAdConstant.INTERACTION_TYPE_DOWNLOAD && downloading)
                        ActivityUtil.showToast(activity,"正在努力下载，请稍候");
                    if(isReport){
                        StatReporter.reportAdClick(activity,2,8,codeId);
                    }
                }

                @Override
                public void onAdClose() {
                    //广告关闭
                    if(activity!=null && listener!=null) {
                        listener.onClose();
                    }
                }

                @Override
                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                    LogUtil.info("ad", "激励广告激励发放");
                    // Unverified rewards are logged but not passed on.
                    if(rewardVerify && activity!=null && listener!=null) {
                        listener.onReward();
                    }
                }

                @Override
                public void onVideoComplete() {
                    LogUtil.debug("ad", "激励广告播放完成");
                }

                @Override
                public void onVideoError() {
                    LogUtil.error("ad", "adrewardTT.onADError", new Exception("播放失败"));
                    if(activity!=null && listener!=null) {
                        listener.onError(new ADError(-1,"播放失败"));
                    }
                    // Playback errors are reported after the listener has been told.
                    reportError("播放失败");
                }

                @Override
                public void onSkippedVideo() {
                    LogUtil.debug("ad", "激励广告跳过");
                }
            });
            rewardVideoAd.setDownloadListener(new DownloadListener());
            // Set before onSuccess, so an immediate showAd call from the listener succeeds unless
            // the ad was auto-shown.
            rewardReady=true;
            // Auto-show plays the ad at once and logs the show, leaving no held ad for showAd.
            if(autoShow && rewardVideoAd!=null && activity!=null) {
                rewardVideoAd.showRewardVideoAd(activity);
                rewardReady=false;
                reportShow();
            }
            if(listener!=null) {
                listener.onSuccess();
            }
        }

        @Override
        public void onRewardVideoCached() {
            cached=true;
        }
    }

    final class DownloadListener implements TTAppDownloadListener {

        @Override
        public void onIdle() {
            downloading=false;
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            // Only the first active callback of a stretch shows the toast; pause, failure, finish
            // or idle clear the flag again.
            if(!downloading) {
                downloading=true;
                ActivityUtil.showToast(activity, "下载中...");
            }
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity, "下载暂停");
            downloading=false;
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity, "下载失败");
            downloading=false;
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity, "下载完成");
            downloading=false;
        }

        @Override
        public void onInstalled(String fileName, String appName) {
        }
    }

    //此广告类型过期时间为30分钟
    @Override
    public Date getExpireTimestamp() {
        // Null unless a loaded ad is still held, e.g. a load at T expires at T + 1,800,000 ms.
        if(rewardVideoAd !=null && rewardReady) {
            return new Date(loadTime + 1000 * 60 * 30);
        }else{
            return null;
        }
    }

    @Override
    public void loadAd() {
        // A missing SDK handle or a stopped Activity is reported, and the call returns without a
        // request.
        if(adNative == null || !ActivityUtil.isActivityRunning(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1,"Activity is not running"));
            }
            reportError("Activity is not running");
            return;
        }

        // A held ad is reused while more than one second remains before expiry; with autoShow it
        // plays now, and without it it stays held for showAd. An expired or absent ad triggers a
        // new request, e.g. for a load at T, a call at T + 1,799,500 fails now < T + 1,799,000 and
        // reloads.
        if(rewardReady && rewardVideoAd!=null ) {
            if (System.currentTimeMillis() < getExpireTimestamp().getTime() - 1000) {
                if(autoShow) {
                    rewardVideoAd.showRewardVideoAd(activity);
                    rewardReady=false;
                    reportShow();
                }
            } else {
                loadRewardAd();
            }
        } else {
            loadRewardAd();
        }
    }

    @Override
    public void loadAd(boolean autoShow) {
        // Stored in the field, so the choice also applies in onRewardVideoAdLoad and to later
        // loadAd calls.
        this.autoShow=autoShow;
        loadAd();
    }

    @Override
    public boolean showAd() {
        if(!ActivityUtil.isActivityRunning(activity)) {
            LogUtil.error("ad","adrewardTT.show",new Exception("Activity is not running"));
            return false;
        }
        // Both checks come before the expiry call, so getExpireTimestamp does not return null
        // here.
        if(rewardVideoAd!=null && rewardReady && System.currentTimeMillis()<getExpireTimestamp().getTime()-1000) {
            rewardVideoAd.showRewardVideoAd(activity);
            // Cleared so the held ad plays only once.
            rewardReady=false;
            if(isReport) {
                StatReporter.reportAdShow(activity,2,8,codeId);
            }
            return true;
        }else{
            return false;
        }
    }

    private void reportError(String errMsg){
        if(isReport) {
            StatReporter.reportAdEventWithData(activity,2,8,codeId, errMsg);
        }
    }

    private void reportShow(){
        if(isReport) {
            StatReporter.reportAdShow(activity,2,8,codeId);
        }
    }

    private int adCount = 1;
    /*
     *  请求广告
     */
    private void loadRewardAd(){
        // Clearing rewardReady first stops loadAd and showAd from using the previous ad while this
        // request is pending.
        rewardReady =false;
        cached=false;
        if(isReport) {
            StatReporter.reportAdEvent(activity,2,8, codeId);
        }
        //使用新创建到Listener
        adNative.loadRewardVideoAd(buildAdSlot(), new RewardVideoListener());
    }

    /**
     * 广告请求参数
     */
    private AdSlot buildAdSlot() {
        // Reward name and amount 3 are fixed for every request. The image size defaults to
        // 1080x1920 and takes the display metrics in landscape or portrait, e.g. portrait metrics
        // 1080x2340 give 1080x2340, while landscape passes the height as width.
        AdSlot.Builder builder= new AdSlot.Builder()
                .setSupportDeepLink(true) // 是否支持DeepLink
                .setAdCount(adCount)
                //奖励的名称和数量
                .setRewardName("金币")
                .setRewardAmount(3)
                .setUserID("");//用户id
        if(activity!=null) {
            int displayWidth=1080;
            int displayHeight=1920;
            // 根据手机屏幕宽高设置请求的图片宽高
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            //判定是否横竖屏
            int ori = activity.getResources().getConfiguration().orientation;
            if(ori==Configuration.ORIENTATION_LANDSCAPE){
                displayWidth=dm.heightPixels;
                displayHeight=dm.widthPixels;
                builder.setOrientation(TTAdConstant.HORIZONTAL);
            }else if(ori==Configuration.ORIENTATION_PORTRAIT){
                displayWidth=dm.widthPixels;
                displayHeight=dm.heightPixels;
                builder.setOrientation(TTAdConstant.VERTICAL);
            }
            builder.setCodeId(codeId).setImageAcceptedSize(displayWidth,displayHeight);
        }
        return builder.build();
    }

    /**
     * Runs in the constructor. A stopped Activity or a blank app id throws after telling the
     * listener, while an empty codeId only tells the listener and lets construction go on.
     */
    private void checkPrecondition(){
        if(!ActivityUtil.isActivityRunning(activity)) {
            if(listener!=null) {
                listener.onError(new ADError(-1,"Activity is not running"));
            }
            Exception e=new Exception("Activity is not running");
            LogUtil.error("ad", "adrewardTT.precondition", e);
            throw sneakyThrow(e);
        }

        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(activity);
        // Read under the key APPID1 from the default SharedPreferences of the Activity.
        String appId=preferences.getString("APPID1","");
        // A blank app id throws, with or without a listener.
        if(ActivityUtil.isBlank(appId)) {
            if(listener!=null) {
                listener.onError(new ADError(-1,"网盟AppId空"));
            }
            throw sneakyThrow(new Exception("网盟AppId空"));
        }
        if(codeId ==null || codeId.length()==0) {
            LogUtil.info("ad","激励广告ID空");
            if(listener!=null) {
                listener.onError(new ADError(-1,"激励广告ID空"));
            }
        }
    }

    // 不声明受检异常而直接抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the given throwable is rethrown as it is, and callers
        // need no throws clause.
        throw (T) thrown;
    }

    /**
     * Shared by DownloadListener and the click handler; true while a download reports progress.
     */
    private boolean downloading =false;
}
