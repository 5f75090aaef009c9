/*
 * Shows a video or still-image ad as four stacked frame children: media view, full-width image,
 * countdown label and close button, added in that order so later ones draw on top. For video data,
 * bindMediaAd hides the image, binds and shows the media view, starts playback, and installs a
 * listener that forwards playback events to the given ADNativeMediaPasterListener and posts or
 * stops the inherited tickRunnable. The close button is revealed by closeDelaySeconds from
 * setDelayShowClosed, by the video duration, or by a video error. pause and resume stop and
 * restart playback, and setMediaViewLayoutParams swaps child sizes by orientation.
 */
package com.calvoria.ij.v.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeMediaPasterListener;
import com.calvoria.ij.util.LogUtil;
import com.qq.e.ads.nativ.MediaListener;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.util.AdError;
import com.qq.e.comm.constants.AdPatternType;

import java.util.List;

public class AdNative2I2T extends AdNativePasterView {

    public MediaView gdtMediaView;
    public ImageView mediaImage;
    private final String TAG = "AdNative2I2T";

    public AdNative2I2T(Context context) {
        super(context);
        // Exceptions from resolveId are only printed; views created after the failing lookup, and
        // aQuery, then stay null, so the callbacks and setters either null-check them or catch the
        // failure.
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative2I2T(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative2I2T(Context context, AttributeSet attrs,
                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNative2I2T(Context context, AttributeSet attrs,
                        int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() throws IllegalAccessException, NoSuchFieldException {
        gdtMediaView = new MediaView(getContext());
        // Starts GONE; bindMediaAd shows it only for video data, while the image added next stays
        // visible for still ads.
        gdtMediaView.setId(resolveId("n2_t2_gdt_media"));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(gdtMediaView, lp);
        gdtMediaView.setVisibility(GONE);

        mediaImage = new ImageView(getContext());
        mediaImage.setId(resolveId("n2_t2_img2"));
        mediaImage.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(mediaImage, lp2);

        countdownText = new TextView(getContext());
        countdownText.setId(resolveId("n2_t2_desc"));
        countdownText.setTextColor(Color.WHITE);
        countdownText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        countdownText.setGravity(Gravity.CENTER);
        countdownText.setPadding(dpToPx(getContext(), 6), dpToPx(getContext(), 3), dpToPx(getContext(), 6),
                dpToPx(getContext(), 3));
        FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = dpToPx(getContext(), 5);
        lp3.setMargins(margin, margin, margin, margin);
        // Top-left corner, 5dp in from each edge, above the media.
        lp3.gravity = Gravity.LEFT | Gravity.TOP;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            countdownText.setBackground(getRoundDrawable());
        } else {
            countdownText.setBackgroundDrawable(getRoundDrawable());
        }
        // Hidden until onVideoReady makes it visible.
        countdownText.setVisibility(GONE);
        addView(countdownText, lp3);

        closeButton = new TextView(getContext());
        closeButton.setId(resolveId("n2_t2_btn"));
        closeButton.setTextColor(Color.WHITE);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // The close button, under the id "n2_t2_btn", stays hidden
        // until setDelayShowClosed, the video duration or a video error reveals it.
        closeButton.setText("\u2573");
        closeButton.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeButton.setBackground(getDrawable());
        } else {
            closeButton.setBackgroundDrawable(getDrawable());
        }
        int wh = dpToPx(getContext(), 28);
        FrameLayout.LayoutParams lp5 = new FrameLayout.LayoutParams(wh, wh);
        // A 28dp square pinned to the top-right corner; it is added last, so it draws above the
        // media, image and countdown.
        lp5.gravity = Gravity.RIGHT | Gravity.TOP;
        addView(closeButton, lp5);
        closeButton.setVisibility(GONE);

        aQuery = new AQuery(this);
    }

    @Override
    public final void bindMediaAd(final NativeMediaADData mediaData, final ADNativeMediaPasterListener
            listener) {
        // For non-video data the method stops after these three assignments, leaving mediaAd
        // unchanged and the still image shown.
        isReady = true;
        isCompleted = false;
        pasterListener = listener;
        // The video branch runs only when the media view was created.
        if (mediaData.getAdPatternType() == AdPatternType.NATIVE_VIDEO && gdtMediaView != null) {
            mediaAd = mediaData;
            if (mediaImage != null) {
                mediaImage.setVisibility(GONE);
            }
            if (gdtMediaView != null) {
                gdtMediaView.setVisibility(VISIBLE);
            }
            mediaData.bindView(gdtMediaView, false);
            // Always true at this point, because isReady was set at the top of this method, so
            // playback starts right after binding.
            if (isReady) {
                mediaData.play();
            }
            // Applied at video start and again whenever full-screen mode changes.
            final boolean VOLUME_ON = true;
            mediaData.setMediaListener(new MediaListener() {
                @Override
                public final void onVideoReady(long videoDuration) {
                    LogUtil.info(TAG, "onVideoReady, videoDuration = " + videoDuration);
                    // Stored here and later passed to postDelayed, so it is treated as
                    // milliseconds.
                    durationMillis = videoDuration;
                    if (countdownText != null) {
                        countdownText.setVisibility(VISIBLE);
                    }
                    // -1: show the close button once the video duration has elapsed
                    if (closeDelaySeconds == -1 && closeButton != null) {
                        // The timer counts from readiness, not from playback start; for a 15000 ms
                        // video, the button appears 15 s after onVideoReady. closeDelaySeconds is
                        // read only here, so setDelayShowClosed(-1) takes effect only if it is
                        // called before this callback.
                        closeButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (closeButton != null) {
                                    closeButton.setVisibility(VISIBLE);
                                }
                            }
                        }, durationMillis);
                    }
                }

                @Override
                public final void onVideoStart() {
                    // Posts tickRunnable once at start; onVideoComplete and onVideoError call
                    // stopTicking.
                    if (handler != null) {
                        handler.post(tickRunnable);
                    }
                    if (pasterListener != null) {
                        pasterListener.onPlayStart();
                    }
                    // mediaAd was assigned before this listener was set, so it is non-null here.
                    mediaAd.setVolumeOn(VOLUME_ON);
                }

                @Override
                public final void onVideoComplete() {
                    stopTicking();
                    if (pasterListener != null) {
                        pasterListener.onPlayComplete();
                    }
                }

                @Override
                public final void onVideoError(AdError error) {
                    Log.i(TAG, String.format("onVideoError, errorCode: %d, errorMsg: %s",
                            error.getErrorCode(), error.getErrorMsg()));
                    stopTicking();
                    if (pasterListener != null) {
                        pasterListener.onPlayError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                    }
                    // An error reveals the close button at once, whatever delay was configured.
                    if (closeButton != null) {
                        closeButton.setVisibility(VISIBLE);
                    }
                }

                @Override
                public final void onVideoPause() {
                    if (pasterListener != null) {
                        // A pause is reported to the listener as a stop.
                        pasterListener.onPlayStop();
                    }
                }

                @Override
                public final void onFullScreenChanged(boolean isFullScreen) {
                    Log.i(TAG, "onFullScreenChanged, inFullScreen = " + isFullScreen);
                    if (mediaAd != null) {
                        mediaAd.setVolumeOn(VOLUME_ON);
                    }
                }

                @Override
                public final void onReplayButtonClicked() {
                    Log.i(TAG, "onReplayButtonClicked");
                }

                @Override
                public final void onADButtonClicked() {
                    Log.i(TAG, "onADButtonClicked");
                }
            });
        }
    }

    @Override
    public final void pause() {
        // isPaused records that the stop came from pause(), so resume() restarts only playback
        // that this class stopped.
        if (mediaAd != null && mediaAd.isPlaying()) {
            mediaAd.stop();
            isPaused = true;
        }
    }

    @Override
    public final void resume() {
        // isVideoAD excludes non-video data; if pause() did not stop playback, nothing restarts.
        if (mediaAd != null && mediaAd.isVideoAD()) {
            if (isPaused) {
                mediaAd.play();
                isPaused = false;
            }
        }
    }

    @Override
    public void setBigImage(String url) {
        try {
            // Loads into the still image with the memory cache off and the file cache on; unlike
            // setMediaImage, it does not check whether the image is visible.
            aQuery.find(resolveId("n2_t2_img2")).image(url, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDelayShowClosed(int delay) {
        // Stored first so onVideoReady can read it later. 0 shows the button now, a positive value
        // posts a reveal after delay * 1000 ms (5 gives 5000 ms), -1 leaves it to onVideoReady,
        // and any other negative value does nothing.
        closeDelaySeconds = delay;
        if (closeButton == null) {
            return;
        }
        if (closeDelaySeconds == 0) {
            closeButton.setVisibility(VISIBLE);
        } else if (delay > 0) {
            // Each call posts its own runnable and none are removed, so every call reveals the
            // button when its own delay ends.
            closeButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (closeButton != null) {
                        closeButton.setVisibility(VISIBLE);
                    }
                }
            }, delay * 1000);
        }
    }

    @Override
    public void setImages(List<String> urls) {
    }

    @Override
    public void setMediaImage(String url) {
        try {
            // Target width 0 and fallback 0 mean no downsampling and no fallback image. The
            // overriding callback sets the bitmap only while the image is visible, so a download
            // that finishes after bindMediaAd has hidden it for video leaves it blank.
            aQuery.find(resolveId("n2_t2_img2")).image(url, false, true, 0, 0, new BitmapAjaxCallback() {
                @Override
                protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    if (iv.getVisibility() == VISIBLE) {
                        iv.setImageBitmap(bm);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cached params for the media view and the still image: the originals are captured the first
     * time either branch runs, and the full-screen ones are built once and reused.
     */
    private FrameLayout.LayoutParams origMediaParams;
    private FrameLayout.LayoutParams fullMediaParams;
    private FrameLayout.LayoutParams origImageParams;
    private FrameLayout.LayoutParams fullImageParams;

    @Override
    public void setMediaViewLayoutParams(int orientation) {
        // Does nothing when the media view is missing; the still image is resized only inside this
        // guard.
        if (gdtMediaView != null) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Captured before being replaced, so switching back restores the exact params set
                // in initViews.
                if (origMediaParams == null) {
                    origMediaParams = (FrameLayout.LayoutParams) gdtMediaView.getLayoutParams();
                }
                if (fullMediaParams == null) {
                    fullMediaParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    fullMediaParams.gravity = Gravity.CENTER;
                }
                gdtMediaView.setLayoutParams(fullMediaParams);

                if (origImageParams == null) {
                    origImageParams = (FrameLayout.LayoutParams) mediaImage.getLayoutParams();
                }
                if (fullImageParams == null) {
                    fullImageParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    fullImageParams.gravity = Gravity.CENTER;
                }
                mediaImage.setLayoutParams(fullImageParams);
            } else {
                // Any orientation other than landscape restores the originals, capturing them here
                // if landscape never ran; the MATCH_PARENT by WRAP_CONTENT fallback matches
                // initViews if a view has no params.
                if (origMediaParams == null) {
                    origMediaParams = (FrameLayout.LayoutParams) gdtMediaView.getLayoutParams();
                }
                if (origMediaParams == null) {
                    origMediaParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                }
                gdtMediaView.setLayoutParams(origMediaParams);

                if (origImageParams == null) {
                    origImageParams = (FrameLayout.LayoutParams) mediaImage.getLayoutParams();
                }
                if (origImageParams == null) {
                    origImageParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams
                            .WRAP_CONTENT);
                }
                mediaImage.setLayoutParams(origImageParams);
            }
        }
    }

}
