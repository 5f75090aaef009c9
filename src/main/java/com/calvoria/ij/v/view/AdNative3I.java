/*
 * Builds, in code, a frame that stacks a video MediaView under a horizontal row of three
 * equal-width images, with a countdown label at top-left and a close button at top-right, all
 * hidden or empty until an ad is bound. bindMediaAd checks the ad pattern, shows the video in
 * place of the image row, starts playback and installs a MediaListener that drives the parent's
 * tick runnable, forwards playback events to the paster listener and reveals the close button.
 * pause and resume share isPaused. closeDelaySeconds, set by setDelayShowClosed and read in
 * onVideoReady, decides when the close button appears.
 */
package com.calvoria.ij.v.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeMediaPasterListener;
import com.calvoria.ij.util.LogUtil;
import com.qq.e.ads.nativ.MediaListener;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.util.AdError;
import com.qq.e.comm.constants.AdPatternType;

import java.util.List;

public class AdNative3I extends AdNativePasterView {
    /**
     * Log tag used by the media listener callbacks below.
     */
    private final String tag = "AdNative3I";
    /**
     * Public so callers can reach them; bindMediaAd and setMediaViewLayoutParams toggle their
     * visibility and layout params.
     */
    public LinearLayout imageRow;
    public MediaView mediaView;

    /**
     * Assigned in initViews, but setImages reaches these views through AQuery by resolved id
     * rather than through the fields.
     */
    private ImageView image1;
    private ImageView image2;
    private ImageView image3;


    public AdNative3I(Context context) {
        super(context);

        // Each constructor wraps initViews the same way because resolving view ids by name can
        // throw reflection exceptions; on failure the trace is printed and every view after the
        // failing step stays null, which is why later code null-checks mediaView, imageRow and
        // closeButton.
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative3I(Context context, AttributeSet attrs) {
        super(context, attrs);

        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative3I(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNative3I(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Children are added in stacking order: mediaView first, then imageRow, which shares its
     * top-left spot and full width, then the countdown label and close button on top.
     */
    private void initViews() throws IllegalAccessException, NoSuchFieldException {
        mediaView = new MediaView(getContext());
        // resolveId maps the name to an id and can throw, which aborts the rest of initViews.
        mediaView.setId(resolveId("n2_t2_gdt_media"));
        LayoutParams lpMedia = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(mediaView, lpMedia);
        // Stays hidden until bindMediaAd receives a video ad.
        mediaView.setVisibility(View.GONE);


        imageRow = new LinearLayout(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addView(imageRow, lp);
        // With weight sum 3 and each MATCH_PARENT child weighted 1, a 900 px row measures each
        // child at 900, splits the 1800 px shortfall by weight into 600 apiece, and leaves each
        // image about 300 px before margins.
        imageRow.setWeightSum(3);
        imageRow.setOrientation(LinearLayout.HORIZONTAL);


        // lpTo is shared by image1 and image2, so both get the 3dp right margin; image3 uses its
        // own lpTh without a margin and sits flush right.
        LinearLayout.LayoutParams lpTo = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        lpTo.rightMargin = dpToPx(getContext(), 3);

        image1 = new ImageView(getContext());
        image1.setId(resolveId("n3_img1"));
        image1.setAdjustViewBounds(true);
        image1.setScaleType(ImageView.ScaleType.FIT_XY);
        imageRow.addView(image1, lpTo);


        image2 = new ImageView(getContext());
        image2.setId(resolveId("n3_img2"));
        image2.setAdjustViewBounds(true);
        image2.setScaleType(ImageView.ScaleType.FIT_XY);
        imageRow.addView(image2, lpTo);


        LinearLayout.LayoutParams lpTh = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        image3 = new ImageView(getContext());
        image3.setId(resolveId("n3_img3"));
        image3.setAdjustViewBounds(true);
        image3.setScaleType(ImageView.ScaleType.FIT_XY);
        imageRow.addView(image3, lpTh);


        // countdownText and closeButton are fields of the parent class and are set here; the parent
        // code that shows the countdown relies on them being non-null.
        countdownText = new TextView(getContext());
        countdownText.setId(resolveId("n2_t2_desc"));
        countdownText.setTextColor(Color.WHITE);
        countdownText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        countdownText.setGravity(Gravity.CENTER);
        countdownText.setPadding(dpToPx(getContext(), 6),
                dpToPx(getContext(), 3), dpToPx(getContext(), 6), dpToPx(getContext(), 3));

        LayoutParams lpDesc = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int marginD = dpToPx(getContext(), 5);
        lpDesc.setMargins(marginD, marginD, marginD, marginD);
        lpDesc.gravity = Gravity.TOP | Gravity.LEFT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            countdownText.setBackground(getRoundDrawable());
        } else {
            countdownText.setBackgroundDrawable(getRoundDrawable());
        }
        countdownText.setVisibility(View.GONE);
        addView(countdownText, lpDesc);


        // Created here, hidden at the end of this method, and made visible by setDelayShowClosed,
        // onVideoReady or onVideoError.
        closeButton = new TextView(getContext());
        closeButton.setId(resolveId("n3_btn"));
        closeButton.setTextColor(Color.WHITE);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        closeButton.setText("╳");
        closeButton.setGravity(Gravity.CENTER);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeButton.setBackground(getDrawable());
        } else {
            closeButton.setBackgroundDrawable(getDrawable());
        }

        // 28dp square, pinned to the top-right corner of the frame.
        int w = dpToPx(getContext(), 28);
        LayoutParams lpBtn = new LayoutParams(w, w);
        lpBtn.gravity = Gravity.TOP | Gravity.RIGHT;
        addView(closeButton, lpBtn);
        closeButton.setVisibility(View.GONE);

        // Bound to this view so setImages can look children up by id.
        aQuery = new AQuery(this);
    }

    @Override
    public final void pause() {
        // isPaused is set only when a video that is playing gets stopped, so resume restarts only
        // what pause itself stopped.
        if (mediaAd != null && mediaAd.isPlaying()) {
            mediaAd.stop();
            isPaused = true;
        }
    }

    @Override
    public final void resume() {
        // Requires a video ad as well, so a paused flag left on non-video data never triggers
        // play.
        if (mediaAd != null && mediaAd.isVideoAD() && isPaused) {
            mediaAd.play();
            isPaused = false;
        }
    }

    // 广点通视频广告绑定
    @Override
    public final void bindMediaAd(NativeMediaADData data, ADNativeMediaPasterListener listener) {
        // Every bind resets completion and replaces the listener, so a reused view reports only to
        // the latest listener.
        isReady = true;
        isCompleted = false;
        this.pasterListener = listener;

        // 2: video ad pattern
        if (data.getAdPatternType() == AdPatternType.NATIVE_VIDEO && mediaView != null) {
            // Stored only here, so pause and resume act only on a bound video ad.
            this.mediaAd = data;

            // The image row overlaps the media view, so it is hidden to leave the video showing.
            if (imageRow != null) {
                imageRow.setVisibility(View.GONE);
            }

            if (mediaView != null) {
                mediaView.setVisibility(View.VISIBLE);
            }

            // 加载广告的视频
            data.bindView(mediaView, false);

            // 手动播放视频
            if (isReady) {
                data.play();
            }

            // 设置监听
            data.setMediaListener(new MediaListener() {
                @Override
                public void onVideoStart() {
                    // Posts the parent's tickRunnable once at start; onVideoComplete and
                    // onVideoError end it through stopTicking.
                    if (handler != null) {
                        handler.post(tickRunnable);
                    }
                    if (pasterListener != null) {
                        pasterListener.onPlayStart();
                    }
                    // 播放的时候，不静音
                    mediaAd.setVolumeOn(true);
                }

                @Override
                public void onVideoPause() {
                    if (pasterListener != null) {
                        pasterListener.onPlayStop();
                    }
                }

                @Override
                public void onVideoComplete() {
                    // Ticking stops before the listener is told, so the countdown is halted by the
                    // time onPlayComplete runs.
                    stopTicking();
                    if (pasterListener != null) {
                        pasterListener.onPlayComplete();
                    }
                }

                @Override
                public void onReplayButtonClicked() {
                    Log.i(tag, "onReplayButtonClicked");
                }

                @Override
                public void onADButtonClicked() {
                    Log.i(tag, "onADButtonClicked");
                }

                @Override
                public void onVideoError(AdError error) {
                    // The SDK error is logged, then rewrapped with the same code and message as an
                    // ADError for the listener.
                    Log.i(tag, String.format("onVideoError, errorCode: %d, errorMsg: %s", error.getErrorCode(),
                            error.getErrorMsg()));
                    stopTicking();
                    if (pasterListener != null) {
                        pasterListener.onPlayError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                    }
                    // Shows the close button right away, whatever delay was configured, once
                    // playback fails.
                    if (closeButton != null) {
                        closeButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onVideoReady(long videoDuration) {
                    LogUtil.info(tag, "onVideoReady, videoDuration = " + videoDuration);
                    // Kept in the parent field and passed straight to postDelayed below, which
                    // reads it as milliseconds.
                    durationMillis = videoDuration;

                    if (countdownText != null) {
                        countdownText.setVisibility(View.VISIBLE);
                    }

                    // A delay of -1 ties the close button to the video length: a 15000 ms video
                    // shows it 15 s after this callback. Zero and positive delays are handled in
                    // setDelayShowClosed instead.
                    if (closeDelaySeconds == -1) {
                        if (closeButton != null) {
                            closeButton.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because the runnable runs later.
                                    if (closeButton != null) {
                                        closeButton.setVisibility(View.VISIBLE);
                                    }
                                }
                            }, durationMillis);
                        }
                    }
                }

                @Override
                public void onFullScreenChanged(boolean inFullScreen) {
                    Log.i(tag, "onFullScreenChanged, inFullScreen = " + inFullScreen);
                    // Re-enables sound whenever the full screen state changes, in either
                    // direction.
                    if (mediaAd != null) {
                        mediaAd.setVolumeOn(true);
                    }
                }
            });
        }
    }

    /**
     * Empty here; this layout never shows a single media image.
     */
    @Override
    public void setMediaImage(String imageUrl) {
    }

    /**
     * Needs at least three urls. With two, the first two images load, get(2) throws and the trace
     * is printed; an empty or null list fails on the first call and loads nothing. The false and
     * true flags turn AQuery's memory cache off and its file cache on.
     */
    @Override
    public void setImages(List<String> images) {
        try {
            aQuery.find(resolveId("n3_img1")).image(images.get(0), false, true);
            aQuery.find(resolveId("n3_img2")).image(images.get(1), false, true);
            aQuery.find(resolveId("n3_img3")).image(images.get(2), false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void setBigImage(String imageUrl) {

    }

    /**
     * The value is stored first so onVideoReady can read it later. 0 shows the button at once, 5
     * shows it after 5000 ms, -1 leaves it to onVideoReady, and any other negative value leaves it
     * hidden.
     */
    @Override
    public void setDelayShowClosed(int seconds) {
        this.closeDelaySeconds = seconds;
        if (closeButton != null) {
            if (this.closeDelaySeconds == 0) {
                closeButton.setVisibility(View.VISIBLE);
            } else if (seconds > 0) {
                closeButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (closeButton != null) {
                            closeButton.setVisibility(View.VISIBLE);
                        }
                    }
                }, seconds * 1000);
            }
        }
    }

    @Override
    public void setMediaViewLayoutParams(int orientation) {
        if (mediaView != null) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (mediaDefaultParams == null) {
                    // The params read here belong to this frame, so the cast holds; addView
                    // converted the row's LinearLayout params to the frame's own type in the same
                    // way, which keeps the cast of the row's params valid too.
                    mediaDefaultParams = (LayoutParams) mediaView.getLayoutParams();
                }
                if (mediaCenterParams == null) {
                    // Built once and reused on later landscape calls.
                    mediaCenterParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    mediaCenterParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                }

                mediaView.setLayoutParams(mediaCenterParams);

                if (rowDefaultParams == null) {
                    rowDefaultParams = (LayoutParams) imageRow.getLayoutParams();
                }
                if (rowCenterParams == null) {
                    rowCenterParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    rowCenterParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                }

                imageRow.setLayoutParams(rowCenterParams);
            } else {
                // When the first call comes in portrait, the current params are cached as the
                // default; a new top-aligned, wrap-height set stands in only if there are none.
                if (mediaDefaultParams == null) {
                    mediaDefaultParams = (LayoutParams) mediaView.getLayoutParams();
                }

                if (mediaDefaultParams == null) {
                    mediaDefaultParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    mediaDefaultParams.gravity = Gravity.TOP;
                }

                mediaView.setLayoutParams(mediaDefaultParams);

                if (rowDefaultParams == null) {
                    rowDefaultParams = (LayoutParams) imageRow.getLayoutParams();
                }

                if (rowDefaultParams == null) {
                    // Fallback row params get no explicit gravity, unlike the media view's, so the
                    // row goes back to the frame's default placement.
                    rowDefaultParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                }
                imageRow.setLayoutParams(rowDefaultParams);
            }
        }
    }

    /**
     * Caches shared by both branches of setMediaViewLayoutParams; the centred sets are created
     * lazily and the default sets are captured from the views on the first call.
     */
    private FrameLayout.LayoutParams mediaCenterParams;
    private FrameLayout.LayoutParams mediaDefaultParams;
    private LayoutParams rowCenterParams;
    private LayoutParams rowDefaultParams;
}
