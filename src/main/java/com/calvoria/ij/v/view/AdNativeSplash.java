/*
 * Shows a splash ad, either as an image stretched over the whole view or as a caller-supplied view
 * in a centered container, with a logo in the bottom-right corner. A skip view set by the caller
 * shows a countdown and dismisses the splash when clicked. setImage and setAdView start that
 * countdown, which runs only if setSkipView was called first. When the count reaches zero or the
 * skip view is clicked, the dismissed flag is set and the listener receives onDismissed; the flag
 * stops any tick still queued.
 */
package com.calvoria.ij.v.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.util.ResourceFinder;

public class AdNativeSplash extends RelativeLayout {
    public FrameLayout container;
    public ImageView splashImage;
    private AQuery aQuery;
    private ImageView logoView;
    private View skipView;
    private String countdownPrefix = "";
    /**
     * Counts the seconds left, starting at 5. countdownTask decrements it and nothing here resets
     * it, so a second start continues from the current value.
     */
    private int countdown = 5;
    private ADSplashListener listener;
    private Handler handler;
    /**
     * Set by a skip click or by the count reaching zero, and checked at the start of each tick so
     * a queued tick does nothing after dismissal; startCountdown clears it.
     */
    private boolean dismissed = false;

    public AdNativeSplash(Context context) {
        super(context);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNativeSplash(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNativeSplash(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNativeSplash(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int resolveId(String id) throws IllegalAccessException, NoSuchFieldException {
        return ResourceFinder.getInstance(getContext()).getViewId(id);
    }

    private void initViews() throws IllegalAccessException, NoSuchFieldException {

        container = new FrameLayout(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        // The container is added before the splash image, so the full-size image draws over it.
        addView(container, lp);
        container.setVisibility(INVISIBLE);

        splashImage = new ImageView(getContext());
        splashImage.setId(resolveId("n1_t2_img"));
        splashImage.setScaleType(ImageView.ScaleType.FIT_XY);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(splashImage, lp);

        logoView = new ImageView(getContext());
        logoView.setId(resolveId("n2_t2_img"));
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        lp.addRule(ALIGN_PARENT_RIGHT);
        addView(logoView, lp);

        aQuery = new AQuery(this);
    }

    /**
     * Writes the prefix, a space and the number, so prefix Skip and 3 give "Skip 3"; the count
     * only shows when the skip view is a TextView.
     */
    private void setCountDown(int countdown) {
        if (skipView != null && skipView instanceof TextView) {
            ((TextView) skipView).setText(countdownPrefix + " " + countdown);
            Log.d("splash", "countdown:" + this.countdown + "");
        }
    }

    public void setAdView(View adView) {
        if (container != null) {
            container.addView(adView);
        }
        // Starts the countdown even when container is null and the view was not added.
        startCountdown();
    }

    /**
     * A failed image load is only printed, and the countdown still starts.
     */
    public void setImage(String url) {
        try {
            aQuery.find(resolveId("n1_t2_img")).image(url, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        startCountdown();
    }

    /**
     * Shows the skip view with the current count, then waits 1 s before queuing the first tick 1 s
     * later, so the first decrement comes about 2 s after the call. Starting from 5, the text
     * reads 5, then 4 at about 2 s, and onDismissed fires at about 6 s. Removing countdownTask
     * before reposting keeps repeated starts from running two chains.
     */
    private void startCountdown() {
        if (skipView != null) {
            skipView.setVisibility(VISIBLE);
            setCountDown(this.countdown);
            if (handler == null) {
                handler = new Handler();
            }
            dismissed = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.removeCallbacks(countdownTask);
                    handler.postDelayed(countdownTask, 1000);
                }
            }, 1000);
        }
    }

    /**
     * With false, the image keeps full width but wraps its height and is centered. Its bounds then
     * follow the image's aspect ratio, so FIT_XY no longer stretches it; true leaves the
     * full-screen stretch.
     */
    public void setImageScaleType(boolean full) {
        if (!full && splashImage != null) {
            LayoutParams params = (LayoutParams) splashImage.getLayoutParams();
            params.height = LayoutParams.WRAP_CONTENT;
            params.addRule(CENTER_IN_PARENT);
            splashImage.setLayoutParams(params);
            splashImage.setAdjustViewBounds(true);
        }
    }

    public void setListener(ADSplashListener listener) {
        this.listener = listener;
    }

    public void setLogoImage(Bitmap bitmap) {
        try {
            aQuery.find(resolveId("n2_t2_img")).image(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLogoImage(String url) {
        try {
            aQuery.find(resolveId("n2_t2_img")).image(url, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the whole splash clickable; the skip view handles its own clicks separately.
     */
    public void setOnClick(OnClickListener listener) {
        setClickable(true);
        setOnClickListener(listener);
    }

    /**
     * Call this before setImage or setAdView. A TextView's current text becomes the countdown
     * prefix. A click dismisses at once: it sets the flag, drops queued ticks and notifies the
     * listener.
     */
    public void setSkipView(View skipView) {
        this.skipView = skipView;
        if (this.skipView != null) {
            if (this.skipView instanceof TextView) {
                countdownPrefix = ((TextView) this.skipView).getText().toString();
            }
            this.skipView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissed = true;
                    if (handler != null) {
                        handler.removeCallbacks(countdownTask);
                    }
                    if (listener != null) {
                        listener.onDismissed();
                    }
                }
            });
        }
    }

    /**
     * Runs once per second on handler. Each run decrements the count and dismisses at zero or
     * below; otherwise it updates the text and reposts itself.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public final void run() {
            if (dismissed) {
                return;
            }
            AdNativeSplash.this.countdown--;
            if (AdNativeSplash.this.countdown <= 0) {
                dismissed = true;
                if (listener != null) {
                    listener.onDismissed();
                }
            } else {
                setCountDown(AdNativeSplash.this.countdown);
                if (handler != null) {
                    handler.postDelayed(countdownTask, 1000);
                }
            }
        }
    };
}
