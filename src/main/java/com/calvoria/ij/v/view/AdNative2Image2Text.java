/*
 * Builds, entirely in code, a native ad card: a two-line description, a media area where a video
 * view sits over a fixed-height image with a logo in its bottom-right corner, and a row with an ad
 * flag and a title. A close button is overlaid on the card's bottom-right corner. Each constructor
 * runs buildLayout, which gives views ids found by name; the setters look those ids up again and
 * reach the views through the AQuery helper. bindAd attaches a video ad to the media view, and
 * pause and resume then stop and restart that video through the shared mediaAd and paused fields.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * Native ad view: description on top, big image or video below it,
 * then the ad flag and title, with a close button in the bottom right corner.
 */
public class AdNative2Image2Text extends FrameLayout implements NativeAdDisplay {
    /**
     * Log tag used by the video listener callbacks.
     */
    private final String logTag = "ADShow";
    public ImageView logoImage;
    private TextView descView;
    public TextView titleView;
    public ImageView bigImage;
    public TextView closeButton;
    public TextView flagView;
    public MediaView mediaView;

    /**
     * Bound to this view on the last line of buildLayout and null before that, so every setter
     * that uses it depends on the build having finished.
     */
    private AQuery adQuery;
    /**
     * Set only for video-pattern ads in bindAd; pause and resume do nothing while it is null.
     */
    NativeMediaADData mediaAd;
    /**
     * paused becomes true only after pause stopped a playing video, so resume restarts only a
     * video that pause stopped.
     */
    private boolean autoPlay, paused, bound;

    public AdNative2Image2Text(Context context) {
        super(context);
        // Any build failure, including a failed id lookup, is printed and swallowed, leaving a
        // partly built view whose later fields stay null; the other constructors do the same.
        try {
            buildLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative2Image2Text(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            buildLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative2Image2Text(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            buildLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNative2Image2Text(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        try {
            buildLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds to the nearest pixel: at density 2.0, 13dp gives 26 + 0.5 = 26.5, which truncates to
     * 26; at density 1.5, 13dp gives 19.5 + 0.5 = 20.
     */
    private static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // resolves a view id from its resource name
    private int lookupId(final String idName) throws IllegalAccessException, NoSuchFieldException {
        // The same name must map to the same id here and in buildLayout, because the setters find
        // views by repeating the lookup.
        return ResourceFinder.getInstance(getContext()).getViewId(idName);
    }

    /**
     * Views are added in drawing order: the content column first and the close button last, so the
     * button draws over the card's bottom-right corner.
     */
    private void buildLayout() throws IllegalAccessException, NoSuchFieldException {
        int padding = dpToPx(getContext(), 13);
        LinearLayout contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(padding, padding, padding, padding);
        addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        descView = new TextView(getContext());
        descView.setId(lookupId("n2_t2_desc"));
        descView.setTextColor(Color.BLACK);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        descView.setMaxLines(2);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams descViewParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        contentLayout.addView(descView, descViewParam);
        FrameLayout.LayoutParams mediaViewParam;
        // The media frame holds the image layout first and the media view second, so the video
        // view draws on top of the image when both are visible.
        FrameLayout mediaFrame = new FrameLayout(getContext());
        LinearLayout.LayoutParams mediaFrameParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mediaFrameParam.topMargin = dpToPx(getContext(), 6);
        contentLayout.addView(mediaFrame, mediaFrameParam);
        RelativeLayout imageLayout = new RelativeLayout(getContext());
        mediaFrame.addView(imageLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        bigImage = new ImageView(getContext());
        bigImage.setId(lookupId("n2_t2_img2"));
        // Both the minimum height and the layout height are 180dp, and FIT_XY stretches any image
        // to fill that box.
        bigImage.setMinimumHeight(dpToPx(getContext(), 180));
        bigImage.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams bigImageParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bigImageParam.height = dpToPx(getContext(), 180);
        imageLayout.addView(bigImage, bigImageParam);
        // Starts hidden; setMediaImage applies its bitmap only while this view is visible.
        bigImage.setVisibility(INVISIBLE);
        logoImage = new ImageView(getContext());
        logoImage.setId(lookupId("n2_t2_img"));
        logoImage.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams logoImgParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The logo is anchored to the big image's bottom and right edges by id, so bigImage must
        // already carry the id that this lookup returns.
        logoImgParam.addRule(RelativeLayout.ALIGN_BOTTOM, lookupId("n2_t2_img2"));
        logoImgParam.addRule(RelativeLayout.ALIGN_RIGHT, lookupId("n2_t2_img2"));
        imageLayout.addView(logoImage, logoImgParam);
        // Hidden until one of the setLogoImage overloads loads into it.
        logoImage.setVisibility(INVISIBLE);
        mediaView = new MediaView(getContext());
        mediaView.setId(lookupId("n2_t2_gdt_media"));
        mediaViewParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mediaFrame.addView(mediaView, mediaViewParam);
        // Uses LinearLayout's default horizontal orientation, so the flag sits on the left and the
        // title, with weight 1, takes the remaining width.
        LinearLayout infoLayout = new LinearLayout(getContext());
        FrameLayout.LayoutParams infoLayoutParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        infoLayoutParam.topMargin = dpToPx(getContext(), 5);
        infoLayoutParam.gravity = Gravity.TOP;
        contentLayout.addView(infoLayout, infoLayoutParam);
        flagView = new TextView(getContext());
        flagView.setId(lookupId("n2_t2_flg"));
        flagView.setTextColor(Color.WHITE);
        flagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        flagView.setText("广告");
        flagView.setGravity(Gravity.CENTER);
        flagView.setPadding(dpToPx(getContext(), 6), 0, dpToPx(getContext(), 6), 0);
        // setBackground exists only from Jelly Bean on; older devices get the same drawable
        // through setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            flagView.setBackground(getFlagDrawable());
        } else {
            flagView.setBackgroundDrawable(getFlagDrawable());
        }
        infoLayout.addView(flagView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        titleView = new TextView(getContext());
        titleView.setId(lookupId("n2_t2_title"));
        titleView.setTextColor(Color.DKGRAY);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleView.setText("");
        titleView.setPadding(dpToPx(getContext(), 10), 0, dpToPx(getContext(), 10), 0);
        LinearLayout.LayoutParams titleViewParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        infoLayout.addView(titleView, titleViewParam);
        closeButton = new TextView(getContext());
        closeButton.setId(lookupId("n2_t2_btn"));
        closeButton.setTextColor(Color.GRAY);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        closeButton.setText("x");
        closeButton.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeButton.setBackground(getDrawable());
        } else {
            closeButton.setBackgroundDrawable(getDrawable());
        }
        // 40dp square, so the 20dp radius of its background is half the button's size.
        int closeSize = dpToPx(getContext(), 40);
        FrameLayout.LayoutParams closeButtonParam = new LayoutParams(closeSize, closeSize);
        closeButtonParam.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        addView(closeButton, closeButtonParam);

        adQuery = new AQuery(AdNative2Image2Text.this);
    }

    /**
     * Transparent oval background for the close button, so only the "x" glyph is seen.
     */
    private GradientDrawable getDrawable() {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(Color.parseColor("#00000000"));
        gd.setCornerRadius(dpToPx(getContext(), 20));
        return gd;
    }

    /**
     * Half-transparent black rectangle with slightly rounded corners behind the white flag text.
     */
    private GradientDrawable getFlagDrawable() {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(Color.parseColor("#80000000"));
        gd.setCornerRadius(dpToPx(getContext(), 2));
        return gd;
    }

    @Override
    public final void pause() {
        // Stops a video only if it is playing; setting paused here is what lets resume restart it
        // later.
        if (mediaAd != null && mediaAd.isPlaying()) {
            mediaAd.stop();
            paused = true;
        }
    }

    @Override
    public final void bindAd(final NativeMediaADData ad, final boolean autoPlay) {
        // For any pattern type other than video, only the flags are recorded: mediaAd and the
        // views stay unchanged, and pause and resume stay no-ops.
        bound = true;
        this.autoPlay = autoPlay;
        // pattern type 2: video ad
        if (ad.getAdPatternType() == AdPatternType.NATIVE_VIDEO) {
            mediaAd = ad;
            bigImage.setVisibility(INVISIBLE);
            mediaView.setVisibility(VISIBLE);
            // The autoPlay flag goes to bindView, and play is also called directly when it is
            // true.
            ad.bindView(mediaView, autoPlay);
            if (autoPlay) {
                ad.play();
            }
            // Captured by the listener, so every video start, including a restart from resume,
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
                    // Reads the field, which holds this ad unless a later bindAd call bound
                    // another video ad.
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
        // Requires the paused flag set by pause, so a video stopped some other way is not
        // restarted; clearing the flag makes a second resume do nothing.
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
            // The logo is shown only if the load call returns without throwing; a failed lookup
            // leaves it hidden.
            adQuery.find(lookupId("n2_t2_img")).image(img);
            if (logoImage != null) {
                logoImage.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLogoImage(String img) {
        try {
            adQuery.find(lookupId("n2_t2_img")).image(img, false, true);
            if (logoImage != null) {
                logoImage.setVisibility(VISIBLE);
            }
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
                    // The bitmap is applied only if the image view is visible when the download
                    // finishes; otherwise it is dropped and the view keeps its current content.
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
        // The null checks cover a constructor whose build failed before this view was created.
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
