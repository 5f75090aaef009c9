/*
 * Shows a rewarded native ad full screen. onCreate reads the ad key from the intent, takes the ad
 * data and reward listener stored under that key, and registers a receiver whose action is that
 * key. onStart builds the paster view for the ad's pattern, moves its countdown and close button
 * onto the root layout, adds a volume toggle and, for app ads, a download card. It then plays the
 * video or starts preloading it. Playback callbacks go to the reward listener, with completion
 * granting the reward, and closing releases the ad data and finishes.
 */
package com.calvoria.ij.v.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calvoria.ij.util.LogUtil;
import com.calvoria.ij.util.NativeAdHolder;
import com.calvoria.ij.util.ResourceFinder;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeMediaPasterListener;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.ads.widget.RoundRelativeLayout;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.constants.AdPatternType;

public class NativeAdActivity extends Activity {
	/**
	 * Tag for both Log and LogUtil output.
	 */
	private final String logTag = NativeAdActivity.class.getSimpleName();
	/**
	 * Taken from the holder stored under adKey. It is null when no holder was found, which makes
	 * onStart finish with an error, and releaseAndFinish sets it back to null.
	 */
	private NativeMediaADData mediaData;
	/**
	 * Intent extra "key". It is used to look up and remove the stored ad, and also as the only
	 * action the receiver listens for.
	 */
	private String adKey;
	private BroadcastReceiver receiver;
	private ADRewardListener rewardListener;

	/**
	 * Set once in onStart, whose null check keeps a later onStart from building the layout a
	 * second time.
	 */
	private AdNativePasterView pasterView = null;
	/**
	 * Download card for app ads. It stays null for other ads or when building it threw, and each
	 * place that shows it checks for null first.
	 */
	private RoundRelativeLayout appLayout;
	private RelativeLayout volumeLayout;
	private TextView volumeButton;
	private ImageView volumeIcon;
	/**
	 * Mirrors the volume last sent to mediaData; the toggle flips it and passes the new value on.
	 */
	private boolean volumeOn = true;
	/**
	 * Set when playback completes so onResume does not resume a finished video; playVideo clears
	 * it again.
	 */
	private boolean playEnded = false;
	private RelativeLayout rootLayout;
	/**
	 * Null until buildAppLayout runs, so AppStatusReceiver drops status updates for ads without a
	 * card.
	 */
	private TextView downloadButton;

	/**
	 * Back is swallowed, so the close button is the only exit.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before the cast. For example, 15 dp at density 1.5
	 * gives (int)(22.5 + 0.5) = 23, and at density 2.0 gives (int)(30.5) = 30.
	 */
	private static int dipToPx(Context context, float dp) {
		return (int) (0.5F + dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Builds the app card in the bottom-right corner and leaves it INVISIBLE until playback has
	 * run for 3 s, or onStart shows it for an ad without video. Call it only after rootLayout
	 * and mediaData are set. Any id lookup failure throws out of here before appLayout is
	 * assigned.
	 */
	private void buildAppLayout() throws IllegalAccessException, NoSuchFieldException {
		RoundRelativeLayout roundRelativeLayout = new RoundRelativeLayout(this);
		// White with alpha 0xcc, so the video shows faintly through the card.
		roundRelativeLayout.setBackgroundColor(Color.parseColor("#ccffffff"));
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// The title and description rules below point at sibling views by these ids, so each view
		// gets its id before any rule names it.
		imageView.setId(getIdResource("n1_t2_img"));
		int i = dipToPx(this, 15.0F);
		int j = dipToPx(this, 64.0F);
		RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(j, j);
		layoutparams.setMargins(i, i, dipToPx(this, 10.0F), i);
		layoutparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		roundRelativeLayout.addView(imageView, layoutparams);
		downloadButton = new TextView(this);
		downloadButton.setId(getIdResource("n1_t2_btn"));
		downloadButton.setTextColor(Color.WHITE);
		downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F);
		downloadButton.setText("下载");
		downloadButton.setGravity(Gravity.CENTER);
		// setBackground exists only from API 16; older versions fall back to
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			downloadButton.setBackground(createDownloadBackground());
		} else {
			downloadButton.setBackgroundDrawable(createDownloadBackground());
		}
		// The 70x30 dp button is centred vertically against the card's right edge.
		layoutparams = new RelativeLayout.LayoutParams(dipToPx(this, 70F), dipToPx(this, 30F));
		layoutparams.setMargins(0, 0, dipToPx(this, 10F), 0);
		layoutparams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		roundRelativeLayout.addView(downloadButton, layoutparams);
		TextView textview = new TextView(this);
		textview.setText(mediaData.getTitle());
		textview.setId(getIdResource("n1_t2_title"));
		textview.setTextColor(Color.BLACK);
		textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F);
		textview.setMaxLines(1);
		textview.setEllipsize(TextUtils.TruncateAt.END);
		layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Title sits top-aligned with the icon, right of it and left of the button.
		layoutparams.addRule(RelativeLayout.ALIGN_TOP, getIdResource("n1_t2_img"));
		layoutparams.addRule(RelativeLayout.RIGHT_OF, getIdResource("n1_t2_img"));
		layoutparams.addRule(RelativeLayout.LEFT_OF, getIdResource("n1_t2_btn"));
		layoutparams.setMargins(0, 0, 0, 0);
		roundRelativeLayout.addView(textview, layoutparams);
		textview = new TextView(this);
		textview.setText(mediaData.getDesc());
		textview.setId(getIdResource("n1_t2_desc"));
		textview.setTextColor(Color.BLACK);
		textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13F);
		textview.setMaxLines(2);
		textview.setEllipsize(TextUtils.TruncateAt.END);
		layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Description shares the title's left edge and the icon's bottom edge, so
		// title and description fit inside the 64dp icon height.
		layoutparams.addRule(RelativeLayout.ALIGN_LEFT, getIdResource("n1_t2_title"));
		layoutparams.addRule(RelativeLayout.ALIGN_BOTTOM, getIdResource("n1_t2_img"));
		layoutparams.addRule(RelativeLayout.LEFT_OF, getIdResource("n1_t2_btn"));
		layoutparams.setMargins(0, 0, 0, dipToPx(this, 2F));
		roundRelativeLayout.addView(textview, layoutparams);
		appLayout = roundRelativeLayout;
		// Fallback of 340 px is kept when orientation is neither landscape nor portrait.
		// Landscape uses heightPixels, so the width always comes from the shorter side.
		i = 340;
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		j = getResources().getConfiguration().orientation;
		if (j == Configuration.ORIENTATION_LANDSCAPE)
			i = displaymetrics.heightPixels;
		else if (j == Configuration.ORIENTATION_PORTRAIT) {
			i = displaymetrics.widthPixels;
		}
		// Width is the chosen side minus two 15 dp margins, and height is the 64 dp icon plus its
		// 15 dp top and bottom margins. For example, portrait 1080 px at density 3 gives width
		// 1080 - 2*45 = 990 and height 192 + 90 = 282.
		j = dipToPx(this, 15F);
		j = i - j * 2;
		i = dipToPx(this, 15F) * 2;
		i = dipToPx(this, 64F) + i;
		layoutparams = new RelativeLayout.LayoutParams(j, i);
		layoutparams.setMargins(0, 0, dipToPx(this, 15F), dipToPx(this, 15F));
		layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rootLayout.addView(appLayout, layoutparams);
		// onPlayStart, or onStart for an ad without video, reveals the card.
		appLayout.setVisibility(View.INVISIBLE);
		appLayout.setClickable(true);
		// Clicks anywhere on the card are reported to the ad data.
		appLayout.setOnClickListener(new MediaClickListener(mediaData));
		AQuery aquery = new AQuery(this);
		try {
			// AQuery built on the activity finds the icon view through the activity's content,
			// which is why this runs after the card is attached to rootLayout. A failure is only
			// printed and leaves the card without an icon.
			aquery.find(getIdResource("n1_t2_img")).image(mediaData.getIconUrl(), false, true);
			return;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Resolves a view id by name through ResourceFinder. A name it cannot resolve surfaces as one
	 * of the declared reflective exceptions.
	 */
	private int getIdResource(String name) throws IllegalAccessException, NoSuchFieldException {
		return ResourceFinder.getInstance(this).getViewId(name);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(logTag, "onConfigurationChanged");
		if (mediaData != null) {
			// Passes the new configuration to the ad data before the activity handles it.
			mediaData.onConfigurationChanged(newConfig);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Must run before setContentView, because window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		rootLayout = new RelativeLayout(this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		rootLayout.setBackgroundColor(Color.parseColor("#000000"));
		setContentView(rootLayout, layoutParams);
		Intent intent = getIntent();
		adKey = intent.getStringExtra("key");
		// A missing key or missing entry leaves the holder null, so mediaData stays null and
		// onStart reports the error.
		NativeAdHolder holder = (NativeAdHolder) ADShow.getInstance().getRewardNative(adKey);
		if (null != holder) {
			mediaData = holder.nativeAd;
			rewardListener = holder.listener;
		}
		receiver = new AppStatusReceiver();
		IntentFilter intentFilter = new IntentFilter();
		// Only broadcasts whose action equals adKey reach AppStatusReceiver.
		intentFilter.addAction(adKey);
		registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		Log.i(logTag, "onDestroy");
		// Pairs with the getRewardNative lookup in onCreate under the same adKey.
		ADShow.getInstance().removeRewardNative(adKey);
		if (mediaData != null) {
			// After the close button has run releaseAndFinish, mediaData is already null here, so
			// destroy is not called a second time.
			mediaData.destroy();
		}
		if (receiver != null) {
			// Pairs with the registerReceiver call in onCreate.
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (mediaData != null) {
			// Stops playback whenever the activity leaves the foreground.
			mediaData.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mediaData != null) {
			// A completed video is not resumed when the activity comes back.
			if (!playEnded) {
				mediaData.resume();
			}
		}
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mediaData == null) {
			// Without ad data, the activity finishes and reports an error, and the return skips
			// building any view.
			finish();
			if (rewardListener != null) {
				rewardListener.onError(new ADError(-1, "无视频数据"));
			}
			return;
		}
		if (pasterView == null) {
			AdNativePasterView theView = null;
			// A three-image ad shows its image row in place of the media view. Two-image-two-text
			// and video ads share AdNative2I2T with a single media image in place of its media
			// view. Any other pattern leaves theView null and falls to the closing branch below.
			if (mediaData.getAdPatternType() == AdPatternType.NATIVE_3IMAGE) {
				theView = new AdNative3I(this);
				theView.setImages(mediaData.getImgList());
				((AdNative3I) theView).mediaView.setVisibility(View.GONE);
				((AdNative3I) theView).imageRow.setVisibility(View.VISIBLE);
				theView.closeButton.setOnClickListener(new CloseClickListener(theView, mediaData));
			}
			else if (mediaData.getAdPatternType() == AdPatternType.NATIVE_2IMAGE_2TEXT || mediaData.getAdPatternType() == AdPatternType.NATIVE_VIDEO) {
				theView = new AdNative2I2T(this);
				theView.setMediaImage(mediaData.getImgUrl());
				((AdNative2I2T) theView).gdtMediaView.setVisibility(View.GONE);
				((AdNative2I2T) theView).mediaImage.setVisibility(View.VISIBLE);
				theView.closeButton.setOnClickListener(new CloseClickListener(theView, mediaData));
			}
			if (theView != null) {
				pasterView = theView;
				RelativeLayout.LayoutParams theParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				theParams.addRule(RelativeLayout.CENTER_VERTICAL);
				rootLayout.addView(pasterView, theParams);
				TextView countdownText = theView.countdownText;
				// The countdown is detached from its place inside the paster view and re-added at
				// the top-right of rootLayout. It has to be removed first, since a view can have
				// only one parent.
				ViewGroup parent = (ViewGroup) countdownText.getParent();
				parent.removeView(countdownText);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				int margin = dipToPx(this, 10);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.setMargins(margin, margin, margin, margin);
				try {
					rootLayout.addView(countdownText, params);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// The close button moves the same way, to a 28 dp square at the top-left with 10
				// dp margins.
				TextView closeBtn = theView.closeButton;
				parent = (ViewGroup) closeBtn.getParent();
				parent.removeView(closeBtn);
				params = new RelativeLayout.LayoutParams(dipToPx(this, 28), dipToPx(this, 28));
				params.topMargin = dipToPx(this, 10);
				params.leftMargin = dipToPx(this, 10);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				try {
					rootLayout.addView(closeBtn, params);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				volumeLayout = new RelativeLayout(this);
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				// Places the volume control just left of the relocated countdown, using the
				// countdown's id.
				params.addRule(RelativeLayout.LEFT_OF, countdownText.getId());
				params.topMargin = dipToPx(this, 5);
				rootLayout.addView(volumeLayout, params);
				params = new RelativeLayout.LayoutParams(dipToPx(this, 40), dipToPx(this, 30));
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				volumeButton = new TextView(this);
				volumeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				// Flips the volume, sends it to the ad and swaps the icon. If the drawable cannot
				// be resolved, the icon is hidden and a text label is shown instead.
				volumeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View view) {
						if (mediaData != null) {
							volumeOn = !volumeOn;
							mediaData.setVolumeOn(volumeOn);
							try {
								volumeIcon.setBackgroundResource(getDrawableResource((volumeOn ? "gdt_ic_volume_off" : "gdt_ic_volume_on")));
								volumeIcon.setVisibility(View.VISIBLE);
							}
							catch (Exception e) {
								volumeIcon.setVisibility(View.GONE);
								volumeButton.setText(volumeOn ? "关" : "开");
							}
						}
					}
				});
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					volumeButton.setBackground(createVolumeBackground());
				else
					volumeButton.setBackgroundDrawable(createVolumeBackground());
				volumeLayout.addView(volumeButton, params);
				volumeIcon = new ImageView(this);
				try {
					// The starting icon matches volumeOn being true. A lookup failure switches to
					// the text label, as the toggle does.
					volumeIcon.setBackgroundResource(getDrawableResource("gdt_ic_volume_off"));
				}
				catch (Exception e) {
					e.printStackTrace();
					volumeIcon.setVisibility(View.GONE);
					volumeButton.setText("关");
				}
				params = new RelativeLayout.LayoutParams(dipToPx(this, 23), dipToPx(this, 20));
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				volumeLayout.addView(volumeIcon, params);
				// App ads get the download card, which takes clicks itself. Other ads make the
				// whole paster view clickable instead.
				if (mediaData.isAPP()) {
					try {
						buildAppLayout();
					}
					catch (Exception e) {
						e.printStackTrace();
						// A null appLayout makes onPlayStart skip showing the card.
						appLayout = null;
					}
				}
				else {
					pasterView.setOnClickListener(new MediaClickListener(mediaData));
				}
				// Lets the paster view size its media view for the current orientation.
				pasterView.setMediaViewLayoutParams(getResources().getConfiguration().orientation);
				// Exposure is reported only after the whole layout has been built.
				mediaData.onExposured(pasterView);
				if (mediaData.getAdPatternType() != AdPatternType.NATIVE_VIDEO) {
					pasterView.setDelayShowClosed(5);
					// Without video there is nothing to mute, and an app's card shows at once.
					volumeButton.setVisibility(View.INVISIBLE);
					volumeIcon.setVisibility(View.INVISIBLE);
					if (appLayout != null) {
						appLayout.setVisibility(View.VISIBLE);
					}
				}
				else {
					// If the video is already loaded it plays now. Otherwise preloading starts and
					// nothing plays here; playVideo is then reached only through
					// AppStatusReceiver, on a broadcast without an appstatus extra.
					pasterView.setDelayShowClosed(-1);
					if (mediaData.isVideoLoaded()) {
						playVideo();
					}
					else {
						mediaData.preLoadVideo();
					}
				}
			}
			else {
				// An unsupported pattern is reported as a close, and the activity finishes.
				if (rewardListener != null) {
					rewardListener.onClose();
				}
				finish();
			}
		}
	}

	/**
	 * Called from onStart or from the receiver. It binds the ad to the paster view with a listener
	 * that maps its callbacks onto the reward listener. Without a paster view it reports an error
	 * and finishes.
	 */
	private void playVideo() {
		if (pasterView == null) {
			if (rewardListener != null) {
				rewardListener.onError(new ADError(-1, "播放视频失败"));
			}
			finish();
			return;
		}
		// Clears playEnded so onResume may resume this new playback.
		volumeButton.setVisibility(View.VISIBLE);
		playEnded = false;
		pasterView.bindMediaAd(mediaData, new ADNativeMediaPasterListener() {
			@Override
			public final void onClose() {
			}

			@Override
			public final void onError(ADError error) {
				if (rewardListener != null) {
					rewardListener.onError(error);
				}
			}

			@Override
			public final void onPlayComplete() {
				if (rewardListener != null) {
					// The reward is granted only when playback completes.
					rewardListener.onReward();
				}
				playEnded = true;
			}

			@Override
			public final void onPlayError(ADError error) {
				if (rewardListener != null) {
					rewardListener.onError(error);
				}
			}

			@Override
			public final void onPlayStart() {
				// Nothing is done when there is no card or it is already shown. Otherwise the card
				// is revealed 3000 ms later through a Handler on the calling thread's looper.
				if (appLayout == null || appLayout.getVisibility() == View.VISIBLE) {
					return;
				}
				new Handler().postDelayed(new Runnable() {
					@Override
					public final void run() {
						if (appLayout != null) {
							appLayout.setVisibility(View.VISIBLE);
						}
					}
				}, 3000);
			}

			@Override
			public final void onPlayStop() {
			}

			@Override
			public final void onSuccess() {
			}
		});
	}

	/**
	 * Destroys the ad data, logging rather than throwing on failure, and nulls the field so
	 * onPause, onResume and onDestroy skip it.
	 */
	private synchronized void releaseAndFinish() {
		if (mediaData != null) {
			try {
				mediaData.destroy();
			}
			catch (Exception e) {
				LogUtil.error(logTag, "destroy", e);
			}
			mediaData = null;
		}
		finish();
	}

	private GradientDrawable createVolumeBackground() {
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setShape(GradientDrawable.RECTANGLE);
		// Black at half alpha. The 45 dp radius is more than half of the button's 30 dp height, so
		// both ends are fully rounded.
		gradientDrawable.setColor(Color.parseColor("#80000000"));
		gradientDrawable.setCornerRadius(dipToPx(this, 45));
		return gradientDrawable;
	}

	private GradientDrawable createDownloadBackground() {
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setShape(GradientDrawable.RECTANGLE);
		// Opaque blue. The 15 dp radius is exactly half of the button's 30 dp height, giving
		// semicircular ends.
		gradientDrawable.setColor(Color.parseColor("#ff097fff"));
		gradientDrawable.setCornerRadius(dipToPx(this, 15));
		return gradientDrawable;

	}

	/**
	 * Callers catch the reflective exceptions from this lookup and fall back to text labels.
	 */
	protected final int getDrawableResource(String name) throws IllegalAccessException, NoSuchFieldException {
		return ResourceFinder.getInstance(this).getDrawableId(name);
	}

	/**
	 * A broadcast on adKey either carries an appstatus int, which relabels the download button, or
	 * carries none and starts playback.
	 */
	final class AppStatusReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (intent != null && intent.hasExtra("appstatus")) {
				int status = intent.getIntExtra("appstatus", 0);
				if (downloadButton != null) {
					TextView view = downloadButton;
					String value;
					// Known codes are 0, 1, 2, 4, 8 and 16. Every other value falls to the default
					// label.
					switch (status) {
						case 0:
							value = "下载";
							break;
						case 1:
							value = "启动";
							break;
						case 2:
							value = "更新";
							break;
						case 4:
							value = "下载中";
							break;
						case 8:
							value = "安装";
							break;
						case 16:
							value = "下载失败";
							break;
						default:
							value = "浏览";
							break;
					}
					view.setText(value);
				}
				// Returning here means a status broadcast never starts playback.
				return;
			}
			// A broadcast without an app status starts playback
			playVideo();
		}
	}

	/**
	 * Keeps its own reference to the ad data, captured when the listener is created.
	 */
	final class MediaClickListener implements View.OnClickListener {
		private NativeMediaADData mediaData;

		private MediaClickListener(NativeMediaADData nativeMediaADData) {
			mediaData = nativeMediaADData;
		}

		@Override
		public final void onClick(View view) {
			if (mediaData != null) {
				mediaData.onClicked(view);
			}
		}
	}

	/**
	 * Reports the close to the reward listener first, then releases the ad data and finishes the
	 * activity.
	 */
	final class CloseClickListener implements View.OnClickListener {
		private ViewGroup container;
		private NativeMediaADData mediaData;

		private CloseClickListener(ViewGroup viewGroup, NativeMediaADData nativeMediaADData) {
			container = viewGroup;
			mediaData = nativeMediaADData;
		}

		@Override
		public final void onClick(View view) {
			if (rewardListener != null) {
				rewardListener.onClose();
			}
			releaseAndFinish();
		}
	}
}
