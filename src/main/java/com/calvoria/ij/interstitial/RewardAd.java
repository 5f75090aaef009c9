/*
 * Loads and shows a rewarded video through RewardVideoAD, falling back across several position
 * codes. parseIds splits the slot's positionCode on "-". loadVideo requests the current code. When
 * a request fails, RewardVideoCallback.onError moves to the next code and loads again, until the
 * list runs out and the listener gets the error. With autoShow the video plays as soon as it
 * loads; otherwise showAd plays it later, provided it is loaded, not yet shown and more than a
 * second from expiry. Each loadAd starts again from the first code, unless a still-valid unshown
 * ad can be reused.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;

import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AReward;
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

public final class RewardAd extends AReward {
    /**
     * Set by onADLoad and cleared by loadVideo; every path that plays the video requires it.
     */
    private boolean adLoaded;
    // Position codes from the slot, tried one after another when loading fails
    private List<String> idList;
    private RewardVideoAD rewardVideoAD;
    /**
     * Set when the SDK reports the video cached; cleared with each new request.
     */
    private boolean videoCached;
    private String currentId = "";
    // Where currentId stands in idList: a code listed twice is tried at each of its places
    private int currentIndex;

    private RewardAd() {
    }

    public RewardAd(Activity activity, boolean autoShow, String target, ADRewardListener listener, AdConfig slot) {
        try {
            this.slot = slot;
            this.activity = activity;
            this.listener = listener;
            this.autoShow = autoShow;
            this.target = target;
            // If the activity isn't running, the listener is told and the exception is thrown on
            // through sneakyThrow, so no object is returned.
            if (!ActivityUtil.isActivityRunning(this.activity)) {
                if (this.listener != null) {
                    this.listener.onError(new ADError(-1, "Activity is not running"));
                }

                Exception e = new Exception("Activity is not running");
                LogUtil.error("ad", "adreward.precondition", e);
                throw e;
            }

            String positionCode = this.slot.positionCode;
            // An empty code only reaches the listener as an error; construction still goes on.
            if (positionCode == null || positionCode.length() == 0) {
                LogUtil.info("ad", "激励广告ID空");
                if (this.listener != null) {
                    this.listener.onError(new ADError(-1, "激励广告ID空"));
                }
            }

            this.isReport = ADShow.isReport(activity);
            // Only with autoShow does loading start from the constructor; otherwise the caller
            // must call loadAd.
            if (this.autoShow) {
                this.parseIds();
                this.loadVideo();
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private void loadVideo() {
        // A new SDK object per request, bound to currentId; the app id falls back to ADShow's when
        // the slot has none.
        this.rewardVideoAD = new RewardVideoAD(this.activity, ActivityUtil.isEmpty(this.slot.appId) ? ADShow.getInstance().getAppId(this.activity, 8, this.target, 1) : this.slot.appId, this.currentId, new RewardAd.RewardVideoCallback());
        // Cleared before the request so showAd and loadAd cannot reuse the previous ad while this
        // one is pending.
        this.adLoaded = false;
        this.videoCached = false;
        if (this.isReport) {
            StatReporter.reportAdEvent(this.activity, 1, 8, this.currentId);
        }

        this.rewardVideoAD.loadAD();
    }

    private void reportFailure(String error) {
        if (this.isReport) {
            StatReporter.reportAdEventWithData(this.activity, 1, 8, this.currentId, error);
        }

    }

    private void reportRequest() {
        if (this.isReport) {
            StatReporter.reportAdEvent(this.activity, 1, 8, this.currentId);
        }

    }

    private void reportShown() {
        if (this.isReport) {
            StatReporter.reportAdShow(this.activity, 1, 8, this.currentId);
        }

    }

    private void checkActivity() {
        boolean canCl = false;

        try {
            if (ActivityUtil.isActivityRunning(this.activity)) {
                canCl = true;
            }

            if (!canCl) {
                if (this.listener != null) {
                    this.listener.onError(new ADError(-1, "Activity is not running"));
                }

                Exception e = new Exception("Activity is not running");
                LogUtil.error("ad", "adreward.precondition", e);
                throw e;
            } else {
                String positionCode = this.slot.positionCode;
                if (positionCode == null || positionCode.length() == 0) {
                    LogUtil.info("ad", "激励广告ID空");
                    if (this.listener != null) {
                        this.listener.onError(new ADError(-1, "激励广告ID空"));
                    }
                }

            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Returns the code after currentId, or "" when currentId is empty, is the last code, or there
     * is no list. For "a-b-c" with current "b" this gives "c", and with current "c" it gives "". A
     * repeated code is counted at its place, so "a-b-a" gives "b", "a", then "".
     */
    private String nextId() {
        String nextId = "";
        if (!TextUtils.isEmpty(this.currentId) && this.idList != null) {
            int index = this.currentIndex;
            // index < size - 1 keeps index + 1 inside the list; with three codes only index 0 or 1
            // yields a next code.
            if (index >= 0 && index < this.idList.size() - 1) {
                nextId = this.idList.get(index + 1);
            }
        }

        return nextId;
    }

    private void parseIds() {
        this.currentId = "";
        this.currentIndex = 0;
        String positionCode = this.slot.positionCode;
        if (!TextUtils.isEmpty(positionCode)) {
            // Splitting "a-b" gives [a, b]; a code with no "-" gives a one-element list, so a
            // failure goes straight to the listener.
            this.idList = new ArrayList<>(Arrays.asList(positionCode.split("-")));
            this.currentId = this.idList.get(0);
        } else {
            this.idList = null;
            LogUtil.error("ad", "激励视频广告ID空", new Exception("1->8-> null"));
        }
    }

    private String resolveAppId() {
        if (ActivityUtil.isEmpty(this.slot.appId)) {
            return ADShow.getInstance().getAppId(this.activity, 8, this.target, 1);
        }
        return this.slot.appId;
    }

    @Override
    public final Date getExpireTimestamp() {
        // The SDK's expiry is on the elapsedRealtime clock, so the remaining time is added to now;
        // with elapsed 100 000 and expiry 400 000, the result is now plus 300 000 ms.
        return this.rewardVideoAD != null && this.adLoaded ? new Date(System.currentTimeMillis() + this.rewardVideoAD.getExpireTimestamp() - SystemClock.elapsedRealtime()) : null;
    }

    @Override
    public final void loadAd() {
        this.loadAd(this.autoShow);
    }

    @Override
    public final void loadAd(boolean autoShow) {
        this.autoShow = autoShow;
        if (!ActivityUtil.isActivityRunning(this.activity)) {
            this.reportFailure("Activity is not running");
            if (this.listener != null) {
                this.listener.onError(new ADError(-1, "Activity is not running"));
            }
            return;
        }

        // A loaded, unshown ad that is more than a second from expiry is reused instead of
        // requesting again.
        if (this.adLoaded && this.rewardVideoAD != null) {
            if (!this.rewardVideoAD.hasShown()) {
                // The one-second margin keeps an ad that is about to expire from being shown.
                if (SystemClock.elapsedRealtime() < this.rewardVideoAD.getExpireTimestamp() - 1000L) {
                    // Without autoShow the valid ad is kept for a later showAd, and no new request
                    // is made.
                    if (!autoShow) {
                        return;
                    }

                    this.rewardVideoAD.showAD();
                    this.reportShown();
                    return;
                }
            }
        }

        // Otherwise start over from the first code of the list.
        this.parseIds();
        this.loadVideo();

    }

    @Override
    public final boolean showAd() {
        boolean canShow = false;
        if (!ActivityUtil.isActivityRunning(this.activity)) {
            LogUtil.error("ad", "adreward.show", new Exception("Activity is not running"));
            this.reportFailure("show -> Activity is not running");
            return false;
        } else {
            // The same test as the reuse path in loadAd: loaded, not yet shown, and more than 1000
            // ms from expiry.
            if (this.rewardVideoAD != null && this.adLoaded && !this.rewardVideoAD.hasShown() && SystemClock.elapsedRealtime() < this.rewardVideoAD.getExpireTimestamp() - 1000L) {
                canShow = true;
            }

            if (canShow) {
                this.rewardVideoAD.showAD();
                this.reportShown();
            }

            return canShow;
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    final class RewardVideoCallback implements RewardVideoADListener {
        @Override
        public final void onADClick() {
            if (RewardAd.this.isReport) {
                StatReporter.reportAdClick(RewardAd.this.activity, 1, 8, RewardAd.this.currentId);
            }

        }

        @Override
        public final void onADClose() {
            if (RewardAd.this.rewardVideoAD != null && RewardAd.this.activity != null) {
                if (RewardAd.this.listener != null) {
                    RewardAd.this.listener.onClose();
                }

            }
        }

        @Override
        public final void onADExpose() {
            LogUtil.debug("ad", "激励广告曝光");
        }

        @Override
        public final void onADLoad() {
            RewardAd.this.adLoaded = true;
            if (RewardAd.this.isReport) {
                StatReporter.reportAdLoad(RewardAd.this.activity, 1, 8, RewardAd.this.currentId);
            }

            // autoShow holds the value from the latest loadAd, and the video is started before the
            // listener hears onSuccess.
            if (RewardAd.this.autoShow && RewardAd.this.rewardVideoAD != null && RewardAd.this.activity != null) {
                RewardAd.this.rewardVideoAD.showAD();
                RewardAd.this.reportShown();
            }

            if (RewardAd.this.listener != null) {
                RewardAd.this.listener.onSuccess();
            }

        }

        @Override
        public final void onADShow() {
            LogUtil.debug("ad", "激励广告显示");
        }

        @Override
        public final void onError(AdError error) {
            // With "a-b", a failure on a loads b; a failure on b finds no next code and goes to
            // the listener.
            String nextId = RewardAd.this.nextId();
            if (TextUtils.isEmpty(nextId)) {
                LogUtil.error("ad", "adreward.onADError", error == null ? new Exception("曝光错误") : new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
                RewardAd.this.reportFailure(error.getErrorMsg());
                // The listener is told only while the SDK object and the activity are set.
                if (RewardAd.this.rewardVideoAD != null && RewardAd.this.activity != null && RewardAd.this.listener != null) {
                    RewardAd.this.listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                }
            } else {
                LogUtil.error("ad", "adreward.onADError", error == null ? new Exception("曝光错误,next:" + nextId) : new Exception(error.getErrorCode() + "," + error.getErrorMsg() + ",next:" + nextId));
                RewardAd.this.reportFailure(error.getErrorMsg());
                // currentId and currentIndex move together, so a repeated code is found by its
                // place and not by its value.
                RewardAd.this.currentId = nextId;
                RewardAd.this.currentIndex++;
                RewardAd.this.loadVideo();
            }

        }

        @Override
        public final void onReward() {
            LogUtil.info("ad", "激励广告激励发放");
            // The reward is passed on only while the SDK object, the activity and the listener are
            // all set.
            if (RewardAd.this.rewardVideoAD != null && RewardAd.this.activity != null && RewardAd.this.listener != null) {
                RewardAd.this.listener.onReward();
            }

        }

        @Override
        public final void onVideoCached() {
            RewardAd.this.videoCached = true;
        }

        @Override
        public final void onVideoComplete() {
            LogUtil.debug("ad", "激励广告播放完成");
        }
    }
}
