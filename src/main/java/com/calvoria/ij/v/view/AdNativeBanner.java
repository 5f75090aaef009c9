/*
 * Builds a native-ad banner in code. It has an optional full-size background image and a left
 * icon, with a title above and a subtitle below on the icon's right. A small close glyph sits at
 * the top right and a logo at the bottom right. Every constructor runs initViews, which gives each
 * child a resource ID looked up by name. The setters later find those same children through AQuery
 * by that name, so the names used in both places must match. Content views start hidden, and each
 * setter reveals the view it fills. The media calls of NativeAdDisplay do nothing here.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calvoria.ij.util.DeviceUtils;
import com.calvoria.ij.util.ResourceFinder;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.List;

public class AdNativeBanner extends RelativeLayout implements NativeAdDisplay {
    private AQuery aQuery;
    private ImageView iconView;
    /**
     * These fields are public so callers can reach the child views directly; they stay null if
     * initViews failed before creating them.
     */
    public TextView closeButton;
    public TextView titleView;
    public TextView subtitleView;
    private ImageView logoView;
    public ImageView bigImageView;

    /**
     * Holds the last pixel value passed to setHeight, which uses it only to scale the text.
     */
    private int height;

    public AdNativeBanner(Context context) {
        super(context);
        // initViews throws when an ID name cannot be resolved. The exception is only printed,
        // leaving the banner partly built with later children and aQuery still null, so the
        // setters check for null or catch.
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNativeBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNativeBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNativeBanner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts dp to whole pixels, rounding to the nearest: 18 dp at density 1.5 is 27 + 0.5,
     * which casts to 27, and 10 dp at density 2 gives 20.
     */
    private static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Maps a view ID name to its integer through ResourceFinder. Layout rules and later AQuery
     * lookups resolve the name again instead of keeping the number, so both depend on the name
     * giving the same ID each time.
     */
    private int resolveId(String id) throws IllegalAccessException, NoSuchFieldException {
        return ResourceFinder.getInstance(getContext()).getViewId(id);
    }

    private void initViews() throws IllegalAccessException, NoSuchFieldException {
        // This child is added first so it sits under every later child and fills the banner; it
        // stays GONE until setBigImage supplies an image.
        bigImageView = new ImageView(getContext());
        bigImageView.setId(resolveId("n3_img1"));
        bigImageView.setScaleType(ImageView.ScaleType.FIT_START);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(bigImageView, lp);
        bigImageView.setVisibility(GONE);

        iconView = new ImageView(getContext());
        iconView.setId(resolveId("n1_t2_img"));
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        int margin = dpToPx(getContext(), 10);
        lp = new LayoutParams(dpToPx(getContext(), 40), dpToPx(getContext(), 40));
        lp.leftMargin = margin;
        lp.addRule(CENTER_VERTICAL);
        lp.addRule(ALIGN_PARENT_LEFT);
        addView(iconView, lp);
        // INVISIBLE keeps the icon measured and placed, so the title and subtitle laid out against
        // it keep their positions before the icon loads.
        iconView.setVisibility(INVISIBLE);

        // The close glyph is the only child visible from the start, and this class gives it no
        // click listener.
        closeButton = new TextView(getContext());
        closeButton.setId(resolveId("n1_t2_btn"));
        closeButton.setTextColor(Color.parseColor("#99ffffff"));
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        closeButton.setText("✕");
        closeButton.setGravity(Gravity.CENTER);

        // setBackground exists from API 16 on; older versions fall back to setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeButton.setBackground(getDrawable());
        } else {
            closeButton.setBackgroundDrawable(getDrawable());
        }

        // An 18 dp square with the oval background gives a round button, inset 4 dp from the
        // top-right corner.
        int size = dpToPx(getContext(), 18);
        int closeMargin = dpToPx(getContext(), 4);
        lp = new LayoutParams(size, size);
        lp.setMargins(0, closeMargin, closeMargin, 0);
        lp.addRule(ALIGN_PARENT_TOP);
        lp.addRule(ALIGN_PARENT_RIGHT);
        addView(closeButton, lp);

        titleView = new TextView(getContext());
        titleView.setId(resolveId("n1_t2_title"));
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleView.setSingleLine(true);
        // A single-line marquee with a repeat limit of -1 scrolls long text endlessly, but only
        // after setTitle marks the view selected.
        titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        titleView.setMarqueeRepeatLimit(-1);
        titleView.setHorizontallyScrolling(true);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The title is top-aligned with the icon and placed to its right; the subtitle is
        // bottom-aligned with the icon, so the pair spans the icon's height.
        lp.addRule(ALIGN_TOP, resolveId("n1_t2_img"));
        lp.addRule(RIGHT_OF, resolveId("n1_t2_img"));
        lp.setMargins(margin, 0, margin, 0);
        addView(titleView, lp);
        titleView.setVisibility(INVISIBLE);

        subtitleView = new TextView(getContext());
        subtitleView.setId(resolveId("n1_t2_desc"));
        subtitleView.setTextColor(Color.WHITE);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        subtitleView.setSingleLine(true);
        subtitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        subtitleView.setMarqueeRepeatLimit(-1);
        subtitleView.setHorizontallyScrolling(true);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RIGHT_OF, resolveId("n1_t2_img"));
        lp.addRule(ALIGN_BOTTOM, resolveId("n1_t2_img"));
        lp.setMargins(margin, 0, margin, 0);
        addView(subtitleView, lp);
        subtitleView.setVisibility(INVISIBLE);

        logoView = new ImageView(getContext());
        logoView.setId(resolveId("n2_t2_img"));
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        lp.addRule(ALIGN_PARENT_RIGHT);
        addView(logoView, lp);
        logoView.setVisibility(INVISIBLE);

        // AQuery is created last, over this view, so find() can reach the children added above by
        // their IDs.
        aQuery = new AQuery(this);
    }

    /**
     * Builds the semi-transparent black oval behind the close glyph; each call returns a new
     * drawable.
     */
    private GradientDrawable getDrawable() {
        GradientDrawable drawable = new GradientDrawable();//创建drawable
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor("#80000000"));
        drawable.setCornerRadius(dpToPx(getContext(), 9));
        return drawable;
    }

    @Override
    public final void resume() {
        //do nothing
    }

    @Override
    public final void pause() {
        //do nothing
    }

    @Override
    public final void bindAd(NativeMediaADData mediaADData, boolean autoPlay) {
        //do nothing
    }

    /**
     * Loads a drawable resource into the big image through AQuery and reveals it; any failure is
     * printed and the image stays hidden.
     */
    public void setBigImage(int res) {
        try {
            aQuery.find(resolveId("n3_img1")).image(res);
            if (bigImageView != null) {
                bigImageView.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBigImage(String url) {
        try {
            // AQuery's image(url, memCache, fileCache) caches the downloaded image on disk but not
            // in memory.
            aQuery.find(resolveId("n3_img1")).image(url, false, true);
            if (bigImageView != null) {
                bigImageView.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rescales the icon and text for a banner height in pixels. With density 2 and height 150, the
     * icon side is 150 - 20 = 130 px and the scale is 150 / 100 = 1.5, so the title becomes 22.5
     * sp and the subtitle 19.5 sp. It replaces sizes set by setTitleFontSize or
     * setSubtitleFontSize, so the call order decides which wins, and it does not change this
     * view's own height.
     */
    public void setHeight(int height) {
        this.height = height;

        LayoutParams params = (LayoutParams) iconView.getLayoutParams();
        params.width = height - dpToPx(getContext(), 10);
        params.height = params.width;
        iconView.setLayoutParams(params);

        float textScale = (float) this.height / dpToPx(getContext(), 50);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15 * textScale);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13 * textScale);
    }

    @Override
    public void setImages(List<String> imageUrls) {
        try {
            // Only the first URL is used for the icon. An empty or null list throws; the exception
            // is printed and the icon stays invisible.
            aQuery.find(resolveId("n1_t2_img")).image(imageUrls.get(0), false, true);
            if (iconView != null) {
                iconView.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLogoImage(Bitmap bitmap) {
        try {
            aQuery.find(resolveId("n2_t2_img")).image(bitmap);
            if (logoView != null) {
                logoView.setVisibility(VISIBLE);
                // Unlike the URL overload, the bitmap logo is fixed to a 20 dp square, as
                // converted by DeviceUtils.
                LayoutParams lp = (LayoutParams) logoView.getLayoutParams();
                lp.width = DeviceUtils.dpToPx(getContext(), 20);
                lp.height = lp.width;
                logoView.setLayoutParams(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLogoImage(String url) {
        try {
            aQuery.find(resolveId("n2_t2_img")).image(url, false, true);
            if (logoView != null) {
                logoView.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setMediaImage(String mediaImageUrl) {
        //do nothing
    }

    /**
     * Accepts any format that Color.parseColor takes, such as #RRGGBB or #AARRGGBB; a string it
     * cannot parse is ignored and the old color is kept.
     */
    public void setSubtitleColor(String color) {
        if (subtitleView != null) {
            try {
                subtitleView.setTextColor(Color.parseColor(color));
            } catch (Exception e) {
            }
        }
    }

    public void setSubtitleFontSize(float sp) {
        if (subtitleView != null) {
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        }
    }

    /**
     * Fills the subtitle, not the title; selecting the view starts its marquee scroll.
     */
    @Override
    public void setText(String text) {
        if (subtitleView != null) {
            subtitleView.setText(text);
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setSelected(true);
        }
    }

    @Override
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(VISIBLE);
            titleView.setSelected(true);
        }
    }

    public void setTitleColor(String color) {
        if (titleView != null) {
            try {
                titleView.setTextColor(Color.parseColor(color));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets the size in sp; a later setHeight call replaces it with 15 sp times its scale.
     */
    public void setTitleFontSize(float sp) {
        if (titleView != null) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        }
    }
}
