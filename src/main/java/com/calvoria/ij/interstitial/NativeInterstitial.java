/*
 * Loads one self-rendered native ad and shows it as an interstitial inside a Dialog. loadAd
 * releases old state, checks the activity, makes a fresh FrameLayout container and a
 * NativeUnifiedAD, and requests one ad 100 ms later. AdLoadListener moves each result to the main
 * thread. onAdLoaded then picks a card view by the ad's pattern type, fills it, wraps it in a
 * NativeAdContainer with an added close button, binds the ad for clicks and events, and shows it
 * when autoShow is set. show and showAsPopupWindow both put the container in a dimmed dialog that
 * cannot be cancelled. releaseAd clears the ad data, container, dialog and SDK handle, and the
 * close button calls it after onClose.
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
import com.calvoria.ij.util.StatReporter;
import com.calvoria.ij.v.view.AdNative1Image2Text;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.calvoria.ij.v.view.AdNative3Image;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.constants.AdPatternType;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * 原生插屏广告
 */
public final class NativeInterstitial extends AInterstitial {
	/**
	 * The ad being shown, taken from the first entry of the loaded list; the close listener holds
	 * its own reference.
	 */
	private NativeUnifiedADData adData;
	/**
	 * SDK loader. releaseAd sets it to null, which cancels the pending fetch and holds back the
	 * onSuccess and onError calls in onAdLoaded.
	 */
	private NativeUnifiedAD nativeAD;

	private String posId = "";
	/**
	 * Dialog hosting the container. Each show replaces it, and releaseAd dismisses it.
	 */
	private Dialog dialog;

	/**
	 * Any leftover views, dialog and SDK handle go first, then the fields are set and a load
	 * starts at once. A failing release or load is only logged, so construction always ends.
	 */
	public NativeInterstitial(Activity activity, boolean autoShow, String target, ADListener adListener, AdConfig slot) {
		try {
			releaseAd();
		} catch (Exception e) {
			LogUtil.error("ad", "initInterstitial.destory", e);
		}
		this.slot = slot;
		this.activity = activity;
		this.autoShow = autoShow;
		listener = adListener;
		this.target = target;

		isReport = ADShow.isReport(activity);
		posId = slot.positionCode;

		loadAd();
	}

	@Override
	public void loadAd() {
		try {
			// The release is isolated so that a failure still lets the activity check and the load
			// run; any failure in them is only logged.
			releaseAd();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			checkActivity();
			loadNativeAd();
		} catch (Exception e) {
			LogUtil.error("ad", "AInterstitial.loadAd", e);
		}
	}

	private void loadNativeAd() {
		releaseAd();
		checkActivity();

		// releaseAd has just set container to null, so every load creates a new FrameLayout tied
		// to the activity.
		if (container == null) {
			new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT).gravity = Gravity.CENTER;
			container = new FrameLayout(activity);
		}

		//初始化一个NativeAd对象
		nativeAD = new NativeUnifiedAD(activity, getSlotAppId(), posId, new AdLoadListener());
		if (isReport) {
			StatReporter.reportAdEvent(activity, 1, 12, posId);
		}
		// The Handler takes the looper of the calling thread, so this needs a looper thread. The
		// fetch starts 100 ms later and always asks for one ad, unless a release came first.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// 加载1条广告
				if (nativeAD != null) {
					nativeAD.loadData(1);
				}
			}
		}, 100);
	}

	/**
	 * Both callbacks hand their listener work to the main looper, so view building and listener
	 * calls run on the UI thread whatever thread the SDK calls from.
	 */
	final class AdLoadListener implements NativeADUnifiedListener {

		@Override
		public void onADLoaded(final List<NativeUnifiedADData> ads) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					onAdLoaded(ads);
				}
			});
		}

		@Override
		public void onNoAD(AdError adError) {
			// Logging and reporting happen on the calling thread; only the listener's onError is
			// posted.
			LogUtil.error("ad", "adinterstitial.onNoAD无原生自渲染",
					new Exception(String.valueOf(adError.getErrorCode()) + "," + adError.getErrorMsg()));
			if (isReport) {
				StatReporter.reportAdEventWithData(activity, 1, 12, posId, adError.getErrorMsg());
			}
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					//广告加载失败回调
					if (listener != null) {
						listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
					}
				}
			});
		}
	}

	/**
	 * Runs on the main thread through AdLoadListener. Any exception, including the one thrown by
	 * checkActivity, is caught and logged, and then neither onSuccess nor onError follows.
	 */
	private synchronized void onAdLoaded(List<NativeUnifiedADData> ads) {
		try {
			checkActivity();

			if (isReport) {
				StatReporter.reportAdLoad(activity, 1, 12, posId);
			}

			adData = null;
			// An empty list makes get(0) throw, which ends in the outer catch with only a log
			// entry.
			adData = ads.get(0);
			// The container is null when a release ran between the fetch and this callback, as
			// after closeAd; the ad is then dropped.
			if (container == null) {
				//广告加载失败回调
				if (listener != null && nativeAD != null) {
					listener.onError(new ADError(-1, "广告容器为null"));
				}
				try {
					releaseAd();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}

			if (adData != null) {
				ViewGroup adView = null;
				// Three layouts are chosen by pattern type, and video ads use the two-image layout
				// as a still big image with the media view hidden. Other types leave adView null
				// and are only logged.
				if (adData.getAdPatternType() == AdPatternType.NATIVE_3IMAGE) {
					// 图文模板
					AdNative3Image card = new AdNative3Image(activity);
					adView = card;
					card.setText(adData.getDesc());
					card.setTitle(adData.getTitle());
					card.setImages(adData.getImgList());
					card.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
					//不显示关闭按钮
					card.closeButton.setVisibility(View.GONE);

				} else if (adData.getAdPatternType() == AdPatternType.NATIVE_2IMAGE_2TEXT || adData.getAdPatternType() == AdPatternType.NATIVE_VIDEO) {
					// 图文模板
					AdNative2Image2Text card = new AdNative2Image2Text(activity);
					adView = card;
					card.setTitle(adData.getTitle());
					card.setText(adData.getDesc());
					card.setBigImage(adData.getImgUrl());
					card.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
					card.mediaView.setVisibility(View.GONE);
					card.bigImage.setVisibility(View.VISIBLE);
					//不显示关闭按钮
					card.closeButton.setVisibility(View.GONE);


				} else if (adData.getAdPatternType() == AdPatternType.NATIVE_1IMAGE_2TEXT) { // 普通模版1张主图
					// 图文模板
					AdNative1Image2Text card = new AdNative1Image2Text(activity);
					adView = card;
					// The one-image template shows the ad's icon URL as its big image.
					card.setBigImage(adData.getIconUrl());
					card.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
					card.setTitle(adData.getTitle());
					card.setText(adData.getDesc());
					//不显示关闭按钮
					card.closeButton.setVisibility(View.GONE);
				}

				if (adView != null) {
					if (container != null && container.getChildCount() > 0) {
						container.removeAllViews();
					}

					NativeAdContainer nativeAdContainer = new NativeAdContainer(activity);
					//创建广告大小
					// For an ADSize width, FULL_WIDTH means fill the parent and AUTO_HEIGHT means
					// wrap content, while a positive value is in dp. Any other value keeps
					// MATCH_PARENT.
					int width = getAdSize().getWidth(); // (1) width/height:参数, 为了与底层约定好,我们用它们的值作为特殊值;
					// (2) width若大于0则以dp为单位,否则用width特殊值的含义;
					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// Example: a portrait screen 360 dp wide gives getAdSize a width of 360 - 30 =
					// 330. That is positive, so it is converted to pixels for the container width.
					if (width == ADSize.FULL_WIDTH) {
						lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
					} else if (width == ADSize.AUTO_HEIGHT) {
						lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
					} else if (width > 0) {
						lp.width = DeviceUtils.dpToPx(activity, width);
					}

					lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					container.addView(nativeAdContainer, lp);

					adView.setBackgroundResource(android.R.color.white);
					// Only the card is registered as clickable. The close button is left out, so
					// its tap goes to CloseClickListener and not to the ad.
					ArrayList<View> clickViews = new ArrayList<>();// 可点击的view集合
					clickViews.add(adView);
					nativeAdContainer.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));

					// The close button is added after the card, so it is drawn over the card's
					// top-right corner.
					TextView textView = createCloseButton(nativeAdContainer);
					textView.setOnClickListener(new CloseClickListener(adData));
					//将自定义的广告View和NativeAdContainer进行绑定
					adData.bindAdToView(activity, nativeAdContainer, null, clickViews);
					//注册原生广告的事件监听器
					adData.setNativeAdEventListener(eventListener);

					// With autoShow the dialog appears before onSuccess; otherwise the caller
					// calls show later.
					if (autoShow) {
						show();
					}
				} else {
					LogUtil.info("ad", "不支持的原生广告模板类型：" + adData.getAdPatternType());
				}
			}

			// Reached after every path that did not throw, including the unsupported-type case in
			// which no view was built.
			if (listener != null && nativeAD != null) {
				listener.onSuccess();
			}
		} catch (Exception e) {
			LogUtil.error("ad", "addAd", e);
		}
	}

	/**
	 * 原生自渲染广告事件监听
	 */
	private NativeADEventListener eventListener = new NativeADEventListener() {
		@Override
		public void onADStatusChanged() {
		}

		@Override
		public void onADError(final AdError adError) {
			LogUtil.error("ad", "adinterstitial.onADError无原生自渲染",
					new Exception(String.valueOf(adError.getErrorCode()) + "," + adError.getErrorMsg()));
			if (isReport) {
				StatReporter.reportAdEventWithData(activity, 1, 12, posId, adError.getErrorMsg());
			}
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					//广告加载失败回调
					if (listener != null) {
						listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
					}
				}
			});
		}

		@Override
		public void onADExposed() {
		}

		@Override
		public void onADClicked() {
			if (isReport) {
				StatReporter.reportAdClick(activity, 1, 12, posId);
			}
		}
	};

	final class AdClickListener implements View.OnClickListener {
		private NativeADDataRef adData;

		private AdClickListener(NativeADDataRef adData) {
			this.adData = adData;
		}

		@Override
		public void onClick(View view) {
			if (adData != null) {
				adData.onClicked(view);

			}
		}
	}

	/**
	 * Attached to the close button built in createCloseButton. It sends onClose and then releases,
	 * which also dismisses the dialog; a failed release is logged and tried once more.
	 */
	final class CloseClickListener implements View.OnClickListener {
		private NativeUnifiedADData adData;
		private boolean closed;

		private CloseClickListener(NativeUnifiedADData adData) {
			this.adData = adData;
		}

		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onClose();
			}
			try {
				releaseAd();
			} catch (Exception e) {
				LogUtil.error("ad", "adnativecustom.closedClick", e);
				try {
					releaseAd();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * 创建关闭按钮
	 */
	private TextView createCloseButton(ViewGroup nativeAdContainer) {
		// Builds a 30 dp semi-transparent black oval with a white cross, pinned 2 dp from the
		// top-right of the native container.
		TextView closeButton = new TextView(activity);
		closeButton.setTextColor(Color.WHITE);
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		closeButton.setText("╳");
		closeButton.setGravity(Gravity.CENTER);

		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setShape(GradientDrawable.OVAL);
		gradientDrawable.setColor(Color.parseColor("#4D000000"));
		gradientDrawable.setCornerRadius(DeviceUtils.dpToPx(activity, 15));
		// setBackground exists from API 16; older versions use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			closeButton.setBackground(gradientDrawable);
		} else {
			closeButton.setBackgroundDrawable(gradientDrawable);
		}

		int size = DeviceUtils.dpToPx(activity, 30);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
		layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
		layoutParams.topMargin = DeviceUtils.dpToPx(activity, 2);
		layoutParams.rightMargin = DeviceUtils.dpToPx(activity, 2);

		nativeAdContainer.addView(closeButton, layoutParams);

		return closeButton;
	}

	private ADSize getAdSize() {
		// 340 dp is the fallback when there is no activity or the orientation is undefined.
		// Otherwise the width in dp is rounded in portrait, or the height in landscape. Example:
		// 1080 px at density 3 gives 360, so the ad width is 330.
		int screenSize = 340;
		if (activity != null) {
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int orientation = activity.getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				screenSize = (int) (dm.heightPixels / dm.density + 0.5f);
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				screenSize = (int) (dm.widthPixels / dm.density + 0.5f);
			}
		}
		return new ADSize(screenSize - 30, ADSize.AUTO_HEIGHT);
	}

	private ViewGroup.LayoutParams createLayoutParams() {
		int width = getAdSize().getWidth();// (1) width/height:
		// 参数, 为了与底层约定好,我们用它们的值作为特殊值;
		// (2) width若大于0则以dp为单位,否则用width特殊值的含义;
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (width == ADSize.FULL_WIDTH) {
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		} else if (width == ADSize.AUTO_HEIGHT) {
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else if (width > 0) {
			lp.width = DeviceUtils.dpToPx(activity, width);
		}
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		return lp;
	}

	/**
	 * Any dialog still showing is dismissed first, so only one is ever on screen. The dialog
	 * cannot be cancelled, so the only way out is the close button. setContentView runs after
	 * show, once the container has left the dialog of an earlier show, and the window background
	 * is made transparent so only the ad card shows over a 50% dim.
	 */
	private void showDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new Dialog(activity);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
		if (container.getParent() != null) {
			((ViewGroup) container.getParent()).removeView(container);
		}
		dialog.setContentView(container);
		// setDimAmount needs API 14; older versions set the dim in the window attributes and add
		// FLAG_DIM_BEHIND.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog.getWindow().setDimAmount(0.5f);
		} else {
			WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
			windowParams.dimAmount = 0.5f;
			dialog.getWindow().setAttributes(windowParams);
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		if (isReport) {
			StatReporter.reportAdShow(activity, 1, 12, posId);
		}
	}

	@Override
	public void closeAd() {
		try {
			releaseAd();
		} catch (Exception e) {
			LogUtil.error("ad", "closeAd", e);
		}
	}

	@Override
	public void show() {
		// Both show methods use the same dialog and do nothing without a container, that is,
		// before a load or after a release.
		if (container != null) {
			showDialog();
		}
	}

	@Override
	public void showAsPopupWindow() {
		if (container != null) {
			showDialog();
		}
	}

	/**
	 * Drops the ad data, empties and drops the container, dismisses the dialog if it is showing,
	 * and clears the references. A second call changes nothing.
	 */
	private void releaseAd() {
		adData = null;
		if (container != null) {
			container.removeAllViews();
			container = null;
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
		nativeAD = null;
	}

	@SneakyThrows
	private void checkActivity() {
		if (!ActivityUtil.isRunning(activity)) {
			//广告加载失败回调
			if (listener != null) {
				listener.onError(new ADError(-1, "Activity is not running"));
			}
			Exception e = new Exception("Activity is not running");
			LogUtil.error("ad", "adinterstitial.precondition", e);
			throw e;
		}
	}

	/**
	 * An explicit slot appId wins; otherwise type 12 is looked up for the target, whatever the
	 * orientation.
	 */
	private String getSlotAppId() {
		String appId;
		if (ActivityUtil.isEmpty(slot.appId)) {
			appId = ADShow.getInstance().getAppId(activity, 12, target, 1);
		} else {
			appId = slot.appId;
		}
		return appId;
	}
}
