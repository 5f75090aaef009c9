/*
 * Loads one native ad from the ad SDK and shows it as a centred, dimmed, non-cancelable dialog
 * with its own round close button. The constructor checks the stored APPID1 preference and that
 * the activity is running, then posts loadAd 100 ms later. loadAd asks the SDK for ads, and
 * AdLoadListener passes the list to addAd, which builds one of three layouts into the shared
 * container and reports onSuccess. show or autoShow then puts that container into a new Dialog on
 * the UI thread. clearAd resets ad, container and dialog together; it runs before every load and
 * on close, and a null container makes later show calls do nothing.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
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
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.calvoria.ij.ad.AdConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AInterstitial;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.DeviceUtils;
import com.calvoria.ij.util.LogUtil;
import com.calvoria.ij.util.StatReporter;
import com.calvoria.ij.v.view.AdNative1Image2Text;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.calvoria.ij.v.view.AdNative3Image;
import com.qq.e.ads.nativ.ADSize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * In this class the container is built in addAd and dropped by clearAd, so a non-null container
 * means an ad view is ready to show.
 */
public final class TTInterstitialAd extends AInterstitial
{
  /**
   * The ad taken from the last load, which is the first list entry; cleared together with the
   * container.
   */
  private TTNativeAd ttNativeAd;
  /**
   * Created once in the constructor from the activity; loadAd skips the request while it is null,
   * and addAd sends onSuccess only when it is set.
   */
  private TTAdNative ttAdNative;
  private Dialog dialog;
  /**
   * Position code copied from the slot config; sent with every stat report and used as the SDK
   * code id in buildAdSlot.
   */
  private String codeId = "";
  /**
   * Number of ads asked for in each request; addAd uses just the first one returned.
   */
  private int adCount = 1;
  /**
   * True while an app download started from this ad is active, kept by AppDownloadListener; a
   * click in that state also shows a wait toast.
   */
  private boolean downloading = false;

  public TTInterstitialAd(Activity activity, boolean autoShow, String target, ADListener listener, AdConfig slot)
  {
    // Resets any view state before the fields are set; a failure here is only logged, so
    // construction goes on.
    try
    {
      clearAd();
    }
    catch (Exception e) {
      LogUtil.error("ad", "initInterstitialTT.destory", e);
    }
    this.slot = slot;
    this.activity = activity;
    this.autoShow = autoShow;
    this.listener = listener;
    this.target = target;
    if (this.activity != null)
    {
      // An empty stored APPID1 value ends construction with an error to the listener and no load
      // scheduled; if the listener is null, construction goes on.
      if ((ActivityUtil.isEmpty(PreferenceManager.getDefaultSharedPreferences(this.activity).getString("APPID1", ""))) && 
        (this.listener != null))
      {
        this.listener.onError(new ADError(-1, "网盟AppId空"));
        return;
      }
    }this.isReport = ADShow.isReport(this.activity);

    // The SDK loader is bound to this activity; loadAd depends on it being set.
    this.ttAdNative = TTAdSdk.getAdManager().createAdNative(this.activity);
    this.codeId = slot.positionCode;

    // Clears any leftover dialog or container before a new request. checkActivity then reports to
    // the listener if the activity is not running, and no Handler is posted in that case.
    clearAd();
    try {
      checkActivity();
    }
    catch (Exception e) {
      // checkActivity has already sent onError to the listener, so returning here just leaves the
      // instance idle with nothing scheduled.
      return;
    }

    // The load is posted 100 ms later to a Handler on the constructing thread's looper instead of
    // running inline, so the constructor returns before any SDK callback.
    new Handler().postDelayed(new Runnable()
    {
      public final void run()
      {
        TTInterstitialAd.this.loadAd();
      }
    }
    , 100L);
  }

  /**
   * Builds a 30 dp round close button with a translucent dark background, pinned top-right
   * with 2 dp margins, and adds it to the group.
   */
  private TextView createCloseButton(ViewGroup group)
  {
    TextView closeView = new TextView(this.activity);
    closeView.setTextColor(Color.WHITE);
    closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
    closeView.setText("╳");
    closeView.setGravity(Gravity.CENTER);

    GradientDrawable gradientDrawable = new GradientDrawable();
    gradientDrawable.setShape(GradientDrawable.OVAL);
    // The 4D alpha gives black at about 30 percent opacity.
    gradientDrawable.setColor(Color.parseColor("#4D000000"));
    // The 15 dp radius is half the 30 dp button size.
    gradientDrawable.setCornerRadius(DeviceUtils.dpToPx(this.activity, 15.0F));
    // setBackground exists from API 16; older versions take setBackgroundDrawable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
      closeView.setBackground(gradientDrawable);
    else {
      closeView.setBackgroundDrawable(gradientDrawable);
    }
    int size = DeviceUtils.dpToPx(this.activity, 30.0F);
    FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(size, size);
    closeParams.gravity = Gravity.TOP | Gravity.RIGHT;
    closeParams.topMargin = DeviceUtils.dpToPx(this.activity, 2.0F);
    closeParams.rightMargin = DeviceUtils.dpToPx(this.activity, 2.0F);
    group.addView(closeView, closeParams);
    return closeView;
  }

  /**
   * Same sequence as the end of the constructor: reset, check the activity, then load 100 ms
   * later. Here the exception from checkActivity is not caught and reaches the caller.
   */
  private void reload()
  {
    clearAd();
    checkActivity();

    new Handler().postDelayed(new Runnable()
    {
      public final void run()
      {
        TTInterstitialAd.this.loadAd();
      }
    }
    , 100L);
  }

  /**
   * Called from the SDK load callback. Synchronized so overlapping loads cannot rebuild the
   * container at the same time. Only the first ad in the list is used; an empty list reaches the
   * listener as an error before this.
   */
  private synchronized void addAd(List<TTNativeAd> adList)
  {
    try
    {
      // If the activity has gone away the listener is told, and the thrown exception falls to the
      // catch at the end, so no views are built.
      checkActivity();
      if (this.isReport)
      {
        // Reports that an ad arrived, before any view is built.
        StatReporter.reportAdLoad(this.activity, 2, 12, this.codeId);
      }
      // A fresh container is made when clearAd has dropped the previous one.
      if (this.container == null)
      {
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        containerParams.gravity = Gravity.CENTER;
        this.container = new FrameLayout(this.activity);
      }
      // Old ad views are removed so the container holds one ad at a time.
      if ((this.container != null) && (this.container.getChildCount() > 0))
        this.container.removeAllViews();
      this.ttNativeAd = null;
      // Only the first entry is used; AdLoadListener has already ruled out a null or empty list.
      this.ttNativeAd = adList.get(0);
      if (this.container == null)
      {
        if ((this.listener != null) && (this.ttAdNative != null))
        {
          this.listener.onError(new ADError(-1, "广告容器为null"));
        }
        try
        {
          clearAd();
        }
        catch (Exception e2)
        {
          e2.printStackTrace();
        }
        return;
      }
      else if (this.ttNativeAd != null)
      {
        TTNativeAd nativeAd = this.ttNativeAd;
        List<TTImage> imageList = this.ttNativeAd.getImageList();
        ViewGroup adView;
        // Mode 4 uses the three-image layout with every valid image; mode 2 uses one big image
        // with text; any other mode uses the two-image layout showing only its big image.
        if (nativeAd.getImageMode() == 4)
        {
          List<String> imageUrls = new ArrayList<>();
          // Null or invalid images are skipped, so the list may hold fewer URLs than the ad has.
          Iterator<TTImage> iterator = imageList.iterator();
          while (iterator.hasNext())
          {
            TTImage image = iterator.next();
            if ((image != null) && (image.isValid()))
            {
              imageUrls.add(image.getImageUrl());
            }
          }
          AdNative3Image threeImageView = new AdNative3Image(this.activity);
          threeImageView.setText(nativeAd.getDescription());
          threeImageView.setTitle(nativeAd.getTitle());
          threeImageView.setImages(imageUrls);
          threeImageView.setLogoImage(nativeAd.getAdLogo());
          // Each layout's own close button is hidden; the round button added below takes its
          // place.
          threeImageView.closeButton.setVisibility(View.GONE);
          adView = threeImageView;
        }
        else if (nativeAd.getImageMode() == 2)
        {
          AdNative1Image2Text oneImageView = new AdNative1Image2Text(this.activity);
          adView = oneImageView;
          Iterator<TTImage> iterator = imageList.iterator();
          while (iterator.hasNext())
          {
            TTImage image = iterator.next();
            // Only the first valid image is shown; with none, no big image is set.
            if ((image != null) && (image.isValid()))
            {
              oneImageView.setBigImage(image.getImageUrl());
              break;
            }
          }
          oneImageView.setLogoImage(nativeAd.getAdLogo());
          oneImageView.setTitle(nativeAd.getTitle());
          oneImageView.setText(nativeAd.getDescription());
          oneImageView.closeButton.setVisibility(View.GONE);
        }
        else
        {
          AdNative2Image2Text twoImageView = new AdNative2Image2Text(this.activity);
          adView = twoImageView;
          twoImageView.setTitle(nativeAd.getTitle());
          twoImageView.setText(nativeAd.getDescription());
          for (Iterator<TTImage> iterator = imageList.iterator(); iterator.hasNext(); ) {
            TTImage image = iterator.next();
            if ((image != null) && (image.isValid()))
            {
              twoImageView.setBigImage(image.getImageUrl());
              break;
            }
          }
          twoImageView.setLogoImage(nativeAd.getAdLogo());
          // The media view is hidden and the big image forced visible, so this layout shows a
          // still picture.
          twoImageView.mediaView.setVisibility(View.GONE);
          twoImageView.bigImage.setVisibility(View.VISIBLE);
          twoImageView.closeButton.setVisibility(View.GONE);
        }
        // Clears the container again just before the new view goes in.
        if ((this.container != null) && (this.container.getChildCount() > 0))
          this.container.removeAllViews();
        // Same round 30 dp button that createCloseButton builds, added to the ad view so it sits
        // on the ad's top-right corner.
        TextView closeView = new TextView(this.activity);
        closeView.setTextColor(Color.WHITE);
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
        closeView.setText("╳");
        closeView.setGravity(Gravity.CENTER);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(Color.parseColor("#4D000000"));
        gradientDrawable.setCornerRadius(DeviceUtils.dpToPx(this.activity, 15.0F));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
          closeView.setBackground(gradientDrawable);
        else {
          closeView.setBackgroundDrawable(gradientDrawable);
        }
        int closeSize = DeviceUtils.dpToPx(this.activity, 30.0F);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(closeSize, closeSize);
        closeParams.gravity = Gravity.TOP | Gravity.RIGHT;
        closeParams.topMargin = DeviceUtils.dpToPx(this.activity, 2.0F);
        closeParams.rightMargin = DeviceUtils.dpToPx(this.activity, 2.0F);
        adView.addView(closeView, closeParams);
        // A tap sends onClose to the listener and then clears ad, container and dialog.
        closeView.setOnClickListener(new TTInterstitialAd.CloseClickListener(adView));

        // Ad width in dp is the screen width in portrait or its height in landscape, minus 30,
        // starting from 340 when the activity is null or the orientation is neither. For example,
        // a 1080-pixel portrait width at density 3.0 gives 1080 / 3.0 + 0.5 = 360.5, truncated to
        // 360, less 30 = 330 dp.
        int widthDp = 340;
        if (this.activity != null)
        {
          DisplayMetrics metrics = new DisplayMetrics();
          this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
          int orientation = this.activity.getResources().getConfiguration().orientation;
          if (orientation == Configuration.ORIENTATION_LANDSCAPE)
          {
            widthDp = (int)(metrics.heightPixels / metrics.density + 0.5F);
          }
          else if (orientation == Configuration.ORIENTATION_PORTRAIT)
          {
            widthDp = (int)(metrics.widthPixels / metrics.density + 0.5F);
          }
        }
        widthDp -= 30;

        // The ADSize width is matched against its FULL_WIDTH and AUTO_HEIGHT markers; any other
        // positive value is converted from dp to pixels, and otherwise the MATCH_PARENT default
        // stays.
        int width = new ADSize(widthDp, ADSize.AUTO_HEIGHT).getWidth();

        ViewGroup.LayoutParams adParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (width == ADSize.FULL_WIDTH)
          adParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        else if (width == ADSize.AUTO_HEIGHT)
          adParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        else if (width > 0) {
          adParams.width = DeviceUtils.dpToPx(this.activity, width);
        }
        adParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The white background makes the ad view an opaque card over the dialog's transparent
        // window.
        this.container.addView(adView, adParams);
        adView.setBackgroundResource(android.R.color.white);

        // For download ads the SDK gets the activity and a listener that keeps the downloading
        // flag up to date.
        if (this.ttNativeAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
          this.ttNativeAd.setActivityForDownloadApp(this.activity);
          this.ttNativeAd.setDownloadListener(new TTInterstitialAd.AppDownloadListener());
        }
        // The whole ad view is registered as both the click area and the creative area.
        List<View> clickViews = new ArrayList<>();
        clickViews.add(adView);
        List<View> creativeViews = new ArrayList<>();
        creativeViews.add(adView);
        this.ttNativeAd.registerViewForInteraction(adView, clickViews, creativeViews, new TTNativeAd.AdInteractionListener()
        {
          public final void onAdCreativeClick(View view, TTNativeAd ad)
          {
          }

          // During a download a tap shows a wait toast; each click with a non-null ad is reported
          // when reporting is on.
          public final void onAdClicked(View view, TTNativeAd ad) {
            if (ad != null) {
              if ((ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) && 
                (TTInterstitialAd.this.downloading)) {
                ActivityUtil.showToast(TTInterstitialAd.this.activity, "正在努力下载，请稍候");
              }
              if (TTInterstitialAd.this.isReport)
                StatReporter.reportAdClick(TTInterstitialAd.this.activity, 2, 12, TTInterstitialAd.this.codeId);
            }
          }

          public final void onAdShow(TTNativeAd ad)
          {
          }
        });
        // With autoShow the dialog opens as soon as the views are ready.
        if (this.autoShow) {
          show();
        }
      }
      // onSuccess comes after the views are built and, with autoShow, after the show has been
      // posted to the UI thread.
      if ((this.listener != null) && (this.ttAdNative != null))
        this.listener.onSuccess();
    }
    catch (Exception e)
    {
      // Any failure, including the inactive-activity exception, is only logged; this catch calls
      // no listener method.
      LogUtil.error("ad", "addAd", e);
    }
  }

  /**
   * Any dialog already showing is dismissed first, so at most one is visible. requestWindowFeature
   * must come before setContentView. The container is attached after show(), once it has left the
   * dialog of an earlier show.
   */
  private void showDialog()
  {
    if ((this.dialog != null) && (this.dialog.isShowing()))
    {
      this.dialog.dismiss();
    }
    this.dialog = new Dialog(this.activity);
    // Neither back nor an outside tap closes the dialog, so the close button, through clearAd, is
    // the way out.
    this.dialog.setCancelable(false);
    this.dialog.setCanceledOnTouchOutside(false);
    this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.dialog.show();
    // setContentView would throw while the container still had a parent, since a view can have
    // only one.
    if (this.container.getParent() != null) {
      ((ViewGroup) this.container.getParent()).removeView(this.container);
    }
    this.dialog.setContentView(this.container);
    // Both branches dim the activity behind to half strength; older versions set the amount and
    // the dim flag by hand.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    {
      this.dialog.getWindow().setDimAmount(0.5F);
    } else {
      WindowManager.LayoutParams attributes = this.dialog.getWindow().getAttributes();
      attributes.dimAmount = 0.5F;
      this.dialog.getWindow().setAttributes(attributes);
      this.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
    // A transparent window background leaves only the white ad view visible over the dim.
    this.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    // The show is reported only once the dialog is up.
    if (this.isReport)
      StatReporter.reportAdShow(this.activity, 2, 12, this.codeId);
  }

  /**
   * Returns to the no-ad state: drops the ad, empties and discards the container, and dismisses
   * the dialog. Afterwards showAsPopupWindow does nothing until addAd builds a new container. Each
   * step checks for null, so calling it twice does no harm.
   */
  private void clearAd()
  {
    this.ttNativeAd = null;
    if (this.container != null) {
      this.container.removeAllViews();
      this.container = null;
    }
    if ((this.dialog != null) && (this.dialog.isShowing())) {
      this.dialog.dismiss();
    }
    this.dialog = null;
  }

  /**
   * Guard run before each load and build: when the activity is not running it sends onError to the
   * listener, logs, then throws through sneakyThrow to stop the caller; every caller except reload
   * catches Exception.
   */
  private void checkActivity()
  {
    if (!ActivityUtil.isActivityRunning(this.activity)) {
      if (this.listener != null) {
        this.listener.onError(new ADError(-1, "Activity is not running"));
      }
      Exception exception = new Exception("Activity is not running");
      LogUtil.error("ad", "adinterstitialTT.precondition", exception);
      throw sneakyThrow(exception);
    }
  }

  /**
   * Public teardown without a click; errors are logged, and the listener gets no onClose.
   */
  public final void closeAd()
  {
    try {
      clearAd();
    }
    catch (Exception e) {
      LogUtil.error("ad", "closeAd", e);
    }
  }

  /**
   * Starts a request: clears old state, checks the activity, reports the request and asks the SDK
   * with the slot from buildAdSlot. The result arrives later in AdLoadListener, which calls addAd
   * or onError.
   */
  public final void loadAd()
  {
    try {
      clearAd();
    }
    catch (Exception e2) {
      e2.printStackTrace();
    }
    try
    {
      checkActivity();
      if (this.ttAdNative != null) {
        if (this.isReport) {
          StatReporter.reportAdEvent(this.activity, 2, 12, this.codeId);
        }
        this.ttAdNative.loadNativeAd(buildAdSlot(), new AdLoadListener());
      }
    } catch (Exception e) {
      LogUtil.error("ad", "AInterstitialTT.loadAd", e);
    }
  }

  /**
   * show always presents through the dialog path.
   */
  public final void show() {
    showAsPopupWindow();
  }

  /**
   * Does nothing if the activity is not running or no ad is loaded. Otherwise the dialog is built
   * on the UI thread.
   */
  public final void showAsPopupWindow() {
    // A non-null container is the ready check, since addAd sets it and clearAd clears it.
    if ((ActivityUtil.isActivityRunning(this.activity)) && (this.container != null))
      this.activity.runOnUiThread(new Runnable()
      {
        public final void run()
        {
          TTInterstitialAd.this.showDialog();
        }
      });
  }

  /**
   * Asks for a square image as wide as the screen width in portrait or height in landscape, minus
   * 100 pixels, or 600 pixels when the activity is null or the orientation is neither. For
   * example, a 1080 by 2340 portrait screen gives 980 by 980.
   */
  private AdSlot buildAdSlot()
  {
    int width = 600;
    int height;
     if (this.activity != null)
    {
      DisplayMetrics metrics = new DisplayMetrics();
      this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      int orientation = this.activity.getResources().getConfiguration().orientation;
      if (orientation == Configuration.ORIENTATION_LANDSCAPE)
      {
        width = metrics.heightPixels;
        width -= 100;
      } else  if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        width = metrics.widthPixels;
        width -= 100;
      }
    }
    height = width;

    // Deep links are allowed and adCount ads are requested; height equals width, so the accepted
    // image size is square.
    AdSlot.Builder builder = new AdSlot.Builder().setSupportDeepLink(true).setImageAcceptedSize(width, height).setAdCount(this.adCount);
    builder.setNativeAdType(2);
    builder.setCodeId(this.codeId);
    return builder.build();
  }

  /**
   * Same dp width rule as addAd, screen width or height in dp minus 30, or 310 when the
   * orientation is unknown, paired with automatic height.
   */
  private ADSize createAdSize()
  {
    int widthDp = 340;
    if (this.activity != null)
    {
      DisplayMetrics metrics = new DisplayMetrics();
      this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      int orientation = this.activity.getResources().getConfiguration().orientation;
      if (orientation == Configuration.ORIENTATION_LANDSCAPE)
      {
        widthDp = (int)(metrics.heightPixels / metrics.density + 0.5F);
      }
      else if (orientation == Configuration.ORIENTATION_PORTRAIT)
      {
        widthDp = (int)(metrics.widthPixels / metrics.density + 0.5F);
      }
    }
    widthDp -= 30;
    return new ADSize(widthDp, ADSize.AUTO_HEIGHT);
  }

  /**
   * Builds the same width into layout params as addAd does inline: ADSize markers map to
   * MATCH_PARENT or WRAP_CONTENT, a positive width goes through dpToPx, and the height wraps
   * content.
   */
  private ViewGroup.LayoutParams createLayoutParams() {
    int widthDp = 340;
    if (this.activity != null)
    {
      DisplayMetrics metrics = new DisplayMetrics();
      this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      int orientation = this.activity.getResources().getConfiguration().orientation;
      if (orientation == Configuration.ORIENTATION_LANDSCAPE)
      {
        widthDp = (int)(metrics.heightPixels / metrics.density + 0.5F);
      }
      else if (orientation == Configuration.ORIENTATION_PORTRAIT)
      {
        widthDp = (int)(metrics.widthPixels / metrics.density + 0.5F);
      }
    }
    widthDp -= 30;
    int width = new ADSize(widthDp, ADSize.AUTO_HEIGHT).getWidth();

    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    if (width == ADSize.FULL_WIDTH)
      layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
    else if (width == ADSize.AUTO_HEIGHT)
      layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    else if (width > 0) {
      layoutParams.width = DeviceUtils.dpToPx(this.activity, width);
    }
    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    return layoutParams;
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is unchecked and erased, so the checked exception leaves without a throws
    // clause; the method never returns normally, and its RuntimeException return type only lets
    // callers write throw.
    throw (T) thrown;
  }

  /**
   * Receives the SDK's answer to loadAd and sends it to addAd or to the listener's onError.
   */
  final class AdLoadListener
    implements TTAdNative.NativeAdListener
  {
    AdLoadListener()
    {
    }

    public final void onError(int code, String message)
    {
      // Logs code and message joined into one exception text and reports the failure message with
      // the position code.
      LogUtil.error("ad", "adinterstitialTT.onNoAD无原生自渲染。", new Exception(code + message));
      if (TTInterstitialAd.this.isReport)
      {
        StatReporter.reportAdEventWithData(TTInterstitialAd.this.activity, 2, 12, TTInterstitialAd.this.codeId, message);
      }
      // The listener call is posted to a Handler on the callback thread's looper, so it runs after
      // this callback returns.
      new Handler().post(new Runnable()
      {
        public final void run()
        {
          if (TTInterstitialAd.this.listener != null)
          {
            TTInterstitialAd.this.listener.onError(new ADError(code, message));
          }
        }
      });
    }

    public final void onNativeAdLoad(List<TTNativeAd> adList)
    {
      // A null or empty list becomes an error with code -1, so addAd always gets at least one
      // entry.
      if ((adList == null) || (adList.size() == 0)) {
        onError(-1, "无原生自渲染");
        return;
      }
      TTInterstitialAd.this.addAd(adList);
    }
  }

  /**
   * Keeps the downloading flag in step with the SDK's download progress and tells the user by
   * toast.
   */
  final class AppDownloadListener
    implements TTAppDownloadListener
  {
    AppDownloadListener()
    {
    }

    public final void onDownloadActive(long totalBytes, long currentBytes, String fileName, String appName)
    {
      // The flag makes the start toast appear once per download instead of on every progress
      // callback.
      if (!TTInterstitialAd.this.downloading) {
        TTInterstitialAd.this.downloading = true;
        ActivityUtil.showToast(TTInterstitialAd.this.activity, "下载中...");
      }
    }

    /**
     * Failure, finish, pause and idle all clear the flag, so the next active callback toasts
     * again.
     */
    public final void onDownloadFailed(long totalBytes, long currentBytes, String fileName, String appName)
    {
      ActivityUtil.showToast(TTInterstitialAd.this.activity, "下载失败");
      TTInterstitialAd.this.downloading = false;
    }

    public final void onDownloadFinished(long totalBytes, String fileName, String appName)
    {
      ActivityUtil.showToast(TTInterstitialAd.this.activity, "下载完成");
      TTInterstitialAd.this.downloading = false;
    }

    public final void onDownloadPaused(long totalBytes, long currentBytes, String fileName, String appName)
    {
      ActivityUtil.showToast(TTInterstitialAd.this.activity, "下载暂停");
      TTInterstitialAd.this.downloading = false;
    }

    public final void onIdle()
    {
      TTInterstitialAd.this.downloading = false;
    }

    /**
     * Installation leaves the flag as it is.
     */
    public final void onInstalled(String fileName, String appName)
    {
    }
  }

  /**
   * Handles the round close button: the listener hears onClose first, then everything is cleared.
   */
  final class CloseClickListener
    implements View.OnClickListener
  {
    private ViewGroup group = null;

    private CloseClickListener(ViewGroup group) { this.group = group; }

    public final void onClick(View view)
    {
      if (TTInterstitialAd.this.listener != null) {
        TTInterstitialAd.this.listener.onClose();
      }
      try
      {
        // If clearing fails it is logged and tried once more; a second failure is only printed.
        TTInterstitialAd.this.clearAd();
      }
      catch (Exception e)
      {
        LogUtil.error("ad", "adnativecustomTT.closedClick", e);
        try {
          TTInterstitialAd.this.clearAd();
        }
        catch (Exception e2)
        {
          e2.printStackTrace();
        }
      }
    }
  }
}
