/*
 * Builds, in code, a static three-image ad card: a vertical column holding a two-line description,
 * then a row of three equal-width image slots with a logo aligned to the row's bottom right, then
 * a line with an ad badge and a title, plus a close button pinned to the frame's bottom-right
 * corner. The setters fill the card after construction; setImages reveals only as many slots as it
 * gets urls, and the logo setters reveal the logo. The playback and media methods of
 * NativeAdDisplay have empty bodies here.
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
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calvoria.ij.util.ResourceFinder;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.List;

public class AdNative3Image extends FrameLayout implements NativeAdDisplay {
    public TextView titleView;
    private ImageView image1;
    private ImageView image2;
    private ImageView image3;
    private TextView descView;

    public ImageView logoImage;
    public TextView closeButton;
    public TextView adFlag;
    /**
     * Bound to this frame so the setters can find children by the same resolved ids assigned in
     * initViews.
     */
    private AQuery aQuery;

    public AdNative3Image(Context context) {
        super(context);

        // Each constructor runs initViews the same way: resolving an id can throw, the trace is
        // printed, and any view not yet built stays null.
        try {
            initViews();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public AdNative3Image(Context context, AttributeSet attrs) {
        super(context, attrs);

        try {
            initViews();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public AdNative3Image(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        try {
            initViews();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNative3Image(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        try {
            initViews();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 13dp at density 2.75 is 35.75,
     * plus 0.5 gives 36.25, which becomes 36 px.
     */
    private static int dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Both initViews and the setters go through this lookup, so a name used in a setter must match
     * the name given to the view here, and a failing lookup throws out to the caller's catch.
     */
    private int getResId(String name) throws IllegalAccessException, NoSuchFieldException {
        return ResourceFinder.getInstance(getContext()).getViewId(name);
    }

    private void initViews() throws IllegalAccessException, NoSuchFieldException {
        int padding = dp2px(getContext(), 13);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(layout, lp);

        descView = new TextView(getContext());
        descView.setId(getResId("n3_desc"));
        descView.setTextColor(Color.BLACK);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        descView.setMaxLines(2);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        // Capped at two lines, with an ellipsis at the end of longer descriptions.
        LinearLayout.LayoutParams lpDesc = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        layout.addView(descView, lpDesc);

        RelativeLayout rlOne = new RelativeLayout(getContext());
        layout.addView(rlOne, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout row = new LinearLayout(getContext());
        // The row gets an id so the logo below can align to its bottom edge; the rule uses the
        // same name.
        row.setId(getResId("n1_t2_flg"));
        RelativeLayout.LayoutParams lpF = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpF.topMargin = dp2px(getContext(), 6);
        rlOne.addView(row, lpF);
        // Weight sum 3 with each image weighted 1 gives each slot a third of the row when all
        // three are visible.
        row.setWeightSum(3);
        row.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams lpTo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

        image1 = new ImageView(getContext());
        image1.setId(getResId("n3_img1"));
        image1.setAdjustViewBounds(true);
        image1.setScaleType(ImageView.ScaleType.FIT_XY);
        row.addView(image1, lpTo);
        // All three slots start GONE; setImages shows each one only when a url exists for it.
        image1.setVisibility(View.GONE);


        LinearLayout.LayoutParams lpTwo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        image2 = new ImageView(getContext());
        image2.setId(getResId("n3_img2"));
        image2.setAdjustViewBounds(true);
        image2.setScaleType(ImageView.ScaleType.FIT_XY);
        row.addView(image2, lpTwo);
        image2.setVisibility(View.GONE);


        LinearLayout.LayoutParams lpThree = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        image3 = new ImageView(getContext());
        image3.setId(getResId("n3_img3"));
        image3.setAdjustViewBounds(true);
        image3.setScaleType(ImageView.ScaleType.FIT_XY);
        row.addView(image3, lpThree);
        image3.setVisibility(View.GONE);

        logoImage = new ImageView(getContext());
        logoImage.setId(getResId("n2_t2_img"));
        logoImage.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams lpLog = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Aligning the logo's bottom to the image row places it over the row's bottom-right corner
        // in the shared RelativeLayout.
        lpLog.addRule(RelativeLayout.ALIGN_BOTTOM, getResId("n1_t2_flg"));
        lpLog.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlOne.addView(logoImage, lpLog);
        // Kept INVISIBLE until one of the setLogoImage overloads loads an image and shows it.
        logoImage.setVisibility(View.INVISIBLE);

        LinearLayout row2 = new LinearLayout(getContext());
        LinearLayout.LayoutParams lpRo2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpRo2.topMargin = dp2px(getContext(), 5);
        lpRo2.gravity = Gravity.TOP;
        // Placed 5dp below the image area, holding the badge on the left and the weighted title
        // filling the rest.
        layout.addView(row2, lpRo2);

        adFlag = new TextView(getContext());
        adFlag.setId(getResId("n3_flg"));
        adFlag.setTextColor(Color.WHITE);
        adFlag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        adFlag.setText("广告");
        adFlag.setGravity(Gravity.CENTER);
        adFlag.setPadding(dp2px(getContext(), 6), 0,
                dp2px(getContext(), 6), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            adFlag.setBackground(getFlagDrawable());
        } else {
            adFlag.setBackgroundDrawable(getFlagDrawable());
        }
        row2.addView(adFlag, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        titleView = new TextView(getContext());
        titleView.setId(getResId("n3_title"));
        titleView.setTextColor(Color.DKGRAY);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        titleView.setText("");
        titleView.setPadding(dp2px(getContext(), 10), 0,
                dp2px(getContext(), 10), 0);
        // Weight 1 lets the title take whatever width the badge leaves in row2.
        LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        row2.addView(titleView, lpTitle);

        closeButton = new TextView(getContext());
        closeButton.setId(getResId("n3_btn"));
        closeButton.setTextColor(Color.GRAY);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        closeButton.setText("x");
        closeButton.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeButton.setBackground(getDrawable());
        } else {
            closeButton.setBackgroundDrawable(getDrawable());
        }
        // 40dp square, added last so it is drawn over the card at the frame's bottom-right corner.
        int w = dp2px(getContext(), 40);
        FrameLayout.LayoutParams lp2 = new LayoutParams(w, w);
        lp2.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        addView(closeButton, lp2);
        aQuery = new AQuery(this);
    }

    /**
     * Transparent oval background, so only the grey glyph shows.
     */
    private GradientDrawable getDrawable() {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(Color.parseColor("#00000000"));
        gradientDrawable.setCornerRadius(dp2px(getContext(), 20)); // 设置圆角弧度
        return gradientDrawable;
    }

    private GradientDrawable getFlagDrawable() {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE); // 矩形
        // Half-transparent black behind the white badge text, with 2dp rounded corners.
        gradientDrawable.setColor(Color.parseColor("#80000000"));
        gradientDrawable.setCornerRadius(dp2px(getContext(), 2)); // 设置圆角弧度
        return gradientDrawable;
    }

    /**
     * Empty: this card has no media view, so binding, playback control and media images do
     * nothing.
     */
    @Override
    public final void bindAd(NativeMediaADData data, boolean autoPlay) {
    }

    @Override
    public void setMediaImage(String imageUrl) {

    }

    @Override
    public final void pause() {
    }

    @Override
    public final void resume() {
    }

    @Override
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void setText(String text) {
        if (descView != null) {
            descView.setText(text);
        }
    }

    /**
     * The first url is required: an empty or null list throws before anything is shown and the
     * trace is printed. With two urls, image1 and image2 load and become visible while image3
     * stays GONE. AQuery loads with the memory cache off and the file cache on.
     */
    @Override
    public void setImages(List<String> pictureList) {
        try {
            aQuery.find(getResId("n3_img1")).image(pictureList.get(0), false, true);
            image1.setVisibility(View.VISIBLE);
            if (pictureList.size() > 1) {
                aQuery.find(getResId("n3_img2")).image(pictureList.get(1), false, true);
                image2.setVisibility(View.VISIBLE);
            }
            if (pictureList.size() > 2) {
                aQuery.find(getResId("n3_img3")).image(pictureList.get(2), false, true);
                image3.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLogoImage(String imageUrl) {
        try {
            // The logo is shown only after the load call returns without throwing; on failure it
            // stays INVISIBLE.
            aQuery.find(getResId("n2_t2_img")).image(imageUrl, false, true);
            if (logoImage != null) {
                logoImage.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLogoImage(Bitmap bitmap) {
        try {
            // Same flow for an already decoded bitmap, with no download or caching step.
            aQuery.find(getResId("n2_t2_img")).image(bitmap);
            if (logoImage != null) {
                logoImage.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBigImage(String imageUrl) {

    }
}
