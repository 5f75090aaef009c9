/*
 * Shows a native ad from the com.qq.e SDK as a banner inside a container view, and reloads it on a
 * timer. Each constructor sets up the container in one of three ways: by view id, from a given
 * ViewGroup, or as a new FrameLayout added to the activity window. It then calls loadNativeAd,
 * which builds the NativeUnifiedAD and requests ads. A successful load picks one non-video item
 * and posts renderBanner to the handler, which builds the view, binds the ad and arms refreshTask.
 * refreshTask checks on a worker thread whether the app is in the foreground, then messages the
 * handler to reload or just re-arm. The fields adData, bannerView, refresh and firstLoad are
 * shared across these callbacks and decide whether failures reach the listener or are retried
 * quietly.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.BannerPosition;
import com.calvoria.ij.h.ao.ABanner;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.DeviceUtils;
import com.calvoria.ij.util.LogUtil;
import com.calvoria.ij.util.ResourceFinder;
import com.calvoria.ij.util.StatReporter;
import com.calvoria.ij.v.view.AdNativeBanner;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.constants.AdPatternType;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class NativeBannerAd extends ABanner {
    /**
     * Created in loadNativeAd. While it is null, loadAd reports an error, and both refreshTask and
     * message 1 skip loading.
     */
    NativeUnifiedAD nativeAd;
    /**
     * Copied from slot.positionCode in loadNativeAd and passed to every StatReporter call except
     * setVisible's.
     */
    String slotId = "";
    /**
     * The item chosen by onADLoaded, reset to null at the start of each non-empty result.
     * renderBanner dereferences it, so renderBanner is only posted after a non-null pick.
     */
    NativeUnifiedADData adData = null;
    /**
     * Passed as the count to every loadData call.
     */
    int loadCount = 1;
    // true until the first load result after loadAd(); failures are reported to the listener only then
    boolean firstLoad = true;
    /**
     * Created with the no-argument Handler constructor, so it uses the looper of the thread that
     * builds this object. The worker thread in refreshTask only sends messages here, and the view
     * work happens on that looper.
     */
    Handler handler = new Handler() {
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                // Code -1 (worker failed) and code 0 (app in background) both re-arm the refresh
                // timer without loading.
                case -1:
                case 0:
                    // renderBanner stores a NativeAdContainer in bannerView, so the re-arm runs
                    // for banners rendered by this class.
                    if(NativeBannerAd.this.bannerView == null || !(NativeBannerAd.this.bannerView instanceof UnifiedBannerView)) {
                        try {
                            // Removing before posting keeps at most one refreshTask pending. For
                            // example, refresh 45 posts it 45000 ms later, and refresh 0 leaves
                            // none, which ends the loop.
                            NativeBannerAd.this.handler.removeCallbacks(NativeBannerAd.this.refreshTask);
                            if(NativeBannerAd.this.refresh > 0) {
                                NativeBannerAd.this.handler.postDelayed(NativeBannerAd.this.refreshTask, NativeBannerAd.this.refresh * 1000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                // -1 and 0 fall through to here and stop. Case 1 sits after default but is still
                // matched by its value.
                default:
                    break;
                case 1:
                    // If the activity is no longer running, nothing is loaded or re-posted, so the
                    // loop stops until loadAd or setRefresh starts it again.
                    if(NativeBannerAd.this.nativeAd != null && ActivityUtil.isActivityRunning(NativeBannerAd.this.activity)) {
                        NativeBannerAd.this.nativeAd.loadData(NativeBannerAd.this.loadCount);
                    }
            }

        }
    };
    /**
     * Attached to adData in renderBanner, so it only hears events for an ad that is already bound.
     */
    NativeADEventListener adEventListener = new NativeADEventListener() {
        public final void onADClicked() {
            if (NativeBannerAd.this.isReport) {
                StatReporter.reportAdClick(NativeBannerAd.this.activity, 1, 10, NativeBannerAd.this.slotId);
            }

        }

        public final void onADError(AdError error) {
            // Cancels any pending refresh first, so only the retry chosen below, if any, stays
            // armed.
            NativeBannerAd.this.handler.removeCallbacks(NativeBannerAd.this.refreshTask);
            if (NativeBannerAd.this.isReport) {
                StatReporter.reportAdEventWithData(NativeBannerAd.this.activity, 1, 10, NativeBannerAd.this.slotId, error.getErrorMsg());
            }

            int errorCode = error.getErrorCode();
            // Errors 5005, 5004, 5009, 3001 and 3003 are retried silently. Any other code goes to
            // listener.onError with no retry armed, which ends the refresh loop.
            if(errorCode != 5005 && errorCode != 5004 && errorCode != 5009 && errorCode != 3001 && errorCode != 3003) {
                if(NativeBannerAd.this.listener != null && NativeBannerAd.this.activity != null) {
                    NativeBannerAd.this.listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                }
            } else {
                // Retry delay: 5005 waits 1800000 ms, 5009 waits 60000 ms, and 5004, 3001 and 3003
                // keep 2000 * 15 = 30000 ms.
                int delay = 2000 * 15;
                if(errorCode == 5005) {
                    delay = 1800 * 1000;
                } else if(errorCode == 5009) {
                    delay = 60 * 1000;
                }

                try {
                    NativeBannerAd.this.handler.postDelayed(NativeBannerAd.this.refreshTask, delay);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public final void onADExposed() {
        }

        public final void onADStatusChanged() {
        }
    };
    /**
     * Runs on the handler. It checks the activity's state there, then starts a new thread for each
     * run to look up the app's process importance. That thread sends message 1, 0 or -1 back to
     * the handler.
     */
    Runnable refreshTask = new Runnable() {
        public final void run() {
            // A null, finishing or (on API 17 and up) destroyed activity counts as finished.
            // Nothing is started or re-posted in that case, so the loop ends.
            boolean finished = NativeBannerAd.this.activity == null || NativeBannerAd.this.activity.isFinishing();
            if(!finished && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && NativeBannerAd.this.activity.isDestroyed()) {
                finished = true;
            }

            if(NativeBannerAd.this.nativeAd != null && !finished) {
                (new Thread(new Runnable() {
                    public final void run() {
                        try {
                            // Any exception in this lookup, including one from a failed process
                            // list, sends -1. The timer is then re-armed as in the background
                            // case.
                            ActivityManager activityManager = (ActivityManager)NativeBannerAd.this.activity.getSystemService(Context.ACTIVITY_SERVICE);
                            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                            Iterator<ActivityManager.RunningAppProcessInfo> iterator = appProcesses.iterator();

                            while(iterator.hasNext()) {
                                ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
                                // Only the entry named after the package is checked. If none
                                // matches, no message is sent and the refresh loop stops.
                                if(appProcess.processName.equals(NativeBannerAd.this.activity.getPackageName())) {
                                    // Only in the foreground and visible states is a new ad
                                    // requested (message 1). Otherwise message 0 just re-arms the
                                    // timer, so a backgrounded app keeps polling without loading.
                                    if(appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                                        NativeBannerAd.this.handler.sendEmptyMessage(0);
                                        LogUtil.debug("ad", "loop banner BACKGROUND");
                                    } else {
                                        NativeBannerAd.this.handler.sendEmptyMessage(1);
                                        LogUtil.debug("ad", "loop banner FOREGROUND");
                                    }
                                    // Stops at the first matching process, so at most one message
                                    // is sent for each run.
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            NativeBannerAd.this.handler.sendEmptyMessage(-1);
                            LogUtil.debug("ad", "loop banner err:" + e);
                        }

                    }
                })).start();
            }

        }
    };

    /**
     * Leaves every field at its default and starts no load.
     */
    private NativeBannerAd() {
    }

    /**
     * Finds the container in the activity's layout by id. The banner height comes from its layout
     * params when positive, otherwise 50 dp. A throw during lookup becomes a checked Exception. A
     * null result from findViewById is caught later, in loadNativeAd.
     */
    public NativeBannerAd(Activity activity, int bannerId, boolean autoShow, String target, ADListener listener, AdConfig slot) throws Exception {
        try {
            // Field initializers have already run, so handler exists. bannerView and
            // bannerContainer are still unset here, so this call clears at most a pending
            // refreshTask.
            this.destroyBanner();
        } catch (Exception e) {
            LogUtil.error("ad", "initBanner.destory", e);
        }

        this.slot = slot;
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        this.defaultHeight = DeviceUtils.dpToPx(activity, 50.0F);
        if(this.activity != null) {
            try {
                this.bannerContainer = this.activity.findViewById(bannerId);
                if(this.bannerContainer != null) {
                    // Only a fixed height is kept. MATCH_PARENT (-1) and WRAP_CONTENT (-2) are not
                    // positive, so they fall back to the 50 dp default.
                    int height = this.bannerContainer.getLayoutParams().height;
                    if(height > 0) {
                        this.defaultHeight = height;
                    }
                }
            } catch (Exception e) {
                LogUtil.error("ad", "initBanner", e);
                this.bannerContainer = null;
                // Any lookup failure, such as null layout params, is rethrown with a fixed message
                // after the container is cleared.
                throw new Exception("初始化失败,广告容器未找到");
            }
        }

        this.loadNativeAd();
    }

    /**
     * Uses the caller's ViewGroup as is. A null container reaches loadNativeAd, which calls
     * onError and then throws.
     */
    public NativeBannerAd(Activity activity, ViewGroup container, boolean autoShow, String target, ADListener listener, AdConfig slot) {
        try {
            this.destroyBanner();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.slot = slot;
        this.activity = activity;
        this.autoShow = autoShow;
        this.bannerContainer = container;
        this.target = target;
        this.listener = listener;
        this.defaultHeight = DeviceUtils.dpToPx(activity, 50.0F);
        // A view with no layout params yet keeps the 50 dp default instead of throwing.
        if(this.bannerContainer != null && this.bannerContainer.getLayoutParams() != null) {
            int height = this.bannerContainer.getLayoutParams().height;
            if(height > 0) {
                this.defaultHeight = height;
            }
        }

        this.loadNativeAd();
    }

    /**
     * Builds its own FrameLayout and overlays it on the activity content with addContentView. Its
     * height is the 50 dp default, since there is no existing container to read a height from.
     */
    public NativeBannerAd(Activity activity, BannerPosition bannerPosition, int margin, boolean autoShow, String target, ADListener listener, AdConfig slot) {
        try {
            this.destroyBanner();
        } catch (Exception e) {
            LogUtil.error("ad", "initBanner.destory", e);
        }

        this.slot = slot;
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        this.defaultHeight = DeviceUtils.dpToPx(activity, 50.0F);
        if(this.activity != null) {
            // The banner is centred horizontally at the top or the bottom.
            // The margin applies only on the chosen edge, and the width is MATCH_PARENT.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, this.defaultHeight);
            int gravity;
            if(bannerPosition == BannerPosition.TOP) {
                params.topMargin = margin;
                gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            } else {
                params.bottomMargin = margin;
                gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }

            params.gravity = gravity;
            this.bannerContainer = new FrameLayout(activity);
            this.activity.addContentView(this.bannerContainer, params);
            // Records that this class added the container to the window itself.
            this.isWindow = true;
        }

        this.loadNativeAd();
    }

    /**
     * Checks that the activity is running and a container exists, then builds the SDK object and
     * its callbacks, reports the request and starts the first load. A failed check calls onError
     * and then throws through the constructors with no throws clause.
     */
    private void loadNativeAd() {
        this.isReport = ADShow.isReport(this.activity);
        // slot must be non-null, since it is read before any check.
        this.slotId = this.slot.positionCode;
        if(!ActivityUtil.isActivityRunning(this.activity)) {
            if(this.listener != null) {
                this.listener.onError(new ADError(-1, "Activity is not running"));
            }

            Exception exception = new Exception("Activity is not running");
            LogUtil.error("ad", "adbanner.precondition", exception);
            // sneakyThrow lets the checked Exception leave a method that declares none. The
            // listener has already been told by then.
            throw sneakyThrow(exception);
        } else if(this.bannerContainer == null) {
            if(this.listener != null) {
                this.listener.onError(new ADError(-1, "广告位置容器不能为null"));
            }

            Exception exception = new Exception("广告位置容器不能为null");
            LogUtil.error("ad", "adbanner.precondition", exception);
            throw sneakyThrow(exception);
        } else {
            // Uses slot.appId when set; otherwise ADShow supplies the app id.
            this.nativeAd = new NativeUnifiedAD(this.activity, ActivityUtil.isEmpty(this.slot.appId)?ADShow.getInstance().getAppId(this.activity, 10, this.target, 1):this.slot.appId, this.slot.positionCode, new NativeADUnifiedListener() {
                public final void onADLoaded(List<NativeUnifiedADData> dataList) {
                    // A null or empty list skips the listener and retries quietly after 30 s, even
                    // on the first load.
                    if(dataList != null && dataList.size() != 0) {
                        NativeBannerAd.this.adData = null;
                        for(int i = 0; i < dataList.size(); ++i) {
                            // The first item whose pattern type is not 2 is taken; the log text
                            // calls type 2 video. A list of type 2 items only leaves no ad.
                            if(dataList.get(i).getAdPatternType() != AdPatternType.NATIVE_VIDEO) {
                                NativeBannerAd.this.adData = dataList.get(i);
                                break;
                            }
                        }

                        // No non-video item was found. On the first load, or when refresh is 0,
                        // this is reported once and loading stops. Otherwise loadData runs again
                        // at once, with no delay.
                        if(NativeBannerAd.this.adData == null) {
                            try {
                                NativeBannerAd.this.handler.removeCallbacks(NativeBannerAd.this.refreshTask);
                                if(NativeBannerAd.this.listener != null && (NativeBannerAd.this.firstLoad || NativeBannerAd.this.refresh == 0)) {
                                    LogUtil.info("ad", "没有取到原生自渲染(video)");
                                    NativeBannerAd.this.firstLoad = false;
                                    NativeBannerAd.this.listener.onError(new ADError(-1, "没有取到原生自渲染(video)"));
                                    return;
                                }

                                NativeBannerAd.this.nativeAd.loadData(NativeBannerAd.this.loadCount);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Clearing firstLoad means later failures during auto-refresh are
                            // retried rather than reported.
                            NativeBannerAd.this.firstLoad = false;
                            if(NativeBannerAd.this.isReport) {
                                StatReporter.reportAdLoad(NativeBannerAd.this.activity, 1, 10, NativeBannerAd.this.slotId);
                            }

                            // Posting moves view building onto the handler's looper rather than
                            // the SDK callback's thread.
                            NativeBannerAd.this.handler.post(new Runnable() {
                                public final void run() {
                                    NativeBannerAd.this.renderBanner();
                                }
                            });
                        }
                    } else {
                        try {
                            NativeBannerAd.this.handler.removeCallbacks(NativeBannerAd.this.refreshTask);
                            // 30000 ms retry for an empty result; the earlier removal keeps only
                            // one pending.
                            NativeBannerAd.this.handler.postDelayed(NativeBannerAd.this.refreshTask, 30000L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

                // Called when the SDK returns no ad. It logs the code and message, cancels the
                // pending refresh and reports the event.
                public final void onNoAD(AdError error) {
                    LogUtil.info("ad", "原生自渲染onNoAD:" + error.getErrorCode() + ";" + error.getErrorMsg());
                    NativeBannerAd.this.handler.removeCallbacks(NativeBannerAd.this.refreshTask);
                    if(NativeBannerAd.this.isReport) {
                        StatReporter.reportAdEventWithData(NativeBannerAd.this.activity, 1, 10, NativeBannerAd.this.slotId, error.getErrorMsg());
                    }

                    try {
                        // The same rule as an empty pick: report on the first load or when refresh
                        // is 0. With refresh 0, every failure is reported and no retry is armed.
                        if(NativeBannerAd.this.listener != null && (NativeBannerAd.this.firstLoad || NativeBannerAd.this.refresh == 0)) {
                            LogUtil.info("ad", "没有原生自渲染");
                            NativeBannerAd.this.firstLoad = false;
                            NativeBannerAd.this.listener.onError(new ADError(-1, "没有取到原生自渲染"));
                            return;
                        }

                        // During auto-refresh the failure is silent and another try is armed 30 s
                        // later.
                        NativeBannerAd.this.handler.postDelayed(NativeBannerAd.this.refreshTask, 30000L);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If arming the retry throws, the SDK's own code and message are reported
                        // instead.
                        if(NativeBannerAd.this.listener != null && NativeBannerAd.this.activity != null) {
                            NativeBannerAd.this.listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                        }
                    }

                }
            });
            // The request is reported before loadData, so every load attempt from here is counted
            // once.
            if(this.isReport) {
                StatReporter.reportAdEvent(this.activity, 1, 10, this.slotId);
            }

            this.nativeAd.loadData(this.loadCount);
        }
    }

    /**
     * Repeats loadNativeAd's checks and SDK setup, with callbacks that follow the same rules. It
     * does not refresh isReport or slotId, and it replaces nativeAd with a new instance before
     * loading.
     */
    private void requestAd() {
        if(!ActivityUtil.isActivityRunning(this.activity)) {
            if(this.listener != null) {
                this.listener.onError(new ADError(-1, "Activity is not running"));
            }

            Exception exception = new Exception("Activity is not running");
            LogUtil.error("ad", "adbanner.precondition", exception);
            throw sneakyThrow(exception);
        } else if(this.bannerContainer == null) {
            if(this.listener != null) {
                this.listener.onError(new ADError(-1, "广告位置容器不能为null"));
            }

            Exception exception = new Exception("广告位置容器不能为null");
            LogUtil.error("ad", "adbanner.precondition", exception);
            throw sneakyThrow(exception);
        } else {
            this.nativeAd = new NativeUnifiedAD(this.activity, ActivityUtil.isEmpty(this.slot.appId)?ADShow.getInstance().getAppId(this.activity, 10, this.target, 1):this.slot.appId, this.slot.positionCode, new NativeADUnifiedListener() {
                public final void onADLoaded(List<NativeUnifiedADData> dataList) {
                    if(dataList != null && dataList.size() != 0) {
                        NativeBannerAd.this.adData = null;
                        for(int i = 0; i < dataList.size(); ++i) {
                            if(dataList.get(i).getAdPatternType() != AdPatternType.NATIVE_VIDEO) {
                                NativeBannerAd.this.adData = dataList.get(i);
                                break;
                            }
                        }

                        if(NativeBannerAd.this.adData == null) {
                            try {
                                NativeBannerAd.this.handler.removeCallbacks(NativeBannerAd.this.refreshTask);
                                if(NativeBannerAd.this.listener != null && (NativeBannerAd.this.firstLoad || NativeBannerAd.this.refresh == 0)) {
                                    LogUtil.info("ad", "没有取到原生自渲染(video)");
                                    NativeBannerAd.this.firstLoad = false;
                                    NativeBannerAd.this.listener.onError(new ADError(-1, "没有取到原生自渲染(video)"));
                                    return;
                                }

                                NativeBannerAd.this.nativeAd.loadData(NativeBannerAd.this.loadCount);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            NativeBannerAd.this.firstLoad = false;
                            if(NativeBannerAd.this.isReport) {
                                StatReporter.reportAdLoad(NativeBannerAd.this.activity, 1, 10, NativeBannerAd.this.slotId);
                            }

                            NativeBannerAd.this.handler.post(new Runnable() {
                                public final void run() {
                                    NativeBannerAd.this.renderBanner();
                                }
                            });
                        }
                    } else {
                        try {
                            NativeBannerAd.this.handler.removeCallbacks(NativeBannerAd.this.refreshTask);
                            NativeBannerAd.this.handler.postDelayed(NativeBannerAd.this.refreshTask, 30000L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

                public final void onNoAD(AdError error) {
                    LogUtil.info("ad", "原生自渲染onNoAD:" + error.getErrorCode() + ";" + error.getErrorMsg());
                    NativeBannerAd.this.handler.removeCallbacks(NativeBannerAd.this.refreshTask);
                    if(NativeBannerAd.this.isReport) {
                        StatReporter.reportAdEventWithData(NativeBannerAd.this.activity, 1, 10, NativeBannerAd.this.slotId, error.getErrorMsg());
                    }

                    try {
                        if(NativeBannerAd.this.listener != null && (NativeBannerAd.this.firstLoad || NativeBannerAd.this.refresh == 0)) {
                            LogUtil.info("ad", "没有原生自渲染");
                            NativeBannerAd.this.firstLoad = false;
                            NativeBannerAd.this.listener.onError(new ADError(-1, "没有取到原生自渲染"));
                            return;
                        }

                        NativeBannerAd.this.handler.postDelayed(NativeBannerAd.this.refreshTask, 30000L);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if(NativeBannerAd.this.listener != null && NativeBannerAd.this.activity != null) {
                            NativeBannerAd.this.listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                        }
                    }

                }
            });
            if(this.isReport) {
                StatReporter.reportAdEvent(this.activity, 1, 10, this.slotId);
            }

            this.nativeAd.loadData(this.loadCount);
        }
    }

    /**
     * Runs on the handler after a successful pick, and every step reads adData. It replaces the
     * container's children with a freshly built banner, binds the ad for clicks, arms the next
     * refresh, signals success and shows the banner when autoShow is set.
     */
    private void renderBanner() {
        if(this.bannerContainer != null) {
            this.bannerContainer.removeAllViews();
        }

        List<String> imageUrls = new ArrayList<>();
        // Image choice: the icon URL if present. Otherwise, with an empty imgUrl, the whole
        // imgList; else the single imgUrl. For example, no icon and an empty imgUrl with three
        // list images gives all three.
        if(!ActivityUtil.isEmpty(this.adData.getIconUrl())) {
            imageUrls.add(this.adData.getIconUrl());
        } else if(ActivityUtil.isEmpty(this.adData.getImgUrl())) {
            imageUrls.addAll(this.adData.getImgList());
        } else {
            imageUrls.add(this.adData.getImgUrl());
        }

        // The SDK binds to a NativeAdContainer, so the banner view is nested inside one.
        NativeAdContainer adContainer = new NativeAdContainer(this.activity);
        AdNativeBanner banner = new AdNativeBanner(this.activity);
        banner.setHeight(this.defaultHeight);
        banner.setImages(imageUrls);
        banner.setTitle(this.adData.getTitle());
        banner.setText(this.adData.getDesc());
        banner.setTitleFontSize(this.titleFontSize);
        banner.setSubtitleFontSize(this.subtitleFontSize);
        banner.setTitleColor(this.titleColor);
        banner.setSubtitleColor(this.subtitleColor);
        banner.closeButton.setVisibility(this.showClose?View.VISIBLE:View.GONE);
        // The close button's listener calls onClose and then tears the banner down.
        banner.closeButton.setOnClickListener(new NativeBannerAd.CloseListener(banner, this.adData));

        try {
            // Looks up the background drawable by the name in defaultBgImage. If the lookup or
            // setting fails, the banner keeps its default image and rendering goes on.
            int bgImageId = ResourceFinder.getInstance(this.activity).getDrawableId(this.defaultBgImage);
            banner.bigImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            banner.setBigImage(bgImageId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the banner view is registered as clickable for the SDK.
        List<View> clickViews = new ArrayList<>();
        clickViews.add(banner);
        adContainer.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.adData.bindAdToView(this.activity, adContainer, null, clickViews);
        this.adData.setNativeAdEventListener(this.adEventListener);
        // From now on bannerView is this container, and the style setters expect child 0 to be the
        // AdNativeBanner.
        this.bannerView = adContainer;

        try {
            // An unparseable color string is ignored, leaving the view's current background.
            this.bannerView.setBackgroundColor(Color.parseColor(this.defaultBgColor));
        } catch (Exception e) {
        }

        this.bannerContainer.addView(this.bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.defaultHeight));
        // The next refresh is armed only after the view is in place. refresh 0 leaves this banner
        // showing with no reload.
        this.handler.removeCallbacks(this.refreshTask);
        if(this.refresh > 0) {
            this.handler.postDelayed(this.refreshTask, this.refresh * 1000);
        }

        // onSuccess fires on every render, including each automatic refresh.
        if(this.listener != null && this.activity != null) {
            this.listener.onSuccess();
        }

        // setVisible(true) runs only when autoShow is true. Otherwise the caller must call
        // setVisible(true) to show the container.
        if(this.autoShow) {
            // Shows the banner container, so setVisible's show report runs on each render while
            // autoShow is true.
            this.setVisible(true);
        }

    }

    /**
     * Cancels the pending refreshTask, destroys a UnifiedBannerView if one is held, and empties
     * the container. bannerView, adData and nativeAd are kept, so loadAd can show a banner again.
     * Messages already sent by a running worker thread are not removed and can still arrive.
     */
    private void destroyBanner() {
        // Guards the handler read before cancelling the pending refreshTask.
        if(this.handler != null) {
            this.handler.removeCallbacks(this.refreshTask);
        }

        if(this.bannerView != null && this.bannerView instanceof UnifiedBannerView) {
            ((UnifiedBannerView)this.bannerView).setRefresh(0);
            ((UnifiedBannerView)this.bannerView).destroy();
        }

        if(this.bannerContainer != null) {
            this.bannerContainer.removeAllViews();
        }

    }

    /**
     * The same running-activity and container checks that loadNativeAd and requestAd make inline,
     * with the same report-then-throw behaviour.
     */
    private void checkPreconditions() {
        if(!ActivityUtil.isActivityRunning(this.activity)) {
            if(this.listener != null) {
                this.listener.onError(new ADError(-1, "Activity is not running"));
            }

            Exception exception = new Exception("Activity is not running");
            LogUtil.error("ad", "adbanner.precondition", exception);
            throw sneakyThrow(exception);
        } else if(this.bannerContainer == null) {
            if(this.listener != null) {
                this.listener.onError(new ADError(-1, "广告位置容器不能为null"));
            }

            Exception exception = new Exception("广告位置容器不能为null");
            LogUtil.error("ad", "adbanner.precondition", exception);
            throw sneakyThrow(exception);
        }
    }

    /**
     * The same app id choice used when building the SDK object.
     */
    private String resolveAppId() {
        return ActivityUtil.isEmpty(this.slot.appId)?ADShow.getInstance().getAppId(this.activity, 10, this.target, 1):this.slot.appId;
    }

    /**
     * Reloads with the existing SDK object. Setting firstLoad back to true means the next failure
     * reaches the listener again, even while auto-refresh is on.
     */
    public final void loadAd() {
        if(this.handler != null) {
            this.handler.removeCallbacks(this.refreshTask);
        }

        this.firstLoad = true;
        if(this.nativeAd != null) {
            if(this.isReport) {
                StatReporter.reportAdEvent(this.activity, 1, 10, this.slotId);
            }

            this.nativeAd.loadData(this.loadCount);
        } else if(this.listener != null) {
            this.listener.onError(new ADError(-1, "未创建对象"));
        }

    }

    /**
     * A failure while tearing down is logged rather than thrown to the caller.
     */
    public final void removeBanner() {
        try {
            this.destroyBanner();
        } catch (Exception e) {
            LogUtil.error("ad", "remove banner", e);
        }

    }

    /**
     * An empty color becomes fully transparent ARGB. The value is kept for the next render and
     * applied now if a banner exists.
     */
    public final void setBackgroupColor(String color) {
        this.defaultBgColor = ActivityUtil.isEmpty(color)?"#00000000":color;
        if(this.bannerView != null) {
            try {
                this.bannerView.setBackgroundColor(Color.parseColor(this.defaultBgColor));
            } catch (Exception e) {
            }
        }

    }

    /**
     * Clamps the interval in seconds. 0 disables refresh, any other value below 30 (negatives
     * included) becomes 30, and values above 120 become 120. For example, 10 gives 30, -5 gives
     * 30, 200 gives 120 and 60 stays 60.
     */
    public final void setRefresh(int refresh) {
        this.refresh = refresh;
        if(this.refresh < 30 && this.refresh != 0) {
            this.refresh = 30;
        }

        if(this.refresh > 120) {
            this.refresh = 120;
        }

        // With no banner yet, the stored value is used by renderBanner. Otherwise the timer is
        // restarted now with the new interval.
        if(this.bannerView != null) {
            this.handler.removeCallbacks(this.refreshTask);
            if(this.refresh > 0) {
                this.handler.postDelayed(this.refreshTask, this.refresh * 1000);
            }
        }

    }

    /**
     * Stores the flag for the next render and updates the close button of the banner shown now.
     */
    public final void setShowClose(boolean showClose) {
        this.showClose = showClose;
        if(this.bannerView != null) {
            try {
                // bannerView holds the NativeAdContainer from renderBanner; the banner is its child.
                AdNativeBanner banner = (AdNativeBanner)((ViewGroup)this.bannerView).getChildAt(0);
                banner.closeButton.setVisibility(showClose?View.VISIBLE:View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.error("ad", "banner setShowClose:", e);
            }
        }

    }

    public final void setSubtitleColor(String color) {
        this.subtitleColor = color;
        // The live update goes to the AdNativeBanner inside the NativeAdContainer from
        // renderBanner. In every case the value is stored for the next render.
        if(this.bannerView != null && ((ViewGroup)this.bannerView).getChildAt(0) instanceof AdNativeBanner) {
            ((AdNativeBanner)((ViewGroup)this.bannerView).getChildAt(0)).setSubtitleColor(color);
        }

    }

    /**
     * Stores the size for the next render and applies it now when the current banner is an
     * AdNativeBanner.
     */
    public final void setSubtitleFontSize(float subtitleFontSize) {
        this.subtitleFontSize = subtitleFontSize;
        if(this.bannerView != null && ((ViewGroup)this.bannerView).getChildAt(0) instanceof AdNativeBanner) {
            ((AdNativeBanner)((ViewGroup)this.bannerView).getChildAt(0)).setSubtitleFontSize(subtitleFontSize);
        }

    }

    /**
     * Stores the color for the next render and applies it now when the current banner is an
     * AdNativeBanner.
     */
    public final void setTitleColor(String color) {
        this.titleColor = color;
        if(this.bannerView != null && ((ViewGroup)this.bannerView).getChildAt(0) instanceof AdNativeBanner) {
            ((AdNativeBanner)((ViewGroup)this.bannerView).getChildAt(0)).setTitleColor(color);
        }

    }

    /**
     * Stores the size for the next render and applies it now when the current banner is an
     * AdNativeBanner.
     */
    public final void setTitleFontSize(float titleFontSize) {
        this.titleFontSize = titleFontSize;
        if(this.bannerView != null && ((ViewGroup)this.bannerView).getChildAt(0) instanceof AdNativeBanner) {
            ((AdNativeBanner)((ViewGroup)this.bannerView).getChildAt(0)).setTitleFontSize(titleFontSize);
        }

    }

    /**
     * Also overwrites autoShow, so later refreshes keep the chosen visibility. Each call with true
     * is reported as a show, and false hides with GONE so no space is kept.
     */
    public final void setVisible(boolean show) {
        this.autoShow = show;
        if(this.isReport && show) {
            StatReporter.reportAdShow(this.activity, 1, 10, this.slot.positionCode);
        }

        if(this.bannerContainer != null) {
            this.bannerContainer.setVisibility(show?View.VISIBLE:View.GONE);
        }

    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler asks for no
        // declaration. The cast is erased at runtime, so the original checked exception is thrown
        // unchanged. The return type exists only so callers can write throw.
        throw (T) thrown;
    }

    /**
     * Click handler for the banner's close button, created for each render.
     */
    final class CloseListener implements View.OnClickListener {
        private ViewGroup container;
        private NativeUnifiedADData adData;

        private CloseListener(ViewGroup container, NativeUnifiedADData data) {
            this.container = container;
            this.adData = data;
        }

        /**
         * The listener hears onClose before the banner is torn down. If either step throws,
         * destroyBanner is tried again so the container is still cleared and the refresh
         * cancelled.
         */
        public final void onClick(View view) {
            try {
                if(NativeBannerAd.this.listener != null) {
                    NativeBannerAd.this.listener.onClose();
                }

                NativeBannerAd.this.destroyBanner();
            } catch (Exception e) {
                LogUtil.error("ad", "adnativecustombanner.closedClick", e);

                try {
                    NativeBannerAd.this.destroyBanner();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

        }
    }
}
