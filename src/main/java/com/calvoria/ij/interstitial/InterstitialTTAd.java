/*
 * Loads one template interstitial ad through the ad SDK and shows it in a dialog that back and
 * outside touches cannot close. The constructor checks the stored app id and creates the ad
 * loader, then runs loadAd through LoadAdTask after 100 ms. The loaded ad goes to addAd, which
 * renders it; on render success the view is wrapped with a close button inside the shared
 * container. show builds the dialog around that container, and the close button or closeAd tears
 * everything down with release. Load, click, show and failure events go to StatReporter only when
 * isReport is set.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AInterstitial;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.DeviceUtils;
import com.calvoria.ij.util.LogUtil;
import com.calvoria.ij.util.StatReporter;
import com.qq.e.ads.nativ.ADSize;

import java.util.List;

public final class InterstitialTTAd extends AInterstitial {
    /**
     * Rebuilt on every show; release dismisses it and sets it to null.
     */
    private Dialog dialog;
    /**
     * The single ad currently held; addAd destroys the previous one before replacing it, and
     * release destroys it.
     */
    private TTNativeExpressAd nativeAd;
    /**
     * Ad position code taken from the config; sent with the load request and with every statistics
     * report.
     */
    private String codeId = "";
    /**
     * Number of ads requested per load; addAd only uses the first one.
     */
    private int adCount = 1;
    /**
     * Lets the download-started toast appear once per active run; each pause, failure, finish or
     * idle event resets it.
     */
    private boolean downloading = false;

    private TTAdNative adNative;

    public InterstitialTTAd(Activity activity, boolean isAutoShow, String target, ADListener listener,
                            AdConfig config) {
        try {
            // Clears any container, dialog or ad before the fields are set; failures are only
            // logged.
            release();
        } catch (Exception e) {
            LogUtil.error("ad", "initInterstitialTT.destory", e);
        }
        this.slot = config;

        this.activity = activity;
        this.autoShow = isAutoShow;
        this.listener = listener;
        this.target = target;
        // Stops early with an error when no app id is stored under APPID1; when listener is null
        // the load still goes ahead.
        if (activity != null
                && ActivityUtil.isEmpty(PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID1", ""))
                && this.listener != null) {
            this.listener.onError(new ADError(-1, "网盟AppId空"));
            return;
        }
        isReport = ADShow.isReport(activity);
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        codeId = config.positionCode;
        release();
        try {
            // checkActivity reports its error to the listener and then throws, so the constructor
            // returns without scheduling a load.
            checkActivity();
        } catch (Exception e) {
            return;
        }
        // This Handler uses the constructing thread's Looper, so that thread must have one; the
        // load runs 100 ms later through LoadAdTask.
        new Handler().postDelayed(new LoadAdTask(this), 100);
    }

    @Override
    public void closeAd() {
        try {
            release();
        } catch (Exception e) {
            LogUtil.error("ad", "closeAd", e);
        }
    }

    @Override
    public void loadAd() {
        // Each load starts from a cleared state, so loading again drops the current ad and dialog.
        try {
            release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            checkActivity();
            if (null != adNative) {
                if (isReport) {
                    StatReporter.reportAdEvent(activity, 2, 11, codeId);
                }
                // The result arrives in AdLoadListener: on success addAd receives the ad list, on
                // failure the listener gets an ADError on the main thread.
                adNative.loadInteractionExpressAd(buildAdSlot(), new AdLoadListener());
            }
        } catch (Exception e) {
            LogUtil.error("ad", "AInterstitialTT.loadAd", e);
        }
    }

    private void reload() {
        release();
        checkActivity();
        new Handler().postDelayed(new LoadAdTask(this), 100);
    }

    /**
     * Synchronized so that two load results cannot interleave while the container and ad are
     * replaced.
     */
    private synchronized void addAd(final List<TTNativeExpressAd> ads) {
        try {
            checkActivity();
            if (isReport) {
                StatReporter.reportAdLoad(activity, 2, 11, codeId);
            }

//模板设置
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            params.gravity = Gravity.CENTER;
            // release sets container to null, so each load after a release builds a fresh one.
            if (container == null) {
                container = new FrameLayout(activity);
            }
            if (container != null && container.getChildCount() > 0) {
                container.removeAllViews();
            }
            if (nativeAd != null) {
                try {
                    nativeAd.destroy();
                } catch (Exception e) {

                }
            }
            nativeAd = null;

            // Only the first ad is used; an empty list throws here and ends in the catch below,
            // with no listener callback.
            nativeAd = ads.get(0);

            nativeAd.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
                @Override
                public void onAdClicked(View view, int type) {
                    if (isReport) {
                        StatReporter.reportAdClick(activity, 2, 11, codeId);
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
                    LogUtil.error("ad", "adinterstitialTT.onRenderFail模板渲染失败", new Exception("-1;模板渲染失败"));
                    if (isReport) {
                        StatReporter.reportAdEventWithData(activity, 2, 11, codeId, msg);
                    }
                    // The render error reaches the listener on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            if (listener != null) {
                                listener.onError(new ADError(-1, "渲染失败"));
                            }
                        }
                    });
                }

                @Override
                public void onRenderSuccess(View view, float width, float height) {
                    // Clearing first keeps a single ad layout in the container even if rendering
                    // succeeds more than once.
                    if (container != null && container.getChildCount() > 0) {
                        container.removeAllViews();
                    }
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    FrameLayout layout = new FrameLayout(activity);
                    layout.addView(view, params);
                    TextView close = createCloseButton(layout);
                    close.setOnClickListener(new CloseClickListener(layout));
                    // The container width comes from buildLayoutParams: the short screen side
                    // minus 30 dp.
                    container.addView(layout, buildLayoutParams());
                    // With autoShow the dialog opens before onSuccess is called; otherwise the
                    // caller calls show later.
                    if (autoShow) {
                        show();
                    }
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }
            });
            // Rendering reports back through onRenderSuccess or onRenderFail above.
            nativeAd.render();
            // interaction type 4: the ad leads to an app download
            if (nativeAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                nativeAd.setDownloadListener(new DownloadListener());
            }
        } catch (Exception e) {
            LogUtil.error("ad", "addAd", e);
        }
    }

    /**
     * Builds a 30 dp round, semi-transparent black button with a cross and pins it to the top
     * right of layout with 2 dp margins; the caller attaches the click handler.
     */
    private TextView createCloseButton(ViewGroup layout) {
        TextView close = new TextView(activity);

        close.setTextColor(Color.WHITE);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        close.setText("╳");
        close.setGravity(Gravity.CENTER);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Color.parseColor("#4D000000"));
        shape.setCornerRadius(DeviceUtils.dpToPx(activity, 15.f));
        // setBackground exists from API 16; older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            close.setBackground(shape);
        } else {
            close.setBackgroundDrawable(shape);
        }
        int size = DeviceUtils.dpToPx(activity, 30.f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        lp.topMargin = DeviceUtils.dpToPx(activity, 2.f);
        lp.rightMargin = DeviceUtils.dpToPx(activity, 2.f);
        layout.addView(close, lp);
        return close;
    }

    /**
     * Requests a square whose side is the short screen side minus 100 px: a 1080 x 1920 portrait
     * screen gives 980 x 980 px. With no activity or an undefined orientation the size stays 600 x
     * 600 px.
     */
    private AdSlot buildAdSlot() {
        int width = 600, height = 600;
        if (activity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int mobileWidth = dm.widthPixels;
            int mobileHeight = dm.heightPixels;
            int orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = mobileHeight;
                width -= 100;
                height = width;
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = mobileWidth;
                width -= 100;
                height = width;
            }
        }

        AdSlot.Builder builder = new AdSlot.Builder()
                .setSupportDeepLink(true)
                .setImageAcceptedSize(width, height)
                .setAdCount(adCount);
        // The express view size is the same square converted to dp.
        float expressViewWidth = DeviceUtils.pxToDp(activity, width);
        float expressViewHeight = DeviceUtils.pxToDp(activity, height);
        builder.setExpressViewAcceptedSize(expressViewWidth, expressViewHeight);
        builder.setCodeId(codeId);
        return builder.build();
    }

    /**
     * Width in dp is the short screen side rounded, minus 30. For example, 1080 px at density 3.0
     * gives 360 - 30 = 330 dp. The height AUTO_HEIGHT passed to ADSize means wrap content.
     */
    private ADSize computeAdSize() {
        int widthDp = 340;
        if (activity != null) {
            // 计算广告View宽度
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int mobileWidth = dm.widthPixels;
            int mobileHeight = dm.heightPixels;
            // 根据手机横竖屏幕 计算内容宽度 dp
            int orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                widthDp = (int) (mobileHeight / dm.density + 0.5f);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                widthDp = (int) (mobileWidth / dm.density + 0.5f);
            } else {
                widthDp = 340;
            }
        }
        widthDp -= 30;
        return new ADSize(widthDp, ADSize.AUTO_HEIGHT);
    }

    /**
     * Uses the same width rule as computeAdSize: a landscape 1920 x 1080 screen at density 3.0
     * gives 360 - 30 = 330 dp, converted to px for the container.
     */
    private ViewGroup.LayoutParams buildLayoutParams() {
        int widthDp = 340;
        if (activity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int mobileWidth = dm.widthPixels;
            int mobileHeight = dm.heightPixels;
            int orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                widthDp = (int) (mobileHeight / dm.density + 0.5f);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                widthDp = (int) (mobileWidth / dm.density + 0.5f);
            } else {
                widthDp = 340;
            }
        }
        widthDp -= 30;
        int w = new ADSize(widthDp, ADSize.AUTO_HEIGHT).getWidth();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // MATCH_PARENT and WRAP_CONTENT pass through unchanged; a positive width is converted from
        // dp to px; any other value leaves the width at MATCH_PARENT.
        if (w == ViewGroup.LayoutParams.MATCH_PARENT) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (w == ViewGroup.LayoutParams.WRAP_CONTENT) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (w > 0) {
            params.width = DeviceUtils.dpToPx(activity, w);
        }
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return params;
    }

    @Override
    public void show() {
        showAsPopupWindow();
    }

    @Override
    public void showAsPopupWindow() {
        // Nothing is shown once the activity has stopped running, or while no ad is loaded; the
        // dialog work itself runs on the UI thread.
        if (ActivityUtil.isRunning(activity) && container != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    showDialog();
                }
            });
        }
    }

    private void showDialog() {
        // Only one dialog is kept; a visible one from an earlier show is dismissed first.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new Dialog(activity);
        // Back and outside touches cannot close it, so it closes through the close button or
        // closeAd.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // FEATURE_NO_TITLE must be requested before show().
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        // The content is set after show(); the container leaves the dialog of an earlier show
        // first.
        if (container.getParent() != null) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        dialog.setContentView(container);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog.getWindow().setDimAmount(0.5f);
        } else {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.5f;
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // A transparent window background leaves only the ad layout and the dim visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        if (isReport) {
            StatReporter.reportAdShow(activity, 2, 11, codeId);
        }
    }


    /**
     * Tears down the container, then the dialog, then the ad, and leaves every field null.
     * showAsPopupWindow then shows nothing until a new load builds a container.
     */
    private void release() {
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        if (nativeAd != null) {
            // Any exception from destroy propagates to the caller; closeAd, loadAd, the
            // constructor and the close button catch and log it.
            nativeAd.destroy();
        }
        nativeAd = null;
    }

    /**
     * Loading and adding require a running activity. Otherwise the listener gets an error, the
     * error is logged, and a checked Exception is thrown without being declared, so each caller
     * must catch it.
     */
    private void checkActivity() {
        if (!ActivityUtil.isRunning(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception exception = new Exception("Activity is not running");
            LogUtil.error("ad", "adinterstitialTT.precondition", exception);
            throw sneakyThrow(exception);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the unchecked cast passes at run
        // time and the original Exception is thrown; the return type only lets callers write
        // throw.
        throw (T) thrown;
    }

    final class CloseClickListener implements View.OnClickListener {
        private ViewGroup layout;

        private CloseClickListener(ViewGroup layout) {
            this.layout = layout;
        }

        /**
         * The listener hears onClose before release tears the ad down; if the first release
         * throws, it is retried once and a second failure is only printed.
         */
        public void onClick(View v) {
            if (listener != null) {
                listener.onClose();
            }
            try {
                release();
            } catch (Exception e) {
                LogUtil.error("ad", "adnativecustomTT.closedClick", e);
                try {
                    release();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    final class AdLoadListener implements TTAdNative.NativeExpressAdListener {
        /**
         * On load failure the error is logged and reported with the SDK message. The listener then
         * gets an ADError with the SDK code on the main thread.
         */
        @Override
        public void onError(final int code, final String message) {
            LogUtil.error("ad", "adinterstitialTT.onNoAD无原生模板", new Exception(code + message));
            if (isReport) {
                StatReporter.reportAdEventWithData(activity, 2, 11, codeId, message);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (null != listener) {
                        listener.onError(new ADError(code, message));
                    }
                }
            });
        }

        @Override
        public void onNativeExpressAdLoad(final List<TTNativeExpressAd> ads) {
            // Load results go straight to addAd, which renders the first ad.
            addAd(ads);
        }
    }

    /**
     * Shows toasts for the download of an app promoted by the ad; downloading stops repeated
     * progress callbacks from showing the start toast more than once.
     */
    final class DownloadListener implements TTAppDownloadListener {
        @Override
        public void onIdle() {
            downloading = false;
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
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
}
