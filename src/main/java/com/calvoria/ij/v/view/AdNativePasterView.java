/*
 * Provides the abstract base for a paster-style media ad view. It holds the media ad, the listener
 * and the playback state for subclasses, and supplies a tick that rewrites countdownText from the
 * ad's playback position. Subclasses implement binding, layout, images and pause/resume; they
 * start ticking by posting tickRunnable to handler and stop it with stopTicking. The handler is
 * created along with the view, so it runs on the Looper of the thread that constructs it.
 */
package com.calvoria.ij.v.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calvoria.ij.h.ADNativeMediaPasterListener;
import com.calvoria.ij.util.ResourceFinder;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.List;

public abstract class AdNativePasterView extends FrameLayout {

    /**
     * tickRunnable fills the placeholder with the remaining whole seconds.
     */
    private static final String countdownFormat = "倒计时:%s ";
    public TextView countdownText;
    public TextView closeButton;
    protected boolean isReady;
    protected boolean isCompleted;
    protected boolean isPaused;
    protected AQuery aQuery;
    protected NativeMediaADData mediaAd;
    protected ADNativeMediaPasterListener pasterListener;
    protected final Handler handler = new Handler();
    /**
     * Each tick reads the position; if it has not moved while the ad reports playing, the tick
     * shows the loading text, otherwise the remaining seconds, rounded. For example,
     * durationMillis 15000 and position 3400 give 11.6, shown as 12. The tick reposts itself every
     * 500 ms only while the ad is playing, so a pause or the end of playback stops the loop until
     * something posts it again.
     */
    protected Runnable tickRunnable = new Runnable() {
        @Override
        public final void run() {
            if (mediaAd != null) {
                currentPosition = mediaAd.getCurrentPosition();
                if (lastPosition == currentPosition && mediaAd.isPlaying()) {
                    countdownText.setTextColor(Color.WHITE);
                    countdownText.setText("加载中...");
                } else {
                    countdownText.setTextColor(Color.WHITE);
                    countdownText.setText(String.format(countdownFormat, Math.round((durationMillis - currentPosition) / 1000d) + ""));
                }
                lastPosition = currentPosition;
                if (mediaAd.isPlaying()) {
                    handler.postDelayed(tickRunnable, 500);
                }
            }
        }
    };
    protected int closeDelaySeconds;
    protected long currentPosition;
    protected long lastPosition;
    protected long durationMillis;

    public AdNativePasterView(Context context) {
        super(context);
    }

    public AdNativePasterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdNativePasterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNativePasterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    protected static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    protected final int resolveId(String id) throws IllegalAccessException, NoSuchFieldException {
        return ResourceFinder.getInstance(getContext()).getViewId(id);
    }

    public abstract void resume();

    public abstract void bindMediaAd(NativeMediaADData mediaADData, ADNativeMediaPasterListener pasterListener);

    public abstract void pause();

    /**
     * Cancels every pending tickRunnable post on handler; ticking resumes only when the runnable
     * is posted again.
     */
    protected final void stopTicking() {
        if (handler != null && tickRunnable != null) {
            handler.removeCallbacks(tickRunnable);
        }
    }

    /**
     * Builds a translucent grey oval for round controls; each call returns a new drawable.
     */
    protected GradientDrawable getDrawable() {
        GradientDrawable drawable = new GradientDrawable();//创建drawable
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor("#A0888888"));
        drawable.setCornerRadius(dpToPx(getContext(), 14));
        return drawable;
    }

    /**
     * A rectangle with a 45 dp corner radius gives a pill shape on a translucent black fill for
     * any view up to 90 dp tall.
     */
    protected GradientDrawable getRoundDrawable() {
        GradientDrawable drawable = new GradientDrawable();//创建drawable
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.parseColor("#80000000"));
        drawable.setCornerRadius(dpToPx(getContext(), 45));
        return drawable;
    }

    public abstract void setBigImage(String bigImage);

    public abstract void setDelayShowClosed(int seconds);

    public abstract void setImages(List<String> imageUrls);

    public abstract void setMediaImage(String mediaImageUrl);

    public abstract void setMediaViewLayoutParams(int orientation);
}
