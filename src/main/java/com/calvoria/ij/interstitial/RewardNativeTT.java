/*
 * Loads one rewarded video through the ad SDK for a running Activity and shows it, retrying failed
 * loads on a timer before giving up. loadAd resets state and sends a request with a fresh
 * RewardVideoListener. A failure before any success posts retryTask, which requests again, and the
 * third failure goes to the listener. A successful load stores the ad, attaches the interaction
 * and download listeners, sets adLoaded and calls onSuccess; after that, showAd may play the ad
 * once within thirty minutes. DownloadListener and the click handler share the downloading flag.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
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
import com.calvoria.ij.h.ao.ARewardNative;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.LogUtil;
import com.calvoria.ij.util.StatReporter;

import java.util.Date;

/**
 * 激励广告
 */
public final class RewardNativeTT extends ARewardNative {

    /**
     * Created once in the constructor from the application context and reused for every load and
     * retry.
     */
    private TTAdNative adNative;
    /**
     * Latest ad delivered to onRewardVideoAdLoad; a new load replaces it, and showAd only plays it
     * while adLoaded holds.
     */
    private TTRewardVideoAd rewardVideoAd;

    /**
     * Set only in onRewardVideoAdLoad and cleared at the start of every loadAd and by a show. It
     * decides whether a load error goes to the listener or schedules a retry.
     */
    private boolean adLoaded;

    private String codeId = "";
    /**
     * Wall-clock millis of the last successful load, the base of the thirty-minute expiry.
     */
    private long loadTime;

    //重试加载计数
    private int loadCount = 1;
    /**
     * Built with no Looper argument, so it posts retryTask to the thread that constructed this
     * object, and that thread must have a Looper.
     */
    private Handler handler = new Handler();
    /**
     * Milliseconds between a failed load and its retry, so three failed attempts span about 40
     * seconds of waiting.
     */
    private long retryDelay = 20000;

    //私有化constructor,默认构造方法将无法调用
    @SuppressWarnings("unused")
    private RewardNativeTT() {
    }

    /**
     * Throws from checkActivity, after telling the listener, when the Activity is not running; the
     * SDK handle is only created once that check passes.
     */
    public RewardNativeTT(Activity activity, String target, ADRewardListener listener, AdConfig adConfig){
        this.slot = adConfig;
        this.activity = activity;
        this.listener = listener;
        this.target = target;

        this.checkActivity();
        isReport=ADShow.isReport(activity);
        codeId=adConfig.positionCode;
        adNative=TTAdSdk.getAdManager().createAdNative(activity.getApplicationContext());
    }


    final class RewardVideoListener implements TTAdNative.RewardVideoAdListener {


        @Override
        public void onError(int code, String message) {
            if(isReport) {
                StatReporter.reportAdEventWithData(activity, 2,8, codeId, message);
            }
            // A load error that comes after a success goes straight to the listener with no retry.
            if ( adLoaded ) {
                LogUtil.error("ad", "adrewardnativeTT.onADError", new Exception(code + "," + message));
                if (listener != null) {
                    listener.onError(new ADError(code, message));
                }
            } else {
                //这里用handler.postDelayed延迟重试
                if(loadCount<3) {
                    // loadCount starts at 1 and retryTask raises it before each retry, so errors
                    // at counts 1 and 2 schedule retries and the error at count 3 reaches the
                    // listener: three requests in all.
                    LogUtil.debug("ad", "adrewardnativeTT.onADError:" + code + "," + message);
                    // Removing first keeps at most one retry pending when errors arrive close
                    // together.
                    handler.removeCallbacks(retryTask);
                    handler.postDelayed(retryTask, retryDelay);
                } else {
                    LogUtil.error("ad", "adrewardnativeTT.onADError", new Exception(code + "," + message));
                    handler.removeCallbacks(retryTask);
                    if (listener != null) {
                        listener.onError(new ADError(code, message));
                    }
                }
            }
        }

        @Override
        public void onRewardVideoAdLoad(final TTRewardVideoAd ad) {
            rewardVideoAd=ad;
            // A success cancels any retry still pending from an earlier failure.
            handler.removeCallbacks(retryTask);
            loadTime=System.currentTimeMillis();

            if(isReport) {
                StatReporter.reportAdLoad(activity, 2,8, codeId);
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
                    // The reward is only passed on when the SDK verifies it.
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
                }

                @Override
                public void onSkippedVideo() {
                    LogUtil.debug("ad", "激励广告跳过");
                }
            });
            // Each new ad starts with no download in progress.
            downloading=false;
            rewardVideoAd.setDownloadListener(new DownloadListener());
            adLoaded=true;
            // onSuccess runs after adLoaded is set, so the listener can call showAd from inside
            // it.
            if(listener!=null) {
                listener.onSuccess();
            }
        }

        @Override
        public void onRewardVideoCached() {
        }
    }

    final class DownloadListener implements TTAppDownloadListener {

        @Override
        public void onIdle() {
            downloading=false;
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            // Only the first active callback of a stretch shows the toast; later progress
            // callbacks stay silent until pause, failure, finish or idle clears the flag.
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

    private Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            try {
                // checkActivity throws when the Activity has stopped running; the catch below
                // turns that into a log line, and no further retry is posted.
                checkActivity();
                // Without a position code the retry ends with no request and without telling the
                // listener.
                if(!ActivityUtil.isBlank(codeId)){
                    // Counted before the request, so the error handler of this attempt sees the
                    // new count.
                    loadCount++;
                    LogUtil.info("ad","rewardLoadCount:"+loadCount);
                    if(isReport) {
                        StatReporter.reportAdEvent(activity, 2,8, codeId);
                    }
                    //使用新创建到Listener
                    adNative.loadRewardVideoAd(buildAdSlot(), new RewardVideoListener());
                } else {
                    LogUtil.info("ad","no invalid posid");
                }
            } catch (Exception e) {
                e.printStackTrace();
                //activity非法或加载异常
                LogUtil.info("ad","no invalid activiy");
            }
        }
    };

    //此广告类型过期时间为30分钟
    @Override
    public Date getExpireTimestamp() {
        if(adLoaded) {
            // 1000 * 60 * 30 = 1,800,000 ms, so a load at time T expires at T + 1,800,000; null
            // while nothing is loaded.
            return new Date(loadTime + 1000 * 60 * 30);
        }else{
            return null;
        }
    }

    @Override
    public void loadAd() {
        // Unlike the constructor, this check reports through the listener and returns instead of
        // throwing.
        if(!ActivityUtil.isActivityRunning(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1,"Activity is not running"));
            }
            return;
        }

        // Resetting the counter gives each loadAd call a fresh budget of three attempts and drops
        // a retry left over from an earlier call.
        adLoaded =false;
        loadCount =1;
        handler.removeCallbacks(retryTask);

        if(isReport) {
            StatReporter.reportAdEvent(activity,2,8,codeId);
        }

        //使用新创建到Listener
        adNative.loadRewardVideoAd(buildAdSlot(), new RewardVideoListener());
    }

    @Override
    public boolean showAd() {
        if(!ActivityUtil.isActivityRunning(activity)) {
            LogUtil.error("ad","adrewardnativeTT.show",new Exception("Activity is not running"));
            return false;
        }
        // adLoaded is tested first, so getExpireTimestamp is not null here; the ad must be shown
        // at least one second before expiry, e.g. a load at T plays only while now < T +
        // 1,799,000.
        if(adLoaded && rewardVideoAd!=null && System.currentTimeMillis()<getExpireTimestamp().getTime()-1000) {
            rewardVideoAd.showRewardVideoAd(activity);
            // Clearing the flag makes the ad playable once; the next show needs a new loadAd.
            adLoaded=false;
            if(isReport) {
                StatReporter.reportAdShow(activity,2,8,codeId);
            }
            return true;
        }else{
            return false;
        }
    }

    /**
     * Number of ads asked for per request, fixed at one.
     */
    private int adCount =1;
    /**
     * 广告请求参数
     */
    private AdSlot buildAdSlot() {
        // Orientation, user id, code id and image size are only set when an Activity exists.
        AdSlot.Builder builder= new AdSlot.Builder()
                .setSupportDeepLink(true) // 是否支持DeepLink
                .setAdCount(adCount)
                ;
        if(activity!=null) {
            int displayWidth;
            int displayHeight;
            // 根据手机屏幕宽高设置请求的图片宽高
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            //判定是否横竖屏
            int ori = activity.getResources().getConfiguration().orientation;
            // Landscape passes the metrics' height as width and width as height with horizontal
            // orientation, and portrait passes them as read with vertical orientation, e.g.
            // metrics 1080x2340 give 1080x2340. Any other orientation falls back to 1080x1920 and
            // sets no orientation.
            if(ori==Configuration.ORIENTATION_LANDSCAPE){
                displayWidth=dm.heightPixels;
                displayHeight=dm.widthPixels;
                builder.setOrientation(TTAdConstant.HORIZONTAL);
            }else if(ori==Configuration.ORIENTATION_PORTRAIT){
                displayWidth=dm.widthPixels;
                displayHeight=dm.heightPixels;
                builder.setOrientation(TTAdConstant.VERTICAL);
            }else{
                displayWidth=1080;
                displayHeight=1920;
            }
            builder.setUserID("");//用户id
            builder.setCodeId(codeId).setImageAcceptedSize(displayWidth,displayHeight);
        }
        return builder.build();
    }

    /**
     * sneakyThrow lets a checked Exception leave this method without a throws clause, so the
     * constructor fails, while the catch in retryTask absorbs it.
     */
    private void checkActivity(){
        if(!ActivityUtil.isActivityRunning(activity)) {
            if(listener!=null) {
                listener.onError(new ADError(-1,"Activity is not running"));
            }
            Exception e=new Exception("Activity is not running");
            LogUtil.error("ad", "adrewardnativeTT.precondition", e);
            throw sneakyThrow(e);
        }
    }

    // 不声明受检异常而直接抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Shared by DownloadListener and the click handler; true while a download reports progress.
     */
    private boolean downloading =false;
}
