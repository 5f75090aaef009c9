/*
 * Renders native ads from the FADNative SDK into a view container: a ViewGroup the caller
 * supplies, or a white FrameLayout overlay that the deprecated constructor adds over the activity
 * content. Each constructor stores its settings, then initAd creates the FADNative loader and
 * posts loadAd 100 ms later. NativeListener.onADLoaded passes the returned ads to renderAds, which
 * builds one AdNative2Image2Text per ad, reports its exposure and wires click and optional close
 * handlers. The adItems list is shared by rendering, the close listener and clearAds, and
 * renderAds and clearAds synchronize on the instance. destroy removes the views and clears the
 * ads, and in window mode also detaches the overlay.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeCustomListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeCustom;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.DeviceUtils;
import com.calvoria.ij.util.LogUtil;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.ij.f.d.ad.FADError;
import com.ij.f.d.ad.FADNative;
import com.ij.f.d.ad.FADNativeDataRef;
import com.ij.f.d.ad.FADNativeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 原生自渲染广告
 *
 * @see ANativeCustom
 */
public final class NativeCustomFAD extends ANativeCustom {

    /**
     * Created once in initAd; renderAds fires the success callback only while it is non-null.
     */
    private FADNative nativeAd;
    private String adSlotId = "";
    /**
     * Ads currently on screen, in display order. renderAds refills this same list in place and
     * CloseClickListener removes closed entries, so the index passed to onClose is the ad's
     * position among those still showing.
     */
    private List<FADNativeDataRef> adItems = new ArrayList<>();
    /**
     * Requested ad count, clamped to at least 1 by both constructors: 0 or -3 becomes 1, while 3
     * stays 3.
     */
    private int adCount = 1;

    /**
     * 固定广告位
     */
    @Deprecated
    public NativeCustomFAD(Activity activity,
                    int width, int height,
                    int leftMargin, int topMargin,
                    boolean autoShow,
                    boolean canClosed,
                    int count,
                    String target,
                    ADNativeCustomListener listener,
                    AdConfig slot) {
        try {
            // Runs before any field below is assigned, so it acts on whatever container the
            // superclass left and on the still-empty ad list.
            this.destroy();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        this.slot = slot;
        this.width = width;
        this.height = height;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.activity = activity;
        this.autoShow = autoShow;
        this.adCount = count <= 0 ? 1 : count;
        this.canClosed = canClosed;
        this.listener = listener;
        this.target = target;

        this.isReport = ADShow.isReport(activity);
        if (this.activity != null) {
            // The overlay wraps its content and is centered, with its dp margins converted to
            // pixels, so the ad views sized from width and height decide how large it gets.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = DeviceUtils.dpToPx(activity, topMargin);
            lp.leftMargin = DeviceUtils.dpToPx(activity, leftMargin);
            lp.gravity = Gravity.CENTER;  // 设置居中
            this.container = new FrameLayout(activity);
            this.container.setBackgroundColor(Color.parseColor("#ffffff"));

            // addContentView puts the overlay above the activity's existing layout; isWindow
            // records that destroy must later detach it from that parent.
            this.activity.addContentView(this.container, lp);
            this.isWindow = true;
        }
        // With a null activity no overlay is made, so checkPrecondition inside initAd reports an
        // error to the listener and throws out of this constructor.
        this.initAd();

    }

    /**
     * [Constructor]
     *
     * @param width   固定广告宽（dp单位，-1代表全屏，-2代表自适应）
     * @param height  固定广告高（dp单位，-1代表全屏，-2代表自适应）
     */
    public NativeCustomFAD(Activity activity,
                    int width, int height,
                    ViewGroup container,
                    boolean autoShow,
                    boolean canClosed,
                    int count,
                    String target,
                    ADNativeCustomListener listener,
                    AdConfig slot) {
        try {
            this.destroy();
        } catch (Exception e1) {
            LogUtil.error("ad", "initNativeCustomFAD.destory", e1);
        }
        this.slot = slot;
        this.width = width;
        this.height = height;
        this.activity = activity;
        this.autoShow = autoShow;
        // The caller owns this container and this constructor never sets isWindow, so destroy only
        // empties the container and leaves it in its parent.
        this.container = container;
        this.adCount = count <= 0 ? 1 : count;
        this.canClosed = canClosed;
        this.listener = listener;
        this.target = target;

        this.isReport = ADShow.isReport(activity);
        // A null activity or container makes checkPrecondition notify the listener and throw out
        // of this constructor.
        this.initAd();
    }

    private void initAd() {
        this.adSlotId = this.slot.positionCode;
        // Only a missing activity or container throws; a blank position code is reported through
        // onError, but the loader is still created and the load still goes ahead.
        this.checkPrecondition();
        String appId;
        // The slot's own appId is used when present; when it is empty, the id comes from ADShow
        // using the target.
        if (ActivityUtil.isEmpty(this.slot.appId)) {
            appId = ADShow.getInstance().getAppId(this.activity, 5, target, 4);
        } else {
            appId = this.slot.appId;
        }
        this.nativeAd = new FADNative(this.activity, appId, this.adSlotId, new NativeListener());
        // new Handler() binds to the calling thread's Looper, so construction must happen on a
        // thread that has one, such as the UI thread. The 100 ms delay lets the constructor return
        // before the request starts.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                loadAd(adCount);
            }
        }, 100L);
    }

    private synchronized void renderAds(List<FADNativeDataRef> ads) {
        // Clearing first, under the same lock as clearAds, means a second load result replaces the
        // previous ads instead of adding to them.
        this.clearAds();
        try {
            // If the activity or container is null, this reports onError and throws; the catch at
            // the end only logs, so nothing is rendered.
            this.checkPrecondition();
            if (this.container != null && this.autoShow) {
                this.container.setVisibility(View.VISIBLE);
            }
            if (this.container != null && this.container.getChildCount() > 0) {
                this.container.removeAllViews();
            }
            // adItems normally holds the list created at field initialisation, so the else branch
            // copies the new ads into it instead of keeping the SDK's list.
            if (this.adItems == null) {
                this.adItems = ads;
            } else {
                this.adItems.clear();
                this.adItems.addAll(ads);
            }
            if (this.container != null) {
                LinearLayout contentView = null;
                // A single ad goes straight into the container. Two or more are stacked in a
                // vertical LinearLayout, and in overlay mode that layout sits inside a ScrollView
                // so a stack taller than the screen can still be scrolled.
                if (this.adItems.size() > 1) {
                    contentView = new LinearLayout(this.activity);
                    contentView.setOrientation(LinearLayout.VERTICAL); // 设置layout的方向
                    contentView.setGravity(Gravity.CENTER_HORIZONTAL);  // 设置居中
                    ViewGroup.LayoutParams childLayout = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (this.isWindow) {
                        ScrollView scroller = new ScrollView(this.activity);
                        this.container.addView(scroller);
                        scroller.addView(contentView, childLayout);
                    } else {
                        this.container.addView(contentView, childLayout);
                    }
                }
                for (FADNativeDataRef ref : this.adItems) {
                    AdNative2Image2Text adContentView = new AdNative2Image2Text(this.activity);
                    adContentView.setTitle(ref.getTitle());
                    adContentView.setText(ref.getDesc());
                    adContentView.setBigImage(ref.getImgUrl());
                    // The ad view is forced into its big-image form and its built-in close button
                    // is hidden; a custom close button is added below only when canClosed is set.
                    adContentView.mediaView.setVisibility(View.GONE);
                    adContentView.bigImage.setVisibility(View.VISIBLE);
                    adContentView.closeButton.setVisibility(View.GONE);
                    if (this.canClosed) {
                        TextView close = new TextView(this.activity);
                        close.setTextColor(Color.WHITE);
                        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                        close.setText("╳");
                        close.setGravity(Gravity.CENTER);
                        GradientDrawable drawable = new GradientDrawable();
                        drawable.setShape(GradientDrawable.OVAL);
                        drawable.setColor(Color.parseColor("#4D000000"));
                        // The 15 dp radius is half of the 30 dp button size, giving a round
                        // translucent black badge pinned 2 dp from the ad's top-right corner.
                        drawable.setCornerRadius(DeviceUtils.dpToPx(this.activity, 15));
                        // setBackground exists only from API 16 (Jelly Bean); older devices fall
                        // back to setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            close.setBackground(drawable);
                        } else {
                            close.setBackgroundDrawable(drawable);
                        }
                        int size = DeviceUtils.dpToPx(this.activity, 30);
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
                        lp.gravity = Gravity.RIGHT | Gravity.TOP;
                        lp.topMargin = DeviceUtils.dpToPx(this.activity, 2);
                        lp.rightMargin = DeviceUtils.dpToPx(this.activity, 2);
                        adContentView.addView(close, lp);
                        // 广告自定义关闭事件
                        close.setOnClickListener(new CloseClickListener(adContentView, ref));
                    }
                    // -1 and -2 are the ViewGroup MATCH_PARENT and WRAP_CONTENT constants, and a
                    // positive value is dp converted to pixels. Zero or any other negative keeps
                    // the default of full width and wrapped height, so width 0 with height 200
                    // gives a full-width ad 200 dp tall.
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    if (this.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else if (this.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else if (this.width > 0) {
                        lp.width = DeviceUtils.dpToPx(this.activity, this.width);
                    }
                    if (this.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else if (this.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else if (this.height > 0) {
                        lp.height = DeviceUtils.dpToPx(this.activity, this.height);
                    }
                    // contentView is null only for a single ad, which then becomes a direct child
                    // of the container.
                    if (contentView == null) {
                        this.container.addView(adContentView, lp);
                    } else {
                        contentView.addView(adContentView, lp);
                    }
                    adContentView.setBackgroundResource(android.R.color.white);
                    // 上报广告曝光
                    ref.onExposured(adContentView);
                    // 广告点击事件
                    adContentView.setOnClickListener(new ItemClickListener(ref));
                    // 自动显示开
                    if (this.autoShow) {
                        // Visibility is set inside the loop, so the container is shown as soon as
                        // the first ad is attached. Without autoShow it stays hidden from loadAd
                        // until setVisible(true) is called.
                        this.setVisible(true);
                    }
                }
                // Success is reported once per load, after every ad has been attached.
                if (this.listener != null && this.nativeAd != null) {
                    this.listener.onSuccess();
                }
            } else {
                // 无广告容器
                if (this.listener != null && this.nativeAd != null) {
                    this.listener.onError(new ADError(-1, "广告容器为null"));
                }
                try {
                    this.destroy();
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
        } catch (Exception e) {
            LogUtil.error("ad", "addAd", e);
        }

    }

    /**
     * 按设置的宽高生成布局参数
     */
    private ViewGroup.LayoutParams buildLayoutParams() {
        // Uses the same size mapping as renderAds; for example, width -2 with height 150 yields
        // WRAP_CONTENT by 150 dp converted to pixels.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (this.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (this.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (this.width > 0) {
            lp.width = DeviceUtils.dpToPx(this.activity, this.width);
        }

        if (this.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (this.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (this.height > 0) {
            lp.height = DeviceUtils.dpToPx(this.activity, this.height);
        }

        return lp;
    }

    /**
     * 移除广告视图并清空广告数据
     */
    @Override
    public void destroy() {
        try {
            if (this.container != null) {
                this.container.removeAllViews();
                // Only the overlay made by the deprecated constructor is detached; a caller's
                // container is emptied but left in place.
                if (this.isWindow) {
                    ViewGroup parent = (ViewGroup) this.container.getParent();
                    if (parent != null) {
                        parent.removeView(this.container);
                    }
                }
            }
        } catch (Exception e1) {
            LogUtil.error("ad", "destory", e1);
        } finally {
            // Runs in finally, so the ad list is cleared even if removing views throws.
            this.clearAds();
        }
    }

    /**
     * Synchronized with renderAds, so the list is never cleared while a render is filling it.
     */
    private synchronized void clearAds() {
        if (this.adItems != null) {
            try {
                for (FADNativeDataRef ref : this.adItems) {
                }
                // The list object itself is kept and emptied, so the next render refills the same
                // instance.
                this.adItems.clear();
            } catch (Exception e1) {
                LogUtil.error("ad", "destroy", e1);
            }
        }
    }

    /**
     * 加载广告
     *
     * @param adCount 广告数量
     */
    @Override
    public void loadAd(int adCount) {
        int count = adCount;
        // Without autoShow the container is hidden before each request, so newly rendered ads stay
        // invisible until setVisible(true).
        if (!this.autoShow) {
            setVisible(false);
        }
        if (this.nativeAd != null) {
            // A non-positive count is raised to 1 before the SDK request, matching the clamp in
            // the constructors.
            if (count <= 0) {
                count = 1;
            }
            this.nativeAd.loadAd(count);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (this.container != null) {
            // GONE rather than INVISIBLE, so a hidden container takes no layout space.
            int mode = View.GONE;
            if (visible) {
                mode = View.VISIBLE;
            }
            this.container.setVisibility(mode);
        }
    }

    private void checkPrecondition() {
        if (this.activity == null) {
            if (this.listener != null) {
                this.listener.onError(new ADError(-1, "Activity不能为null"));
            }
            Exception e = new Exception("Activity不能为null");
            LogUtil.error("ad", "adnativecustomFAD.precondition", e);
            // sneakyThrow lets this checked Exception leave a method that declares none, so
            // callers receive it like an unchecked throw.
            throw sneakyThrow(e);
        }

        if (this.container == null) {
            if (this.listener != null) {
                this.listener.onError(new ADError(-1, "广告位置容器不能为null"));
            }
            Exception e = new Exception("广告容器不能为null");
            LogUtil.error("ad", "adnativecustomFAD.precondition", e);
            throw sneakyThrow(e);
        }

        // A missing slot id is reported but does not throw, so the caller goes on to create the
        // loader with an empty id.
        if (this.adSlotId == null || this.adSlotId.length() == 0) {
            LogUtil.debug("ad", "无原生自渲染广告ID");
            if (this.listener != null) {
                this.listener.onError(new ADError(-1, "无原生自渲染广告ID"));
            }
        }
    }

    // 不声明地抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure turns the cast to T into a no-op, so the original checked exception is rethrown
        // unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(e); the method never returns.
        throw (T) thrown;
    }

    /**
     * 获取应用id
     */
    private String resolveAppId() {
        String appId;
        // Same appId rule as initAd: the slot's own value, otherwise the ADShow lookup for this
        // target.
        if (ActivityUtil.isEmpty(this.slot.appId)) {
            appId = ADShow.getInstance().getAppId(this.activity, 5, this.target, 4);
        } else {
            appId = this.slot.appId;
        }
        return appId;
    }

    /**
     * Builds the same 30 dp round close badge as renderAds, attaches it to the top-right corner of
     * the given ad view and returns it so a click handler can be set.
     */
    private TextView addCloseButton(ViewGroup adContentView) {
        TextView close = new TextView(activity);
        close.setTextColor(Color.WHITE);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        close.setText("╳");
        close.setGravity(Gravity.CENTER);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor("#4D000000"));
        drawable.setCornerRadius(DeviceUtils.dpToPx(activity, 15));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            close.setBackground(drawable);
        } else {
            close.setBackgroundDrawable(drawable);
        }
        int size = DeviceUtils.dpToPx(activity, 30);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.RIGHT | Gravity.TOP;
        lp.topMargin = DeviceUtils.dpToPx(activity, 2);
        lp.rightMargin = DeviceUtils.dpToPx(activity, 2);
        adContentView.addView(close, lp);
        return close;
    }

    /**
     * Closes one ad: the listener gets the ad's current index and view, then the ad is removed
     * from adItems and its view detached.
     */
    final class CloseClickListener implements View.OnClickListener {

        private ViewGroup container;
        private FADNativeDataRef dataRef;
        private boolean selected;

        private CloseClickListener(ViewGroup view, FADNativeDataRef ref) {
            this.container = view;
            this.dataRef = ref;
        }

        @Override
        public void onClick(View v) {
            try {
                if (this.container != null && adItems != null && dataRef != null) {
                    if (listener != null) {
                        // The index is taken before removal, so it is the ad's position among the
                        // ads showing at the moment of the click.
                        listener.onClose(adItems.indexOf(dataRef), this.container);
                    }
                    // remove returns false on a second click for the same ad, so repeated clicks
                    // do nothing.
                    if (adItems.remove(dataRef)) {
                        // 广告全关闭,销毁资源
                        if (adItems.size() == 0) {
                            destroy();
                        } else {
                            // While other ads remain, only this ad's view is removed from its
                            // parent, which is either the stacking LinearLayout or the container.
                            ViewGroup parent = (ViewGroup) this.container.getParent();
                            if (parent.getChildCount() > 0) {
                                parent.removeView(this.container);
                            } else {
                                destroy();
                            }
                        }
                    }
                }
            } catch (Exception error) {
                LogUtil.error("ad", "adnativecustomFAD.closedClick", error);
                // Any failure while closing falls back to destroying all ads.
                try {
                    destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Passes taps on an ad view to the SDK data ref for click handling.
     */
    final class ItemClickListener implements View.OnClickListener {

        private FADNativeDataRef dataRef;

        private ItemClickListener(FADNativeDataRef ref) {
            this.dataRef = ref;
        }

        @Override
        public void onClick(View v) {
            // 上报广告点击
            if (this.dataRef != null) {
                this.dataRef.onClicked(v);
            }
        }
    }

    /**
     * Receives FADNative results: load failures are forwarded as ADError with the SDK's code and
     * message, and loaded ads go to renderAds.
     */
    final class NativeListener implements FADNativeListener {

        @Override
        public void onNoAD(FADError errorInfo) {
            LogUtil.error("ad", "adNativeCustomFAD.onNoAD", new Exception(errorInfo.getErrorCode() + ";" + errorInfo.getErrorMsg()));
            if (listener != null) {
                listener.onError(new ADError(errorInfo.getErrorCode(), errorInfo.getErrorMsg()));
            }
        }

        @Override
        public void onADLoaded(List<FADNativeDataRef> refs) {
            // An empty list still clears the previous ads and calls onSuccess, since renderAds
            // then adds no views.
            renderAds(refs);
        }

        @Override
        public void onADError(FADNativeDataRef ref, FADError errorInfo) {
            // Fires for a problem with one ad after loading; it is reported the same way as a
            // failed load, and that ad is not removed.
            LogUtil.error("ad", "adNativeCustomFAD.onADError", new Exception(errorInfo.getErrorCode() + ";" + errorInfo.getErrorMsg()));
            if (listener != null) {
                listener.onError(new ADError(errorInfo.getErrorCode(), errorInfo.getErrorMsg()));
            }
        }
    }
}
