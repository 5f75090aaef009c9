/*
 * Loads native self-rendered ads through the SDK's NativeUnifiedAD and places each one in a view
 * template chosen by its pattern type, inside a container the caller passes in or one this class
 * builds. Each constructor first clears earlier state and stores its settings. It then calls
 * requestAd, which creates the SDK loader and posts loadAd 100 ms later. The SDK load callback
 * switches to the main thread and calls renderAds, which replaces adDataList, builds one
 * NativeAdContainer per supported ad, binds it for clicks and tells the listener. Close buttons,
 * destroy and releaseAds share adDataList and container, and they destroy the SDK ad data as ads
 * leave.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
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
import com.calvoria.ij.util.StatReporter;
import com.calvoria.ij.v.view.AdNative1Image2Text;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.calvoria.ij.v.view.AdNative3Image;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.constants.AdPatternType;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/** 原生自渲染广告 */
public final class NativeCustomAd extends ANativeCustom {
	/** 广告位id */
	private String adPosId = "";
	/** 优量汇原生广告广告对象 */
	private NativeUnifiedAD nativeAd;
	/** 广告数据的集合 */
	private List<NativeUnifiedADData> adDataList = new ArrayList<>();

	private NativeCustomAd() {}

	/**
	 * Builds its own white FrameLayout with WRAP_CONTENT size, centered, and adds it to the
	 * activity's content view. Setting isWindow makes destroy detach this container later, and
	 * makes renderAds wrap several ads in a ScrollView. With a null activity no container is
	 * built, and requestAd's precondition check notifies the listener and then throws out of this
	 * constructor.
	 */
	@Deprecated
	public NativeCustomAd(
			Activity activity,
			int width,
			int height,
			int leftMargin,
			int topMargin,
			boolean autoShow,
			boolean canClosed,
			int loadCount,
			String target,
			ADNativeCustomListener listener,
			AdConfig slot) {
		// 安全销毁
		try {
			// Runs before any setting below is assigned, and a failure here is only printed so
			// construction goes on.
			destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.slot = slot; // 广告位
		this.width = width; // 广告宽度
		this.height = height; // 广告高度
		this.leftMargin = leftMargin; // 左边距
		this.topMargin = topMargin; // 顶边距
		this.activity = activity; // Activity上下文引用
		this.autoShow = autoShow; // 是否自动显示广告
		// A non-positive count is raised to one; for example 0 or -3 both request a single ad.
		this.loadCount = loadCount <= 0 ? 1 : loadCount; // 一次加载广告的数量
		this.canClosed = canClosed; // 是否能关闭
		this.listener = listener; // 原生自渲染广告回调
		this.target = target;
		// This flag gates every StatReporter call in this class.
		this.isReport = ADShow.isReport(activity); // 是否汇报数据
		if (this.activity != null) {
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// Margins arrive in dp and are converted to pixels for the layout params.
			layoutParams.topMargin = DeviceUtils.dpToPx(activity, topMargin);
			layoutParams.leftMargin = DeviceUtils.dpToPx(activity, leftMargin);
			layoutParams.gravity = Gravity.CENTER;
			container = new FrameLayout(activity);
			container.setBackgroundColor(Color.parseColor("#ffffff"));
			isWindow = true; // 窗口弹出形式
			this.activity.addContentView(container, layoutParams);
		}
		requestAd(container); // 广告请求方法
	}

	/**
	 * Uses the caller's container and leaves isWindow unset, so destroy empties this container but
	 * never removes it from its parent.
	 */
	public NativeCustomAd(
			Activity activity,
			int width,
			int height,
			ViewGroup container,
			boolean autoShow,
			boolean canClosed,
			int loadCount,
			String target,
			ADNativeCustomListener listener,
			AdConfig slot) {
		// 安全销毁
		try {
			destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.slot = slot; // 广告位
		this.width = width; // 广告宽度
		this.height = height; // 广告高度
		this.activity = activity; // Activity上下文引用
		this.autoShow = autoShow; // 是否自动显示广告
		this.container = container; // 广告容器引用
		this.loadCount = loadCount <= 0 ? 1 : loadCount; // 一次加载广告的数量
		this.canClosed = canClosed; // 是否能关闭
		this.listener = listener; // 原生自渲染广告回调
		this.target = target;
		this.isReport = ADShow.isReport(activity); // 是否汇报数据
		requestAd(container); // 广告请求方法
	}

	/** 请求广告 */
	private void requestAd(ViewGroup adContainer) {
		// adPosId is assigned before checkPreconditions reads it; an empty ID only logs and
		// notifies the listener, and the request still goes ahead.
		adPosId = slot.positionCode; // 广告位ID
		checkPreconditions();
		String appId = slot.appId;
		// AppId配置
		if (ActivityUtil.isEmpty(appId)) {
			// When the slot has no app ID, one is taken from the global configuration.
			appId = ADShow.getInstance().getAppId(activity, 5, target, 1); // 应用ID
		}
		nativeAd = new NativeUnifiedAD(activity, appId, adPosId, new AdLoadListener());
		// Loading is deferred 100 ms by posting on the container; a null container has already
		// made checkPreconditions throw before this point.
		adContainer.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadAd(loadCount); // 加载广告
			}
		}, 100);
	}

	/** 执行广告展示 */
	private synchronized void renderAds(final List<NativeUnifiedADData> adArray) {
		// Destroys the previous batch's SDK objects and empties adDataList before the new batch is
		// stored; it shares this object's monitor with this method.
		releaseAds(); // 释放旧广告资源
		try {
			// Throws unchecked when activity or container is null; the outer catch only logs it,
			// so the listener hears only the error sent by the check itself.
			checkPreconditions(); // 前置条件判断
			if (container != null) {
				if (autoShow) { // 如果自动显示，先展示广告容器
					container.setVisibility(View.VISIBLE);
				}
				if (container.getChildCount() > 0) {
					container.removeAllViews(); // 移走所有以前添加的布局
				}
			}
			// 保存新的广告数据
			if (adDataList == null) {
				adDataList = adArray;
			} else {
				adDataList.clear();
				adDataList.addAll(adArray);
			}
			if (isReport) {
				StatReporter.reportAdLoad(activity, 1, 5, adPosId);
			}
			if (container != null) {
				LinearLayout layout = null; // 可滚动的垂直Layout，只有多个广告时使用
				// Two or more ads are stacked in a vertical layout, which is scrollable only in
				// window mode; a single ad goes straight into the container.
				if (adDataList.size() > 1) { // 有多条广告时使用
					layout = new LinearLayout(activity); // 可滚动的垂直Layout
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setGravity(Gravity.CENTER_HORIZONTAL);
					ViewGroup.LayoutParams parentParams = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					if (isWindow) {
						ScrollView scrollView = new ScrollView(activity); // 滚动容器
						container.addView(scrollView); // 将滚动容器加进广告容器里面
						scrollView.addView(layout, parentParams);
					} else {
						container.addView(layout, parentParams);
					}
				}
				// 遍历广告循环展示
				for (final NativeUnifiedADData data : adDataList) {
					ViewGroup view = null;
					// The pattern type picks the template: three images, a big image (video ads
					// are also shown as a static big image with the media view hidden), or an icon
					// beside text. Any other type is logged and skipped, and later ads still
					// render.
					if (data.getAdPatternType() == AdPatternType.NATIVE_3IMAGE) { // 三小图
						AdNative3Image threeView = new AdNative3Image(activity);
						view = threeView;
						threeView.setText(data.getDesc());
						threeView.setTitle(data.getTitle());
						threeView.setImages(data.getImgList());
						threeView.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
						threeView.closeButton.setVisibility(View.GONE);
					} else if (data.getAdPatternType() == AdPatternType.NATIVE_2IMAGE_2TEXT || data.getAdPatternType() == AdPatternType.NATIVE_VIDEO) { // 大图
						AdNative2Image2Text bigView = new AdNative2Image2Text(activity);
						view = bigView;
						bigView.setTitle(data.getTitle());
						bigView.setText(data.getDesc());
						bigView.setBigImage(data.getImgUrl());
						bigView.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
						bigView.mediaView.setVisibility(View.GONE);
						bigView.bigImage.setVisibility(View.VISIBLE);
						bigView.closeButton.setVisibility(View.GONE);
					} else if (data.getAdPatternType() == AdPatternType.NATIVE_1IMAGE_2TEXT) { // 左图右文字
						AdNative1Image2Text textView = new AdNative1Image2Text(activity);
						view = textView;
						textView.setBigImage(data.getIconUrl());
						textView.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
						textView.setTitle(data.getTitle());
						textView.setText(data.getDesc());
						textView.closeButton.setVisibility(View.GONE);
					} else {
						LogUtil.info("ad", "不支持的原生广告模板类型：" + data.getAdPatternType());
						continue;
					}
					// Width and height keep MATCH_PARENT or WRAP_CONTENT as given, and positive
					// values are dp converted to pixels, e.g. width 300 becomes dpToPx(300). Zero
					// or other negatives keep the defaults of full width and wrapped height.
					if (view != null) {
						NativeAdContainer publicContainer = new NativeAdContainer(activity);
						// 内容宽度的参数
						ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
							layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
						} else if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
							layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
						} else if (width > 0) {
							layoutParams.width = DeviceUtils.dpToPx(activity, width);
						}
						// 内容高度的参数
						if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
							layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
						} else if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
							layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						} else if (height > 0) {
							layoutParams.height = DeviceUtils.dpToPx(activity, height);
						}
						view.setBackgroundResource(android.R.color.white);
						// 可滚动垂直Layout
						if (layout == null) { // 只有一个广告时
							container.addView(publicContainer, layoutParams);
						} else { // 有多个广告时
							layout.addView(publicContainer, layoutParams);
						}
						// Only the template view is registered as clickable; the close button is
						// added afterwards, so it sits above the template at the top right.
						List<View> clickableViews = new ArrayList<View>();
						clickableViews.add(view);
						publicContainer.addView(view, new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
						if (canClosed) {
							TextView closeText = addCloseButton(publicContainer);
							closeText.setOnClickListener(new CloseClickListener(publicContainer, data));
						}
						// Binding happens after the template is inside its NativeAdContainer and
						// that container is attached to the layout.
						data.bindAdToView(activity, publicContainer, null, clickableViews);
						data.setNativeAdEventListener(eventListener); // 注册一个交互监听器
						if (autoShow) { // 如果自动显示，添加完数据最后auto显示
							// Runs once per rendered ad, so a show event is reported for each ad
							// placed.
							setVisible(true);
						}
					}
				}
				// Success is reported even if every ad had an unsupported type and nothing was
				// added.
				if (listener != null && nativeAd != null) {
					listener.onSuccess();
				}
			} else {
				if (listener != null && nativeAd != null) {
					listener.onError(new ADError(-1, "广告容器为null"));
				}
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

	/** 添加一个关闭按钮进容器 */
	private TextView addCloseButton(ViewGroup parent) {
		// Draws a white ╳ at 15sp on a 30dp translucent black oval, placed at the top right with
		// 2dp margins.
		TextView closeText = new TextView(activity);
		closeText.setTextColor(Color.WHITE);
		closeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		closeText.setText("╳");
		closeText.setGravity(Gravity.CENTER);
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.OVAL);
		gd.setColor(Color.parseColor("#4D000000"));
		gd.setCornerRadius(DeviceUtils.dpToPx(activity, 15.0F));
		// setBackground exists only from API 16; older devices use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			closeText.setBackground(gd);
		} else {
			closeText.setBackgroundDrawable(gd);
		}
		// 关闭按钮的父布局
		int px = DeviceUtils.dpToPx(activity, 30.0F);
		FrameLayout.LayoutParams textP = new FrameLayout.LayoutParams(px, px);
		textP.gravity = Gravity.TOP | Gravity.RIGHT;
		textP.topMargin = DeviceUtils.dpToPx(activity, 2.0F);
		textP.rightMargin = DeviceUtils.dpToPx(activity, 2.0F);
		parent.addView(closeText, textP);
		return closeText;
	}

	/** 校验前置条件 */
	private void checkPreconditions() {
		// Activity检查
		if (activity == null) {
			// A missing activity or container notifies the listener, logs, then throws the checked
			// Exception unchecked via sneakyThrow and ends the caller's flow.
			if (listener != null) {
				listener.onError(new ADError(-1, "Activity不能为null"));
			}
			Exception e = new Exception("Activity不能为null");
			LogUtil.error("ad", "adnativecustom.precondition", e);
			throw sneakyThrow(e);
		}
		// 容器检查
		if (container == null) {
			if (listener != null) {
				listener.onError(new ADError(-1, "广告位置容器不能为null"));
			}
			Exception e = new Exception("广告容器不能为null");
			LogUtil.error("ad", "adnativecustom.precondition", e);
			throw sneakyThrow(e);
		}
		// ID检查
		if (adPosId == null || adPosId.length() == 0) {
			LogUtil.error("ad", "adnativecustom.precondition", new Exception("无原生自渲染广告ID"));
			if (listener != null) {
				listener.onError(new ADError(-1, "无原生自渲染广告ID"));
			}
		}
	}

	/** 根据宽高生成广告的布局参数 */
	private ViewGroup.LayoutParams createLayoutParams() {
		// Uses the same size mapping as renderAds, e.g. height -2 (WRAP_CONTENT) stays wrapped and
		// height 100 becomes dpToPx(100).
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		} else if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
			layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else if (width > 0) {
			layoutParams.width = DeviceUtils.dpToPx(activity, width);
		}
		if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		} else if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else if (height > 0) {
			layoutParams.height = DeviceUtils.dpToPx(activity, height);
		}
		return layoutParams;
	}

	/** 获取应用ID，广告位未配置时使用全局配置 */
	private String resolveAppId() {
		// Same fallback as in requestAd: the slot's app ID wins when it is non-empty.
		if (ActivityUtil.isEmpty(slot.appId)) {
			return ADShow.getInstance().getAppId(activity, 5, target, 1);
		}
		return slot.appId;
	}

	/** 广告交互事件的监听 */
	private NativeADEventListener eventListener = new NativeADEventListener() {

		@Override
		public void onADClicked() {
			// Clicks are only reported; the caller's listener is not told.
			if (isReport) {
				StatReporter.reportAdClick(activity, 1, 5, adPosId);
			}
		}

		@Override
		public void onADError(AdError error) {
			// The SDK error code and message are joined with a comma in the logged exception, and
			// the message alone is reported.
			LogUtil.error("ad", "adnativecustom.onADError", new Exception(
					error.getErrorCode() + "," + error.getErrorMsg()));
			if (isReport) {
				StatReporter.reportAdEventWithData(activity, 1, 5, adPosId, error.getErrorMsg());
			}
		}

		@Override
		public void onADStatusChanged() {}

		@Override
		public void onADExposed() {}
	};

	/** 广告加载的监听 */
	private final class AdLoadListener implements NativeADUnifiedListener {

		/**
		 * The SDK may deliver results off the main thread, so rendering is posted to the main
		 * looper before any view is touched.
		 */
		@Override
		public void onADLoaded(final List<NativeUnifiedADData> ads) {
			// 创建主线程的handler
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {

				@Override
				public void run() {
					// 在主线程里执行要修改UI的操作
					renderAds(ads);
				}
			});
		}

		@Override
		public void onNoAD(AdError error) {
			// Logs and reports the failure, then passes the SDK's code and message to the listener
			// as an ADError.
			LogUtil.error("ad", "adnativecustom.onNoAD", new Exception(
					error.getErrorCode() + "," + error.getErrorMsg()));
			if (isReport) {
				StatReporter.reportAdEventWithData(activity, 1, 5, adPosId, error.getErrorMsg());
			}
			if (listener != null) {
				listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
			}
		}
	}

	private final class CloseClickListener implements View.OnClickListener {
		private boolean closedFlag;
		/** 该位置当前正在展示的View */
		private ViewGroup group;
		/** 该位置当前正在展示的数据 */
		private NativeUnifiedADData data;

		private CloseClickListener(ViewGroup group, NativeUnifiedADData data) {
			this.group = group;
			this.data = data;
		}

		@Override
		public void onClick(View v) {
			try {
				if (group != null && adDataList != null && data != null) {
					if (listener != null) {
						// The listener gets the ad's index before removal; indexOf gives -1 if a
						// later render already replaced the list contents.
						listener.onClose(adDataList.indexOf(data), group);
					}
					if (adDataList.remove(data)) { // 移除广告数据
						data.destroy();
						// Closing the last remaining ad tears down the whole ad view.
						if (adDataList.size() == 0) { // 空了就弹掉
							destroy();
							return;
						}
						// The parent is either the container or the vertical layout, so only this
						// ad's wrapper is removed and the others stay.
						ViewGroup parent = (ViewGroup) group.getParent(); // 获取父View
						if (parent.getChildCount() > 0) {
							parent.removeView(group); // 移除该广告
						} else {
							destroy();
						}
					}
				}
			} catch (Exception e) {
				LogUtil.error("ad", "adnativecustom.closedClick", e);
				// Any failure while closing falls back to a full teardown.
				try {
					destroy();
				} catch (Exception de) {
					de.printStackTrace();
				}
			}
		}
	}

	@Override
	public void destroy() {
		try {
			// In window mode this class added the container to the activity itself, so it also
			// detaches it; the finally block makes sure the SDK data is released even if removing
			// views throws.
			if (container != null) {
				container.removeAllViews();
				// 若是窗口显示的，强制移走
				if (isWindow) {
					ViewGroup parent = (ViewGroup) container.getParent();
					if (parent != null) {
						parent.removeView(container);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.error("ad", "destory", e);
		} finally {
			releaseAds(); // 释放广告
		}
	}

	@Override
	public void loadAd(int loadNum) {
		// When autoShow is off, the container stays hidden until the caller calls
		// setVisible(true).
		if (!autoShow) {
			setVisible(false);
		}
		if (nativeAd != null) {
			if (isReport) {
				StatReporter.reportAdEvent(activity, 1, 5, adPosId);
			}
			// nativeAd is null until requestAd creates it, and a non-positive count is raised to
			// one here as well.
			nativeAd.loadData(loadNum <= 0 ? 1 : loadNum);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		if (container != null) {
			container.setVisibility(visible ? View.VISIBLE : View.GONE);
			// A show is reported only when the container is made visible, not when it is hidden.
			if (visible && isReport) {
				StatReporter.reportAdShow(activity, 1, 5, adPosId);
			}
		}
	}

	/**
	 * Shares the monitor with renderAds; it destroys each SDK item and clears the list, but keeps
	 * the same list instance.
	 */
	private synchronized void releaseAds() {
		if (adDataList != null) {
			try {
				for (NativeUnifiedADData data : adDataList) {
					if (data != null) {
						data.destroy();
					}
				}
				adDataList.clear();
			} catch (Exception e) {
				LogUtil.error("ad", "destroy", e);
			}
		}
	}

	/** 以非受检方式抛出受检异常 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the checked exception is thrown without being declared; the
		// RuntimeException return type lets callers write "throw sneakyThrow(e)" so the compiler
		// sees the branch end.
		throw (T) thrown;
	}
}
