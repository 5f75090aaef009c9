package com.mob4399.adunion;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mob4399.adunion.listener.AuNativeAdListener;
import com.mob4399.adunion.model.NativeAdSize;

/**
 * Stand-in for the 4399 ad union SDK (the real one can't be had here): a native ad. It loads when
 * built and hands a plain view of the given size to the listener, or fails; the view's Close button
 * reports the close.
 */
public class AdUnionNative {

    public AdUnionNative(final Activity activity, final String placementId, final NativeAdSize size, final AuNativeAdListener listener) {
        AdUnionSDK.post(new Runnable() {
            @Override
            public void run() {
                if (!AdUnionSDK.fills(placementId)) {
                    listener.onNativeAdError(AdUnionSDK.noFill(placementId));
                    return;
                }
                LinearLayout view = new LinearLayout(activity);
                view.setOrientation(LinearLayout.VERTICAL);
                view.addView(AdUnionSDK.text(activity, "4399 native " + placementId, 0xFF1565C0));
                view.addView(AdUnionSDK.close(activity, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onNativeAdClosed();
                    }
                }));
                view.setLayoutParams(new ViewGroup.LayoutParams(size.width, size.height));
                listener.onNativeAdLoaded(view);
            }
        });
    }
}
