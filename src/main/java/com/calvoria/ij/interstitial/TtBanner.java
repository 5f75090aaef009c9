/*
 * Loads a banner ad through the TTAdNative SDK into a container view and wraps it with a close
 * button. Each constructor clears any earlier ad and stores the activity, listener, target and
 * slot. It sizes the banner at 50dp, or at the container's positive fixed size, then calls
 * initBanner, which checks preconditions, creates the TTAdNative and posts loadAd 100 ms later.
 * loadAd builds an AdSlot from those sizes and the slot's positionCode. BannerLoadListener then
 * hides the dislike icon, sets the rotation interval from refresh, places the view in an
 * AdNativeBanner inside the container and reports to the listener.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTBannerAd;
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
import com.calvoria.ij.util.ScreenUtil;
import com.calvoria.ij.util.StatReporter;
import com.calvoria.ij.v.view.AdNativeBanner;

import java.util.ArrayList;
import java.util.List;

public final class TtBanner extends ABanner {
    private TTBannerAd ttBannerAd;
    private TTAdNative adNative;

    private String codeId = "";
    private int adCount = 1;
    private boolean firstLoad = true;
    private boolean downloading = false;

    private TtBanner() {

    }

    /**
     * Looks the container up by id in the activity. Only an exception thrown during the lookup is
     * turned into an Exception here. A lookup that returns null is caught later by
     * checkPreconditions in initBanner, which also throws.
     */
    public TtBanner(Activity _Activity, int _BannerContainerId, boolean _Show, String target, ADListener _Listener, AdConfig slot) throws Exception {
    	try{
			// Runs before any field is set on this new object, and a failure is only logged, so
			// construction always goes on.
			clearBanner();
		}catch (Exception e){
			LogUtil.error("ad","initBannerTT.destory",e);
		}
        this.slot = slot;
        activity = _Activity;
        autoShow = _Show;
        listener = _Listener;
        this.target = target;
        defaultHeight = DeviceUtils.dpToPx(_Activity, 50.0F);
        if (activity != null) {
            try {
                bannerContainer = activity.findViewById(_BannerContainerId);
                if (bannerContainer != null) {
                    // Only positive sizes replace the defaults. MATCH_PARENT is -1 and
                    // WRAP_CONTENT is -2, so a container of either kind keeps the 50dp height; a
                    // fixed 200 px height gives defaultHeight = 200.
                    int height = bannerContainer.getLayoutParams().height;
                    if(height>0){
                        defaultHeight = height;
                    }
                    int width = bannerContainer.getLayoutParams().width;
                    if(width>0){
                        defaultWidth = width;
                    }

                }
            } catch (Exception e) {
                LogUtil.error("ad","initBannerTT",e);
                bannerContainer = null;
                throw new Exception("初始化失败,广告容器未找到");
            }

        }
        initBanner();

    }

    public TtBanner(Activity _Activity, ViewGroup _BannerContainer, boolean _Show, String target, ADListener _Listener, AdConfig slot) throws Exception {
         try{
			clearBanner();
		 }catch (Exception e){
			e.printStackTrace();
		 }
        this.slot = slot;
        activity = _Activity;
        autoShow = _Show;
        bannerContainer = _BannerContainer;
        listener = _Listener;
        this.target = target;
        defaultHeight = DeviceUtils.dpToPx(_Activity, 50.0F);
        // Same sizing rule as the id-based constructor: a non-positive layout width leaves
        // defaultWidth as it was, so buildAdSlot falls back to the screen width.
        if (bannerContainer != null) {
            int height = bannerContainer.getLayoutParams().height;
            if(height>0){
                defaultHeight =height;
            }
            int width = bannerContainer.getLayoutParams().width;
            if(width>0){
                defaultWidth = width;
            }

        }
        initBanner();

    }

    /**
     * Builds its own full-width FrameLayout of defaultHeight and lays it over the activity
     * content. TOP with margin 20 gives topMargin = 20 and top gravity. Any other position, null
     * included, pins it to the bottom with bottomMargin = 20.
     */
    public TtBanner(Activity _Activity, BannerPosition _Position, int _Margin, boolean _Show, String target, ADListener _Listener, AdConfig slot) throws Exception {
         try{
				clearBanner();
		 }catch (Exception e){
			LogUtil.error("ad","initBannerTT.destory",e);
		 }

        this.slot = slot;
        activity = _Activity;
        autoShow = _Show;
        listener = _Listener;
        this.target = target;
        defaultHeight = DeviceUtils.dpToPx(_Activity, 50.0F);

        if (activity != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight);
            if (_Position == BannerPosition.TOP) {
                lp.topMargin = _Margin;
                lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            } else {
                lp.bottomMargin = _Margin;
                lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }
            bannerContainer = new FrameLayout(_Activity);
            activity.addContentView(bannerContainer, lp);
            // Marks the container as one this class added, so clearBanner detaches it from its
            // parent when a shown banner is cleared.
            isWindow = true;
        }
        initBanner();
    }

    /**
     * 递归获取所有子视图
     */
    private List<View> getAllChildViews(View view) {
        // Depth-first and pre-order, without the starting view itself. A group A holding B (which
        // holds C) and D gives [B, C, D]. A view that is not a ViewGroup gives an empty list.
        List<View> list = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                list.add(child);
                list.addAll(getAllChildViews(child));
            }
        }
        return list;
    }

    private void initBanner() throws Exception {
        checkPreconditions();

        // A blank APPID1 preference stops setup only when a listener exists to hear about it. Then
        // adNative stays null and loadAd later does nothing.
        if (ActivityUtil.isBlank(PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID1", "")) && listener != null) {
            listener.onError(new ADError(-1, "网盟AppId空"));
            return;
        }

        // Whether stats are reported is read once here, and every later report call in this class
        // checks this value.
        isReport = ADShow.isReport(activity);

        adNative = TTAdSdk.getAdManager().createAdNative(activity);

        codeId = slot.positionCode;

        checkPreconditions();

        try {
            // Posting to the container runs loadAd on its UI thread 100 ms after the constructor
            // returns. Load failures therefore reach the listener's onError and are never thrown
            // to the caller.
            bannerContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //添加广告位视图
                    loadAd();
                }
            }, 100);

        } catch (Exception e) {
            LogUtil.error("ad","init", e);
            if (bannerView != null) {
                clearBanner();
            }
            throw new Exception("初始化失败");
        }
    }

    /**
     * Repeats the delayed loadAd post from initBanner without creating the SDK objects again, so
     * adNative must already be set for the load to happen.
     */
    private void postLoadTask() throws Exception {

        checkPreconditions();

        try {
            bannerContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //添加广告位视图
                    loadAd();
                }
            }, 100);

        } catch (Exception e) {
            LogUtil.error("ad","init", e);
            if (bannerView != null) {
                clearBanner();
            }
            throw new Exception("初始化失败");
        }
    }

    private AdSlot buildAdSlot() {
        // 600x90 is only used when there is no activity. Otherwise the slot is sized from the
        // container: for example, 50dp at density 3 gives height = 150, and width is the screen
        // width unless the container had a fixed width.
        int width = 600;
        int height = 90;
        if (activity != null) {
            height = defaultHeight;
            width = defaultWidth > 0 ? defaultWidth : ScreenUtil.getScreenWidth(activity);
            Log.e("=========", width + ":" + height);
        }

        // Deep links are accepted, and adCount is 1, so each request asks for a single banner of
        // the computed size.
        AdSlot.Builder builder = new AdSlot.Builder()
                .setSupportDeepLink(true)
                .setImageAcceptedSize(width, height)
                        .setAdCount(adCount)
                ;

        builder.setCodeId(codeId);
        return builder.build();
    }

    /**
     * 清除banner
     */
    private void clearBanner() {
        // Setting the slide interval to 0 stops the old ad's rotation before it is dropped, so it
        // does not keep refreshing unseen.
        if(ttBannerAd!=null){
            ttBannerAd.setSlideIntervalTime(0);
            ttBannerAd = null;
        }

        // The container is always emptied. It is detached from the screen only for window banners
        // with a shown view, so containers passed in by the caller stay in place for the next
        // load.
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
            if (bannerView != null) {
                if (isWindow) {
                    ViewGroup parent = (ViewGroup) bannerContainer.getParent();
                    if (parent != null) {
                        parent.removeView(bannerContainer);
                    }
                }
                bannerView = null;
            }
        }
    }

    /**
     * 判断前置条件
     */
    private void checkPreconditions() throws Exception {

        // Each failure is first sent to the listener and then thrown, so constructors both notify
        // the listener and propagate the error to their caller.
        if (!ActivityUtil.isActivityRunning(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception e = new Exception("Activity is not running");
            LogUtil.error("ad","adbannerTT.precondition",e);
            throw e;
        }

        if (bannerContainer == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "广告位置容器不能为null"));
            }
            Exception e = new Exception("广告位置容器不能为null");
            LogUtil.error("ad","adbannerTT.precondition",e);
            throw e;
        }

    }

    @Override
    public final void loadAd() {
        // Any current ad's rotation is stopped first, so two ads never rotate into the same
        // container.
        if(ttBannerAd!=null){
            ttBannerAd.setSlideIntervalTime(0);
            ttBannerAd = null;
        }

        // Unlike checkPreconditions, this path reports to the listener and returns without
        // throwing, because loadAd runs from a posted task where a throw would reach no caller.
        if(!ActivityUtil.isActivityRunning(activity)){
            if(listener!=null){
                listener.onError(new ADError(-1,"Activity is not running"));
            }
            return;
        }

        // Reset on every request, so the first 20001 error of this load is passed to the listener
        // even after an earlier load set firstLoad false.
        firstLoad = true;

        if(adNative!=null){
            if (isReport) {
                // The request event is reported before the SDK call, so it is counted even if the
                // load later fails.
                StatReporter.reportAdEvent(activity, 2, 0, codeId);
            }
            adNative.loadBannerAd(buildAdSlot(),new BannerLoadListener());
        }
    }

    @Override
    public final void removeBanner() {
        try {
            clearBanner();
        } catch (Exception e) {
            LogUtil.error("ad","remove banner",e);
        }
    }

    @Override
    public final void setBackgroupColor(String bgColor) {
        // A blank value means fully transparent. The color is kept for later loads. An unparsable
        // string is ignored for the current view, and onBannerAdLoad will ignore it the same way.
        defaultBgColor = ActivityUtil.isBlank(bgColor) ? "#00000000" : bgColor;
        if (bannerView != null) {
            try {
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void setRefresh(int refresh) {
        // The interval is in seconds and clamped to 30..120, except that 0 means no rotation. For
        // example, 10 becomes 30, 200 becomes 120 and 45 stays 45.
        if (refresh == this.refresh) return;
        this.refresh = refresh;
        if (this.refresh < 30 && this.refresh != 0)
            this.refresh = 30;
        if (this.refresh > 120)
            this.refresh = 120;
        // Only reloads when an ad is already shown. Otherwise the new interval is applied on the
        // next onBannerAdLoad. The shown view is let go first, so clearBanner only empties the
        // container and a window banner's container stays on the screen for the reloaded ad.
        if (bannerView != null) {
            bannerView = null;
            try {
                clearBanner();
            } catch (Exception e) {
            }
            loadAd();
        }
    }

    @Override
    public final void setShowClose(boolean isShow) {
        // Stored for later loads, which set the close button's visibility from it in
        // onBannerAdLoad, and applied now to a banner already shown.
        showClose = isShow;

        if (bannerView != null) {
            try {
                if (bannerView instanceof AdNativeBanner) {
                    ((AdNativeBanner) bannerView).closeButton.setVisibility(showClose ? View.VISIBLE : View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.error("ad", "banner setShowClose:", e);
            }
        }

    }

    @Override
    public final void setSubtitleColor(String subtitleColor) {
        // Stored on the field and applied right away only when the shown view is an
        // AdNativeBanner.
        this.subtitleColor = subtitleColor;
        if (bannerView != null) {
            if (bannerView instanceof AdNativeBanner) {
                ((AdNativeBanner) bannerView).setSubtitleColor(subtitleColor);
            }
        }
    }

    @Override
    public final void setSubtitleFontSize(float subtitleFontSize) {
        this.subtitleFontSize = subtitleFontSize;
        if (bannerView != null) {
            if (bannerView instanceof AdNativeBanner) {
                ((AdNativeBanner) bannerView).setSubtitleFontSize(subtitleFontSize);
            }
        }
    }

    @Override
    public final void setTitleColor(String titleColor) {
        this.titleColor = titleColor;
        if (bannerView != null) {
            if (bannerView instanceof AdNativeBanner) {
                ((AdNativeBanner) bannerView).setTitleColor(titleColor);
            }
        }
    }

    @Override
    public final void setTitleFontSize(float titleFontSize) {
        this.titleFontSize = titleFontSize;
        if (bannerView != null) {
            if (bannerView instanceof AdNativeBanner) {
                ((AdNativeBanner) bannerView).setTitleFontSize(titleFontSize);
            }
        }
    }

    @Override
    public final void setVisible(boolean visible) {
        // Stored in autoShow so later loads follow it. A show event is reported on each call with
        // visible true while reporting is on, even if the banner was already visible.
        autoShow = visible;
        if(isReport&&autoShow){
            StatReporter.reportAdShow(activity, 2, 0, codeId);
        }

        if (bannerContainer != null) {
            // GONE rather than INVISIBLE, so a hidden banner also gives up its space in the
            // layout.
            bannerContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * The shared downloading flag makes the downloading toast appear once per active download.
     * Idle, finished, failed and paused each reset it, so the next progress callback shows it
     * again. The click listener reads the same flag.
     */
    private class DownloadListener implements TTAppDownloadListener{

        @Override
        public final void onIdle() {
            downloading = false;
        }

        @Override
        public final void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            if (!downloading) {
                downloading = true;
                ActivityUtil.showToast(activity, "下载中...");
            }
        }

        @Override
        public final void onDownloadFinished(long totalBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity, "下载完成");
            downloading = false;
        }

        @Override
        public final void onInstalled(String fileName, String appName) {

        }

        @Override
        public final void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity, "下载失败");
            downloading = false;
        }

        @Override
        public final void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity, "下载暂停");
            downloading = false;
        }
    }

    /**
     * Built per loaded banner and set on its close button, so a click always clears whatever
     * banner is current.
     */
    private class CloseClickListener implements View.OnClickListener{

        private ViewGroup container;

        private CloseClickListener(ViewGroup container) {
            this.container = container;
        }

        @Override
        public final void onClick(View v) {
            // onClose is sent before clearing. If either step throws, clearBanner is tried once
            // more so the banner is still removed. For a window banner this also takes the
            // container off the screen.
            try {
                if (listener != null) {
                    listener.onClose();
                }
                clearBanner();
            } catch (Exception ex) {
                LogUtil.error("ad", "adnativecustombannerTT.closedClick", ex);
                try {
                    clearBanner();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class BannerLoadListener implements TTAdNative.BannerAdListener {
        @Override
        public final void onError(int code, String message) {
            // Every error is logged and, when reporting is on, reported with the SDK message
            // before the listener is considered.
            LogUtil.error("ad", "adbannerTT.onError", new Exception(code + "," + message));
            if (isReport) {
                StatReporter.reportAdEventWithData(activity, 2, 0, codeId, message);
            }
            /*错误码20001只在首次加载或未开启刷新时回调*/
            if (code == 20001) {
                // With refresh on, 20001 can come from each rotation. It is passed on only for the
                // load that set firstLoad, or always when refresh is 0.
                if (listener != null && (firstLoad || refresh == 0)) {
                    // Cleared so that later 20001 errors from rotation are dropped while refresh
                    // is on, until the next loadAd sets firstLoad again.
                    firstLoad = false;
                    listener.onError(new ADError(code, message));
                }
            } else {
                // All other error codes always reach the listener, whether or not this is the
                // first load.
                if (listener != null) {
                    listener.onError(new ADError(code, message));
                }
            }
        }


        @Override
        public final void onBannerAdLoad(TTBannerAd ad) {
            // A null ad is ignored without telling the listener, and the current banner stays as
            // it was.
            if(ad==null){
                return;
            }
            // Each rotation may deliver a new TTBannerAd, so the previous one's interval is zeroed
            // before it is replaced.
            if(ttBannerAd!=null){
                ttBannerAd.setSlideIntervalTime(0);
            }
            ttBannerAd = ad;
            View view = ad.getBannerView();
            // ttBannerAd is already set to the new ad even when it has no view. firstLoad stays
            // true in that case.
            if (view == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "onNoAD"));
                }
                return;
            }

            firstLoad = false;
            if (isReport) {
                StatReporter.reportAdLoad(activity, 2, 0, codeId);
            }

            //广告成功展示之后，手动的隐藏热区图标
            try{
                // Matches by the drawable's ConstantState, because ImageViews inside the SDK view
                // cannot be found by id. Only the first match is hidden. An ImageView without a
                // drawable is passed over.
                int id = ResourceFinder.getInstance(activity).getDrawableId("tt_dislike_icon");
                Drawable closeDrawable = ContextCompat.getDrawable(activity, id);
                Drawable.ConstantState constantState = null;
                if(closeDrawable != null){
                    constantState = closeDrawable.getConstantState();
                    if (constantState != null) {
                        List<View> views = getAllChildViews(view);
                        for (View v : views) {
                            if (!(v instanceof ImageView)) {
                                continue;
                            }
                            ImageView iv = (ImageView) v;
                            if (iv.getDrawable() != null && constantState.equals(iv.getDrawable().getCurrent().getConstantState())) {
                                iv.setVisibility(View.GONE);
                                break;
                            }
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            // Seconds become milliseconds for the SDK: refresh 30 gives 30000. Refresh 0 gives 0,
            // so this ad does not rotate.
            ad.setSlideIntervalTime(refresh * 1000);

            if (bannerContainer != null) {
                // Emptied first so the container only ever holds one banner, even when a rotation
                // delivers a new ad.
                bannerContainer.removeAllViews();
            }
            AdNativeBanner banner = new AdNativeBanner(activity);
            banner.setHeight(defaultHeight);

            TextView closeButton = banner.closeButton;
            // The close button keeps its RelativeLayout params but is removed and added again
            // after the ad view, so it is drawn on top of the ad.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
            banner.removeView(closeButton);
            banner.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            banner.addView(closeButton, params);
            closeButton.setVisibility(showClose ? View.VISIBLE : View.GONE);
            closeButton.setOnClickListener(new CloseClickListener(banner));

            bannerView = banner;

            // A container sized by MATCH_PARENT or WRAP_CONTENT gets a banner defaultHeight tall,
            // for example 150 px for 50dp at density 3. A container with a fixed height is filled
            // by the banner instead.
            if(bannerContainer.getLayoutParams().height==ViewGroup.LayoutParams.MATCH_PARENT||bannerContainer.getLayoutParams().height==ViewGroup.LayoutParams.WRAP_CONTENT){
                bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));
            }else {
                bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            try {
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            } catch (Exception e) {
            }

            // Applies the stored visibility to the newly filled container and, if it is visible,
            // reports a show before success is announced.
            setVisible(autoShow);
            if (listener != null) {
                listener.onSuccess();
            }

            // The download and click listeners are attached after onSuccess, per ad, and both
            // share the outer downloading flag and codeId.
            ad.setDownloadListener(new DownloadListener());
            ad.setBannerInteractionListener(new TTBannerAd.AdInteractionListener() {
                @Override
                public final void onAdClicked(View view, int type) {
                    // 4: 下载类广告
                    if (type == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                        // While a download is already running, a click on a download ad only shows
                        // a wait toast. The click is reported for every ad type when reporting is
                        // on.
                        if (downloading) {
                            ActivityUtil.showToast(activity, "正在努力下载，请稍候");
                        }
                    }
                    if (isReport) {
                        StatReporter.reportAdClick(activity, 2, 0, codeId);
                    }
                }

                @Override
                public final void onAdShow(View view, int type) {

                }
            });

        }

    }
}
