// Stand-in for the Pangle ad SDK (not available here): loads ads. Each load answers later on the
// main thread: the slot's count of ads built from its code id, or onError (see StandIn); a code
// id that starts with 9 answers only after 10 s, as over a slow network.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TTAdNative {
  private final Context context;

  TTAdNative(Context context) {
    this.context = context;
  }

  public interface BannerAdListener {
    void onError(int code, String message);

    void onBannerAdLoad(TTBannerAd ad);
  }

  public interface NativeExpressAdListener {
    void onError(int code, String message);

    void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
  }

  public interface NativeAdListener {
    void onError(int code, String message);

    void onNativeAdLoad(List<TTNativeAd> ads);
  }

  public interface RewardVideoAdListener {
    void onError(int code, String message);

    void onRewardVideoAdLoad(TTRewardVideoAd ad);

    void onRewardVideoCached();
  }

  public interface FullScreenVideoAdListener {
    void onError(int code, String message);

    void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

    void onFullScreenVideoCached();
  }

  public interface InteractionAdListener {
    void onError(int code, String message);

    void onInteractionAdLoad(TTInteractionAd ad);
  }

  public interface SplashAdListener {
    void onError(int code, String message);

    void onTimeout();

    void onSplashAdLoad(TTSplashAd ad);
  }

  /**
   * One load: run answers it with filled() or failed().
   */
  private abstract class Load implements Runnable {
    final AdSlot slot;

    Load(AdSlot slot) {
      this.slot = slot;
      StandIn.later(this, slot.codeId != null && slot.codeId.startsWith("9") ? 10000 : 0);
    }

    @Override
    public void run() {
      int code = StandIn.failure(context, slot.codeId);
      if (code == 0) {
        filled();
      } else {
        failed(code, code == StandIn.NO_NETWORK ? "network unavailable" : "no ad for code id '" + slot.codeId + "'");
      }
    }

    abstract void filled();

    abstract void failed(int code, String message);
  }

  public void loadBannerAd(AdSlot slot, final BannerAdListener listener) {
    new Load(slot) {
      void filled() {
        listener.onBannerAdLoad(new TTBannerAd(context, new StandIn(slot, 0)));
      }

      void failed(int code, String message) {
        listener.onError(code, message);
      }
    };
  }

  public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
    loadInteractionExpressAd(slot, listener);
  }

  public void loadInteractionExpressAd(AdSlot slot, final NativeExpressAdListener listener) {
    new Load(slot) {
      void filled() {
        List<TTNativeExpressAd> ads = new ArrayList<>();
        for (int i = 0; i < slot.adCount; i++) {
          ads.add(new TTNativeExpressAd(context, slot, new StandIn(slot, i)));
        }
        listener.onNativeExpressAdLoad(ads);
      }

      void failed(int code, String message) {
        listener.onError(code, message);
      }
    };
  }

  public void loadNativeAd(AdSlot slot, final NativeAdListener listener) {
    new Load(slot) {
      void filled() {
        List<TTNativeAd> ads = new ArrayList<>();
        for (int i = 0; i < slot.adCount; i++) {
          ads.add(new TTNativeAd(new StandIn(slot, i)));
        }
        listener.onNativeAdLoad(ads);
      }

      void failed(int code, String message) {
        listener.onError(code, message);
      }
    };
  }

  public void loadInteractionAd(AdSlot slot, final InteractionAdListener listener) {
    new Load(slot) {
      void filled() {
        listener.onInteractionAdLoad(new TTInteractionAd(new StandIn(slot, 0)));
      }

      void failed(int code, String message) {
        listener.onError(code, message);
      }
    };
  }

  public void loadRewardVideoAd(AdSlot slot, final RewardVideoAdListener listener) {
    new Load(slot) {
      void filled() {
        listener.onRewardVideoAdLoad(new TTRewardVideoAd(slot, new StandIn(slot, 0)));
        listener.onRewardVideoCached();
      }

      void failed(int code, String message) {
        listener.onError(code, message);
      }
    };
  }

  public void loadFullScreenVideoAd(AdSlot slot, final FullScreenVideoAdListener listener) {
    new Load(slot) {
      void filled() {
        listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd(new StandIn(slot, 0)));
        listener.onFullScreenVideoCached();
      }

      void failed(int code, String message) {
        listener.onError(code, message);
      }
    };
  }

  /**
   * The stand-in does not time out: it answers at once, a slow code id 10 s later.
   */
  public void loadSplashAd(AdSlot slot, final SplashAdListener listener, int timeoutMillis) {
    new Load(slot) {
      void filled() {
        listener.onSplashAdLoad(new TTSplashAd(context, new StandIn(slot, 0)));
      }

      void failed(int code, String message) {
        listener.onError(code, message);
      }
    };
  }
}
