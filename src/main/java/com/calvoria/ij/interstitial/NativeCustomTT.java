/*
 * Loads template-rendered ads from the ad SDK for a configured position code and lays them out,
 * one frame per ad, inside a container view. A constructor stores the sizing and behaviour options
 * and checks that an app id is stored in default shared preferences. It then calls prepareAndLoad,
 * which schedules loadAd 100 ms later on the container. The load callback hands the returned ads
 * to showAds, which destroys the previous batch, builds a vertical list and renders each ad,
 * adding its view only when rendering succeeds. The expressAds list is shared by showAds, the
 * close-button listener and releaseAds, and destroy empties the container and destroys every held
 * ad.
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
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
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

import java.util.ArrayList;
import java.util.List;

public final class NativeCustomTT extends ANativeCustom {

    private TTAdNative adNative;
    private String codeId = "";

    /**
     * Number of ads requested per load. The constructors turn zero or negative counts into 1, and
     * loadAd overwrites it with its argument.
     */
    int adCount = 1;

    /**
     * Ads currently shown. showAds refills it, close clicks shrink it, and releaseAds empties it
     * after destroying each entry.
     */
    private List<TTNativeExpressAd> expressAds = new ArrayList<>();

    /**
     * Set by DownloadListener while an app download is active, so a click on a download-type ad
     * during that time shows a please-wait toast.
     */
    private boolean downloading = false;

    /**
     * Creates its own container and adds it to the activity's content view.
     */
    @Deprecated
    public NativeCustomTT(Activity activity, int width, int height, int leftMargin, int topMargin, boolean autoShow, boolean canClosed, int count, String target, ADNativeCustomListener listener, AdConfig slot) {
        try {
            // Clears any container content and held ads before setup. A failure here is only
            // printed, so construction continues.
            destroy();
        } catch (Exception e) {
             e.printStackTrace();
        }
        this.slot = slot;
        this.width = width;
        this.height = height;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.activity = activity;
        this.autoShow = autoShow;
        // For example, a count of 0 or -3 becomes 1, and a count of 4 stays 4.
        adCount = count <= 0 ? 1 : count;
        this.canClosed = canClosed;
        this.listener = listener;
        this.target = target;
        isReport = ADShow.isReport(activity);
        if (this.activity != null) {
            // The container wraps its content, is offset by the margins converted from dp to px,
            // and is centred. addContentView places it over the activity's existing content.
            // isWindow marks the container as owned here, so showAds wraps the list in a
            // ScrollView and destroy detaches the container from its parent.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = DeviceUtils.dpToPx(activity, topMargin);
            params.leftMargin = DeviceUtils.dpToPx(activity, leftMargin);
            params.gravity = Gravity.CENTER;
            container = new FrameLayout(activity);
            container.setBackgroundColor(Color.parseColor("#ffffff"));
            this.activity.addContentView(container, params);
            this.isWindow = true;
        }
        // With no APPID1 value stored, the listener gets an error and no load is made. When the
        // listener is null the check is skipped and loading goes ahead.
        if (activity != null && ActivityUtil.isEmpty(PreferenceManager.getDefaultSharedPreferences(this.activity).getString("APPID1","")) && this.listener != null) {
            this.listener.onError(new ADError(-1,"网盟AppId空"));
            return;
        }
        isReport = ADShow.isReport(activity);
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        // With a null activity no container was created, so checkPreconditions inside
        // prepareAndLoad reports an error to the listener and throws out of this constructor.
        prepareAndLoad(container);
    }

    /**
     * Shows the ads inside the given container.
     */
    public NativeCustomTT(Activity activity, int width, int height, ViewGroup viewGroup, boolean autoShow, boolean canClosed, int count, String target, ADNativeCustomListener listener, AdConfig slot) {
        try {
            destroy();
        } catch (Exception e) {
            LogUtil.error("ad", "initNativeCustomTT.destory", e);
        }
        this.slot = slot;
        this.width = width;
        this.height = height;
        this.activity = activity;
        this.autoShow = autoShow;
        // The caller supplies and keeps this container. isWindow is not set by this constructor,
        // and no margins are applied.
        container = viewGroup;
        adCount = count <= 0 ? 1 : count;
        this.canClosed = canClosed;
        this.listener = listener;
        this.target = target;
        isReport = ADShow.isReport(activity);
        if (activity != null && ActivityUtil.isEmpty(PreferenceManager.getDefaultSharedPreferences(this.activity).getString("APPID1","")) && this.listener != null) {
            this.listener.onError(new ADError(-1,"网盟AppId空"));
            return;
        }
        isReport = ADShow.isReport(activity);
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        prepareAndLoad(container);
    }

    // Builds the request slot; a wrap-content height leaves the express height open
    private AdSlot createAdSlot() {

        // Image sizes are in pixels and express sizes are in dp. A MATCH_PARENT width takes the
        // screen width, and WRAP_CONTENT or 0 takes the screen width minus 100 px: on a 1080 px
        // screen that gives 980 px. Any other width is treated as dp and converted. Without an
        // activity, the 600 px defaults are sent.
        int imageWidth = 600,imageHeight = 600;//px
        int expressHeight = 600;
        if(activity != null) {
            if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
                imageWidth = ScreenUtil.getScreenWidth(activity);
            } else if (width == ViewGroup.LayoutParams.WRAP_CONTENT || width == 0) {
                imageWidth = ScreenUtil.getScreenWidth(activity) - 100;
            } else {
                imageWidth = DeviceUtils.dpToPx(activity, width);
            }

            // A MATCH_PARENT height uses the full screen height for both sizes. A positive dp
            // height is converted once and used for both: 250 dp at density 2 gives 500 px.
            if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
                imageHeight = ScreenUtil.getScreenHeight(activity);
                expressHeight = imageHeight;
            } else if (height == ViewGroup.LayoutParams.WRAP_CONTENT || height == 0) {
                expressHeight = 0;
            } else {
                imageHeight = DeviceUtils.dpToPx(activity, height);
                expressHeight = imageHeight;
            }
        }

        AdSlot.Builder adBuilder = new AdSlot.Builder()
                .setSupportDeepLink(true)
                .setImageAcceptedSize(imageWidth, imageHeight)
                .setAdCount(adCount);

        // The pixel sizes are converted back to dp for the express size, so a fixed dp width
        // returns to roughly its original value.
        adBuilder.setExpressViewAcceptedSize(DeviceUtils.pxToDp(activity,imageWidth), DeviceUtils.pxToDp(activity,expressHeight));

        adBuilder.setCodeId(codeId);
        return adBuilder.build();
    }


    private void prepareAndLoad(final ViewGroup container) {
        // codeId comes from the slot's position code before anything else, so a null slot throws
        // NullPointerException here.
        codeId = slot.positionCode;
        checkPreconditions();
        // The request is posted through the container's message queue with a 100 ms delay, so it
        // runs after the constructor has returned.
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd(adCount);
            }
        }, 100);
    }

    //*****广告*************************************************
    private synchronized void showAds(List<TTNativeExpressAd> ads) {
        // Ads from any earlier load are destroyed before the new batch is stored.
        releaseAds();//释放之前的广告
        try {
            checkPreconditions();
            // The container is made visible only when autoShow is set. Otherwise it stays as
            // loadAd left it, hidden.
            if(container != null && autoShow) {
                container.setVisibility(View.VISIBLE);
            }
            if(container != null && container.getChildCount() > 0) {
                container.removeAllViews();
            }
            // The existing list is refilled in place rather than replaced by the list the SDK
            // passed in.
            if (expressAds == null) {
                expressAds = ads;
            } else {
                expressAds.clear();
                expressAds.addAll(ads);
            }

            if (isReport) {
                StatReporter.reportAdLoad(activity, 2, 13, codeId);
            }

            if (container != null) {
                final LinearLayout adList = new LinearLayout(activity);//广告列表，相当于一个listview
                adList.setOrientation(LinearLayout.VERTICAL);
                adList.setGravity(Gravity.CENTER_HORIZONTAL);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // An owned container gets a ScrollView, so a batch taller than the screen can
                // scroll. A caller's container receives the list directly.
                if(isWindow) {
                    ScrollView scrollView = new ScrollView(activity);
                    container.addView(scrollView);
                    scrollView.addView(adList, params);
                } else {
                    container.addView(adList, params);
                }

                // Each ad gets its own interaction listener that captures that ad, so click and
                // close handling act on the right entry.
                for (final TTNativeExpressAd ad : ads) {
                    ad.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, int type) {
                            if (ad != null) {
                                // The toast appears only when the ad is a download type and
                                // DownloadListener reports an active download.
                                if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD && downloading) {
                                    ActivityUtil.showToast(activity, "正在努力下载，请稍候");
                                }

                                if (isReport) {
                                    StatReporter.reportAdClick(activity, 2, 13, codeId);
                                }

                            }
                        }

                        @Override
                        public void onAdDismiss() {

                        }

                        @Override
                        public void onAdShow(View view, int type) {

                        }

                        @Override
                        public void onRenderFail(View view, String msg, int code) {

                        }

                        @Override
                        public void onRenderSuccess(final View adView, float adWidth, float adHeight) {

                            // Views are added only here, after rendering succeeds, so an ad whose
                            // render fails leaves no frame in the list.
                            FrameLayout frameLayout = new FrameLayout(activity);
                            frameLayout.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                            // The close button is added after the ad view, so it draws on top of
                            // it.
                            if(canClosed) {
                                TextView closeText = createCloseButton(frameLayout);
                                closeText.setOnClickListener(new CloseClickListener(frameLayout, ad));
                            }

                            // MATCH_PARENT and WRAP_CONTENT pass through unchanged, and a positive
                            // value is converted from dp to px. A value of 0 keeps the defaults of
                            // a match-parent width and a wrap-content height.
                            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
                                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            } else if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            } else if (width > 0) {
                                params.width = DeviceUtils.dpToPx(activity, width);
                            }

                            if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
                                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                            } else if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            } else if (height > 0) {
                                params.height = DeviceUtils.dpToPx(activity, height);
                            }

                            if(adList == null) {
                                container.addView(frameLayout,params);
                            } else {
                                adList.addView(frameLayout, params);
                            }

                            adView.setBackgroundResource(android.R.color.white);
                        }
                    });
                    // The interaction listener is set before rendering starts, so it receives the
                    // render result.
                    ad.render();// 调用render开始渲染广告

                    if(ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                        ad.setDownloadListener(new DownloadListener());
                    }

                    // This call is inside the loop, so with reporting on a show event is sent once
                    // per ad in the batch.
                    if(autoShow) setVisible(true);
                }

                // onSuccess fires once, after every ad in the batch has been handed to render, not
                // once per rendered ad.
                if (listener != null && adNative != null) {
                    listener.onSuccess();
                }
            } else {
                if(listener != null && adNative != null) {
                    listener.onError(new ADError(-1, "广告容器为null"));
                }
                try {
                    destroy();
                } catch (Exception e) {
                     e.printStackTrace();
                }
            }

        } catch (Exception e) {
            // Any failure, including a precondition throw, is logged and swallowed, so the load
            // callback never sees an exception.
            LogUtil.error("ad", "addAd", e);
        }
    }

    private ViewGroup.LayoutParams createLayoutParams() {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (width > 0) {
            params.width = DeviceUtils.dpToPx(activity, width);
        }

        if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (height > 0) {
            params.height = DeviceUtils.dpToPx(activity, height);
        }

        return params;
    }


    private void postLoad(final ViewGroup container) {
        checkPreconditions();
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd(adCount);
            }
        }, 100);
    }

    /**
     * Builds a 30 dp round, translucent button pinned to the top-right corner with 2 dp margins.
     * It is added to the given frame so it overlays the ad.
     */
    private TextView createCloseButton(ViewGroup container) {
        TextView closeText = new TextView(activity);
        closeText.setTextColor(Color.WHITE);
        closeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        closeText.setText("╳");
        closeText.setGravity(Gravity.CENTER);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor("#4D000000")); //半透明
        drawable.setCornerRadius(DeviceUtils.dpToPx(activity, 15.0F));
        // setBackground exists from API 16. Older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            closeText.setBackground(drawable);
        else
            closeText.setBackgroundDrawable(drawable);

        int px = DeviceUtils.dpToPx(activity, 30.0F);
        FrameLayout.LayoutParams  closeParams = new FrameLayout.LayoutParams(px, px);

        closeParams.gravity = Gravity.TOP | Gravity.RIGHT;

        closeParams.topMargin = DeviceUtils.dpToPx(activity, 2.0F);
        closeParams.rightMargin=  DeviceUtils.dpToPx(activity, 2.0F);
        container.addView(closeText, closeParams);
        return closeText;
    }

    /**
     * Bound to one ad and to the frame that wraps its view.
     */
    private final class CloseClickListener implements View.OnClickListener {
        private ViewGroup container;
        private TTNativeExpressAd ad;
        private boolean closed;

        private CloseClickListener(ViewGroup container, TTNativeExpressAd ad) {
            this.container = container;
            this.ad = ad;
        }

        @Override
        public void onClick(View v) {
            try {
                if (container != null && expressAds != null && ad != null) {
                    if(listener != null) {
                        // The index is taken before removal, so the listener gets the ad's
                        // position in the current list, or -1 if an earlier click already removed
                        // it.
                        listener.onClose(expressAds.indexOf(ad),container);
                    }
                    // Only the first click on a given ad succeeds in removing it. A repeated click
                    // only repeats onClose with -1.
                    if (expressAds.remove(ad)) {
                        ad.destroy();
                        // Closing the last remaining ad tears everything down through destroy.
                        // Otherwise only this ad's frame is detached from the list.
                        if (expressAds.size() == 0) {
                            destroy();
                        }else {
                            // If the frame has no parent, group is null and the catch below falls
                            // back to a full destroy.
                            ViewGroup group = ((ViewGroup) container.getParent());
                            if (group.getChildCount() > 0) {
                                group.removeView(container);
                            } else {
                                destroy();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.error("ad", "adnativecustomTT.closedClick", e);
                // Any failure while closing falls back to a full destroy, and a second failure is
                // only printed.
                try {
                    destroy();
                } catch (Exception ex) {
                     ex.printStackTrace();
                }
            }

        }
    }

    @Override
    public final void destroy() {
        try {
            if(container != null) {
                container.removeAllViews();
                if(isWindow) {
                    ViewGroup group = (ViewGroup) container.getParent();
                    if (group != null) {
                        group.removeView(container);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error("ad", "destory", e);
        } finally {
            releaseAds();
        }
    }

    @Override
    public final void loadAd(int adCount) {
        // The container is hidden before the request unless autoShow is set. showAds makes it
        // visible again only when autoShow is set.
        if (!autoShow) {
            setVisible(false);
        }
        this.adCount = adCount;
        try {
            // 设置拉取原生模板广告请求的广告参数
            checkPreconditions();
            // adNative is created only by a constructor that passed the app-id check. Without it,
            // no request is sent and no callback ever fires.
            if (adNative != null) {
                if (isReport) {
                    StatReporter.reportAdEvent(activity, 2, 13, codeId);
                }
                // The result comes back through LoadListener: errors go to the listener, and
                // loaded ads go to showAds.
                adNative.loadInteractionExpressAd(createAdSlot(), new LoadListener());
            }
        } catch (Exception e) {
            // A precondition failure has already been reported to the listener by
            // checkPreconditions and is only logged here.
            LogUtil.error("ad", "NativeCustomTT.loadAd", e);
        }
    }

    @Override
    public final void setVisible(boolean isVisible) {
        // With a null container this does nothing. A show event is reported only when the
        // container becomes visible.
        if(container != null) {
            container.setVisibility(isVisible ? View.VISIBLE : View.GONE);
          if (isVisible) {
                if (isReport)
                    StatReporter.reportAdShow(activity, 2, 13, codeId);
            }
        }
    }

    private final class LoadListener implements TTAdNative.NativeExpressAdListener {
        @Override
        public void onError(int code, String message) {
            // The code and message are joined into one exception text for the log, so code 5 with
            // message "timeout" logs "5timeout".
            LogUtil.error("ad", "adnativecustomExpTT.onADError", new Exception(code + message));
            if (isReport) {
                StatReporter.reportAdEventWithData(activity, 2, 13, codeId, message);
            }
            if(listener != null) {
                listener.onError(new ADError(code,message));
            }
        }


        @Override
        public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
            showAds(ads);
        }

    }

    /**
     * Keeps the downloading flag in step with the SDK's download states and shows a toast on most
     * changes. The flag is true only from the first active-progress callback until idle, pause,
     * failure or finish.
     */
    private final class DownloadListener implements TTAppDownloadListener {
        @Override
        public void onIdle() {
            downloading = false;
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            // Progress callbacks repeat, so the flag limits the toast to once per download run.
            if (!downloading) {
                downloading = true;
                ActivityUtil.showToast(activity, "下载中...");
            }
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity, "下载暂停");
            downloading = false;
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity, "下载失败");
            downloading = false;
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            ActivityUtil.showToast(activity, "下载完成");
            downloading = false;
        }

        @Override
        public void onInstalled(String fileName, String appName) {

        }
    }

    /**
     * Both this method and showAds lock this instance, so one batch is not released while another
     * is being stored. The call from inside showAds simply re-enters the lock it already holds. If
     * destroying an ad throws, the loop stops, the clear is skipped and the failure is only
     * logged.
     */
    private synchronized void releaseAds() {
        if(expressAds != null) {
            try {
                for (TTNativeExpressAd ad : expressAds) {
                    if(ad != null) {
                        ad.destroy();
                    }
                }
                expressAds.clear();
            } catch (Exception e) {
                 LogUtil.error("ad", "destroy", e);
            }
        }
    }




    //**校验*****************************************************
    private void checkPreconditions() {
        // The activity is checked first, so when both the activity and the container are null only
        // the activity error is reported. The listener is told before the exception is thrown.
        if (activity == null) {
            if(listener != null) {
                listener.onError(new ADError(-1,"Activity不能为null"));
            }
            Exception e = new Exception("Activity不能为null");
            LogUtil.error("ad", "adnativecustomTT.precondition", e);
            // sneakyThrow rethrows the checked Exception unwrapped. Writing throw here tells the
            // compiler this branch never completes normally.
            throw sneakyThrow(e);

        } else if (container == null) {
            if(listener != null) {
                listener.onError(new ADError(-1,"广告位置容器不能为null"));
            }
            Exception e = new Exception("广告容器不能为null");
            LogUtil.error("ad", "adnativecustomTT.precondition", e);
            throw sneakyThrow(e);

        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so nothing is checked and the original exception
        // propagates unchanged. The RuntimeException return type exists only so callers can write
        // throw.
        throw (T) thrown;
    }

}
