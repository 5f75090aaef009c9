/*
 * Loads and shows a reward video through the RewardVideoAD SDK, trying in turn each ad ID from the
 * slot's dash-separated position code. loadAd resets state and starts with the first ID. The inner
 * callback moves to the next ID on each load failure and, once the list is used up, posts
 * retryLoader on the handler after retryDelay, which reloads from the first ID. loadCount is
 * shared by loadAd, the callback and retryLoader, and caps the rounds. With IDs "a-b", each round
 * loads a then b, three rounds run, and the third failure of b goes to the listener.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ARewardNative;
import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.LogUtil;
import com.calvoria.ij.util.StatReporter;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class GdtRewardNative extends ARewardNative {
  private GdtRewardNative() {
  }

  /**
   * The listener gets onError before the exception is thrown, so a caller that catches it still
   * sees the callback; isReport is only read from ADShow when the activity is running.
   */
  public GdtRewardNative(Activity act, String target, ADRewardListener listener, AdConfig adDetail) {
    this.slot = adDetail;
    this.activity = act;
    this.listener = listener;
    this.target = target;
    if (!ActivityUtil.isRunning(this.activity)) {
      ADError err = new ADError(-1, "Activity is not running");
      if (this.listener != null) {
        listener.onError(err);
      }
      Exception e = new Exception("Activity is not running");
      LogUtil.error("ad", "adrewardnative.precondition", e);
      // sneakyThrow never returns; the throw keyword only satisfies the compiler, and the checked
      // Exception escapes without a throws clause.
      throw sneakyThrow(e);
    } else {
      this.isReport = ADShow.isReport(act);
    }
  }

  private void checkActivity() {
    if (!ActivityUtil.isRunning(this.activity)) {
      ADError err = new ADError(-1, "Activity is not running");
      if (this.listener != null) {
        listener.onError(err);
      }
      Exception e = new Exception("Activity is not running");
      LogUtil.error("ad", "adrewardnative.precondition", e);
      throw sneakyThrow(e);
    }
  }

  /**
   * 激励视频广告
   */
  private RewardVideoAD rewardAd;

  /**
   * An empty string marks that no ID is left to try; loadAdIds and selectNextId both use it as the
   * end marker.
   */
  private String currentAdId = "";
  // where currentAdId stands in adIds: an ID listed twice is tried at each of its places
  private int currentIndex;

  /**
   * Null when the position code is empty.
   */
  private List<String> adIds;

  /**
   * Set by onADLoad and cleared by loadAd and each next-ID load; onError uses it to tell a load
   * failure, which is retried, from a failure after loading, which goes straight to the listener.
   */
  private boolean adLoaded;

  /**
   * Counts load rounds: 1 from loadAd, plus one for each retryLoader run.
   */
  private int loadCount = 1;
  private Handler handler = new Handler();
  /**
   * 20 seconds between rounds.
   */
  private long retryDelay = 20 * 1000L;
  private long lastLoadTime;

  /**
   * Moves to the ID after the current one, or clears it once the last is passed. With "a-b-c", "a"
   * gives "b" and "c" gives "".
   */
  private void selectNextId() {
    if (!TextUtils.isEmpty(currentAdId) && adIds != null) {
      int index = currentIndex;
      // The bound size - 1 keeps ++currentIndex in range: with three IDs, indexes 0 and 1 advance
      // and index 2 clears.
      if (index >= 0 && index < adIds.size() - 1) {
        currentAdId = adIds.get(++currentIndex);
      } else {
        currentAdId = "";
      }
    } else {
      currentAdId = "";
    }
  }

  private void loadAdIds() {
    currentAdId = "";
    currentIndex = 0;
    String ids = this.slot.positionCode;
    if (!TextUtils.isEmpty(ids)) {
      // split drops trailing empty pieces but keeps inner ones, so "a--b" yields an ID of "",
      // which ends the walk at that point as if the list were over.
      adIds = new ArrayList<>(Arrays.asList(ids.split("-")));
      currentAdId = adIds.get(0);
    } else {
      adIds = null;
      // Only logged; currentAdId stays "" and loadAd still builds and loads an ad object with it.
      Exception e = new Exception(1 + "->" + 8 + "-> " + "null");
      LogUtil.error("ad", "激励视频广告ID空", e);
    }
  }

  @Override
  public void loadAd() {
    // Cancels a scheduled retry so it cannot run on top of this fresh load.
    handler.removeCallbacks(retryLoader);
    if (!ActivityUtil.isRunning(this.activity)) {
      ADError err = new ADError(-1, "Activity is not running");
      if (this.listener != null) {
        listener.onError(err);
      }
      return;
    }
    adLoaded = false;
    loadCount = 1;
    handler.removeCallbacks(retryLoader);
    loadAdIds();
    // Each load gets a new ad object and callback; the app ID comes from the slot or, if blank,
    // from ADShow.
    rewardAd = new RewardVideoAD(this.activity, resolveAppId(), currentAdId, new GdtRewardCallback());
    if (isReport) {
      StatReporter.reportAdEvent(activity, 1, 8, currentAdId);
    }
    rewardAd.loadAD();
  }

  @Override
  public boolean showAd() {
    if (!ActivityUtil.isRunning(this.activity)) {
      Exception e = new Exception("Activity is not running");
      LogUtil.error("ad", "adrewardnative.show", e);
      return false;
    }
    // The expiry check compares against elapsedRealtime, the same clock the SDK timestamp is
    // compared with here, and the 1000 ms margin treats an ad within a second of expiry as
    // expired.
    if (adLoaded && rewardAd != null) {
      // 只展示未展示过且未过期的广告
      if (!rewardAd.hasShown() && SystemClock.elapsedRealtime() < (rewardAd
        .getExpireTimestamp() - 1000)) {
        rewardAd.showAD();
        if (isReport) {
          StatReporter.reportAdShow(activity, 1, 8, currentAdId);
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public Date getExpireTimestamp() {
    if (adLoaded && rewardAd != null) {
      // Moves the SDK expiry from the elapsedRealtime base to wall-clock time: with expiry
      // 5,000,000 and elapsedRealtime 4,000,000, the result is now plus 1,000,000 ms.
      return new Date(System.currentTimeMillis() + rewardAd.getExpireTimestamp() - SystemClock
        .elapsedRealtime());
    }
    return null;
  }

  /**
   * One instance serves each RewardVideoAD created, and it reads and replaces the outer fields.
   */
  final class GdtRewardCallback implements RewardVideoADListener {
    @Override
    public void onVideoCached() {
    }

    @Override
    public void onADLoad() {
      adLoaded = true;
      // A pending retry is dropped once any load succeeds.
      handler.removeCallbacks(retryLoader);
      if (isReport) {
        StatReporter.reportAdLoad(activity, 1, 8, currentAdId);
      }
      if(listener != null){
        listener.onSuccess();
      }
    }

    @Override
    public void onADShow() {
      LogUtil.debug("ad", "激励广告显示");
    }

    @Override
    public void onADExpose() {
      LogUtil.debug("ad", "激励广告曝光");
    }

    @Override
    public void onReward() {
      LogUtil.info("ad", "激励广告激励发放");
      if(listener != null){
        listener.onReward();
      }
    }

    @Override
    public void onADClose() {
      if(listener != null){
        listener.onClose();
      }
    }

    @Override
    public void onVideoComplete() {
      LogUtil.debug("ad", "激励广告播放完成");
    }

    @Override
    public void onADClick() {
      if (isReport) {
        StatReporter.reportAdClick(activity, 1, 8, currentAdId);
      }
    }

    @Override
    public void onError(AdError adError) {
      if (isReport) {
        StatReporter.reportAdEventWithData(activity, 1, 8, currentAdId, adError.getErrorMsg());
      }
      // Errors after a successful load skip the retry logic.
      if (adLoaded) {
        Throwable e = adError == null ? new Exception("曝光错误") : new Exception(adError
          .getErrorCode() + "," + adError.getErrorMsg());
        LogUtil.error("ad", "adrewardnative.onADError", e);
        if(listener != null){
          listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
        }
      } else {
        // Rounds 1 and 2 may still walk the list or schedule another round; in round 3 an error is
        // reported.
        if (loadCount < 3) {
          selectNextId();
          // A non-empty next ID is loaded at once, without waiting for retryDelay.
          if (!TextUtils.isEmpty(currentAdId)) {
            adLoaded = false;
            handler.removeCallbacks(retryLoader);
            Throwable e = new Exception(adError.getErrorCode() + "," + adError.getErrorMsg() + " next:" + currentAdId);
            LogUtil.error("ad", "adrewardnative.onADError", e);
            rewardAd = new RewardVideoAD(activity, resolveAppId(), currentAdId, new GdtRewardCallback());
            if (isReport) {
              StatReporter.reportAdEvent(activity, 1, 8, currentAdId);
            }
            rewardAd.loadAD();
            return;
          } else {
            handler.removeCallbacks(retryLoader);
            // The list is used up for this round, so the next round starts after retryDelay.
            handler.postDelayed(retryLoader, retryDelay);
            if (adIds != null && adIds.size() > 0) {
              // Reset to the first ID, which the retry loads, so the next failure walks the list
              // again from the second.
              currentIndex = 0;
              currentAdId = adIds.get(0);
              rewardAd = new RewardVideoAD(activity, resolveAppId(), currentAdId, new GdtRewardCallback());
            }
          }
        } else {
          // Third round failed, so retries stop and the listener is told.
          Throwable e = new Exception(adError.getErrorCode() + "," + adError.getErrorMsg());
          LogUtil.error("ad", "adrewardnative.onADError", e);
          handler.removeCallbacks(retryLoader);
          if(listener != null){
            listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
          }
        }
      }
    }
  }

  private int requestType = -1;

  /**
   * Reloads the ad object of the current ID and counts one attempt. If the activity has stopped,
   * it only logs: there is no listener call and no further retry.
   */
  private Runnable retryLoader = new Runnable() {
    @Override
    public void run() {
      if (ActivityUtil.isRunning(activity)) {
        // 这里要处理空指针！
        // 增加判断：rewardAd为空的情况
        if (rewardAd != null) {
          // Reaching 3 here makes the next load failure final in onError.
          loadCount++;
          LogUtil.info("ad", "rewardLoadCount:" + loadCount);
          if (isReport) {
            StatReporter.reportAdEvent(activity, 1, 8, currentAdId);
          }

          rewardAd.loadAD();
        } else {
          return;
        }
      } else {
        LogUtil.info("ad","no invalid activiy");
      }
    }
  };

  /**
   * A blank appId in the slot falls back to the value ADShow gives for this target.
   */
  private String resolveAppId() {
    if (ActivityUtil.isBlank(this.slot.appId)) {
     return  ADShow.getInstance().getAppId(activity, 8, target, 1);
    }else{
      return this.slot.appId;
    }
  }

  // 不声明受检异常而直接抛出
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as an unchecked type at the call site, so the cast and throw pass the compiler
    // while the real object stays the checked Exception.
    throw (T) thrown;
  }
}
