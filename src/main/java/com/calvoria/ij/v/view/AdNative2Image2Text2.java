/*
 * Builds a native ad card in code on a RelativeLayout: a 64dp logo at the top left, a one-line
 * title and a two-line description beside it, a close button at the top right, and below them a
 * big image and a video view that occupy the same space. Each constructor runs buildLayout, which
 * gives views ids found by name; the layout rules and the setters that load content through the
 * AQuery helper refer to views by those ids. bindAd attaches a video ad, and pause and resume stop
 * and restart it through the shared mediaAd and paused fields.
 */
package com.calvoria.ij.v.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.calvoria.ij.util.LogUtil;
import com.calvoria.ij.util.ResourceFinder;
import com.qq.e.ads.nativ.MediaListener;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.util.AdError;
import com.qq.e.comm.constants.AdPatternType;

import java.util.List;

/**
 * Native ad view: logo with title and description beside it, close button in the top right corner,
 * and a big image or video below.
 */
@Deprecated
public class AdNative2Image2Text2 extends RelativeLayout implements NativeAdDisplay {
    private final String logTag = "ADShow";
    private ImageView logoImage;
    private TextView descView;
    private TextView titleView;
    public ImageView bigImage;
    public TextView closeButton;
    public MediaView mediaView;
    private AQuery adQuery;
    /**
     * Set only by bindAd for video-pattern ads; pause and resume do nothing while it is null.
     */
    NativeMediaADData mediaAd;
    /**
     * paused is set only when pause stops a playing video and cleared when resume restarts it.
     */
    private boolean autoPlay, paused, bound;

    public AdNative2Image2Text2(Context context) {
        super(context);
        // A failed id lookup or other build error is printed and swallowed, leaving later fields
        // null; the other constructors behave the same way.
        try {
            buildLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative2Image2Text2(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            buildLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative2Image2Text2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            buildLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNative2Image2Text2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        try {
            buildLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds to the nearest pixel: at density 3.0, 64dp gives 192 + 0.5 = 192.5, which truncates
     * to 192.
     */
    private static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // resolves a view id from its resource name
    private int lookupId(final String idName) throws IllegalAccessException, NoSuchFieldException {
        // Relative rules and the setters both depend on this returning the same id for a name each
        // time it is called.
        return ResourceFinder.getInstance(getContext()).getViewId(idName);
    }

    private void buildLayout() throws IllegalAccessException, NoSuchFieldException {
        logoImage = new ImageView(getContext());
        logoImage.setId(lookupId("n2_t2_img"));
        int margin = dpToPx(getContext(), 10);
        // 64dp square logo pinned to the top-left corner, with 10dp on every side.
        RelativeLayout.LayoutParams logoImgParam = new RelativeLayout.LayoutParams(dpToPx(getContext(), 64), dpToPx(getContext(), 64));
        logoImgParam.setMargins(margin, margin, margin, margin);
        logoImgParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        logoImgParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(logoImage, logoImgParam);
        closeButton = new TextView(getContext());
        closeButton.setId(lookupId("n2_t2_btn"));
        closeButton.setTextColor(Color.GRAY);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        closeButton.setText("x");
        closeButton.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeButton.setBackground(getDrawable());
        } else {
            closeButton.setBackgroundDrawable(getDrawable());
        }
        // 30dp square, so the 15dp radius of its background is half the button's size.
        int closeSize = dpToPx(getContext(), 30);
        RelativeLayout.LayoutParams closeBtnParam = new RelativeLayout.LayoutParams(closeSize, closeSize);
        closeBtnParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeBtnParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(closeButton, closeBtnParam);
        titleView = new TextView(getContext());
        titleView.setId(lookupId("n2_t2_title"));
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Placed between the logo and the close button by id rules, so both of those ids must be
        // set before these rules are built.
        RelativeLayout.LayoutParams titleViewParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleViewParam.addRule(RelativeLayout.ALIGN_TOP, lookupId("n2_t2_img"));
        titleViewParam.addRule(RelativeLayout.RIGHT_OF, lookupId("n2_t2_img"));
        titleViewParam.addRule(RelativeLayout.LEFT_OF, lookupId("n2_t2_btn"));
        titleViewParam.setMargins(0, dpToPx(getContext(), 5), 0, 0);
        addView(titleView, titleViewParam);
        descView = new TextView(getContext());
        descView.setId(lookupId("n2_t2_desc"));
        descView.setTextColor(Color.GRAY);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        descView.setMaxLines(2);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        // Left-aligned with the title and bottom-aligned with the logo, so the title and
        // description span the logo's height beside it.
        RelativeLayout.LayoutParams descViewParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        descViewParam.addRule(RelativeLayout.ALIGN_LEFT, lookupId("n2_t2_title"));
        descViewParam.addRule(RelativeLayout.ALIGN_BOTTOM, lookupId("n2_t2_img"));
        descViewParam.addRule(RelativeLayout.LEFT_OF, lookupId("n2_t2_btn"));
        descViewParam.setMargins(0, 0, 0, dpToPx(getContext(), 5));
        addView(descView, descViewParam);
        bigImage = new ImageView(getContext());
        bigImage.setId(lookupId("n2_t2_img2"));
        bigImage.setMinimumHeight(dpToPx(getContext(), 180));
        bigImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // The big image and the video view below it have the same rule and margins, so they
        // overlap; mediaView is added later and draws on top.
        RelativeLayout.LayoutParams bigImageParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bigImageParam.addRule(RelativeLayout.BELOW, lookupId("n2_t2_img"));
        bigImageParam.setMargins(margin, 0, margin, margin);
        bigImageParam.height = dpToPx(getContext(), 180);
        addView(bigImage, bigImageParam);
        // GONE takes no space, and setMediaImage will not apply a bitmap while the view is not
        // visible.
        bigImage.setVisibility(GONE);
        mediaView = new MediaView(getContext());
        mediaView.setId(lookupId("n2_t2_gdt_media"));
        RelativeLayout.LayoutParams videoPlayerParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        videoPlayerParam.addRule(RelativeLayout.BELOW, lookupId("n2_t2_img"));
        videoPlayerParam.setMargins(margin, 0, margin, margin);
        addView(mediaView, videoPlayerParam);
        adQuery = new AQuery(AdNative2Image2Text2.this);
    }

    /**
     * Transparent oval background for the close button, so only the "x" glyph is seen.
     */
    private GradientDrawable getDrawable() {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(Color.parseColor("#00000000"));
        gd.setCornerRadius(dpToPx(getContext(), 15));
        return gd;
    }

    @Override
    public final void pause() {
        // Only a playing video is stopped, and only then is paused set for resume to act on.
        if (mediaAd != null && mediaAd.isPlaying()) {
            mediaAd.stop();
            paused = true;
        }
    }

    @Override
    public final void bindAd(final NativeMediaADData ad, final boolean autoPlay) {
        // Only video-pattern ads change state: the image is hidden, the media view shown and the
        // ad bound to it; other pattern types only record the flags.
        bound = true;
        this.autoPlay = autoPlay;
        // pattern type 2: video ad
        if (ad.getAdPatternType() == AdPatternType.NATIVE_VIDEO) {
            mediaAd = ad;
            bigImage.setVisibility(GONE);
            mediaView.setVisibility(VISIBLE);
            ad.bindView(mediaView, autoPlay);
            if (autoPlay) {
                ad.play();
            }
            // Captured by the listener, so every video start, including one triggered by resume,
            // turns the sound off.
            final boolean volumeOn = false;
            ad.setMediaListener(new MediaListener() {
                @Override
                public void onVideoReady(long videoDuration) {
                    LogUtil.info(logTag, "onVideoReady, videoDuration = " + videoDuration);
                }

                @Override
                public void onVideoStart() {
                    LogUtil.info(logTag, "onVideoStart");
                    mediaAd.setVolumeOn(volumeOn);
                }

                @Override
                public void onVideoPause() {
                    LogUtil.info(logTag, "onVideoPause");
                }

                @Override
                public void onVideoComplete() {
                    LogUtil.info(logTag, "onVideoComplete");
                }

                @Override
                public void onVideoError(AdError error) {
                    Log.i(logTag, String.format("onVideoError, errorCode: %d, errorMsg: %s",
                            error.getErrorCode(), error.getErrorMsg()));
                }

                @Override
                public void onFullScreenChanged(boolean inFullScreen) {
                    Log.i(logTag, "onFullScreenChanged, inFullScreen = " + inFullScreen);
                }

                @Override
                public void onReplayButtonClicked() {
                    Log.i(logTag, "onReplayButtonClicked");
                }

                @Override
                public void onADButtonClicked() {
                    Log.i(logTag, "onADButtonClicked");
                }
            });
        }
    }

    @Override
    public final void resume() {
        // Restarts only a video that pause stopped, then clears the flag so repeated calls do
        // nothing.
        if (mediaAd != null && mediaAd.isVideoAD() && paused) {
            mediaAd.play();
            paused = false;
        }
    }

    @Override
    public void setBigImage(String img) {
        try {
            // Finds bigImage by repeating the id lookup; AQuery fetches the URL with its memory
            // cache off and its file cache on.
            adQuery.find(lookupId("n2_t2_img2")).image(img, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setImages(List<String> imgs) {
    }

    @Override
    public void setLogoImage(Bitmap img) {
        try {
            // The logo is visible from construction, so no visibility change follows the load,
            // unlike the other card.
            adQuery.find(lookupId("n2_t2_img")).image(img);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLogoImage(String img) {
        try {
            adQuery.find(lookupId("n2_t2_img")).image(img, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setMediaImage(String img) {
        try {
            adQuery.find(lookupId("n2_t2_img2")).image(img, false, true, 0, 0, new BitmapAjaxCallback() {
                @Override
                protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    // The downloaded bitmap is used only if the image view is visible when the
                    // download finishes; it starts GONE, so until something shows it the bitmap is
                    // dropped.
                    if (iv.getVisibility() == VISIBLE) {
                        iv.setImageBitmap(bm);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setText(final String text) {
        // The null checks cover a constructor that failed before this view was created.
        if (descView != null) {
            descView.setText(text);
        }
    }

    @Override
    public void setTitle(final String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}
