// Stand-in for the Pangle ad SDK (not available here): a rendered ("express") ad. Its view, the
// plain ad at the slot's size, is drawn only by render() and handed over by onRenderSuccess; it
// reports its show once on screen, and its clicks.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class TTNativeExpressAd {
  private final Context context;
  private final AdSlot slot;
  private final StandIn ad;
  private ExpressAdInteractionListener listener;

  public interface ExpressAdInteractionListener {
    void onAdClicked(View view, int type);

    void onAdShow(View view, int type);

    void onRenderFail(View view, String message, int code);

    void onRenderSuccess(View view, float width, float height);
  }

  public interface AdInteractionListener extends ExpressAdInteractionListener {
    void onAdDismiss();
  }

  TTNativeExpressAd(Context context, AdSlot slot, StandIn ad) {
    this.context = context;
    this.slot = slot;
    this.ad = ad;
  }

  public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
    this.listener = listener;
  }

  public void render() {
    final TextView view = ad.view(context);
    float density = context.getResources().getDisplayMetrics().density;
    view.setMinHeight((int) (slot.expressHeight * density));
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onAdClicked(view, ad.interactionType());
        }
      }
    });
    view.post(new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          listener.onAdShow(view, ad.interactionType());
        }
      }
    });
    StandIn.later(new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          listener.onRenderSuccess(view, slot.expressWidth, slot.expressHeight);
        }
      }
    }, 0);
  }

  public int getImageMode() {
    return ad.imageMode();
  }

  public int getInteractionType() {
    return ad.interactionType();
  }

  // the stand-in shows one ad and does not rotate
  public void setSlideIntervalTime(int millis) {
  }

  /**
   * The listener is ignored in this stub, while Pangle reports an app ad's download progress to
   * it.
   */
  public void setDownloadListener(TTAppDownloadListener listener) {
  }

  /**
   * No callback comes after this.
   */
  public void destroy() {
    listener = null;
  }
}
