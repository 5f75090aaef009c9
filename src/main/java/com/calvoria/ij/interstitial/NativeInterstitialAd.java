/*
 * Loads native ads through FADNative and presents the first one as a dimmed dialog on the given
 * activity. The constructor picks an app id, creates the loader and schedules loadAd 100 ms later.
 * loadAd clears earlier views and asks the loader again, and NativeAdListener routes the result to
 * addAd or to the ADListener's onError. addAd builds a fresh container with an image-and-text ad
 * view and its own close button, may show it, and sends onSuccess. show posts showDialog to the UI
 * thread; the close button or closeAd tear down through destroyAd, after which show does nothing
 * until the next load.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AInterstitial;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.DeviceUtils;
import com.calvoria.ij.util.LogUtil;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.ij.f.d.ad.FADError;
import com.ij.f.d.ad.FADNative;
import com.ij.f.d.ad.FADNativeDataRef;
import com.ij.f.d.ad.FADNativeListener;
import com.qq.e.ads.nativ.ADSize;

import java.util.List;

/**
 * Fields used through this but not declared here (activity, listener, slot, target, autoShow,
 * isReport, container) belong to AInterstitial or its supertypes; container is the FrameLayout
 * that addAd fills, showDialog displays and destroyAd drops.
 */
public final class NativeInterstitialAd extends AInterstitial {
   /**
    * The dialog currently holding the container; showDialog replaces it on each call, and
    * destroyAd dismisses it and sets it to null.
    */
   private Dialog dialog;
   /**
    * Created in the constructor; destroyAd leaves it in place, so loadAd can ask the same loader
    * again.
    */
   private FADNative nativeAd;
   /**
    * Set true in the constructor before loading is scheduled; addAd creates a container only while
    * this is true, otherwise it reports an error and tears down.
    */
   private boolean needsContainer;
   /**
    * The first ad of the latest load; showDialog reports exposure on it and destroyAd clears it.
    */
   private FADNativeDataRef nativeData;
   private String placementId = "";
   private int retryCount = 1;

   /**
    * If the activity is inactive, the listener has already received onError when the constructor
    * returns, and no loader is created and nothing is scheduled.
    */
   public NativeInterstitialAd(Activity activity, boolean autoShow, String target, ADListener listener, AdConfig slot) {
      try {
         this.destroyAd();
      } catch (Exception e) {
         LogUtil.error("ad", "initInterstitialFAD.destory", e);
      }

      this.slot = slot;
      this.activity = activity;
      this.autoShow = autoShow;
      this.listener = listener;
      this.target = target;
      this.isReport = ADShow.isReport(activity);
      this.placementId = slot.positionCode;
      // A second destroyAd followed by checkActivity; if the activity is not active, the
      // constructor returns after the listener has been told.
      this.destroyAd();
      try {
         this.checkActivity();
      } catch (Exception e) {
         return;
      }
      this.needsContainer = true;

      String appId;
      // When the slot carries no app id, one is requested from the shared ADShow instance with the
      // constant arguments shown; otherwise the slot's own id is used.
      if (ActivityUtil.isEmpty(this.slot.appId)) {
         appId = ADShow.getInstance().getAppId(this.activity, 12, this.target, 4);
      } else {
         appId = this.slot.appId;
      }

      // Loader callbacks go to NativeAdListener. Loading is posted 100 ms later through a Handler
      // on the constructing thread's Looper, so that thread must have one, and loadAd runs only
      // after the constructor has returned.
      this.nativeAd = new FADNative(this.activity, appId, this.placementId, new NativeAdListener());
      (new Handler()).postDelayed(new Runnable() {
         @Override
         public final void run() {
            NativeInterstitialAd.this.loadAd();
         }
      }, 100L);
   }

   /**
    * Adds a round close button to the top-right corner of parent, 2 dp in from both edges, and
    * returns it so the caller can attach the click handler; addAd uses it in place of the ad
    * view's own close button, which it hides.
    */
   private TextView createCloseButton(ViewGroup parent) {
      TextView button = new TextView(this.activity);
      button.setTextColor(Color.WHITE);
      button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
      button.setText("\u2573");
      button.setGravity(Gravity.CENTER);
      GradientDrawable background = new GradientDrawable();
      background.setShape(GradientDrawable.OVAL);
      background.setColor(Color.parseColor("#4D000000"));
      background.setCornerRadius(DeviceUtils.dpToPx(this.activity, 15.0F));
      // setBackground exists from API 16 (JELLY_BEAN); older versions need the deprecated
      // setBackgroundDrawable.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
         button.setBackground(background);
      } else {
         button.setBackgroundDrawable(background);
      }

      // The button is 30 dp square, so its OVAL background is drawn as a circle.
      int size = DeviceUtils.dpToPx(this.activity, 30.0F);
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
      params.gravity = Gravity.TOP|Gravity.RIGHT;
      params.topMargin = DeviceUtils.dpToPx(this.activity, 2.0F);
      params.rightMargin = DeviceUtils.dpToPx(this.activity, 2.0F);
      parent.addView(button, params);
      return button;
   }

   private void reloadAd() {
      this.destroyAd();
      this.checkActivity();
      this.needsContainer = true;

      String appId;
      if (ActivityUtil.isEmpty(this.slot.appId)) {
         appId = ADShow.getInstance().getAppId(this.activity, 12, this.target, 4);
      } else {
         appId = this.slot.appId;
      }

      this.nativeAd = new FADNative(this.activity, appId, this.placementId, new NativeAdListener());
      (new Handler()).postDelayed(new Runnable() {
         @Override
         public final void run() {
            NativeInterstitialAd.this.loadAd();
         }
      }, 100L);
   }

   private ADSize getAdSize() {
      int widthDp = 340;
      if (this.activity != null) {
         DisplayMetrics metrics = new DisplayMetrics();
         this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
         int orientation = this.activity.getResources().getConfiguration().orientation;
         // Any orientation other than landscape and portrait keeps the 340 dp default.
         if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            widthDp = metrics.heightPixels;
            widthDp = (int)(widthDp / metrics.density + 0.5F);
         } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            widthDp = metrics.widthPixels;
            widthDp = (int)(widthDp / metrics.density + 0.5F);
         }
      }

      return new ADSize(widthDp - 30, ADSize.AUTO_HEIGHT);
   }

   /**
    * Takes the screen's width in portrait or its height in landscape, converts it to dp rounded to
    * nearest, subtracts 30 dp and converts back to pixels. Example: portrait, 1080 px at density
    * 3.0 gives (int)(360 + 0.5) = 360 dp, minus 30 is 330 dp, about 990 px; height is always
    * WRAP_CONTENT.
    */
   private ViewGroup.LayoutParams getAdLayoutParams() {
      int widthDp = 340;
      if (this.activity != null) {
         DisplayMetrics metrics = new DisplayMetrics();
         this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
         int orientation = this.activity.getResources().getConfiguration().orientation;
         if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            widthDp = (int)(metrics.heightPixels / metrics.density + 0.5F);
         } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            widthDp = (int)(metrics.widthPixels / metrics.density + 0.5F);
         } else {
            widthDp = 340;
         }
      }

      // ADSize only carries the width; FULL_WIDTH and AUTO_HEIGHT map to MATCH_PARENT and
      // WRAP_CONTENT, and a positive dp width is converted to pixels.
      int width = (new ADSize(widthDp - 30, ADSize.AUTO_HEIGHT)).getWidth();
      ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // Only the two ADSize constants map to MATCH_PARENT or WRAP_CONTENT; any other non-positive
      // width keeps the MATCH_PARENT set by the constructor.
      if (width == ADSize.FULL_WIDTH) {
         params.width = ViewGroup.LayoutParams.MATCH_PARENT;
      } else if (width == ADSize.AUTO_HEIGHT) {
         params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
      } else if (width > 0) {
         params.width = DeviceUtils.dpToPx(this.activity, width);
      }

      params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      return params;
   }

   /**
    * Called from onADLoaded, and synchronized so overlapping loads on one instance build the view
    * one at a time. Only the first element of adList is used; on an empty list get(0) throws and
    * the catch below only logs, so the listener then receives neither onSuccess nor onError.
    */
   private synchronized void addAd(List<FADNativeDataRef> adList) {
      try {
         // When the activity is gone, checkActivity has already told the listener and throws; the
         // catch below only logs.
         this.checkActivity();
         // The container is normally null here because loadAd cleared it through destroyAd, so
         // each load gets a new FrameLayout.
         if (this.container == null && this.needsContainer) {
            (new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)).gravity = Gravity.CENTER;
            this.container = new FrameLayout(this.activity);
         }

         if (this.container != null && this.container.getChildCount() > 0) {
            this.container.removeAllViews();
         }

         this.nativeData = null;
         this.nativeData = adList.get(0);
         // The container can only still be null when needsContainer is false; the listener then
         // gets code -1, everything is torn down and onSuccess is skipped.
         if (this.container == null) {
            if (this.listener != null && this.nativeAd != null) {
               this.listener.onError(new ADError(-1, "\u5e7f\u544a\u5bb9\u5668\u4e3anull"));
            }

            try {
               this.destroyAd();
            } catch (Exception e) {
               e.printStackTrace();
            }
            return;
         }

         // When the first element is null nothing is built, yet onSuccess below is still sent.
         if (this.nativeData != null) {
            FADNativeDataRef adData = this.nativeData;
            AdNative2Image2Text adView = new AdNative2Image2Text(this.activity);
            adView.setTitle(adData.getTitle());
            adView.setText(adData.getDesc());
            adView.setBigImage(adData.getImgUrl());
            // Set up for a static image: the media view and built-in close button are hidden and
            // the big image shown.
            adView.mediaView.setVisibility(View.GONE);
            adView.bigImage.setVisibility(View.VISIBLE);
            adView.closeButton.setVisibility(View.GONE);
            if (this.container != null && this.container.getChildCount() > 0) {
               this.container.removeAllViews();
            }

            // The replacement close button lives inside adView, so it goes away whenever the
            // container is emptied.
            TextView closeButton = this.createCloseButton(adView);
            closeButton.setOnClickListener(new NativeInterstitialAd.CloseClickListener(adView, adData));
            this.container.addView(adView, this.getAdLayoutParams());
            adView.setBackgroundResource(android.R.color.white);
            // Taps anywhere on adView outside the close button go to the ad's own click reporting.
            adView.setOnClickListener(new NativeInterstitialAd.AdClickListener(adData));
            // With autoShow the dialog is requested before onSuccess is sent.
            if (this.autoShow) {
               this.show();
            }
         }

         if (this.listener != null && this.nativeAd != null) {
            this.listener.onSuccess();
         }
      } catch (Exception e) {
         LogUtil.error("ad", "addAd", e);
      }
   }

   /**
    * Must run on the UI thread, and reads container without a null check, which showAsPopupWindow
    * tests before posting. A dialog already showing is dismissed first, so one dialog at a time
    * holds the container. With setCancelable(false) and no outside-touch cancel, the back key and
    * outside taps leave it open; the close button or closeAd dismiss it.
    */
   private void showDialog() {
      if (this.dialog != null && this.dialog.isShowing()) {
         this.dialog.dismiss();
      }

      this.dialog = new Dialog(this.activity);
      this.dialog.setCancelable(false);
      this.dialog.setCanceledOnTouchOutside(false);
      this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.dialog.show();
      // setContentView runs after show(), and requestWindowFeature(FEATURE_NO_TITLE) runs before
      // it, because window features must be requested before content is added. The
      // container first leaves the dialog of an earlier show.
      if (this.container.getParent() != null) {
         ((ViewGroup)this.container.getParent()).removeView(this.container);
      }
      this.dialog.setContentView(this.container);
      // On API 14 and above setDimAmount is enough; older versions set dimAmount on the attributes
      // and add FLAG_DIM_BEHIND, so the dim takes effect.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
         this.dialog.getWindow().setDimAmount(0.5F);
      } else {
         WindowManager.LayoutParams attributes = this.dialog.getWindow().getAttributes();
         attributes.dimAmount = 0.5F;
         this.dialog.getWindow().setAttributes(attributes);
         this.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      }

      // The transparent window background leaves only the ad view's white background and the dim
      // around it visible.
      this.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
      // The exposure is reported when the ad is shown.
      if (this.nativeData != null) {
         // Child 0 is the ad view added by addAd; each call to showDialog reports exposure again.
         this.nativeData.onExposured(this.container.getChildAt(0));
      }
   }

   /**
    * Sends no callback and keeps nativeAd and the listener. Each step checks for null, so repeated
    * calls, as in the constructor and the close handler, do nothing further.
    */
   private void destroyAd() {
      this.nativeData = null;
      if (this.container != null) {
         this.container.removeAllViews();
         this.container = null;
      }

      Dialog currentDialog = this.dialog;
      if (currentDialog != null && currentDialog.isShowing()) {
         this.dialog.dismiss();
      }

      this.dialog = null;
   }

   /**
    * Reports "Activity is not running" with code -1 to the listener, logs it, then throws the
    * checked Exception through sneakyThrow; the constructor, addAd and loadAd catch it to stop
    * their own work.
    */
   private void checkActivity() {
      if (!ActivityUtil.isActive(this.activity)) {
         if (this.listener != null) {
            this.listener.onError(new ADError(-1, "Activity is not running"));
         }

         Exception error = new Exception("Activity is not running");
         LogUtil.error("ad", "adinterstitialTT.precondition", error);
         throw NativeInterstitialAd.<RuntimeException>sneakyThrow(error);
      }
   }

   // Throws a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // T is erased, so the cast does nothing at run time and the original Exception is thrown
      // unchanged; the RuntimeException return type only lets a caller write throw before the
      // call.
      throw (T) thrown;
   }

   private String resolveAppId() {
      if (ActivityUtil.isEmpty(this.slot.appId)) {
         return ADShow.getInstance().getAppId(this.activity, 12, this.target, 4);
      } else {
         return this.slot.appId;
      }
   }

   /**
    * Dismisses and clears without calling onClose, unlike the close button.
    */
   @Override
   public final void closeAd() {
      try {
         this.destroyAd();
      } catch (Exception e) {
         LogUtil.error("ad", "closeAd", e);
      }

   }

   /**
    * Clears any ad on screen first, then asks the loader again; results come back through
    * NativeAdListener. An inactive activity gives onError from checkActivity and no request.
    */
   @Override
   public final void loadAd() {
      try {
         this.destroyAd();
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         this.checkActivity();
         if (this.nativeAd != null) {
            this.nativeAd.loadAd(1);
         }
      } catch (Exception e) {
         LogUtil.error("ad", "AInterstitialTT.loadAd", e);
      }

   }

   /**
    * Forwards a tap, with the tapped view, to the ad data's click handling; it keeps the item
    * captured when the view was built, not the current nativeData.
    */
   final class AdClickListener implements View.OnClickListener {
      private FADNativeDataRef adData;

      private AdClickListener(FADNativeDataRef adData) {
         this.adData = adData;
      }

      @Override
      public final void onClick(View view) {
         if (this.adData != null) {
            this.adData.onClicked(view);
         }

      }
   }

   /**
    * Tells the listener onClose before tearing down; if destroyAd throws, the error is logged and
    * destroyAd runs once more, and a second failure is only printed.
    */
   final class CloseClickListener implements View.OnClickListener {
      private ViewGroup adView;
      private FADNativeDataRef adData;
      private boolean closeEnabled;

      private CloseClickListener(ViewGroup adView, FADNativeDataRef adData) {
         this.adView = adView;
         this.adData = adData;
      }

      @Override
      public final void onClick(View view) {
         if (NativeInterstitialAd.this.listener != null) {
            NativeInterstitialAd.this.listener.onClose();
         }

         try {
            NativeInterstitialAd.this.destroyAd();
         } catch (Exception e) {
            LogUtil.error("ad", "adnativecustomFAD.closedClick", e);
            try {
               NativeInterstitialAd.this.destroyAd();
            } catch (Exception retryError) {
               retryError.printStackTrace();
            }
         }
      }
   }

   /**
    * Both failure callbacks log "code;message" and pass the same code and message to the listener
    * as an ADError; loaded ads go to addAd.
    */
   final class NativeAdListener implements FADNativeListener {
      @Override
      public final void onADError(FADNativeDataRef adData, FADError error) {
         LogUtil.error("ad", "adinterstitialFAD.onADError", new Exception(error.getErrorCode() + ";" + error.getErrorMsg()));
         if (NativeInterstitialAd.this.listener != null) {
            NativeInterstitialAd.this.listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
         }

      }

      @Override
      public final void onADLoaded(List<FADNativeDataRef> adList) {
         NativeInterstitialAd.this.addAd(adList);
      }

      @Override
      public final void onNoAD(FADError error) {
         LogUtil.error("ad", "adinterstitialFAD.onNoAD", new Exception(error.getErrorCode() + ";" + error.getErrorMsg()));
         if (NativeInterstitialAd.this.listener != null) {
            NativeInterstitialAd.this.listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
         }

      }
   }

   /**
    * Same as showAsPopupWindow.
    */
   @Override
   public final void show() {
      this.showAsPopupWindow();
   }

   /**
    * Nothing is shown if the activity is not active or no ad is loaded; showing is posted to the
    * UI thread because Dialog needs it.
    */
   @Override
   public final void showAsPopupWindow() {
      if (ActivityUtil.isActive(this.activity) && this.container != null) {
         // runOnUiThread runs the Runnable at once when already on the UI thread, so from that
         // thread the dialog is open by the time show returns; from any other thread it is queued.
         this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
               NativeInterstitialAd.this.showDialog();
            }
         });
      }

   }
}
