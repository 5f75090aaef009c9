/*
 * Loads native ads through the TTAdSdk and renders each one into a white ad view inside a
 * container, with optional close buttons. Calls run in order: a constructor stores the layout
 * settings and checks the APPID1 preference, then creates the TTAdNative. scheduleLoad posts
 * loadAd 100 ms later. loadAd builds an AdSlot and asks the SDK for ads, and AdLoadListener passes
 * the result to renderAds. The loaded ads are kept in adList, which renderAds fills, clearAds and
 * destroy empty, and CloseClickListener shrinks one ad at a time. The downloading flag is shared
 * by DownloadListener and the click callback, and StatReporter gets load, request, show and click
 * events when isReport is set.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeCustomListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeCustom;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.DeviceUtils;
import com.calvoria.ij.util.LogUtil;
import com.calvoria.ij.util.ScreenUtil;
import com.calvoria.ij.util.StatReporter;
import com.calvoria.ij.v.view.AdNative1Image2Text;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.calvoria.ij.v.view.AdNative3Image;

import java.util.ArrayList;
import java.util.List;

// 原生自定义渲染广告实现类
public final class NativeCustomTT2 extends ANativeCustom {

    /**
     * Stays empty until scheduleLoad copies slot.positionCode into it. buildSlot and every
     * StatReporter call then use this value.
     */
    private String codeId = "";
    private TTAdNative adNative;
    /**
     * Shared by renderAds, clearAds and CloseClickListener. Closing an ad removes it from this
     * list, and when the list becomes empty the whole ad is destroyed.
     */
    private List<TTNativeAd> adList = new ArrayList<>();
    /**
     * The number of ads to request. Both constructors clamp it to at least 1. loadAd overwrites it
     * with its own argument, without clamping.
     */
    int adCount = 1;
    /**
     * DownloadListener sets and clears this flag. onAdClicked reads it to show a "still
     * downloading" toast on clicks while a download is active.
     */
    private boolean downloading = false;

    /**
     * Builds its own container instead of taking one: a white FrameLayout sized WRAP_CONTENT and
     * centered, with the dp margins converted to px. It is attached through addContentView.
     * isWindow is set so that destroy later detaches this container, and renderAds wraps several
     * ads in a ScrollView.
     */
    @Deprecated
    public NativeCustomTT2(Activity activity, int width, int height, int leftMargin, int topMargin, boolean autoShow, boolean showClosed, int size,
                           String target, ADNativeCustomListener listener, AdConfig slot) {
        // destroy runs before any field is assigned, and its exceptions are only printed, so
        // construction always continues.
        try {
            // 先销毁广告
            destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.slot = slot;
        //创建数据
        this.width = width;
        this.height = height;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.activity = activity;
        this.autoShow = autoShow;
        // For example, a size of 0 or -3 becomes a request for one ad.
        this.adCount = size <= 0 ? 1 : size;
        this.canClosed = showClosed;
        this.listener = listener;
        this.target = target;
        isReport = ADShow.isReport(activity);

        // If activity is null, no container is made. scheduleLoad's checkPreconditions then calls
        // listener.onError and throws out of this constructor.
        if (this.activity != null) {
            // 通过代码，创建容器，并主动挂载
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = DeviceUtils.dpToPx(activity, topMargin);
            layoutParams.leftMargin = DeviceUtils.dpToPx(activity, leftMargin);
            layoutParams.gravity = Gravity.CENTER;
            container = new FrameLayout(activity);
            container.setBackgroundColor(Color.parseColor("#ffffff"));
            this.activity.addContentView(container, layoutParams);
            isWindow = true;
        }

        // 校验AppId是否为空
        if (activity != null && ActivityUtil.isEmptyString(PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID1", "")) && listener != null) {
            listener.onError(new ADError(-1, "网盟AppId空"));
            return;
        }
        isReport = ADShow.isReport(activity);
        // Must run before scheduleLoad, because loadAd skips the request while adNative is null.
        adNative = TTAdSdk.getAdManager().createAdNative(activity);

        scheduleLoad(container);
    }

    // 创建数据
    public NativeCustomTT2(Activity act, int width, int height, ViewGroup group, boolean autoShow, boolean canClosed, int size, String target, ADNativeCustomListener listener, AdConfig slot) {
        try {
            // 先销毁广告
            destroy();
        } catch (Exception e) {
            LogUtil.error("ad", "initNativeCustomTT.destory", e);
        }

        this.slot = slot;
        //创建数据
        this.width = width;
        this.height = height;
        this.activity = act;
        this.autoShow = autoShow;
        this.container = group;
        this.adCount = size <= 0 ? 1 : size;
        this.canClosed = canClosed;
        this.listener = listener;
        this.target = target;
        isReport = ADShow.isReport(act);
        // 校验AppId是否为空
        if (act != null && ActivityUtil.isEmptyString(PreferenceManager.getDefaultSharedPreferences(act).getString("APPID1", "")) && listener != null) {
            listener.onError(new ADError(-1, "网盟AppId空"));
            return;
        }
        isReport = ADShow.isReport(act);
        adNative = TTAdSdk.getAdManager().createAdNative(act);

        scheduleLoad(group);
    }

    // 构建广告位
    private AdSlot buildSlot() {
        // Turns the width and height settings into a pixel size for setImageAcceptedSize. A width
        // of MATCH_PARENT (-1) gives the screen width. WRAP_CONTENT (-2) or 0 gives the screen
        // width minus 100. Any other value, such as 300, is treated as dp and converted. A height
        // of WRAP_CONTENT or 0 becomes 600. With a null activity the size stays 600 x 600.
        int adWidth = 600;
        int adHeight = 600;
        if (activity != null) {
            if (width == FrameLayout.LayoutParams.MATCH_PARENT)
                adWidth = ScreenUtil.getScreenWidth(activity);
            else if (width == FrameLayout.LayoutParams.WRAP_CONTENT
                    || width == 0)
                adWidth = ScreenUtil.getScreenWidth(activity) - 100;
            else
                adWidth = DeviceUtils.dpToPx(activity, width);
            if (height == FrameLayout.LayoutParams.MATCH_PARENT)
                adHeight = ScreenUtil.getScreenHeight(activity);
            else if (height == FrameLayout.LayoutParams.WRAP_CONTENT
                    || height == 0)
                adHeight = 600;
            else
                adHeight = DeviceUtils.dpToPx(activity, height);
        }

        AdSlot.Builder builder = new AdSlot.Builder();
        builder.setSupportDeepLink(true);
        builder.setImageAcceptedSize(adWidth, adHeight);
        // Reads the current adCount, so a count passed to loadAd applies to this request.
        builder.setAdCount(adCount);
        builder.setNativeAdType(2);
        builder.setCodeId(codeId);
        return builder.build();
    }

    // 延迟加载广告
    private void scheduleLoad(ViewGroup container) {
        codeId = slot.positionCode;
        // Throws when activity or container is null, so postDelayed is never reached with a null
        // container.
        checkPreconditions();
        // 在容器上执行延迟后的第一次加载操作
        container.postDelayed(new Runnable() {
            public final void run() {
                loadAd(adCount);
            }
        }, 100);
    }

    // 渲染广告
    private synchronized void renderAds(List<TTNativeAd> ads) {
        // clearAds empties adList first, and the else branch below refills the same list object
        // with the new ads. Both methods lock on this instance.
        clearAds();
        try {

            checkPreconditions();
            // 先移除子view
            if (container != null && autoShow) container.setVisibility(View.VISIBLE);
            if (container != null && container.getChildCount() > 0)
                container.removeAllViews();
            if (adList == null) adList = ads;
            else {
                adList.clear();
                adList.addAll(ads);
            }
            if (isReport)
                StatReporter.reportAdLoad(activity, 2, 5, codeId);

            if (container != null) {
                int size = adList.size();
                LinearLayout layout = null;
                // 多条广告时用纵向布局承载
                if (size > 1) {
                    layout = new LinearLayout(activity);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setGravity(Gravity.CENTER_HORIZONTAL);
                    ViewGroup.LayoutParams parentParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (isWindow) {
                        ScrollView scrollView = new ScrollView(activity);
                        container.addView(scrollView);
                        scrollView.addView(layout, parentParams);
                    } else
                        container.addView(layout, parentParams);
                }
                // Loops over the ads parameter, which holds the same entries that were just copied
                // into adList.
                for (final TTNativeAd ad : ads) {
                    ViewGroup adView;
                    List<TTImage> imageList = ad.getImageList();
                    // The image mode picks the view. For example, mode 2 uses AdNative1Image2Text
                    // with the first valid image. Any mode other than 4 or 2 uses
                    // AdNative2Image2Text, also with the first valid image, with its mediaView
                    // hidden and bigImage shown. Every kind of view hides its built-in
                    // closeButton.
                    if (ad.getImageMode() == 4) {
                        // 三张小图模板
                        List<String> list = new ArrayList<String>();
                        // Null or invalid images are skipped, so the list may end up empty.
                        for (TTImage image : imageList) {
                            if (image != null && image.isValid()) {
                                list.add(image.getImageUrl());
                            }
                        }
                        AdNative3Image ad3I = new AdNative3Image(activity);
                        ad3I.setText(ad.getDescription());
                        ad3I.setTitle(ad.getTitle());
                        ad3I.setImages(list);
                        ad3I.setLogoImage(ad.getAdLogo());
                        ad3I.closeButton.setVisibility(View.GONE);
                        adView = ad3I;
                    } else if (ad.getImageMode() == 2) {
                        // 小广告
                        AdNative1Image2Text ad1I2T = new AdNative1Image2Text(activity);
                        for (TTImage image : imageList) {
                            if (image != null && image.isValid()) {
                                ad1I2T.setBigImage(image.getImageUrl());
                                break;
                            }
                        }
                        ad1I2T.setLogoImage(ad.getAdLogo());
                        ad1I2T.setTitle(ad.getTitle());
                        ad1I2T.setText(ad.getDescription());
                        ad1I2T.closeButton.setVisibility(View.GONE);
                        adView = ad1I2T;
                    } else {
                        // 其他类型，只取第一张有效图片
                        AdNative2Image2Text ad2I2T = new AdNative2Image2Text(activity);
                        ad2I2T.setTitle(ad.getTitle());
                        ad2I2T.setText(ad.getDescription());
                        for (TTImage image : imageList) {
                            if (image != null && image.isValid()) {
                                ad2I2T.setBigImage(image.getImageUrl());
                                break;
                            }
                        }
                        ad2I2T.setLogoImage(ad.getAdLogo());
                        ad2I2T.mediaView.setVisibility(View.GONE);
                        ad2I2T.bigImage.setVisibility(View.VISIBLE);
                        ad2I2T.closeButton.setVisibility(View.GONE);
                        adView = ad2I2T;
                    }
                    // 是否需要添加关闭按钮
                    if (canClosed) {
                        // 圆形关闭按钮
                        TextView close = new TextView(activity);
                        close.setTextColor(Color.WHITE);
                        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
                        close.setText("╳");
                        close.setGravity(Gravity.CENTER);
                        GradientDrawable gd = new GradientDrawable();
                        gd.setShape(GradientDrawable.OVAL);
                        gd.setColor(Color.parseColor("#4D000000"));
                        gd.setCornerRadius(DeviceUtils.dpToPx(activity, 15.0F));
                        // setBackground exists from API 16 on. Older versions need
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { //4.1及以上
                            close.setBackground(gd);
                        } else {
                            close.setBackgroundDrawable(gd);
                        }
                        int size1 = DeviceUtils.dpToPx(activity, 30.0F);
                        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(size1, size1);
                        closeParams.gravity = Gravity.TOP | Gravity.RIGHT;
                        closeParams.topMargin = DeviceUtils.dpToPx(activity, 2.0F);
                        closeParams.rightMargin = DeviceUtils.dpToPx(activity, 2.0F);

                        // 添加关闭按钮到广告视图
                        adView.addView(close, closeParams);
                        // 设置关闭按钮点击事件
                        close.setOnClickListener(new CloseClickListener(adView, ad));
                    }


                    // Uses the same mapping as buildLayoutParams. A width of 0, or any negative
                    // value other than -1 or -2, keeps MATCH_PARENT. For example, width 0 and
                    // height 0 give MATCH_PARENT by WRAP_CONTENT, while width 300 gives
                    // dpToPx(300).
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (width == FrameLayout.LayoutParams.MATCH_PARENT)
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    else if (width == FrameLayout.LayoutParams.WRAP_CONTENT)
                        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    else if (width > 0)
                        params.width = DeviceUtils.dpToPx(activity, width);
                    if (height == FrameLayout.LayoutParams.MATCH_PARENT)
                        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    else if (height == FrameLayout.LayoutParams.WRAP_CONTENT)
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    else if (height > 0)
                        params.height = DeviceUtils.dpToPx(activity, height);

                    // 填充到容器
                    if (layout == null)
                        container.addView(adView, params);
                    else {
                        layout.addView(adView, params);
                    }
                    adView.setBackgroundResource(android.R.color.white);
                    // Only download-type ads get the activity and a DownloadListener. This is what
                    // makes the downloading flag follow their download state.
                    if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                        //可选，下载app时会回调接口
                        ad.setActivityForDownloadApp(activity);
                        ad.setDownloadListener(new DownloadListener());
                    }
                    // 可点击的视图
                    List<View> clickViewList = new ArrayList<>();
                    clickViewList.add(adView);
                    List<View> creativeViewList = new ArrayList<>();
                    creativeViewList.add(adView);

                    // The ad view is registered as both the click view and the creative view. On a
                    // click, a toast is shown if a download is already running, and the click is
                    // reported when isReport is set.
                    ad.registerViewForInteraction(adView, clickViewList, creativeViewList, new TTNativeAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, TTNativeAd ad) {
                            if (ad != null) {
                                if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD && downloading)
                                    ActivityUtil.showToast(activity, "正在努力下载，请稍候");
                                if (isReport)
                                    StatReporter.reportAdClick(activity, 2, 5, codeId);
                            }
                        }

                        @Override
                        public void onAdCreativeClick(View view, TTNativeAd ad) {

                        }

                        @Override
                        public void onAdShow(TTNativeAd ad) {

                        }
                    });
                    // setVisible is called inside the loop, so with autoShow a show event is
                    // reported once for each rendered ad.
                    if (autoShow) {
                        setVisible(true);
                    }
                }
                // onSuccess is called once, after all ads have been added, and only when adNative
                // exists.
                if (listener != null && adNative != null) listener.onSuccess();
            } else {
                // 是否需要主动销毁广告
                if (listener != null && adNative != null)
                    listener.onError(new ADError(-1, "广告容器为null"));
                try {
                    destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            LogUtil.error("ad", "addAd", e);
        }
    }

    // 构建布局参数
    private ViewGroup.LayoutParams buildLayoutParams() {
        // Builds the same width and height mapping as the render loop. For example, width -1 gives
        // MATCH_PARENT, width 0 keeps MATCH_PARENT, and height 200 gives dpToPx(200).
        ViewGroup.LayoutParams result =
            new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        if (width == FrameLayout.LayoutParams.MATCH_PARENT)
            result.width = ViewGroup.LayoutParams.MATCH_PARENT;
        else if (width == FrameLayout.LayoutParams.WRAP_CONTENT)
            result.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        else if (width > 0)
            result.width = DeviceUtils.dpToPx(activity, width);

        if (height == FrameLayout.LayoutParams.MATCH_PARENT)
            result.height = ViewGroup.LayoutParams.MATCH_PARENT;
        else if (height == FrameLayout.LayoutParams.WRAP_CONTENT)
            result.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        else if (height > 0)
            result.height = DeviceUtils.dpToPx(activity, height);

        return result;
    }

    // 调度加载延迟
    private void postLoad(ViewGroup group) {

        checkPreconditions();
        // 在容器上延迟执行加载
        group.postDelayed(new Runnable() {
            public final void run() {
                loadAd(adCount);
            }
        }, 100);
    }

    // 拼装关闭按钮
    private TextView createCloseButton(ViewGroup group) {
        // 圆形关闭按钮
        TextView close = new TextView(activity);
        close.setTextColor(Color.WHITE);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
        close.setText("╳");
        close.setGravity(Gravity.CENTER);

        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(Color.parseColor("#4D000000"));
        gd.setCornerRadius(DeviceUtils.dpToPx(activity, 15.0F));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { //4.1及以上
            close.setBackground(gd);
        } else {
            close.setBackgroundDrawable(gd);
        }
        int size = DeviceUtils.dpToPx(activity, 30.0F);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(size, size);
        closeParams.gravity = Gravity.TOP | Gravity.RIGHT;
        closeParams.topMargin = DeviceUtils.dpToPx(activity, 2.0F);
        closeParams.rightMargin = DeviceUtils.dpToPx(activity, 2.0F);

        // 添加关闭按钮到视图
        group.addView(close, closeParams);
        return close;
    }

    // 校验配置
    private void checkPreconditions() {

        if (activity == null) {
            if (listener != null)
                listener.onError(new ADError(-1, "Activity不能为null"));
            Exception e = new Exception("Activity不能为null");
            LogUtil.error("ad", "adnativecustomTT.precondition", e);
            // sneakyThrow never returns. Writing throw here only satisfies the compiler's flow
            // checks.
            throw sneakyThrow(e);
        }
        if (container == null) {
            if (listener != null)
                listener.onError(new ADError(-1, "广告位置容器不能为null"));
            Exception e = new Exception("广告容器不能为null");
            LogUtil.error("ad", "adnativecustomTT.precondition", e);
            throw sneakyThrow(e);
        }

    }

    // 销毁广告
    @Override
    public final void destroy() {
        try {
            if (container != null) {
                container.removeAllViews();
                if (isWindow) {
                    ViewGroup parent = (ViewGroup) container.getParent();
                    if (parent != null) parent.removeView(container);
                }
            }
        } catch (Exception e) {
            LogUtil.error("ad", "destory", e);
        } finally {
            clearAds();
        }
    }

    // 加载广告
    @Override
    public final void loadAd(int count) {

        if (!autoShow) setVisible(false);
        adCount = count;
        try {
            checkPreconditions();
            if (adNative != null) {
                if (isReport)
                    StatReporter.reportAdEvent(activity, 2, 5, codeId);
                adNative.loadNativeAd(buildSlot(), new AdLoadListener());
            }
        } catch (Exception e) {
            LogUtil.error("ad", "NativeCustomTT.loadAd", e);
        }
    }

    // 设置是否可见
    @Override
    public final void setVisible(boolean visible) {
        if (container != null) {
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible && isReport)
                StatReporter.reportAdShow(activity, 2, 5, codeId);
        }
    }

    // 清理广告
    private synchronized void clearAds() {
        if (adList != null) {
            try {
                for (TTNativeAd ad : adList) {
                }
                adList.clear();
            } catch (Exception e) {
                LogUtil.error("ad", "destroy", e);
            }
        }
    }

    // 不声明受检异常地抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    // 广告加载监听
    final class AdLoadListener implements TTAdNative.NativeAdListener {
        @Override
        public void onError(int code, String message) {
            LogUtil.error("ad", "adnativecustomTT.onADError", new Exception(code + message));
            if (isReport)
                StatReporter.reportAdEventWithData(activity, 2, 5, codeId, message);
            if (listener != null)
                listener.onError(new ADError(code, message));
        }

        @Override
        public void onNativeAdLoad(List<TTNativeAd> list) {

            // A null list is not checked here. adList.addAll then throws inside renderAds, where
            // the exception is caught and logged after clearAds has emptied the list.
            renderAds(list);
        }
    }

    // 关闭点击处理
    final class CloseClickListener implements View.OnClickListener {
        private ViewGroup group;
        private TTNativeAd ad;
        private boolean flag;

        private CloseClickListener(ViewGroup group, TTNativeAd ad) {
            this.group = group;
            this.ad = ad;
        }


        @Override
        public void onClick(View view) {
            try {
                // onClose gets the ad's index before it is removed. For example, closing the
                // second of three ads reports 1, and two ads are left.
                if (group != null && adList != null && ad != null) {
                    if (listener != null)
                        listener.onClose(adList.indexOf(ad), group);
                    // 移除成功后再处理视图
                    if (adList.remove(ad)) {
                        // 列表为空时销毁整个广告
                        if (adList.size() == 0)
                            destroy();
                        else {
                            // The parent is the vertical LinearLayout or the container. If group
                            // has already been detached, getParent returns null and the resulting
                            // exception goes to the catch block, which destroys everything.
                            ViewGroup parent = (ViewGroup) group.getParent();
                            if (parent.getChildCount() > 0)
                                parent.removeView(group);
                            else
                                destroy();
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while closing falls back to a full destroy.
                LogUtil.error("ad", "adnativecustomTT.closedClick", e);
                try {
                    destroy();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

        }
    }

    // 下载监听
    final class DownloadListener implements TTAppDownloadListener {
        @Override
        public void onIdle() {
            downloading = false;
        }

        @Override
        public void onInstalled(String fileName, String appName) {

        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity, "下载暂停");
            downloading = false;
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity, "下载完成");
            downloading = false;
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity, "下载失败");
            downloading = false;
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            // Progress callbacks repeat while a download runs, but the flag makes the
            // "downloading" toast appear only on the first one after an idle, paused, finished or
            // failed state.
            if (!downloading) {
                downloading = true;
                ActivityUtil.showToast(activity, "下载中...");
            }
        }
    }
}
