/*
 * Clips a RelativeLayout and its children to a rounded rectangle. draw paints the helper's rounded
 * shape into an offscreen layer, then draws the normal content into a second layer composited with
 * xferPaint. onLayout keeps the helper's bounds equal to the view's current size.
 */
package com.calvoria.ij.ads.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RoundRelativeLayout extends RelativeLayout {
    private RoundedMaskHelper roundHelper;
    public RoundRelativeLayout(Context context) {
        super(context);
        if (null == roundHelper) {
            roundHelper = new RoundedMaskHelper(this,getContext());
        }
    }

    public RoundRelativeLayout(Context context,
                                      AttributeSet attrs) {
        super(context, attrs);
        if (null == roundHelper) {
            roundHelper = new RoundedMaskHelper(this,getContext());
        }
    }

    public RoundRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (null == roundHelper) {
            roundHelper = new RoundedMaskHelper(this,getContext());
        }

    }

    @Override
    public void draw(Canvas canvas) {
        RoundedMaskHelper helper = this.roundHelper;
        // 先绘制圆角遮罩，再在新图层中绘制子视图
        canvas.saveLayer(helper.bounds, helper.fillPaint, Canvas.ALL_SAVE_FLAG);
        canvas.drawRoundRect(helper.bounds, helper.radius, helper.radius, helper.fillPaint);
        // The children land in this layer, and on restore xferPaint decides how they combine with
        // the rounded shape beneath.
        canvas.saveLayer(helper.bounds, helper.xferPaint, Canvas.ALL_SAVE_FLAG);
        super.draw(canvas);
        // Two restores for the two saveLayer calls: the content layer, then the mask layer.
        canvas.restore();
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed,l,t,r,b);
        // The mask rectangle is reset on every layout, so resizing the view resizes the rounding.
        roundHelper.bounds.set(0.0F, 0.0F, getWidth(), getHeight());
    }
}
