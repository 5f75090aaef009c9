/*
 * Loads one native express ad through the com.qq.e SDK and shows it as a centered, dimmed,
 * non-cancelable dialog that serves as an interstitial. Construction calls loadAd, which releases
 * earlier state, checks that the activity is running and runs initAd; initAd sizes the ad from the
 * screen width in dp, wires the SDK callbacks and requests one ad after a 100 ms delay. When the
 * ad arrives its view goes into container, and show (called at once if autoShow) moves container
 * into a new Dialog and renders it. Closing through onADClosed or closeAd ends in release, which
 * destroys the view, empties container and dismisses the dialog, so show does nothing until the
 * next load. Failures reach listener.onError, and stats are reported only when isReport is set.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AInterstitial;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.LogUtil;
import com.calvoria.ij.util.StatReporter;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;

/**
 * 广点通原生模版插屏
 */
public final class NativeInterstitialAd2 extends AInterstitial {

    /**
     * Placement id passed to the SDK and to every StatReporter call, copied from slot.positionCode
     * in the constructor.
     */
    private String posId = "";
    /**
     * First view from the latest onADLoaded, destroyed and cleared by release.
     */
    private NativeExpressADView expressAdView;
    /**
     * Loader for the current request. release nulls it, so a delayed load that is still pending
     * finds null and skips.
     */
    private NativeExpressAD expressAd;
    /**
     * Dialog that hosts container while the ad is shown. showDialog replaces it on each call.
     */
    private Dialog dialog;

    /**
     * Activity checks run inside loadAd, so a stopped activity reaches listener.onError and the
     * constructor returns.
     */
    public NativeInterstitialAd2(Activity activity, boolean autoShow, String target, ADListener listener, AdConfig slot) {
            try{
            // Any failure here is only logged, so construction goes on to copy the arguments and
            // load.
            this.release();
            }catch (Exception e){
            LogUtil.error("ad", "initInterstitial.destory", e);
                }
            this.slot = slot;
            this.activity = activity;
            this.autoShow = autoShow;
            this.listener = listener;
            this.target = target;
            // Every StatReporter call in this class is gated on this flag.
            this.isReport = ADShow.isReport(activity);
            this.posId = slot.positionCode;
            // A stopped activity or a failed setup is reported to the listener and logged, not
            // thrown to the caller.
            this.loadAd();

    }


    private void initAd(){
        release();
        checkActivity();
        // release has just set container to null, so a new FrameLayout is built on every load.
        if(container == null) {
            container = new FrameLayout(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
        }
        //创建一个ADSize，其中宽度为屏幕宽度-均匀设置的宽度W（以dp为单位）
        DisplayMetrics outMetrics=new DisplayMetrics();
        // Fallback width in dp, used when there is no activity or the orientation is neither
        // landscape nor portrait.
        int width=340;
        if(this.activity!=null) {
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics); // 获取屏幕宽高（px）
            int orientation = this.activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the screen height is converted instead of the width. Adding 0.5
                // before the int cast rounds to the nearest dp.
                width =  (int) (outMetrics.heightPixels / outMetrics.density + 0.5f);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                width =  (int) (outMetrics.widthPixels / outMetrics.density + 0.5f);
            }
        }
        // Example: a 1080 px wide portrait screen at density 3.0 gives (int)(360 + 0.5) = 360 dp,
        // so the ad is 330 dp wide with height left to the SDK.
        ADSize adSize=new ADSize(width-30,ADSize.AUTO_HEIGHT);
        // A non-empty slot.appId wins. Otherwise ADShow looks it up, the same rule resolveAppId
        // applies.
        String appId = ActivityUtil.isEmpty(slot.appId) ? ADShow.getInstance().getAppId(activity, 11, target, 1) : slot.appId;
        NativeExpressAD.NativeExpressADListener tencentListener = new NativeExpressAD.NativeExpressADListener() {

            @Override
            public void onADClicked(NativeExpressADView adView) {

                if (isReport) {
                    StatReporter.reportAdClick(activity, 1, 11, posId);
                }
            }

            @Override
            public void onADCloseOverlay(NativeExpressADView adView) {
            }

            @Override
            public void onADClosed(NativeExpressADView adView) {

                // onClose is sent only while activity is still set, but release runs either way.
                if (listener != null && activity != null)
                    listener.onClose();
                try{
                    NativeInterstitialAd2.this.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onADExposure(NativeExpressADView adView) {

            }

            @Override
            public void onADLeftApplication(NativeExpressADView adView) {

            }

            @Override
            public void onADLoaded(List<NativeExpressADView> nativeExpressADViews) {
                // An empty result counts as a failure and is posted to the main thread like the
                // other errors.
                if (nativeExpressADViews == null || nativeExpressADViews.size() == 0) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            LogUtil.error("ad", "adinterstitial.onNoAD无原生模板", new Exception("无原生模板"));
                            if (listener != null) {
                                listener.onError(new ADError(-1, "无原生模板"));
                            }
                        }
                    });
                    return;
                }
                if (isReport) {
                    StatReporter.reportAdLoad(activity, 1, 11, posId);
                }
                // Only the first view is used, matching the loadAD(1) request.
                expressAdView = nativeExpressADViews.get(0);
                if(container != null) {
                    if (container.getChildCount() > 0) {
                        container.removeAllViews();
                    }
                    container.addView(expressAdView);
                    // With autoShow the dialog opens before onSuccess fires. Unlike the error
                    // paths, onSuccess is called directly on the callback thread.
                    if (autoShow) {
                        show();
                    }
                }
                if (listener != null){
                    listener.onSuccess();
                }
            }

            @Override
            public void onADOpenOverlay(NativeExpressADView adView) {

            }

            @Override
            public void onNoAD(final AdError adError) {
                // The code and message are logged and, when reporting is on, the message is sent
                // as event data before the listener is told on the main thread.
                LogUtil.error("ad", "adinterstitial.onNoAD无原生模板", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
                if (isReport) {
                    StatReporter.reportAdEventWithData(activity, 1, 11, posId, adError.getErrorMsg());
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (listener != null)
                            listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                    }
                });
            }

            @Override
            public void onRenderFail(NativeExpressADView adView) {
                // Rendering starts from render() in showDialog, so this failure can arrive after
                // the dialog is already on screen.
                LogUtil.error("ad", "adinterstitial.onRenderFail原生模板渲染失败", new Exception("原生模板渲染失败"));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (listener != null){
                            listener.onError(new ADError(-1, "原生模板渲染失败"));
                        }
                    }
                });
            }

            @Override
            public void onRenderSuccess(NativeExpressADView adView) {

            }
        };
        expressAd = new NativeExpressAD(activity,adSize,appId,posId,tencentListener);
        // Video ads play with sound. The auto-play policy value is passed to the SDK as is.
        VideoOption videoOption = new VideoOption.Builder()
                .setAutoPlayPolicy(0)
                .setAutoPlayMuted(false).build();
        expressAd.setVideoOption(videoOption);
        expressAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        // The request event is reported before the delayed load begins.
        if (isReport) {
            StatReporter.reportAdEvent(activity, 1, 11, posId);
        }
        // new Handler() binds to the calling thread's looper, so initAd must run on a thread that
        // has one. The null check covers a release during the 100 ms delay.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (expressAd != null) {
                    expressAd.loadAD(1);
                }
            }
        }, 100);
    }


    /**
     * Same width rule as the inline code in initAd, returning the size instead of using it in
     * place.
     */
    private ADSize createAdSize(){
        //创建一个ADSize，其中宽度为屏幕宽度-均匀设置的宽度W（以dp为单位）
        DisplayMetrics outMetrics = new DisplayMetrics();
        int width=340;
        if(activity!=null) {
            activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics); // 获取屏幕宽高（px）
            int orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width =  (int) (outMetrics.heightPixels / outMetrics.density + 0.5f);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                width =  (int) (outMetrics.widthPixels / outMetrics.density + 0.5f);
            }
        }
        return new ADSize(width-30,ADSize.AUTO_HEIGHT);
    }

    private void showDialog() {
        // An open dialog is dismissed first so only one ad dialog is on screen.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new Dialog(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The title feature must be requested before setContentView, hence its place before the
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        // A view can have only one parent. Without detaching, setContentView would throw
        // IllegalStateException if container still sits in an earlier dialog.
        if (container.getParent() != null) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        dialog.setContentView(container);
        //渲染广告
        if(expressAdView != null) {
            // The express view draws its content only after render(). Success or failure comes
            // back through onRenderSuccess or onRenderFail.
            expressAdView.render();
        }
        // Both branches dim what lies behind the dialog to half. The older path sets dimAmount and
        // the dim flag by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog.getWindow().setDimAmount(0.5f);
        } else {
            WindowManager.LayoutParams lp=dialog.getWindow().getAttributes();
            lp.dimAmount = 0.5f;
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // A transparent window background leaves only the ad view visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if(isReport){
            StatReporter.reportAdShow(activity, 1, 11, posId);
        }
    }

    /**
     * Each step null-checks, so calling this on an empty instance or twice in a row does nothing
     * more. It leaves container null, which turns show into a no-op.
     */
    private void release() {
        if (expressAdView != null) {
            expressAdView.destroy();
        }
        expressAdView = null;
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        expressAd = null;
    }


    /**
     * Passes a view click to the native data object so the SDK can handle it.
     */
    final class AdClickListener implements View.OnClickListener {

        private NativeADDataRef adData;

        private AdClickListener(NativeADDataRef adData) {
            this.adData = adData;
        }

        @Override
        public void onClick(View v) {
            if (adData != null) {
                adData.onClicked(v);
            }
        }
    }

    /**
     * The listener is told first, then an unchecked throw aborts the caller; loadAd catches it.
     */
    private void checkActivity() {
        // When the activity is running this returns. Otherwise the listener gets one error before
        // the throw.
        if (ActivityUtil.isActivityRunning(activity)) {
            return;
        }
        if(listener != null) {
            listener.onError(new ADError(-1, "Activity is not running"));
        }
        Exception e = new Exception("Activity is not running");
        LogUtil.error("ad", "adinterstitial.precondition", e);
        // The explicit type argument fixes T as RuntimeException, so this method needs no throws
        // clause while the object thrown is still a checked Exception.
        throw NativeInterstitialAd2.<RuntimeException>sneakyThrow(e);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so no check happens at runtime and the original
        // exception propagates unchanged.
        throw (T) thrown;
    }

    private String resolveAppId() {

        if (ActivityUtil.isEmpty(slot.appId)) {
            return ADShow.getInstance().getAppId(activity, 11, target, 1);
        }
        return slot.appId;
    }

    @Override
    public void closeAd() {
        try {
            // Failures are logged, not passed to the caller.
            release();
        } catch (Exception e) {
            LogUtil.error("ad", "closeAd", e);
        }
    }

    @Override
    public void loadAd() {
        try {
            // initAd releases again. Repeating it is harmless because release null-checks
            // everything.
            this.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // A failed check throws before initAd runs, so nothing is requested and the listener
            // hears of it once.
            checkActivity();
            initAd();
        } catch (Exception e) {
            LogUtil.error("ad", "AInterstitial.loadAd", e);
        }
    }

    @Override
    public void show() {
        // container is non-null only between initAd and release, so show before a load or after a
        // close does nothing.
        if (container != null) {
            showDialog();
        }
    }

    @Override
    public void showAsPopupWindow() {
        // Behaves exactly like show and uses the same dialog, not a popup window.
        if (container != null) {
            showDialog();
        }
    }
}
