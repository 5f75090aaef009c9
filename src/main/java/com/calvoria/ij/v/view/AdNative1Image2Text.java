/*
 * Builds, in code, one ad row: a 64dp image at the top left, a one-line title and a two-line
 * description beside it, a 40dp close button at the top right, and a logo near the bottom right
 * that stays hidden until one is set. Each constructor runs initViews, which looks up every child
 * id by name through ResourceFinder and links the RelativeLayout rules between the children. The
 * setters then fill the children, loading URLs through one AQuery bound to this layout. Only the
 * image, logo and text setters act; the media, image-list and playback methods have empty bodies.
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calvoria.ij.util.ResourceFinder;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.List;

public class AdNative1Image2Text extends RelativeLayout implements NativeAdDisplay {

    /**
     * Both views are public, and nothing in this class attaches a click listener to the close
     * button.
     */
    public TextView closeButton;
    public ImageView logoImage;

    /**
     * Created last in initViews and finds children of this layout by id; it stays null if any
     * earlier id lookup throws.
     */
    private AQuery query;

    private TextView descText;
    private TextView titleText;
    private ImageView mainImage;

    public AdNative1Image2Text(Context context) {
        super(context);
        // A failed id lookup ends initViews and is only printed, so views created after that point
        // stay null; the setters below either null-check them or catch the failure.
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative1Image2Text(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative1Image2Text(Context context, AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNative1Image2Text(Context context, AttributeSet attrs,
                               int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts dp to whole pixels, rounding to nearest by adding 0.5 before truncating; at density
     * 0.75, 10dp gives 7.5 + 0.5 = 8.0, so 8px.
     */
    private static int dpToPx(Context cxt, float dp) {
        final float scale = cxt.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    private int getResId(String idStr) throws IllegalAccessException, NoSuchFieldException {
        return ResourceFinder.getInstance(getContext()).getViewId(idStr);
    }

    private void initViews() throws IllegalAccessException, NoSuchFieldException {
        mainImage = new ImageView(getContext());
        mainImage.setId(getResId("n1_t2_img"));
        mainImage.setScaleType(ImageView.ScaleType.FIT_XY);
        int margin = dpToPx(getContext(), 10);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                dpToPx(getContext(), 64),
                dpToPx(getContext(), 64));
        // 10dp on every side, so the image with its margins takes 64 + 20 = 84dp of height.
        lp.setMargins(margin, margin, margin, margin);
        lp.addRule(ALIGN_PARENT_TOP);
        lp.addRule(ALIGN_PARENT_LEFT);
        addView(mainImage, lp);

        closeButton = new TextView(getContext());
        closeButton.setId(getResId("n1_t2_btn"));
        closeButton.setTextColor(Color.GRAY);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        closeButton.setText("x");
        closeButton.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // setBackground exists only from API 16; older versions use setBackgroundDrawable.
            closeButton.setBackground(getDrawable());
        } else {
            closeButton.setBackgroundDrawable(getDrawable());
        }
        int wh = dpToPx(getContext(), 40);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                wh, wh);
        lp2.setMargins(0, 0, 0, 0);
        lp2.addRule(ALIGN_PARENT_RIGHT);
        addView(closeButton, lp2);

        titleText = new TextView(getContext());
        titleText.setId(getResId("n1_t2_title"));
        titleText.setTextColor(Color.BLACK);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleText.setMaxLines(1);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // The title starts at the image's top and runs between the image's right edge and the
        // close button's left edge; these rules depend on the id names matching those set above.
        lp4.addRule(ALIGN_TOP, getResId("n1_t2_img"));
        lp4.addRule(RIGHT_OF, getResId("n1_t2_img"));
        lp4.addRule(LEFT_OF, getResId("n1_t2_btn"));
        lp4.setMargins(0, dpToPx(getContext(), 1), 0, 0);
        addView(titleText, lp4);

        descText = new TextView(getContext());
        descText.setId(getResId("n1_t2_desc"));
        descText.setTextColor(Color.GRAY);
        descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        descText.setMaxLines(2);
        descText.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The description lines up with the title's left edge and sits 2dp above the image's
        // bottom, so its two lines grow upward from there and stop 10dp short of the right side.
        lp3.addRule(ALIGN_LEFT, getResId("n1_t2_title"));
        lp3.addRule(ALIGN_BOTTOM, getResId("n1_t2_img"));
        lp3.addRule(ALIGN_PARENT_RIGHT);
        lp3.setMargins(0, 0, margin, dpToPx(getContext(), 2));
        addView(descText, lp3);

        logoImage = new ImageView(getContext());
        logoImage.setId(getResId("n2_t2_img"));
        logoImage.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // With a negative 10dp bottom margin, the logo's bottom edge drops 10dp below the image's
        // bottom, into the image's own 10dp bottom margin.
        lp5.addRule(ALIGN_BOTTOM, getResId("n1_t2_img"));
        lp5.addRule(ALIGN_PARENT_RIGHT);
        lp5.setMargins(0, 0, 0, -dpToPx(getContext(), 10));
        addView(logoImage, lp5);

        // INVISIBLE rather than GONE keeps the logo's space in the layout; setLogoImage reveals
        // it.
        logoImage.setVisibility(INVISIBLE);

        query = new AQuery(this);
    }

    /**
     * Builds the close button's background, an oval with a fully transparent fill.
     */
    private GradientDrawable getDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor("#00000000"));
        drawable.setCornerRadius(dpToPx(getContext(), 20));
        return drawable;
    }

    @Override
    public final void bindAd(NativeMediaADData data, boolean autoPlay) {

    }

    @Override
    public final void pause() {

    }

    @Override
    public final void resume() {

    }

    @Override
    public void setMediaImage(String url) {
    }

    @Override
    public void setBigImage(String url) {
        try {
            // Loads into the 64dp image by its id name, with AQuery's memory cache off and its
            // file cache on; a failed lookup or a null query is caught and only printed.
            query.find(getResId("n1_t2_img")).image(url, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setImages(List<String> urls) {
    }

    @Override
    public void setLogoImage(String url) {
        try {
            // The logo becomes visible as soon as the load is requested, not when the download
            // finishes; if the id lookup throws, the visibility line is skipped and the logo stays
            // hidden.
            query.find(getResId("n2_t2_img")).image(url, false, true);
            if (logoImage != null) {
                logoImage.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLogoImage(Bitmap logoBmp) {
        try {
            // Same as the URL variant, but sets the given bitmap directly.
            query.find(getResId("n2_t2_img")).image(logoBmp);
            if (logoImage != null) {
                logoImage.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setText(String text) {
        // Null when initViews failed before creating this view, in which case the text is dropped.
        if (descText != null) {
            descText.setText(text);
        }
    }

    @Override
    public void setTitle(String title) {
        if (titleText != null) {
            titleText.setText(title);
        }
    }

}
