/*
 * Shows a banner ad from the express-ad SDK inside a container view and reloads it on a timer
 * while the app stays in the foreground. Each constructor picks a container (a given view, a new
 * overlay added over the activity content, or a view found by id), records its size, and calls
 * initAd, which creates the ad loader and calls loadAd. ExpressLoadListener receives the loaded
 * ads, replaces and renders the current one, and on render success wraps it with a close button in
 * the container and schedules refreshTask. refreshTask checks the process state on a worker thread
 * and answers through handler messages, which either reload or reschedule. The refresh interval,
 * firstLoad and the single pending refreshTask are the state shared by these callbacks.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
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
import com.calvoria.ij.h.BannerPosition;
import com.calvoria.ij.h.ao.ABanner;
import com.calvoria.ij.util.ActivityUtil;
import com.calvoria.ij.util.DeviceUtils;
import com.calvoria.ij.util.LogUtil;
import com.calvoria.ij.util.ScreenUtil;
import com.calvoria.ij.util.StatReporter;
import com.calvoria.ij.v.view.AdNativeBanner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TTBannerAd2
  extends ABanner
{
  /**
   * Created in initAd; while it is null, loadAd reports an error and neither handler message 1 nor
   * refreshTask starts a load.
   */
  private TTAdNative adNative;
  /**
   * Copied from slot.positionCode in initAd; it goes into every AdSlot and every stat report.
   */
  private String codeId = "";
  /**
   * The ad currently in use; destroyed and replaced on the next successful load.
   */
  private TTNativeExpressAd expressAd = null;
  /**
   * Ad count asked of the SDK; only the first ad returned is used.
   */
  private int adCount = 1;
  /**
   * True until the first load succeeds or fails; while true, any load error goes to the listener
   * instead of the 30 second retry.
   */
  private boolean firstLoad = true;
  /**
   * Created with no Looper argument, so it runs on the looper of the thread that builds this
   * object. Message 1 means reload, and 0 or -1 mean wait for the next check.
   */
  private Handler handler = new Handler() {
    @Override
    public final void handleMessage(Message msg) {
      switch(msg.what) {
        case 1: {
          // Message 1 comes from the worker thread in refreshTask when the app is foreground or
          // visible; the load itself runs here, on the handler's thread.
          if ((TTBannerAd2.this.adNative != null) && (ActivityUtil.isActivityRunning(TTBannerAd2.this.activity))) {
            TTBannerAd2.this.loadAd();
          }
          return;
        }
        // Background (0) or a failed check (-1) skips the load and only schedules the next check,
        // e.g. refresh 45 posts refreshTask after 45000 ms; with refresh 0 nothing is posted and
        // the cycle stops.
        case 0:
        case -1:
          try {
              // Removing first keeps at most one refreshTask pending.
              TTBannerAd2.this.handler.removeCallbacks(TTBannerAd2.this.refreshTask);
              if (TTBannerAd2.this.refresh > 0) {
                  TTBannerAd2.this.handler.postDelayed(TTBannerAd2.this.refreshTask, TTBannerAd2.this.refresh * 1000);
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
   * Posted by render success, setRefresh and the failure paths; each run checks once and lets the
   * handler decide what comes next.
   */
  private Runnable refreshTask = new Runnable() {
    @Override
    public final void run() {

        // This flag is true when the activity is gone (null, finishing or, on API 17 and above,
        // destroyed), and then no reload is attempted.
        boolean finished = false;
        if ((TTBannerAd2.this.activity == null) || (TTBannerAd2.this.activity.isFinishing())) {
            finished = true;
        }

        if ((!finished) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) && (TTBannerAd2.this.activity.isDestroyed())) {
            finished = true;
        }

        if ((TTBannerAd2.this.adNative != null) && (!finished)) {
            // The process list is read on a new thread, and the answer is sent back as a message
            // so that the reload and the rescheduling happen on the handler's thread.
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        ActivityManager am = (ActivityManager)TTBannerAd2.this.activity.getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
                        Iterator<ActivityManager.RunningAppProcessInfo> iterator = appProcesses.iterator();
                        // Scans for the process whose name equals the package name. If none
                        // matches, it returns without sending any message, so no further refresh
                        // is scheduled by this run.
                        do {
                            if (!iterator.hasNext())
                                return;
                            ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
                            if (appProcess.processName.equals(TTBannerAd2.this.activity.getPackageName())) {
                                // reload only while the app is in the foreground or visible
                                if ((appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) || (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)) {
                                    TTBannerAd2.this.handler.sendEmptyMessage(1);
                                    LogUtil.debug("ad", "loop banner FOREGROUND");
                                } else {
                                    TTBannerAd2.this.handler.sendEmptyMessage(0);
                                    LogUtil.debug("ad", "loop banner BACKGROUND");
                                }
                                return;
                            }

                        } while (true);
                    } catch (Exception e) {
                        // Any exception here, such as a null process list, sends -1, which
                        // reschedules instead of loading.
                        TTBannerAd2.this.handler.sendEmptyMessage(-1);
                        LogUtil.debug("ad", "loop banner err:" + e);
                    }
                }
            }).start();
        }

    }
  };
  /**
   * Set by DownloadListener so that the "downloading" message is shown once per active stretch
   * rather than on every progress callback.
   */
  private boolean downloading = false;

  private TTBannerAd2() {
  }

  /**
   * Depth-first, each child followed by all its descendants: a group holding B (which holds C) and
   * D gives [B, C, D]. A view that is not a ViewGroup gives an empty list.
   */
  private List<View> getAllChildViews(View view) {
    List all = new ArrayList();
    if ((view instanceof ViewGroup)) {
      ViewGroup vp = (ViewGroup)view;
      for (int i = 0; i < vp.getChildCount(); i++) {
        View viewchild = vp.getChildAt(i);
        all.add(viewchild);

        all.addAll(getAllChildViews(viewchild));
      }

    }

    return all;
  }



  /**
   * Order matters: the precondition check throws first if the activity is not running or there is
   * no container, aborting the constructor. When the app id stored under "APPID1" in the default
   * shared preferences is empty and a listener is set, it reports the error and returns with
   * adNative still null. Otherwise it creates the loader, copies the code id and starts the first
   * load.
   */
  private void initAd() {
    checkPrecondition();
    SharedPreferences preferences = PreferenceManager
            .getDefaultSharedPreferences(this.activity);
    String appId = preferences.getString("APPID1", "");
    if (ActivityUtil.isEmpty(appId)) {
      if (this.listener != null) {
        this.listener.onError(new ADError(-1, "网盟AppId空"));
        return;
      }
    }
    // Read once here; every later stat call depends on this flag.
    this.isReport = ADShow.isReport(this.activity);
    //创建TTAdNative的实例
    this.adNative = TTAdSdk.getAdManager().createAdNative(this.activity);
    this.codeId = this.slot.positionCode;
    checkPrecondition();
    loadAd();
  }
  /**
   * Like loadAd, but it throws through checkPrecondition when the activity or container is missing
   * instead of only reporting.
   */
  private void reloadAd() {
      checkPrecondition();
      loadAd();
  }


  /**
   * Sizes are in pixels: the height is defaultHeight and the width is defaultWidth, or the screen
   * width when no positive width was recorded. The 600x90 fallback is used only when activity is
   * null.
   */
  private AdSlot createAdSlot() {
      int adHeight = 90;
      int adWidth = 600;
      if (activity != null) {
          adHeight = this.defaultHeight;
          if (defaultWidth <= 0) {
              adWidth = ScreenUtil.getScreenWidth(activity);
          } else {
              adWidth = defaultWidth;
          }

          Log.e("=========", adWidth + ":" + adHeight);
      }


      AdSlot.Builder builder = new AdSlot.Builder()
              .setSupportDeepLink(true)
              .setImageAcceptedSize(adWidth, adHeight)
              .setAdCount(this.adCount);

      // The express view size goes through DeviceUtils.pxToDp, while setImageAcceptedSize above
      // takes the raw pixel values.
      builder.setExpressViewAcceptedSize(DeviceUtils.pxToDp(activity, adWidth), DeviceUtils.pxToDp(activity, adHeight));
      builder.setCodeId(codeId);

      return builder.build();
  }
  /**
   * Stops the refresh cycle and empties the container. Only when a banner was shown does it clear
   * bannerView and, for the overlay container (isWindow), detach the container from its parent.
   */
  private void releaseBannerView() {
    if (this.handler != null) {
      this.handler.removeCallbacks(this.refreshTask);
    }
    if (this.bannerContainer != null) {
      this.bannerContainer.removeAllViews();
      if (this.bannerView != null) {
        if (this.isWindow)
        {
          ViewGroup parent = (ViewGroup)this.bannerContainer.getParent();
          if (parent != null) {
            parent.removeView(this.bannerContainer);
          }
        }
        this.bannerView = null;
      }
    }
  }

  /**
   * Reports to the listener and logs before throwing, with the activity checked first. The checked
   * Exception leaves through sneakyThrow, so callers such as the constructors abort without
   * declaring it.
   */
  private void checkPrecondition()
  {
    try {
      if (!ActivityUtil.isActivityRunning(this.activity)) {
        if (this.listener != null) {
          this.listener.onError(new ADError(-1, "Activity is not running"));
        }
        Exception e = new Exception("Activity is not running");
        LogUtil.error("ad", "adbannerTT.precondition", e);
        throw e;
      }if (this.bannerContainer == null) {
        if (this.listener != null) {
          this.listener.onError(new ADError(-1, "广告位置容器不能为null"));
        }
        Exception e = new Exception("广告位置容器不能为null");
        LogUtil.error("ad", "adbannerTT.precondition", e);
        throw e;
      }
    } catch (Throwable t) {
      // sneakyThrow never returns; this throw only ends the block for the type checker.
      throw sneakyThrow(t);
    }
  }

  /**
   * Cancels any pending refresh so that none fires while a load is in flight; the
   * ExpressLoadListener callbacks decide what is scheduled next. The result arrives later, not
   * from this call.
   */
  @Override
  public final void loadAd() {
    if (this.handler != null) this.handler.removeCallbacks(this.refreshTask);
    if (!ActivityUtil.isActivityRunning(this.activity)) {
      if (this.listener != null) {
        this.listener.onError(new ADError(-1, "Activity is not running"));
      }
      return;
    }
    if (this.adNative != null) {
      // When reporting is on, a request event is sent before each load, including refresh reloads.
      if (this.isReport) StatReporter.reportAdEvent(this.activity, 2, 3, this.codeId);
      this.adNative.loadBannerExpressAd(createAdSlot(), new ExpressLoadListener());
      return;
    }
    if (this.listener != null) {
      this.listener.onError(new ADError(-1, "未创建对象"));
    }
  }

  /**
   * Failures are logged and not passed on, so the caller always returns normally.
   */
  @Override
  public final void removeBanner()
  {
    try
    {
      releaseBannerView();
    } catch (Exception e) {
      LogUtil.error("ad", "remove banner", e);
    }
  }

  /**
   * An empty value becomes fully transparent. A string that fails to parse is still stored, and
   * each later parse of it fails silently too.
   */
  @Override
  public final void setBackgroupColor(String bgColorStr)
  {
    this.defaultBgColor = (ActivityUtil.isEmpty(bgColorStr) ? "#00000000" : bgColorStr);
    if (this.bannerView != null)
      try {
        this.bannerView.setBackgroundColor(Color.parseColor(this.defaultBgColor));
      }
      catch (Exception e) {
      }
  }

  /**
   * Clamps the interval in seconds: 0 turns refresh off, any other value below 30 (negatives
   * included) becomes 30, and values above 120 become 120, e.g. 10 gives 30, -5 gives 30 and 200
   * gives 120. The early return compares the raw argument with the stored clamped value, so
   * calling with 10 again still runs and reschedules.
   */
  @Override
  public final void setRefresh(int refreshVal)
  {
    if (refreshVal == this.refresh) {
      return;
    }
    this.refresh = refreshVal;
    if ((this.refresh < 30) && (this.refresh != 0)) {
      this.refresh = 30;
    }
    if (this.refresh > 120) {
      this.refresh = 120;
    }
    // The refresh is rescheduled here only once a banner is showing. Before that, the next
    // successful render schedules it with the new value.
    if (this.bannerView != null) {
      this.handler.removeCallbacks(this.refreshTask);
      if (this.refresh > 0)
        this.handler.postDelayed(this.refreshTask, this.refresh * 1000);
    }
  }

  /**
   * The flag is kept for the next render; the current close button is changed only when the banner
   * is an AdNativeBanner.
   */
  @Override
  public final void setShowClose(boolean showCloseVal)
  {
   this.showClose = showCloseVal;
    if (this.bannerView != null)
      try {
        if((this.bannerView instanceof AdNativeBanner))
        {
          ((AdNativeBanner)this.bannerView).closeButton.setVisibility(showCloseVal?View.VISIBLE:View.GONE);
        }
      } catch (Exception e) {
        e.printStackTrace();
        LogUtil.error("ad", "banner setShowClose:", e);
      }
  }

  @Override
  public final void setSubtitleColor(String subtitleClr)
  {
    // Each of these style setters stores the value in the inherited field and forwards it only
    // when the current banner is an AdNativeBanner.
    this.subtitleColor = subtitleClr;
    if (this.bannerView != null) {
      if ((this.bannerView instanceof AdNativeBanner)) {
        ((AdNativeBanner)this.bannerView).setSubtitleColor(subtitleClr);
      }
    }
  }

  @Override
  public final void setSubtitleFontSize(float fontSize)
  {
    this.subtitleFontSize = fontSize;
    if (this.bannerView != null) {
      if ((this.bannerView instanceof AdNativeBanner)) {
        ((AdNativeBanner)this.bannerView).setSubtitleFontSize(fontSize);
      }
    }
  }

  @Override
  public final void setTitleColor(String titleClr)
  {
    this.titleColor = titleClr;
    if (this.bannerView != null) {
      if ((this.bannerView instanceof AdNativeBanner)) {
        ((AdNativeBanner)this.bannerView).setTitleColor(titleClr);
      }
    }
  }

  @Override
  public final void setTitleFontSize(float fontSize)
  {
    this.titleFontSize = fontSize;
    if (this.bannerView != null) {
      if ((this.bannerView instanceof AdNativeBanner)) {
        ((AdNativeBanner)this.bannerView).setTitleFontSize(fontSize);
      }
    }
  }

  /**
   * A show event is reported on every call with true, and each render success calls this too. GONE
   * is used rather than INVISIBLE, so a hidden container takes up no layout space.
   */
  @Override
  public final void setVisible(boolean autoShowVal)
  {
    this.autoShow = autoShowVal;
    if ((this.isReport) && (autoShowVal))
      StatReporter.reportAdShow(this.activity, 2, 3, this.codeId);
    if (this.bannerContainer != null)
      this.bannerContainer.setVisibility(autoShowVal ? View.VISIBLE : View.GONE);
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Uses the caller's container. A positive layout height or width replaces the defaults, while
   * MATCH_PARENT (-1) and WRAP_CONTENT (-2) keep the 50 dp height and leave the width unset.
   */
  public TTBannerAd2(Activity activity, ViewGroup bannerContainer, boolean autoShow, String target, ADListener listener, AdConfig slot) {
      try
      {
          // Wrapped so that a failure while clearing state cannot stop construction.
          releaseBannerView();
      } catch (Exception e) {
          e.printStackTrace();
      }
      this.slot = slot;
      this.activity = activity;
      this.autoShow = autoShow;
      this.bannerContainer = bannerContainer;
      this.listener = listener;
      this.target = target;
      this.defaultHeight = DeviceUtils.dpToPx(activity, 50.0F);

      if (this.bannerContainer != null) {
          int size = this.bannerContainer.getLayoutParams().height;
          if (size > 0) {
              this.defaultHeight = size;
          }
          size = this.bannerContainer.getLayoutParams().width;
          if (size > 0) {
              this.defaultWidth = size;
          }
      }
      initAd();

  }

  /**
   * Builds its own FrameLayout over the activity content; isWindow makes releaseBannerView detach
   * it again. distance is the margin from the chosen edge, and any position other than TOP goes to
   * the bottom. With a null activity the container stays null and initAd throws.
   */
  public TTBannerAd2(Activity activity, BannerPosition position, int distance, boolean autoShow, String target, ADListener listener, AdConfig slot) {
      try {
          releaseBannerView();
      } catch (Exception e) {
          LogUtil.error("ad", "initBannerTT.destory", e);
      }
      this.slot = slot;
      this.activity = activity;
      this.autoShow = autoShow;
      this.listener = listener;
      this.target = target;
      this.defaultHeight = DeviceUtils.dpToPx(activity, 50.0F);

      if (this.activity != null) {
          // The overlay is full width and defaultHeight tall, centred horizontally at the top or
          // the bottom.
          FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, this.defaultHeight);
          if (position == BannerPosition.TOP) {
              params.topMargin = distance;
              params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
          } else {
              params.bottomMargin = distance;
              params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
          }

          this.bannerContainer = new FrameLayout(activity);
          this.activity.addContentView(this.bannerContainer, params);
          this.isWindow = true;
      }

      initAd();

  }

    /**
     * Looks the container up by id. An id that is not found leaves it null, so initAd's
     * precondition throws, and any exception during the lookup is replaced by a generic Exception.
     */
    public TTBannerAd2(Activity activity, int bannerContainerId, boolean autoShow, String target, ADListener listener, AdConfig slot) throws Exception
    {
        try
        {
            releaseBannerView();
        } catch (Exception e) {
            LogUtil.error("ad", "initBannerTT.destory", e);
        }
        this.slot = slot;
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        this.defaultHeight = DeviceUtils.dpToPx(activity, 50.0F);

        if (this.activity != null) {
            try {
                this.bannerContainer = this.activity.findViewById(bannerContainerId);
                if (this.bannerContainer != null) {
                    int size = this.bannerContainer.getLayoutParams().height;
                    if (size > 0) {
                        this.defaultHeight = size;
                    }
                    size = this.bannerContainer.getLayoutParams().width;
                    if (size > 0) {
                        this.defaultWidth = size;
                    }
                }
            } catch (Exception e) {
                this.bannerContainer = null;
                LogUtil.error("ad", "initBannerTT", e);
                throw new Exception("初始化失败,广告容器未找到");
            }
        }

        initAd();
    }

    final class ExpressLoadListener implements TTAdNative.NativeExpressAdListener {
        ExpressLoadListener() {
        }

        @Override
        public final void onError(int code, String message) {
            // Example: with refresh 60 after a successful load, code 20001 or a negative code
            // retries in 30 seconds, while code 40004 goes to the listener and stops the cycle.
            TTBannerAd2.this.handler.removeCallbacks(TTBannerAd2.this.refreshTask);
            if (TTBannerAd2.this.isReport) StatReporter.reportAdEventWithData(TTBannerAd2.this.activity, 2, 3, TTBannerAd2.this.codeId, message);
            // A load error is reported to the listener, and the retry loop stops, when the code is
            // positive and not 20001 or 40020, when this is the first load, or when refresh is 0.
            // Otherwise the refresh task is rescheduled after 30 seconds.
            if (((code != 20001) && (code != 40020) && (code > 0)) || (TTBannerAd2.this.firstLoad) || (TTBannerAd2.this.refresh == 0)) {
                // Clearing this sends the refresh cycle's later failures into the 30 second retry
                // branch.
                TTBannerAd2.this.firstLoad = false;
                LogUtil.error("ad", "banner没有原生模板", new Exception(code + message));
                if (TTBannerAd2.this.listener != null) {
                    TTBannerAd2.this.listener.onError(new ADError(code, message));
                }
            } else {
                TTBannerAd2.this.handler.postDelayed(TTBannerAd2.this.refreshTask, 30000L);
            }
        }

        @Override
        public final void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
            // An empty result retries in 30 seconds when refresh is on; otherwise the listener
            // gets an "onNoAD" error.
            if ((ads == null) || (ads.size() == 0)) {
                try
                {
                    TTBannerAd2.this.handler.removeCallbacks(TTBannerAd2.this.refreshTask);

                    if (TTBannerAd2.this.refresh > 0) {
                        TTBannerAd2.this.handler.postDelayed(TTBannerAd2.this.refreshTask, 30000L);
                    } else {
                        LogUtil.info("ad", "banner没有原生模板，取模板。");
                        if (TTBannerAd2.this.listener != null) {
                            TTBannerAd2.this.listener.onError(new ADError(-1, "onNoAD"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // Success clears firstLoad, so later load errors go to the 30 second retry branch.
            if (TTBannerAd2.this.isReport) StatReporter.reportAdLoad(TTBannerAd2.this.activity, 2, 3, TTBannerAd2.this.codeId);
            TTBannerAd2.this.firstLoad = false;
            // The old ad is destroyed before being replaced, but its view stays in the container
            // until onRenderSuccess removes all views.
            if (TTBannerAd2.this.expressAd != null) {
                try {
                    TTBannerAd2.this.expressAd.destroy();
                } catch (Exception e) {
                }

            }
            TTBannerAd2.this.expressAd = ads.get(0);
            TTBannerAd2.this.expressAd.setSlideIntervalTime(0);
            TTBannerAd2.this.expressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                @Override
                public void onRenderSuccess(final View view, float width, float height) {

                    if (TTBannerAd2.this.bannerContainer != null) {
                        TTBannerAd2.this.bannerContainer.removeAllViews();
                    }
                    final AdNativeBanner banner = new AdNativeBanner(TTBannerAd2.this.activity);
                    banner.setHeight(TTBannerAd2.this.defaultHeight);
                    TextView closeButton = banner.closeButton;
                    RelativeLayout.LayoutParams closeBtnParams = (RelativeLayout.LayoutParams)closeButton.getLayoutParams();
                    banner.removeView(closeButton);

                    banner.addView(view,new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    banner.addView(closeButton,closeBtnParams);

                    closeButton.setVisibility(TTBannerAd2.this.showClose ? View.VISIBLE : View.GONE);
                    closeButton.setOnClickListener(new CloseClickListener(banner));
                    TTBannerAd2.this.bannerView = banner;


                    // A container with a fixed height is filled. With MATCH_PARENT or WRAP_CONTENT
                    // the banner is given defaultHeight instead, e.g. a wrap_content container
                    // with defaultHeight 150 gets a 150 px tall banner.
                    if ((TTBannerAd2.this.bannerContainer.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT) && (TTBannerAd2.this.bannerContainer.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT))
                        TTBannerAd2.this.bannerContainer.addView(TTBannerAd2.this.bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    else {
                        TTBannerAd2.this.bannerContainer.addView(TTBannerAd2.this.bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TTBannerAd2.this.defaultHeight));
                    }
                    try {
                        TTBannerAd2.this.bannerView.setBackgroundColor(Color.parseColor(TTBannerAd2.this.defaultBgColor));
                    }
                    catch (Exception e)
                    {
                    }
                    // Applies autoShow and reports the show. The schedule below is where the
                    // regular refresh cycle is started or continued.
                    TTBannerAd2.this.setVisible(TTBannerAd2.this.autoShow);
                    TTBannerAd2.this.handler.removeCallbacks(TTBannerAd2.this.refreshTask);
                    if (TTBannerAd2.this.refresh > 0) {
                        TTBannerAd2.this.handler.postDelayed(TTBannerAd2.this.refreshTask, TTBannerAd2.this.refresh * 1000);
                    }

                }



                // Handled like an empty load: a 30 second retry when refresh is on, otherwise an
                // error to the listener.
                @Override
                public void onRenderFail(View view, String message, int code)
                {

                    try
                    {
                        TTBannerAd2.this.handler.removeCallbacks(TTBannerAd2.this.refreshTask);

                        if (TTBannerAd2.this.refresh > 0) {
                            TTBannerAd2.this.handler.postDelayed(TTBannerAd2.this.refreshTask, 30000L);
                        } else {
                            try {
                                if ((TTBannerAd2.this.listener != null) && (TTBannerAd2.this.activity != null)) {
                                    TTBannerAd2.this.listener.onError(new ADError(-1, "没有原生模板"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdClicked(View view, int type) {
                    if (TTBannerAd2.this.isReport)
                        StatReporter.reportAdClick(TTBannerAd2.this.activity, 2, 3, TTBannerAd2.this.codeId);
                }

                @Override
                public void onAdShow(View view, int type) {
                }
            });
            // The download listener is attached only to ads whose interaction is an app download.
            if (TTBannerAd2.this.expressAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD)
                TTBannerAd2.this.expressAd.setDownloadListener(new TTBannerAd2.DownloadListener());
            // Rendering is asynchronous and ends in onRenderSuccess or onRenderFail.
            TTBannerAd2.this.expressAd.render();

            // onSuccess fires once the ad is loaded, before the render result, so a listener can
            // receive onSuccess followed by a render error.
            if ((TTBannerAd2.this.listener != null) && (TTBannerAd2.this.activity != null)) {
                TTBannerAd2.this.listener.onSuccess();
            }
        }
    }

    final class CloseClickListener
            implements View.OnClickListener
    {
        private ViewGroup container;

        private CloseClickListener(ViewGroup container)
        {
            this.container = container;
        }

        /**
         * onClose is sent before the banner is released. If either step throws, the release is
         * tried once more and any second failure is only printed.
         */
        @Override
        public final void onClick(View v) {
            try {
                if (TTBannerAd2.this.listener != null) {
                    TTBannerAd2.this.listener.onClose();
                }

                TTBannerAd2.this.releaseBannerView();
            } catch (Exception e) {
                LogUtil.error("ad", "adnativecustombannerTT.closedClick", e);
                try
                {
                    TTBannerAd2.this.releaseBannerView();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * onDownloadActive shows its message only when downloading is false. Paused, finished and
     * failed each show a message and reset the flag, and onIdle resets it without a message.
     */
    final class DownloadListener
            implements TTAppDownloadListener
    {
        DownloadListener()
        {
        }

        @Override
        public final void onInstalled(String fileName, String appName)
        {
        }

        @Override
        public final void onIdle() {
            TTBannerAd2.this.downloading = false;
        }

        @Override
        public final void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            if (!TTBannerAd2.this.downloading) {
                TTBannerAd2.this.downloading = true;

                ActivityUtil.showMessage(TTBannerAd2.this.activity, "下载中...");
            }
        }

        @Override
        public final void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            ActivityUtil.showMessage(TTBannerAd2.this.activity, "下载暂停");
            TTBannerAd2.this.downloading = false;
        }

        @Override
        public final void onDownloadFinished(long totalBytes, String fileName, String appName) {
            ActivityUtil.showMessage(TTBannerAd2.this.activity, "下载完成");
            TTBannerAd2.this.downloading = false;
        }

        @Override
        public final void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            ActivityUtil.showMessage(TTBannerAd2.this.activity, "下载失败");
            TTBannerAd2.this.downloading = false;
        }
    }
}
