/*
 * A RecyclerView subclass whose three constructors pass their arguments straight to the matching
 * RecyclerView constructors, so it can be created from code or inflated from XML with attributes
 * and a style.
 */
package com.calvoria.ij.ads.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class NativeExpressRecyclerView extends RecyclerView {
    public NativeExpressRecyclerView(Context context) {
        super(context);
    }

    public NativeExpressRecyclerView(Context context,
                                      AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeExpressRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private static void noOp() {}
}
