/*
 * Loads a native ad through NativeMediaAD, keeps one result, and shows it full screen by starting
 * a separate activity. loadAd creates the SDK object with NativeAdCallback as its listener. The
 * callback stores the chosen ad, stamps a fresh actionKey, and retries failed loads on a Handler.
 * showAd stores the ad and the listener in ADShow under actionKey and puts the same key into the
 * intent of the started activity, so the stored entry and the activity share that name. Callbacks,
 * retries and showAd all share loaded, loadCount, nativeData and actionKey, so showAd can only
 * succeed after loadAd has led to onADLoaded.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;

import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ARewardNative;
import com.calvoria.ij.v.view.DefaultNativeAdActivity;
import com.calvoria.ij.v.view.NativeAdActivity;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.LogUtil;
import com.calvoria.ij.util.NativeAdHolder;
import com.calvoria.ij.util.StatReporter;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeMediaAD;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.constants.AdPatternType;
import com.qq.e.comm.util.AdError;

import java.util.Date;
import java.util.List;

/**
 * One instance serves one slot, activity and listener; loadAd resets the per-load state, so the
 * same object can be loaded again after a show.
 */
public final class NativeRewardAd extends ARewardNative {
    private String actionKey;
    private int layoutType;
    private List<String> idList;
    /**
     * True from a successful load until the ad is shown or a new load starts; showAd needs it.
     */
    private boolean loaded;
    /**
     * Wall-clock milliseconds of the last successful load, the base of getExpireTimestamp.
     */
    private long loadTime;
    private Handler handler;
    private Runnable retryRunnable;
    /**
     * Wait before a failed load is tried again: 20 000 ms.
     */
    private long retryDelay;
    private NativeMediaAD nativeAD;
    private NativeMediaADData nativeData;
    private String currentId;
    /**
     * Attempt number within the current loadAd, starting at 1; the failure callbacks stop retrying
     * once it reaches 3.
     */
    private int loadCount;
    // counts the loads of the process, so that each load's key is its own
    private static int keyCount;

    private NativeRewardAd() {
        this.currentId = "";
        this.loadCount = 1;
        // A no-argument Handler binds to the constructing thread's Looper, so the object must be
        // built on a thread that has one, and retries run on that thread.
        this.handler = new Handler();
        this.retryDelay = 20000L;
        this.layoutType = -1;
        // Retries on the same NativeMediaAD, raising loadCount first so the failure callbacks see
        // the new attempt number; nothing is requested if the activity has stopped or no SDK
        // object exists yet.
        this.retryRunnable = new Runnable() {
            @Override
            public final void run() {
                if (ActivityUtil.isActivityRunning(NativeRewardAd.this.activity)) {
                    if (NativeRewardAd.this.nativeAD != null) {
                        ++NativeRewardAd.this.loadCount;
                        LogUtil.info("ad", "nativeLoadCount:" + NativeRewardAd.this.loadCount);
                        if (NativeRewardAd.this.isReport) {
                            StatReporter.reportAdEvent(NativeRewardAd.this.activity, 1, 4, NativeRewardAd.this.currentId);
                        }

                        NativeRewardAd.this.nativeAD.loadAD(3);
                    } else {
                        LogUtil.info("ad", "no invalid pos id");
                    }
                } else {
                    LogUtil.info("ad", "no invalid activiy");
                }

            }
        };
    }

    public NativeRewardAd(Activity activity, String target, ADRewardListener listener, AdConfig slot) {
        this();
        try {
            this.slot = slot;
            this.activity = activity;
            this.listener = listener;
            this.target = target;
            // Fields are stored first; if the activity isn't running, the listener gets onError
            // and the exception is thrown on, so no object is returned.
            if (!ActivityUtil.isActivityRunning(this.activity)) {
                if (this.listener != null) {
                    this.listener.onError(new ADError(-1, "Activity is not running"));
                }

                Exception e = new Exception("Activity is not running");
                LogUtil.error("ad", "adrewardnative.precondition", e);
                throw e;
            } else {
                this.isReport = ADShow.isReport(this.activity);
                this.currentId = slot.positionCode;
                // -1 follows the screen orientation at show time, 1 forces NativeAdActivity, and
                // any other value gives DefaultNativeAdActivity.
                this.layoutType = slot.direction;
            }
        } catch (Throwable throwable) {
            // sneakyThrow lets the checked Exception leave a constructor that declares none.
            throw sneakyThrow(throwable);
        }
    }

    private void checkActivity() {
        boolean canRun =false;

        try {
            if (ActivityUtil.isActivityRunning(this.activity)) {
                canRun = true;
            }

            if (!canRun) {
                if (this.listener != null) {
                    this.listener.onError(new ADError(-1, "Activity is not running"));
                }

                Exception e = new Exception("Activity is not running");
                LogUtil.error("ad", "adrewardnative.precondition", e);
                throw e;
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private String resolveAppId() {
        return ActivityUtil.isEmpty(this.slot.appId) ? ADShow.getInstance().getAppId(this.activity, 4, this.target, 1) : this.slot.appId;
    }

    @Override
    public final Date getExpireTimestamp() {
        // Valid for 30 minutes (1 800 000 ms) after the last load. Returns null before any load
        // succeeds and after a show, since showAd clears loaded.
        return this.loaded ? new Date(this.loadTime + 1800000L) : null;
    }

    @Override
    public final void loadAd() {
        // Cancels a retry left by an earlier load so it cannot fire against the new SDK object.
        this.handler.removeCallbacks(this.retryRunnable);
        if (!ActivityUtil.isActivityRunning(this.activity)) {
            if (this.listener != null) {
                this.listener.onError(new ADError(-1, "Activity is not running"));
            }

        } else {
            this.loaded = false;
            // Resets the attempt count, so each new load gets its full three tries.
            this.loadCount = 1;
            this.handler.removeCallbacks(this.retryRunnable);
            // A fresh SDK object per load; when the slot has no app id, ADShow supplies one.
            this.nativeAD = new NativeMediaAD(this.activity, ActivityUtil.isEmpty(this.slot.appId) ? ADShow.getInstance().getAppId(this.activity, 4, this.target, 1) : this.slot.appId, this.currentId, new NativeRewardAd.NativeAdCallback());
            this.nativeAD.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
            if (this.isReport) {
                StatReporter.reportAdEvent(this.activity, 1, 4, this.currentId);
            }

            this.nativeAD.loadAD(3);
        }
    }

    @Override
    public final boolean showAd() {
        if (!ActivityUtil.isActivityRunning(this.activity)) {
            LogUtil.error("ad", "adrewardnative.show", new Exception("Activity is not running"));
            return false;
        } else if (this.loaded && this.nativeData != null) {
            try {
                NativeAdHolder holder = new NativeAdHolder();
                holder.nativeAd = this.nativeData;
                holder.listener = this.listener;
                // The entry is stored under actionKey, and the intent below carries the same key
                // as its "key" extra.
                ADShow.getInstance().putRewardNative(this.actionKey, holder);
                Intent intent;
                // Without a configured direction, follow the current screen orientation
                if (this.layoutType == -1) {
                    // Portrait gets NativeAdActivity, and anything else gets
                    // DefaultNativeAdActivity.
                    if (this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        intent = new Intent(this.activity, NativeAdActivity.class);
                    } else {
                        intent = new Intent(this.activity, DefaultNativeAdActivity.class);
                    }
                } else if (this.layoutType == 1) {
                    intent = new Intent(this.activity, NativeAdActivity.class);
                } else {
                    intent = new Intent(this.activity, DefaultNativeAdActivity.class);
                }

                intent.putExtra("key", this.actionKey);
                this.activity.startActivity(intent);
                // Cleared so one load is shown once; a second showAd returns false until another
                // load succeeds.
                this.loaded = false;
                if (this.isReport) {
                    StatReporter.reportAdShow(this.activity, 1, 4, this.currentId);
                }

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the throwable leave as itself; the RuntimeException return type
        // only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * Receives the SDK events for the object made in loadAd; each handler reads and writes the
     * outer instance's state.
     */
    final class NativeAdCallback implements NativeMediaAD.NativeMediaADListener {
        @Override
        public final void onADClicked(NativeMediaADData nativeMediaADData) {
            LogUtil.info("ad", "广告点击");
            if (NativeRewardAd.this.isReport) {
                StatReporter.reportAdClick(NativeRewardAd.this.activity, 1, 4, NativeRewardAd.this.currentId);
            }

        }

        @Override
        public final void onADError(NativeMediaADData ad, AdError error) {
            // Drops any queued retry before deciding, so at most one retry is ever pending.
            NativeRewardAd.this.handler.removeCallbacks(NativeRewardAd.this.retryRunnable);
            if (NativeRewardAd.this.isReport) {
                StatReporter.reportAdEventWithData(NativeRewardAd.this.activity, 1, 4, NativeRewardAd.this.currentId, error.getErrorMsg());
            }

            // Attempts 1 and 2 schedule a retry 20 s later. The failure of attempt 3 goes to the
            // listener, so a load gives up after three tries and about 40 s of waiting.
            if (NativeRewardAd.this.loadCount >= 3) {
                if (NativeRewardAd.this.listener != null) {
                    NativeRewardAd.this.listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                }

                LogUtil.error("ad", "adrewardnative.onADError", error == null ? new Exception("曝光错误") : new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
            } else {
                NativeRewardAd.this.handler.postDelayed(NativeRewardAd.this.retryRunnable, NativeRewardAd.this.retryDelay);
            }

        }

        @Override
        public final void onADExposure(NativeMediaADData nativeMediaADData) {
            LogUtil.info("ad", "广告曝光");
        }

        @Override
        public final void onADLoaded(List<NativeMediaADData> datas) {
            // Cleared first so that, if no video ad is found below, the null test can fall back to
            // the first ad.
            NativeRewardAd.this.nativeData = null;
            NativeRewardAd.this.loaded = true;
            if (NativeRewardAd.this.isReport) {
                StatReporter.reportAdLoad(NativeRewardAd.this.activity, 1, 4, NativeRewardAd.this.currentId);
            }

            NativeRewardAd.this.handler.removeCallbacks(NativeRewardAd.this.retryRunnable);
            // A new key for each load, built from the time and a process-wide counter, such as
            // k_<millis>_3; two loads in the same millisecond still differ by the counter.
            NativeRewardAd.this.actionKey = "k_" + System.currentTimeMillis() + "_" + (++keyCount);
            NativeRewardAd.this.loadTime = System.currentTimeMillis();

            // Prefer the first video ad, else take the first one
            int i;
            for(i = 0; i < datas.size(); ++i) {
                if (datas.get(i).getAdPatternType() == AdPatternType.NATIVE_VIDEO) {
                    NativeRewardAd.this.nativeData = datas.get(i);
                    break;
                }
            }

            if (NativeRewardAd.this.nativeData == null) {
                NativeRewardAd.this.nativeData = datas.get(0);
            }

            // Only a video ad is preloaded; other kinds are used as received.
            if (NativeRewardAd.this.nativeData.getAdPatternType() == AdPatternType.NATIVE_VIDEO) {
                NativeRewardAd.this.nativeData.preLoadVideo();
            }

            if (NativeRewardAd.this.listener != null) {
                NativeRewardAd.this.listener.onSuccess();
            }

        }

        @Override
        public final void onADStatusChanged(NativeMediaADData nativeMediaADData) {
            String str;
            // The label built here only goes to the debug log and has no effect on the broadcast
            // below.
            if (!nativeMediaADData.isAPP() || nativeMediaADData.getAPPStatus() != 4) {
                if (nativeMediaADData.isAPP()) {
                    switch(nativeMediaADData.getAPPStatus()) {
                        case 0:
                            str = "下载";
                            break;
                        case 1:
                            str = "启动";
                            break;
                        case 2:
                            str = "更新";
                            break;
                        case 3:
                        case 5:
                        case 7:
                        default:
                            str = "浏览";
                            break;
                        case 4:
                            str = nativeMediaADData.getProgress() + "%";
                            break;
                        case 8:
                            str = "安装";
                            break;
                        case 16:
                            str = "下载失败，重新下载";
                    }
                } else {
                    str = "浏览";
                }

                LogUtil.debug("ad", str);
            }

            // For app ads, broadcasts the status with the load's actionKey as the action, so
            // receivers registered for that key hear each change.
            if (nativeMediaADData.isAPP()) {
                Intent intent = new Intent();
                intent.putExtra("appstatus", nativeMediaADData.getAPPStatus());
                intent.setAction(NativeRewardAd.this.actionKey);
                if (NativeRewardAd.this.activity != null) {
                    NativeRewardAd.this.activity.sendBroadcast(intent);
                }
            }
        }

        @Override
        public final void onADVideoLoaded(NativeMediaADData nativeMediaADData) {
            LogUtil.info("ad", "视频素材加载完成");
            // Sends the same action key with no extras when the video material has finished
            // loading.
            Intent intent = new Intent();
            intent.setAction(NativeRewardAd.this.actionKey);
            if (NativeRewardAd.this.activity != null) {
                NativeRewardAd.this.activity.sendBroadcast(intent);
            }

        }

        @Override
        public final void onNoAD(AdError error) {
            if (NativeRewardAd.this.isReport) {
                StatReporter.reportAdEventWithData(NativeRewardAd.this.activity, 1, 4, NativeRewardAd.this.currentId, error.getErrorMsg());
            }

            // Same limit as onADError: attempts 1 and 2 replace any queued retry with a new one 20
            // s out, and the third miss reaches the listener.
            if (NativeRewardAd.this.loadCount >= 3) {
                LogUtil.error("ad", "adrewardnative.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
                if (NativeRewardAd.this.listener != null) {
                    NativeRewardAd.this.listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                }
            } else {
                NativeRewardAd.this.handler.removeCallbacks(NativeRewardAd.this.retryRunnable);
                NativeRewardAd.this.handler.postDelayed(NativeRewardAd.this.retryRunnable, NativeRewardAd.this.retryDelay);
            }

        }
    }
}
