/*
 * Clips a view's drawing to a rounded rectangle using two offscreen layers. setSize fixes the mask
 * bounds, setRadius sets the corner radius and redraws the view, and drawRounded opens the layers,
 * so content drawn afterwards is kept only inside the rounded shape once the layers are restored.
 */
package com.calvoria.ij.ads.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

public final class RoundedMaskHelper {
    private Context context;
    private View view;

    final RectF bounds = new RectF();
    /**
     * Corner radius in canvas units, used for both x and y.
     */
    float radius = 10.0f;
    final Paint xferPaint = new Paint();
    final Paint fillPaint = new Paint();
    public RoundedMaskHelper(final View view, Context context) {
        this.view = view;
        this.context = context;
        this.xferPaint.setAntiAlias(true);
        this.xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        this.fillPaint.setAntiAlias(true);
        // Opaque white; only the alpha of this fill matters for the mask.
        this.fillPaint.setColor(Color.WHITE);
    }
    /**
     * Repeats the paint setup done in the constructor.
     */
    private void initPaints() {
        this.xferPaint.setAntiAlias(true);
        this.xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setColor(Color.WHITE);
    }
    private void setRadius(float radius) {
        this.radius = radius;

        if (this.view != null) {
            this.view.invalidate();
        }
    }
    private void setSize(int width, int height) {
        this.bounds.set(0.0f, 0.0f, width, height);
    }
    private void drawRounded(Canvas canvas) {
        // The outer layer receives the white rounded rect; the inner layer is composited onto it
        // with SRC_IN, so only content over the rect's opaque pixels remains. Bounds start empty,
        // so setSize must run first.
        canvas.saveLayer(this.bounds, this.fillPaint, Canvas.ALL_SAVE_FLAG);
        canvas.drawRoundRect(this.bounds, this.radius, this.radius, this.fillPaint);
        canvas.saveLayer(this.bounds, this.xferPaint, Canvas.ALL_SAVE_FLAG);
    }
}
