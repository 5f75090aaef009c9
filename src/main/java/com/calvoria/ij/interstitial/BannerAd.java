/*
 * Shows a banner ad from the ad SDK's UnifiedBannerView inside a container view. The container is
 * either looked up by id, passed in, or created and laid over the activity content at the top or
 * bottom. Each constructor clears any previous banner, stores the caller's settings, picks a
 * height and calls scheduleLoad. scheduleLoad checks that the activity is running and the
 * container exists, then posts loadAd to the container 100 ms later. loadAd replaces the old SDK
 * view and starts a request, and the inner BannerAdListener reports statistics when reporting is
 * on and forwards success, close and errors to the ADListener.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.BannerPosition;
import com.calvoria.ij.h.ao.ABanner;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.DeviceUtils;
import com.calvoria.ij.util.LogUtil;
import com.calvoria.ij.util.StatReporter;
import com.calvoria.ij.v.view.AdNativeBanner;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

import lombok.SneakyThrows;

/**
 * Banner广告
 */
public final class BannerAd extends ABanner {

    /**
     * Read from slot.positionCode in scheduleLoad and empty until then; passed to each new
     * UnifiedBannerView and to every StatReporter call.
     */
    private String placementId = "";
    private int type = 1;
    /**
     * True from each loadAd until that load's first result. onNoAD forwards an error only while
     * this is true or auto-refresh is off, so failures from later SDK refresh cycles are logged
     * and reported but not sent to the listener.
     */
    private boolean reloadPending = true;

    private BannerAd() {
    }

    /**
     * 初始化
     *
     * @param autoShow true显示，false隐藏
     */
    public BannerAd(Activity activity, int bannerContainerId, final boolean autoShow,
                    String target, ADListener listener, AdConfig slot) throws Exception {
        // Any failure while clearing is only logged, so construction carries on.
        try {
            destroyBanner();
        } catch (Exception e) {
            LogUtil.error("ad", "initBanner.destory", e);
        }

        this.slot = slot;
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        defaultHeight = DeviceUtils.dpToPx(activity, 50.0F);
        if (this.activity != null) {
            try {
                bannerContainer = this.activity.findViewById(bannerContainerId);
                if (bannerContainer != null) {
                    int height = bannerContainer.getLayoutParams().height;
                    // MATCH_PARENT (-1) and WRAP_CONTENT (-2) fail this test, so only an explicit
                    // pixel height such as 150 replaces the 50 dp default.
                    if (height > 0) {
                        defaultHeight = height;
                    }
                }
            } catch (Exception e) {
                // Any throw while reading the container, such as one with no layout params yet,
                // clears it and becomes the checked exception this constructor declares. An
                // unknown id does not land here: findViewById returns null, which scheduleLoad
                // then rejects.
                LogUtil.error("ad", "initBanner", e);
                bannerContainer = null;
                throw new Exception("初始化失败,广告容器未找到");
            }
        }

        scheduleLoad();
    }

    /**
     * 初始化
     *
     * @param autoShow        true显示，false隐藏
     */
    public BannerAd(Activity activity, ViewGroup bannerContainer, final boolean autoShow,
                    String target, ADListener listener, AdConfig slot) {
        try {
            destroyBanner();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.slot = slot;
        this.activity = activity;
        this.autoShow = autoShow;
        this.bannerContainer = bannerContainer;
        this.target = target;
        this.listener = listener;
        defaultHeight = DeviceUtils.dpToPx(activity, 50.0F);
        // A null container skips the height lookup and is rejected by scheduleLoad; one without
        // layout params yet keeps the default height.
        if (this.bannerContainer != null && this.bannerContainer.getLayoutParams() != null) {
            int height = this.bannerContainer.getLayoutParams().height;
            if (height > 0) {
                defaultHeight = height;
            }
        }
        scheduleLoad();
    }

    /**
     * 在xml中没设置广告位容器，开发者去初始化
     *
     * @param position top、bottom
     * @param margin   边距
     */
    public BannerAd(final Activity activity, BannerPosition position, int margin, final boolean autoShow, String target, ADListener listener, AdConfig slot) {
        try {
            destroyBanner();
        } catch (Exception e) {
            LogUtil.error("ad", "initBanner.destory", e);
        }
        this.slot = slot;
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        defaultHeight = DeviceUtils.dpToPx(activity, 50.0F);
        if (this.activity != null) {
            // Full width at the 50 dp default; nothing is read back from a layout, so
            // defaultHeight stays 50 dp.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    defaultHeight);
            int layoutGravity = Gravity.TOP;
            // Only TOP uses the top margin and gravity; any other value, null included, puts the
            // banner at the bottom.
            if (position == BannerPosition.TOP) {
                lp.topMargin = margin;
                layoutGravity = Gravity.TOP | Gravity.CENTER;
            } else {
                lp.bottomMargin = margin;
                layoutGravity = Gravity.BOTTOM | Gravity.CENTER;
            }
            lp.gravity = layoutGravity;
            bannerContainer = new FrameLayout(activity);
            // addContentView layers the new container over the activity's existing content.
            this.activity.addContentView(bannerContainer, lp);
            isWindow = true;
        }
        scheduleLoad();
    }

    /**
     * SneakyThrows lets the checked exceptions below escape without a throws clause, so they reach
     * the constructor's caller.
     */
    @SneakyThrows
    private void scheduleLoad() {
        // Read once here and reused by loadAd and the listener callbacks; slot must be non-null.
        isReport = ADShow.isReport(activity);
        placementId = slot.positionCode;
        // Each failed check calls the listener with code -1 before throwing, so the caller gets
        // both the callback and the exception.
        if (!ActivityUtil.isActivityRunning(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception e = new Exception("Activity is not running");
            LogUtil.error("ad", "adbanner.precondition", e);
            throw e;
        } else if (bannerContainer == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "广告位容器不能为null"));
            }
            Exception e = new Exception("广告位容器不能为null");
            LogUtil.error("ad", "adbanner.precondition", e);
            throw e;
        } else {
            try {
                // With autoShow false the container is hidden now and is shown only by a later
                // setVisible(true).
                if (!autoShow) {
                    setVisible(false);
                }
                // The load runs from the container's message queue 100 ms later, after the
                // constructor has returned, so exceptions thrown inside loadAd are not caught by
                // this try.
                bannerContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAd();
                    }
                }, 100);
            } catch (Exception e) {
                LogUtil.error("ad", "init", e);
                if (bannerView != null) {
                    destroyBanner();
                }
                throw new Exception("初始化失败");
            }
        }
    }

    @SneakyThrows
    private void scheduleLoadRetry() {
        if (!ActivityUtil.isActivityRunning(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception e = new Exception("Activity is not running");
            LogUtil.error("ad", "adbanner.precondition", e);
            throw e;
        } else if (bannerContainer == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "广告位容器不能为null"));
            }
            Exception e = new Exception("广告位容器不能为null");
            LogUtil.error("ad", "adbanner.precondition", e);
            throw e;
        } else {
            try {
                if (!autoShow) {
                    setVisible(false);
                }
                bannerContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAd();
                    }
                }, 100);
            } catch (Exception e) {
                LogUtil.error("ad", "init", e);
                if (bannerView != null) {
                    destroyBanner();
                }
                throw new Exception("初始化失败");
            }
        }
    }

    /**
     * Stops the SDK's auto-refresh before destroying the view, then empties the container; the
     * container itself stays in its parent.
     */
    private void destroyBanner() {
        if (bannerView != null && bannerView instanceof UnifiedBannerView) {
            ((UnifiedBannerView) bannerView).setRefresh(0);
            ((UnifiedBannerView) bannerView).destroy();
        }
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
        }
    }

    @SneakyThrows
    private void checkPrecondition() {
        if (!ActivityUtil.isActivityRunning(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception e = new Exception("Activity is not running");
            LogUtil.error("ad", "adbanner.precondition", e);
            throw e;
        } else if (bannerContainer == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "广告位容器不能为null"));
            }
            Exception e = new Exception("广告位容器不能为null");
            LogUtil.error("ad", "adbanner.precondition", e);
            throw e;
        }
    }

    /**
     * Uses the slot's app id, falling back to ADShow's lookup for this target when it is empty;
     * loadAd repeats these steps inline.
     */
    private String resolveAppId() {
        String appId = slot.appId;
        if (ActivityUtil.isEmpty(appId)) {
            appId = ADShow.getInstance().getAppId(activity, 0, target, 1);
        }
        return appId;
    }

    /**
     * Expects a non-null bannerContainer, which the schedule methods check before posting this.
     * The old SDK view is destroyed first so its auto-refresh stops before a new view takes its
     * place.
     */
    @Override
    public void loadAd() {
        // Marks the new request as unanswered, so its first onNoAD reaches the listener even with
        // auto-refresh on.
        reloadPending = true;
        if (bannerView != null && bannerView instanceof UnifiedBannerView) {
            ((UnifiedBannerView) bannerView).setRefresh(0);
            ((UnifiedBannerView) bannerView).destroy();
        }
        if (bannerContainer.getChildCount() > 0) {
            bannerContainer.removeAllViews();
        }
        String appId = slot.appId;
        if (ActivityUtil.isEmpty(appId)) {
            appId = ADShow.getInstance().getAppId(activity, 0, target, 1);
        }
        // BannerAdListener is an inner class, so its callbacks read and write this object's fields
        // such as reloadPending and autoShow.
        final UnifiedBannerView innerView = new UnifiedBannerView(activity, appId,
                placementId, new BannerAdListener());
        // The stored interval from setRefresh carries over to every new view.
        innerView.setRefresh(refresh);
        bannerView = innerView;
        bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                defaultHeight));
        // Color.parseColor throws on an unknown format; that is ignored and the view keeps its
        // default background.
        try {
            bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
        } catch (Exception e) {
        }
        if (isReport) {
            StatReporter.reportAdEvent(activity, 1, 0, placementId);
        }
        // The result arrives later through onADReceive or onNoAD.
        innerView.loadAD();
    }

    @Override
    public void removeBanner() {
        try {
            destroyBanner();
        } catch (Exception e) {
            LogUtil.error("ad", "remove banner", e);
        }
    }

    @Override
    public void setBackgroupColor(String argbColor) {
        // Empty input becomes fully transparent #00000000; a value that fails to parse is still
        // kept, so later loads skip it the same way.
        defaultBgColor = argbColor;
        if (ActivityUtil.isEmpty(defaultBgColor)) {
            defaultBgColor = "#00000000";
        }
        if (bannerView != null) {
            try {
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void setRefresh(int refresh) {
        // Clamps to 0 or 30..120: 0 stays 0 (auto-refresh off), 10 or -5 become 30, 200 becomes
        // 120, 45 stays 45.
        this.refresh = refresh;
        if (this.refresh < 30 && this.refresh != 0) {
            this.refresh = 30;
        }
        if (this.refresh > 120) {
            this.refresh = 120;
        }
        // Applied to the live view at once; loadAd passes the stored value to each later view.
        if (bannerView != null && bannerView instanceof UnifiedBannerView) {
            ((UnifiedBannerView) bannerView).setRefresh(this.refresh);
        }
    }

    @Override
    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
        if (bannerView != null) {
        }
    }

    @Override
    public void setSubtitleColor(String subtitleColor) {
        this.subtitleColor = subtitleColor;
        // As in the three setters below, the view gets the value only when it is an
        // AdNativeBanner; otherwise it is just kept in the field.
        if (bannerView != null && bannerView instanceof AdNativeBanner) {
            ((AdNativeBanner) bannerView).setSubtitleColor(subtitleColor);
        }
    }

    @Override
    public void setSubtitleFontSize(float subtitleFontSize) {
        this.subtitleFontSize = subtitleFontSize;
        if (bannerView != null && bannerView instanceof AdNativeBanner) {
            ((AdNativeBanner) bannerView).setSubtitleFontSize(subtitleFontSize);
        }
    }

    @Override
    public void setTitleColor(String titleColor) {
        this.titleColor = titleColor;
        if (bannerView != null && bannerView instanceof AdNativeBanner) {
            ((AdNativeBanner) bannerView).setTitleColor(titleColor);
        }
    }

    @Override
    public void setTitleFontSize(float titleFontSize) {
        this.titleFontSize = titleFontSize;
        if (bannerView != null && bannerView instanceof AdNativeBanner) {
            ((AdNativeBanner) bannerView).setTitleFontSize(titleFontSize);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // Also rewrites autoShow, so hiding the banner stops onADReceive from showing the next one
        // until setVisible(true) is called.
        this.autoShow = visible;
        if (isReport) {
            if (visible) {
                // A show event is reported on every call with true while reporting is on,
                // including the call made from onADReceive.
                StatReporter.reportAdShow(activity, 1, 0, placementId);
            }
        }
        if (bannerContainer != null) {
            // GONE takes the container out of layout, so it uses no space while hidden.
            bannerContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handles the SDK callbacks of one UnifiedBannerView; loadAd creates a new instance for each
     * view.
     */
    final class BannerAdListener implements UnifiedBannerADListener {

        @Override
        public void onADClicked() {
            // Clicks are only counted; the ADListener is not told.
            if (isReport) {
                StatReporter.reportAdClick(activity, 1, 0,
                        placementId);
            }
        }

        @Override
        public void onADCloseOverlay() {
        }

        @Override
        public void onADClosed() {
            // 关闭广告时回调
            if (listener != null) {
                listener.onClose();
            }
        }

        @Override
        public void onADExposure() {
        }

        @Override
        public void onADLeftApplication() {
        }

        @Override
        public void onADOpenOverlay() {
        }

        @Override
        public void onADReceive() {
            // Once cleared, a later failed auto-refresh of this view reaches the listener only
            // when refresh is 0.
            reloadPending = false;
            if (isReport) {
                StatReporter.reportAdLoad(activity, 1, 0, placementId);
            }
            if (listener != null) {
                // Success and the automatic show both sit inside the listener check, so with no
                // listener the container's visibility is left as it was.
                if (bannerView != null) {
                    listener.onSuccess();
                    if (autoShow) {
                        setVisible(true);
                    }
                }
            }
        }

        @Override
        public void onNoAD(AdError adError) {
            if (isReport) {
                StatReporter.reportAdEventWithData(activity, 1, 0,
                        placementId, adError.getErrorMsg());
            }
            LogUtil.error("ad", "adbanner.onNoAD", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
            // Example: refresh is 30, the first load succeeds, then a refresh fails; reloadPending
            // is false and refresh is non-zero, so only the log and report happen. With refresh 0
            // every failure is forwarded.
            if (listener != null && (reloadPending || refresh == 0)) {
                reloadPending = false;
                listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            }
        }
    }
}
