/*
 * Shows a self-rendered native banner ad and refreshes it on a timer. Each constructor resolves or
 * creates a container and reads its explicit size, then init checks the activity and container,
 * reads the stored app id, creates the SDK native loader and requests one ad. NativeLoadListener
 * builds an AdNativeBanner from the first returned ad, adds it to the container, registers it for
 * click and impression tracking, and reports success. Each success schedules refreshTask, which
 * checks on a worker thread whether the app process is in the foreground or visible and posts the
 * answer to handler; handler then reloads or reschedules on the main thread. Style, refresh and
 * visibility setters store their values in fields shared with ABanner and also apply them to the
 * live bannerView when one exists.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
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

/**
 * The fields slot, activity, bannerContainer, bannerView, listener, refresh, isReport, isWindow
 * and the style values are inherited from ABanner, and this class only assigns and reads them.
 */
public final class NativeBannerAd2 extends ABanner {
    /**
     * Created in init; while it is null, loadAd reports an error instead of loading, and neither
     * handler nor refreshTask start a reload.
     */
    private TTAdNative adNative;
    /**
     * Copied from slot.positionCode in init; it is the code id in buildAdSlot and the id in every
     * StatReporter call.
     */
    private String codeId = "";
    private TTNativeAd nativeAd = null;
    /**
     * Number of ads requested per load; only the first ad in a returned list is ever shown.
     */
    private int adCount = 1;
    /**
     * Starts true and is set false by the first successful load or by the first error in the
     * retryable branch of onError.
     */
    private boolean adLoading = true;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so building the
     * banner on the main thread makes loadAd and all view work triggered by refreshTask's messages
     * run there.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Message 1 means the app is foreground or visible; if the activity has
                    // stopped running, nothing is rescheduled and the refresh cycle ends.
                    if (adNative != null && ActivityUtil.isRunning(activity)) {
                        loadAd();
                    }
                    return;
                // For message 0 (background) or -1 (process check failed), the cycle retries after
                // the full interval, e.g. refresh 45 gives a 45000 ms delay, with no load in
                // between.
                case 0:
                case -1:
                    // 不在前台或检查出错，稍后再试
                    try {
                        handler.removeCallbacks(refreshTask);
                        if (refresh > 0) {
                            handler.postDelayed(refreshTask, refresh * 1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                default:
            }
        }
    };
    /**
     * Set by AppDownloadListener and read in onAdClicked to decide whether to show the in-progress
     * toast.
     */
    private boolean downloading = false;

    private NativeBannerAd2() {
    }

    /**
     * 创建一个原生接口
     *
     * @param activity       活动
     * @param bannerContaner 容器
     * @param autoShow       自动显示
     * @param target         本次请求的目标
     * @param listener       回调
     * @param adConfig       广告位配置
     */
    public NativeBannerAd2(Activity activity,
                           ViewGroup bannerContaner,
                           boolean autoShow,
                           String target,
                           final ADListener listener,
                           final AdConfig adConfig) {
        // In a new object bannerContainer is still null here, so this call only clears any refresh
        // callbacks; the handler and refreshTask initializers have already run.
        try {
            // 销毁之前可能存在的广告
            releaseBanner();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.slot = adConfig;
        this.activity = activity;
        this.autoShow = autoShow;
        this.bannerContainer = bannerContaner;
        this.listener = listener;
        this.target = target;
        // The banner height defaults to 50 dp and is replaced only by an explicit positive height
        // from the container; MATCH_PARENT or WRAP_CONTENT are negative and keep the default, as
        // does a container without layout params yet.
        this.defaultHeight = DeviceUtils.dpToPx(activity, 50F);
        if (bannerContainer != null && bannerContainer.getLayoutParams() != null) {
            // 获取父容器的高
            int height = bannerContainer.getLayoutParams().height;
            // 高不大于0时保留默认高度
            if (height > 0) {
                this.defaultHeight = height;
            }
            // 获取父容器的宽
            int width = bannerContainer.getLayoutParams().width;
            // A non-positive width leaves defaultWidth alone, and buildAdSlot then falls back to
            // the screen width.
            if (width > 0) {
                this.defaultWidth = width;
            }
        }
        // Runs the precondition checks and starts the first load; a failed check throws out of the
        // constructor.
        this.init();
    }

    /**
     * 创建一个原生接口
     *
     * @param activity       活动
     * @param bannerContainerId 容器id
     * @param autoShow       自动显示
     * @param target         本次请求的目标
     * @param listener       回调
     * @param adConfig       广告位配置
     */
    public NativeBannerAd2(Activity activity,
                           int bannerContainerId, // banner容器
                           boolean autoShow,
                           String target,
                           final ADListener listener,
                           final AdConfig adConfig) throws Exception {
        try {
            // 销毁之前可能存在的广告
            releaseBanner();
        } catch (Exception e) {
            LogUtil.error("ad", "initBannerTT.destory", e);
        }
        this.slot = adConfig;
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        this.defaultHeight = DeviceUtils.dpToPx(activity, 50F);
        if (activity != null) {
            try {
                // An id that is not found leaves bannerContainer null, which init's precondition
                // check reports and throws; a container without layout params fails inside this
                // try and becomes the checked exception below.
                bannerContainer = activity.findViewById(bannerContainerId);
                if (bannerContainer != null) {
                    // 获取父容器的高
                    int height = bannerContainer.getLayoutParams().height;
                    // 高不大于0时保留默认高度
                    if (height > 0) {
                        this.defaultHeight = height;
                    }
                    // 获取父容器的宽
                    int width = bannerContainer.getLayoutParams().width;
                    if (width > 0) {
                        this.defaultWidth = width;
                    }
                }
            } catch (Exception e) {
                LogUtil.error("ad", "initBannerTT", e);
                bannerContainer = null;
                throw new Exception("\u521d\u59cb\u5316\u5931\u8d25,\u5e7f\u544a\u5bb9\u5668\u672a\u627e\u5230");
            }
        }
        this.init();
    }

    /**
     * 创建一个原生接口
     *
     * @param activity  活动
     * @param position  广告所在位置
     * @param autoShow  自动显示
     * @param target    本次请求的目标
     * @param margin    距离顶部,底部的距离
     * @param listener  回调
     * @param adConfig  广告位配置
     */
    public NativeBannerAd2(
            Activity activity,
            BannerPosition position,
            int margin, // 距离顶部或底部
            boolean autoShow,
            String target,
            final ADListener listener,
            final AdConfig adConfig) {
        try {
            // 销毁之前可能存在的广告
            releaseBanner();
        } catch (Exception e) {
            LogUtil.error("ad", "initBannerTT.destory", e);
        }
        this.slot = adConfig;
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        // This container is sized by the 50 dp default, because it is created here rather than
        // read from the layout.
        this.defaultHeight = DeviceUtils.dpToPx(activity, 50F);
        if (activity != null) {
            // Full width with the 50 dp default height; margin is used as the bottom margin
            // when the position is not TOP.
            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            defaultHeight);
            // 顶部展示
            if (position == BannerPosition.TOP) {
                // 通过间距指定距离顶部的位置
                layoutParams.topMargin = margin;
                // 指定为水平居中顶部定位
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            } else {
                // 通过间距指定距离底部的位置
                layoutParams.bottomMargin = margin;
                // 指定为水平居中底部定位
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            }
            // Setting isWindow makes releaseBanner detach this container from the activity's
            // content as well as empty it.
            bannerContainer = new FrameLayout(activity);
            // 添加到Activity中
            activity.addContentView(bannerContainer, layoutParams);
            isWindow = true;
        }
        this.init();
    }

    /**
     * 搜集当前所有元素
     */
    private List<View> collectChildViews(View view) {
        // Depth-first, parent before children, with the root excluded: a group holding B (which
        // holds C) and then D yields [B, C, D], and a plain View yields an empty list.
        List<View> allViews = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup _viewgroup = (ViewGroup) view;
            for (int i = 0; i < _viewgroup.getChildCount(); i++) {
                View _innerView = _viewgroup.getChildAt(i);
                allViews.add(_innerView);
                //再次递归，搜集子元素内部所有元素
                allViews.addAll(collectChildViews(_innerView));
            }
        }
        return allViews;
    }

    // 初始化数据
    private void init() {
        // 约束行为
        this.checkPrecondition();
        // 检查appid
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // An empty stored app id reports an error and returns before adNative is created.
        String appId = preferences.getString("APPID1", "");
        if (ActivityUtil.isEmpty(appId) && listener != null) {
            listener.onError(new ADError(-1, "\u7f51\u76dfAppId\u7a7a"));
            return;
        }
        //设置是否上传自动化统计
        this.isReport = ADShow.isReport(activity);
        // 打开广告
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        // 获取广告位置ID
        codeId = slot.positionCode;
        // 约束行为
        this.checkPrecondition();
        // 自动加载
        this.loadAd();
    }

    /**
     * Runs the same checks as init, then loads using the existing adNative.
     */
    private void reload() {
        // 约束行为
        this.checkPrecondition();
        // 重新加载
        this.loadAd();
    }

    /**
     * Requests images sized to the banner: a 150 px container height with a MATCH_PARENT width on
     * a 1080 px wide screen asks for 1080x150. Without an activity the size is 600x90.
     */
    private AdSlot buildAdSlot() {
        int width;
        int height;
        if (activity != null) {
            height = defaultHeight;
            width = defaultWidth;
            // 宽未定义
            if (defaultWidth <= 0) {
                width = ScreenUtil.getScreenWidth(activity);
            }
            Log.e("=========", width + ":" + height);
        } else {
            // 使用默认值
            width = 600;
            height = 90;
        }
        AdSlot.Builder builder = new AdSlot.Builder()
                .setSupportDeepLink(true)
                .setImageAcceptedSize(width, height)
                .setAdCount(adCount);
        builder.setNativeAdType(1);
        builder.setCodeId(codeId);
        return builder.build();
    }

    //下载回调
    final class AppDownloadListener implements TTAppDownloadListener {
        @Override
        public final void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            if (!downloading) {
                downloading = true;
                ActivityUtil.showToast(activity, "\u4e0b\u8f7d\u4e2d...");
            }
        }

        @Override
        public final void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity, "\u4e0b\u8f7d\u6682\u505c");
            downloading = false;
        }

        @Override
        public final void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity, "\u4e0b\u8f7d\u5931\u8d25");
            downloading = false;
        }

        @Override
        public final void onDownloadFinished(long totalBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity, "\u4e0b\u8f7d\u5b8c\u6210");
            downloading = false;
        }

        @Override
        public final void onInstalled(String fileName, String appName) {
        }

        @Override
        public final void onIdle() {
            downloading = false;
        }
    }

    //广告加载
    final class NativeLoadListener implements TTAdNative.NativeAdListener {
        /**
         * Clears the pending refresh first, so an error never leaves an old task queued next to
         * the retry posted below.
         */
        @Override
        public final void onError(int code, String message) {
            handler.removeCallbacks(refreshTask);
            if (isReport) {
                StatReporter.reportAdEventWithData(activity, 2, 10, codeId, message);
            }
            // After the first answer, with refresh set, these codes retry silently after a fixed
            // 30 s whatever the interval; codes outside this group always reach the listener and
            // leave adLoading unchanged.
            if (code == 20001 || code == 40020 || code <= 0) {
                // adLoading is true until the first load has answered, so the refresh cycle's
                // later loads retry here.
                if (!adLoading && refresh != 0) {
                    //即便是遇到加载错误也要轮播
                    try {
                        handler.postDelayed(refreshTask, 30 * 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                // 结束加载状态
                adLoading = false;
                LogUtil.error("ad", "banner\u6ca1\u6709\u539f\u751f\u81ea\u6e32\u67d3", new Exception(code + message));
                if (listener != null) {
                    listener.onError(new ADError(code, message));
                }
            } else {
                // 其他错误直接回调
                LogUtil.error("ad", "banner\u6ca1\u6709\u539f\u751f\u81ea\u6e32\u67d3", new Exception(code + message));
                if (listener != null) {
                    listener.onError(new ADError(code, message));
                }
            }
        }

        @Override
        public final void onNativeAdLoad(List<TTNativeAd> list) {
            // An empty answer retries after a fixed 30 s when refresh is on, without telling the
            // listener; with refresh off it reports onNoAD instead.
            if (list == null || list.size() == 0) {//加载失败
                try {
                    handler.removeCallbacks(refreshTask);
                    if (refresh > 0) {
                        handler.postDelayed(refreshTask, 30 * 1000);
                    } else {
                        // 回调为空，没有广告可展示
                        LogUtil.info("ad", "banner\u6ca1\u6709\u539f\u751f\u81ea\u6e32\u67d3");
                        if (listener != null) {
                            listener.onError(new ADError(-1, "onNoAD"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            //加载成功后设置标识
            adLoading = false;
            if (isReport) {
                StatReporter.reportAdLoad(activity, 2, 10, codeId);
            }
            // adCount is 1, so the first entry is the only ad used.
            nativeAd = list.get(0);
            //广告信息
            if (bannerContainer != null) {
                // Emptying the container first makes each refresh replace the previous banner
                // instead of stacking a new one beside it.
                bannerContainer.removeAllViews();
            }
            //加载成功
            TTImage icoImage = nativeAd.getIcon();
            List<String> urlList = new ArrayList();
            if (icoImage != null && icoImage.isValid()) {
                //获取图标地址
                urlList.add(icoImage.getImageUrl());
            } else {
                if (nativeAd.getImageList() != null && !nativeAd.getImageList().isEmpty()) {
                    // 获取大图地址
                    icoImage = nativeAd.getImageList().get(0);
                    if (icoImage != null) urlList.add(icoImage.getImageUrl());
                }
            }
            AdNativeBanner adNativeBanner = new AdNativeBanner(activity);
            adNativeBanner.setHeight(defaultHeight);
            adNativeBanner.setTitle(nativeAd.getTitle()); // 标题
            adNativeBanner.setText(nativeAd.getDescription());// 设置描述信息
            adNativeBanner.setTitleFontSize(titleFontSize); // 设置标题字体大小
            adNativeBanner.setSubtitleFontSize(subtitleFontSize);// 设置二级标题字体大小
            adNativeBanner.setTitleColor(titleColor);// 设置标题字体颜色
            adNativeBanner.setSubtitleColor(subtitleColor);// 设置二级标题字体颜色
            if(urlList.size()>0)
            adNativeBanner.setImages(urlList);
            adNativeBanner.setLogoImage(nativeAd.getAdLogo());// 广告图标
            // Applies the current showClose value; setShowClose later changes the live button the
            // same way.
            adNativeBanner.closeButton.setVisibility(showClose ? View.VISIBLE : View.GONE);
            adNativeBanner.closeButton.setOnClickListener(new CloseClickListener(adNativeBanner));
            // Download progress toasts and the downloading flag only apply to ads whose
            // interaction type is download.
            if (nativeAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {//只有type=4时候进行监听
                nativeAd.setActivityForDownloadApp(activity);
                nativeAd.setDownloadListener(new AppDownloadListener());
            }
            // Stored so the setters, setVisible and releaseBanner can reach the live view.
            bannerView = adNativeBanner;
            try {
                // An unparsable color string leaves the view's default background.
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            } catch (Exception e) {
                // 忽略颜色字符串错误
            }
            try {
                // 获取背景原图资源id
                int bgImage = ResourceFinder.getInstance(activity).getDrawableId(defaultBgImage);
                adNativeBanner.bigImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                adNativeBanner.setBigImage(bgImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 宽铺满，高使用默认高度
            bannerContainer.addView(adNativeBanner,
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            defaultHeight));
            // The whole banner is both the clickable and the creative view for the SDK's
            // interaction tracking.
            List<View> clickViewList = new ArrayList<>();
            clickViewList.add(bannerView);
            List<View> creativeViewList = new ArrayList<>();
            creativeViewList.add(bannerView);
            //调用TTNativeAd.registerViewForInteraction完成广告的展示
            nativeAd.registerViewForInteraction((ViewGroup) bannerView, clickViewList, creativeViewList, new TTNativeAd.AdInteractionListener() {
                @Override
                public void onAdClicked(View view, TTNativeAd ad) {
                    // Shows the download toast only for download ads with a download in progress,
                    // and reports every click when reporting is on.
                    if (ad != null) {
                        if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD && downloading) {
                            ActivityUtil.showToast(activity, "\u6b63\u5728\u52aa\u529b\u4e0b\u8f7d\uff0c\u8bf7\u7a0d\u5019");//开始下载会回调，有下载中提示。
                        }
                        if (isReport) {
                            StatReporter.reportAdClick(activity, 2, 10, codeId);
                        }
                    }
                }

                @Override
                public void onAdCreativeClick(View view, TTNativeAd ad) {
                }

                @Override
                public void onAdShow(TTNativeAd ad) {
                }
            });

            // Success restarts the cycle: with refresh 60, refreshTask runs 60000 ms later; with
            // refresh 0 no further load is scheduled.
            handler.removeCallbacks(refreshTask);
            if (refresh > 0) {
                // 设置定时任务
                handler.postDelayed(refreshTask, refresh * 1000);
            }
            // The listener hears of success before the banner is made visible.
            if (listener != null && activity != null) {
                listener.onSuccess();
            }
            //控制可见
            if (autoShow) {
                // Goes through setVisible so the show event is reported along with the visibility
                // change.
                setVisible(true);
            }
        }
    }

    //点击关闭按钮
    final class CloseClickListener implements View.OnClickListener {
        private ViewGroup container;

        private CloseClickListener(ViewGroup container) {
            this.container = container;
        }

        @Override
        public final void onClick(View v) {
            try {
                if (listener != null) {
                    listener.onClose();
                }
                releaseBanner();
            } catch (Exception e) {
                LogUtil.error("ad", "adnativecustombannerTT.closedClick", e);
                try {
                    releaseBanner();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    //销毁广告
    private void releaseBanner() {
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
        }
        if (this.bannerContainer != null) {
            bannerContainer.removeAllViews();
            if (this.bannerView != null) {
                if (this.isWindow) {
                    ViewGroup parent = (ViewGroup) bannerContainer.getParent();
                    if (parent != null) {
                        parent.removeView(bannerContainer);
                    }
                }
                this.bannerView = null;
            }
        }
    }

    /**
     * 约束行为
     */
    private void checkPrecondition() {
        // 如果activity不处于运行状态
        if (!ActivityUtil.isRunning(activity)) {
            // 触发回调函数
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception e = new Exception("Activity is not running");
            //打印日志
            LogUtil.error("ad", "adbannerTT.precondition", e);
            //抛出异常
            throw sneakyThrow(e);
        }
        // 如果Contaner为空
        if (bannerContainer == null) {
            // 触发回调函数
            if (listener != null) {
                listener.onError(new ADError(-1, "\u5e7f\u544a\u4f4d\u7f6e\u5bb9\u5668\u4e0d\u80fd\u4e3anull"));
            }
            Exception e = new Exception("\u5e7f\u544a\u4f4d\u7f6e\u5bb9\u5668\u4e0d\u80fd\u4e3anull");
            //打印日志
            LogUtil.error("ad", "adbannerTT.precondition", e);
            //抛出异常
            throw sneakyThrow(e);
        }
    }

    /**
     * 主动加载广告
     */
    @Override
    public final void loadAd() {
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
        }
        //如果activity不处于运行状态
        if (!ActivityUtil.isRunning(activity)) {
            //触发回调函数
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            return;
        }
        if (adNative != null) {
            if (isReport) {
                StatReporter.reportAdEvent(activity, 2, 10, codeId);
            }
            adNative.loadNativeAd(buildAdSlot(),
                    new NativeLoadListener());
        } else {
            if (listener != null) {
                listener.onError(new ADError(-1, "\u672a\u521b\u5efa\u5bf9\u8c61"));
            }
        }
    }

    /**
     * 任务
     */
    private Runnable refreshTask = new Runnable() {
        public final void run() {
            boolean invalid = activity == null
                    || activity.isFinishing();
            invalid = invalid
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    && activity.isDestroyed());
            if (adNative != null && !invalid)
                new Thread(new Runnable() {
                    public final void run() {
                        try {
                            ActivityManager am = (ActivityManager) activity
                                    .getSystemService(Context.ACTIVITY_SERVICE);
                            List<ActivityManager.RunningAppProcessInfo> appProcesses = am
                                    .getRunningAppProcesses();
                            // If no process has the package's name, no message is sent and the
                            // cycle ends; a null process list throws inside the try and becomes
                            // message -1.
                            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                                if (appProcess.processName.equals(activity.getPackageName())) {
                                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                            || appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                                        handler.sendEmptyMessage(1);
                                        LogUtil.debug("ad", "loop banner FOREGROUND");
                                    } else {
                                        // 后台不刷新
                                        handler.sendEmptyMessage(0);
                                        LogUtil.debug("ad", "loop banner BACKGROUND");
                                    }
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            handler.sendEmptyMessage(-1);
                            LogUtil.debug("ad", "loop banner err:" + e);
                        }
                    }
                })
                        // 启动线程
                        .start();
        }
    };

    /**
     * 设置广告背景色
     *
     * @param backgroupColor 背景色
     */
    @Override
    public final void setBackgroupColor(String backgroupColor) {
        // An empty color falls back to fully transparent.
        this.defaultBgColor = (ActivityUtil.isEmpty(backgroupColor) ? "#00000000" : backgroupColor);
        if (bannerView != null)
            try {
                bannerView.setBackgroundColor(Color.parseColor(this.defaultBgColor));
            } catch (Exception e) {
                // 忽略颜色字符串错误
            }
    }

    /**
     * 设置广告刷新,不能小于30秒,不能大于120秒,小于定义的刷新间隔将会替换为30秒
     * 大于定义的刷新间隔将会替换为每120秒
     */
    @Override
    public final void setRefresh(int refresh) {
        // The input is compared before clamping. Zero turns refresh off, any other value below 30
        // becomes 30, and anything above 120 becomes 120, e.g. 10 gives 30, -5 gives 30 and 200
        // gives 120.
        if (refresh == this.refresh) return;
        this.refresh = refresh;
        if (this.refresh < 30 && this.refresh != 0) {
            this.refresh = 30;
        }
        if (this.refresh > 120) {
            this.refresh = 120;
        }
        // With no live banner the new interval only takes effect after the next successful load.
        if (this.bannerView != null) {
            handler.removeCallbacks(this.refreshTask);
            if (this.refresh > 0) {
                // 重新设置
                handler.postDelayed(this.refreshTask, this.refresh * 1000);
            }
        }
    }

    /**
     * 设置广告关闭按钮是否显示
     *
     * @param showClose 显示关闭
     */
    @Override
    public final void setShowClose(boolean showClose) {
        // Stored for the next built banner and applied to the current one when it is an
        // AdNativeBanner; the four style setters below follow the same pattern.
        this.showClose = showClose;
        if (this.bannerView != null) {
            try {
                if (this.bannerView instanceof AdNativeBanner) {
                    ((AdNativeBanner)
                            this.bannerView).closeButton
                            .setVisibility(this.showClose ? View.VISIBLE : View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.error("ad", "banner setShowClose:", e);
            }
        }
    }

    /**
     * 设置小字颜色
     *
     * @param color 颜色
     */
    @Override
    public final void setSubtitleColor(String color) {
        this.subtitleColor = color;
        if (this.bannerView != null) {
            if (this.bannerView instanceof AdNativeBanner) {
                ((AdNativeBanner) this.bannerView).setSubtitleColor(color);
            }
        }
    }

    /**
     * 设置小字字体大小
     *
     * @param subtitleFontSize 小字字体大小
     */
    @Override
    public final void setSubtitleFontSize(float subtitleFontSize) {
        this.subtitleFontSize = subtitleFontSize;
        if (this.bannerView != null) {
            if (this.bannerView instanceof AdNativeBanner) {
                ((AdNativeBanner) this.bannerView)
                        .setSubtitleFontSize(subtitleFontSize);
            }
        }
    }

    /**
     * 设置标题颜色
     *
     * @param color 颜色值
     */
    @Override
    public final void setTitleColor(String color) {
        this.titleColor = color;
        if (this.bannerView != null) {
            if (this.bannerView instanceof AdNativeBanner) {
                ((AdNativeBanner) this.bannerView).setTitleColor(color);
            }
        }
    }

    /**
     * 设置标题字体大小
     *
     * @param titleFontSize 标题字体大小
     */
    @Override
    public final void setTitleFontSize(float titleFontSize) {
        this.titleFontSize = titleFontSize;
        if (this.bannerView != null) {
            if (this.bannerView instanceof AdNativeBanner) {
                ((AdNativeBanner) this.bannerView).setTitleFontSize(titleFontSize);
            }
        }
    }

    /**
     * 是否可见
     *
     * @param visible 是否显示广告容器
     */
    @Override
    public final void setVisible(boolean visible) {
        // Overwriting autoShow makes later loads follow the latest visibility; the show event is
        // reported only when turning visible, and GONE also frees the layout space.
        this.autoShow = visible;
        if (this.isReport && visible) {
            StatReporter.reportAdShow(activity, 2, 10, codeId);
        }
        if (this.bannerContainer != null) {
            this.bannerContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public final void removeBanner() {
        // Public way to stop refreshing and remove the banner; errors are only logged.
        try {
            // 销毁之前可能存在的广告
            releaseBanner();
        } catch (Exception e) {
            LogUtil.error("ad", "remove banner", e);
        }
    }

    // 不声明受检异常的情况下抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites and the cast is erased, so a checked
        // exception is thrown without being declared; the return type only lets callers write
        // throw.
        throw (T) thrown;
    }
}
