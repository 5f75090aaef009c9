/*
 * Loads and shows a full-screen video through the TTAdNative SDK for the single code ID in the
 * slot's position code, and passes its events to an ADRewardListener. loadAd resets loadCount and
 * requests an ad built by buildAdSlot. AdLoadCallback keeps the loaded ad, marks it ready and
 * attaches interaction and download listeners; on failure it posts retryLoader after retryDelay
 * until loadCount reaches 3, then reports the error. showAd uses the ready ad once, and
 * getExpireTimestamp gives a fixed 30 minutes after loading. The downloading flag, set by the
 * download callbacks and read by the click handler, decides whether a repeat click shows a toast.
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
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ARewardNative;
import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.LogUtil;
import com.calvoria.ij.util.StatReporter;

import java.util.Date;

public final class TtRewardNative extends ARewardNative{
  private TtRewardNative(){}

  public TtRewardNative(Activity act,String target,ADRewardListener listener,AdConfig adDetail){
    this.slot = adDetail;
    this.activity = act;
    this.listener = listener;
    this.target = target;
    // Throws, after notifying the listener, before the SDK object is created, so no instance
    // exists for a stopped activity.
    checkActivity();
    this.isReport = ADShow.isReport(act);
    codeId = adDetail.positionCode;
    this.orientation = this.slot.direction;
    // The SDK loader is built from the application context.
    adNative = TTAdSdk.getAdManager().createAdNative(act.getApplicationContext());
  }

  private void checkActivity() {
    if (!ActivityUtil.isRunning(this.activity)) {
      ADError err = new ADError(-1, "Activity is not running");
      if(this.listener != null){
        listener.onError(err);
      }
      Exception e = new Exception("Activity is not running");
      LogUtil.error("ad", "adrewardnativeTT.precondition", e);
      throw sneakyThrow(e);
    }
  }

  private TTAdNative adNative;
  private TTFullScreenVideoAd fullScreenAd;
  private String codeId = "";
  /**
   * Set on load and cleared by showAd and loadAd, so each loaded ad is shown at most once.
   */
  private boolean adReady;
  /**
   * 1 for the loadAd call, plus one for each retryLoader run.
   */
  private int loadCount = 1;
  private Handler handler = new Handler();
  private long retryDelay = 20 * 1000L;
  /**
   * Number of ads requested per load.
   */
  private int adCount = 1;
  // the ad orientation:  1: portrait, 0: landscape
  private int orientation = -1;
  /**
   * Wall-clock time of the last successful load; the base for getExpireTimestamp.
   */
  private long loadTime;

  /** 是否正在下载中*/
  private boolean downloading = false;

  @Override
  public Date getExpireTimestamp() {
    if(adReady){
      // 1000 * 60 * 30 = 1,800,000 ms, so the ad counts as valid for 30 minutes from loadTime.
      return new Date(loadTime + 1000L * 60 * 30);
    }
    return null;
  }

  private Runnable retryLoader = new Runnable() {
    @Override
    public void run() {
      try {
        // For a stopped activity this calls listener.onError and throws; the catch below turns
        // that into a log, and no further retry is posted.
        checkActivity();
        // With a blank code ID nothing is requested, so no callback comes and the retries end
        // here.
        if (!ActivityUtil.isBlank(codeId)) {
          loadCount++;
          LogUtil.info("ad", "nativeLoadCount:" + loadCount);
          if (isReport) {
              StatReporter.reportAdEvent(activity, 2, 4, codeId);
          }
          adNative.loadFullScreenVideoAd(buildAdSlot(),new AdLoadCallback());
        } else {
          LogUtil.info("ad","no invalid posid");
        }
      }catch (Exception e){
        e.printStackTrace();
        LogUtil.info("ad","no invalid activiy");
      }
    }
  };

  @Override
  public void loadAd() {
    if (!ActivityUtil.isRunning(this.activity)) {
      ADError err = new ADError(-1, "Activity is not running");
      if(listener != null){
        listener.onError(err);
      }
      return;
    }
    adReady = false;
    loadCount = 1;
    // Drops a scheduled retry so it cannot overlap this load.
    handler.removeCallbacks(retryLoader);
    if (isReport) {
      StatReporter.reportAdEvent(activity, 2, 4, codeId);
    }
    adNative.loadFullScreenVideoAd(buildAdSlot(),new AdLoadCallback());
  }

  @Override
  public boolean showAd() {
    if (!ActivityUtil.isRunning(this.activity)) {
      Exception e = new Exception("Activity is not running");
      LogUtil.error("ad", "adrewardnativeTT.show", e);
      return false;
    }
    if(adReady && fullScreenAd != null){
      fullScreenAd.showFullScreenVideoAd(activity);
      // Cleared right after showing, so a second showAd returns false until another load succeeds.
      adReady = false;
      if(isReport){
        StatReporter.reportAdShow(activity,2,4,codeId);
      }
      return true;
    }
    return false;
  }

  /**
   * The device orientation sets size and direction first; the slot's direction, if 1 or 0, then
   * overrides both. With direction 0 the request is always 1920x1080 horizontal, whatever the
   * screen.
   */
  private AdSlot buildAdSlot() {
    AdSlot.Builder builder = new AdSlot.Builder()
            .setSupportDeepLink(true)

            //设置传入期望的数量
            .setAdCount(adCount);
    if (activity != null) {
      //获取屏幕宽高
      DisplayMetrics dm = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
      // These defaults stay when the configuration is neither landscape nor portrait and the slot
      // direction is unset.
      int imageWidth = 1080;
      int imageHeight = 1920;
      int currentOrientation = activity.getResources().getConfiguration().orientation;
      // 广告方向：1 竖屏，2 横屏
      if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
        imageWidth = dm.heightPixels;
        imageHeight = dm.widthPixels;
        builder.setOrientation(TTAdConstant.HORIZONTAL);
      } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
        imageWidth = dm.widthPixels;
        imageHeight = dm.heightPixels;
        builder.setOrientation(TTAdConstant.VERTICAL);
      }
      if (orientation == 1) {
        imageWidth = 1080;
        imageHeight = 1920;
        builder.setOrientation(TTAdConstant.VERTICAL);
      } else if (orientation == 0) {
        imageWidth = 1920;
        imageHeight = 1080;
        builder.setOrientation(TTAdConstant.HORIZONTAL);
      }
      builder.setCodeId(codeId).setImageAcceptedSize(imageWidth, imageHeight);

    }
    return builder.build();
  }

  final class AdLoadCallback implements TTAdNative.FullScreenVideoAdListener {
    @Override
    public void onError(int code, String message) {
      // Cleared before posting so at most one retry is pending.
      handler.removeCallbacks(retryLoader);
      if (isReport) {
        StatReporter.reportAdEventWithData(activity, 2, 4, codeId, message);
      }
      // Load failures come with loadCount 1, 2 and 3 in turn, so three loads run before the error
      // reaches the listener.
      if(loadCount < 3){
        handler.postDelayed(retryLoader, retryDelay);
      }else{
        Throwable e;
        String tag;
        // Both branches build the same message; only the log tag depends on the code.
        if (code == 20001) {
          e = new Exception(code + "," + message);
          tag = "adrewardnativeTT.onNoAD";
        } else {
          e = new Exception(code + "," + message);
          tag = "adrewardnativeTT.onADError";
        }
        LogUtil.error("ad", tag, e);
        if(listener != null){
          listener.onError(new ADError(code,message));
        }
      }
    }

    @Override
    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullscreenVideoAd) {
      fullScreenAd = ttFullscreenVideoAd;
      adReady = true;
      handler.removeCallbacks(retryLoader);
      // Recorded before the listener call so getExpireTimestamp is valid inside onSuccess.
      loadTime = System.currentTimeMillis();
      if (isReport) {
        StatReporter.reportAdLoad(activity, 2, 4, codeId);
      }
      if(listener != null && activity != null){
        listener.onSuccess();
      }
      // A new interaction listener is attached to each loaded ad; it reads the shared fields of
      // this object.
      fullScreenAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

        @Override
        public void onAdShow() {

        }

        @Override
        public void onAdVideoBarClick() {
          LogUtil.info("ad","广告点击");
          if (fullScreenAd != null) {
            //下载类广告建议对下载状态进行判断多次点击下载类广告无效果
            if (fullScreenAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
              // The toast shows only while a download started by an earlier click is active.
              if (downloading) {
                ActivityUtil.showToast(activity, "正在努力下载，请稍候");
              }
            }
          }
          if (isReport) {
            StatReporter.reportAdClick(activity, 2, 4, codeId);
          }
        }

        @Override
        public void onAdClose() {
          //广告关闭
          if(activity != null && listener != null){
            listener.onClose();
          }
        }

        @Override
        public void onVideoComplete() {
          LogUtil.info("ad","视频广告激励发放");
          // Completing the video grants the reward.
          if(activity != null && listener != null){
            listener.onReward();
          }
        }
        @Override
        public void onSkippedVideo() {
          LogUtil.info("ad","视频广告激励发放");
          // Skipping the video also calls onReward, the same as completion.
          if(activity != null && listener != null){
            listener.onReward();
          }
        }
      });
      fullScreenAd.setDownloadListener(new DownloadCallback());
    }

    @Override
    public void onFullScreenVideoCached() {

    }
  }
  /**
   * Keeps the downloading flag and shows a toast for each download state.
   */
  final class DownloadCallback implements TTAppDownloadListener {
    private DownloadCallback() {}

    @Override
    public void onDownloadActive(long total, long current, String fileName, String appName) {
      // The flag makes the "downloading" toast appear once per download, not on every progress
      // update.
      if (!downloading) {
        downloading = true;
        //显示下载信息
        ActivityUtil.showToast(activity, "下载中...");
      }
    }
    @Override
    public void onDownloadFailed(long total, long current, String fileName, String appName) {
      //显示下载失败
      ActivityUtil.showToast(activity, "下载失败");
      // Clearing the flag lets a later click start a new download without the toast.
      downloading = false;
    }
    @Override
    public void onDownloadPaused(long total, long current, String fileName, String appName) {
      //显示下载暂停
      ActivityUtil.showToast(activity, "下载暂停");
      downloading = false;
    }
    @Override
    public void onDownloadFinished(long total, String fileName, String appName) {
      ActivityUtil.showToast(activity, "下载完成");
      // A finished download clears the flag like a failure or pause.
      downloading = false;
    }
    @Override
    public void onInstalled(String fileName, String appName) {
    }
    @Override
    public void onIdle() {
      // The idle state also counts as not downloading.
      downloading = false;
    }
  }

  // 不声明受检异常而直接抛出
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The same unchecked rethrow as in the other reward class: T is inferred at the call site and
    // the checked Exception passes through without a throws clause.
    throw (T) thrown;
  }
}
