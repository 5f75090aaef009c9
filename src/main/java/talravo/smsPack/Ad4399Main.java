package talravo.smsPack;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mob4399.adunion.AdUnionBanner;
import com.mob4399.adunion.AdUnionInterstitial;
import com.mob4399.adunion.AdUnionNative;
import com.mob4399.adunion.AdUnionParams;
import com.mob4399.adunion.AdUnionSDK;
import com.mob4399.adunion.AdUnionVideo;
import com.mob4399.adunion.listener.AuNativeAdListener;
import com.mob4399.adunion.listener.OnAuBannerAdListener;
import com.mob4399.adunion.listener.OnAuInitListener;
import com.mob4399.adunion.listener.OnAuInterstitialAdListener;
import com.mob4399.adunion.listener.OnAuVideoAdListener;
import com.mob4399.adunion.model.NativeAdSize;

import java.util.Timer;
import java.util.TimerTask;

public class Ad4399Main {
    public static final String TAG = "YYB_4399";
    public static AdUnionInterstitial adUnionInterstitial2;
    private static int width, height;
    public static Dialog dialog;
    public static LinearLayout containerLayout;
    public static AdUnionNative nativeAd;


    /**
     * 4399初始化
     */
    public static void initSDK() {
        AdUnionParams params = new AdUnionParams.Builder(SDKHelper.SP_APP_ID)
                .setDebug(false)
                .build();
        AdUnionSDK.init(SDKHelper.instance, params, new OnAuInitListener() {
            @Override
            public void onSucceed() {
                Log.i(TAG, "SDK initialize succeed");
                initAd();
            }

            @Override
            public void onFailed(String msg) {
                Log.i(TAG, "SDK initialize onFailed,error msg = " + msg);
            }
        });
    }

    public static AdUnionVideo videoAd;

    /**
     * 初始化广告
     */

    public static void initAd() {

        videoAd = new AdUnionVideo(SDKHelper.instance, SDKHelper.SP_Vidio_ID, new OnAuVideoAdListener() {

            // 激励视频广告加载完成
            @Override
            public void onVideoAdLoaded() {
                Log.e(TAG, "VideoAd loaded");
            }

            // 激励视频广告播放
            @Override
            public void onVideoAdShow() {
                Log.e(TAG, "VideoAd show");

            }

            // 激励视频广告加载失败
            @Override
            public void onVideoAdFailed(String msg) {
                Log.e(TAG, msg);
                vidioFail();

            }

            // 激励视频广告点击
            @Override
            public void onVideoAdClicked() {
                Log.e(TAG, "VideoAd clicked");
            }

            // 激励视频广告关闭
            @Override
            public void onVideoAdClosed() {
                Log.e(TAG, "VideoAd closed");
            }

            // 激励视频广告播放完成
            @Override
            public void onVideoAdComplete() {
                Log.e(TAG, "VideoAd complete");
                SDKHelper.getVidioSuccess(SDKHelper.vivo_vidio_id);
            }
        });

    }


    public static void vidioFail() {
        String nextAd = FileDown.getVidioFailAd("A");
        if (nextAd == null) {
            if (FileDown.getVidioNum() > 0) {
               FileDown.showInters();
            }

        } else {
            FileDown.vidio_List(nextAd, SDKHelper.vivo_vidio_id);
        }
    }

    public static void ChaPingShow() {
        adUnionInterstitial2 = new AdUnionInterstitial(SDKHelper.instance, SDKHelper.SP_Inter_ID, new OnAuInterstitialAdListener() {
            @Override
            public void onInterstitialLoaded() {
                Log.e(TAG, "Intertitial loaded and show");
            }

            @Override
            public void onInterstitialLoadFailed(String msg) {
                Log.e(TAG, msg);
                FileDown.AD_List(FileDown.getFailAd("A"));
            }

            @Override
            public void onInterstitialClicked() {
                Log.e(TAG, "Intertitial clicked");
            }

            @Override
            public void onInterstitialClosed() {
                Log.e(TAG, "Intertitial closed");
            }
        });
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                adUnionInterstitial2.show();

            }
        }, 2500);
        FileDown.setShow("chaping");
        if (FileDown.toolDebug) {
            Toast.makeText(SDKHelper.instance, "SP chaping show" + SDKHelper.SP_Inter_ID, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showVidio() {
        if (videoAd != null) {
            videoAd.show();
            FileDown.setShow("vidio");
            if (FileDown.toolDebug) {
                Toast.makeText(SDKHelper.instance, "SP Vidio show" + SDKHelper.SP_Vidio_ID, Toast.LENGTH_SHORT).show();
            }

        }
    }

    public static AdUnionBanner adUnionBanner;
    public static View bannerView;
    public static int banner_position = 1;
    // counts the banner requests; closeAD counts one too, so a banner that loads after it is not shown
    private static int bannerRequest;

    public static void BannerShow(int banner_position2) {
        banner_position = banner_position2;
        if (adUnionBanner != null) {
            return;
        }
        final int request = ++bannerRequest;
        adUnionBanner = new AdUnionBanner(SDKHelper.instance, SDKHelper.SP_Banner_ID, new OnAuBannerAdListener() {
            @Override
            public void onBannerLoaded(View bannerViews) {
                if (request != bannerRequest)
                    return;
                bannerView = bannerViews;
                if (bannerView.getParent() != null)
                    ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                if (bannerView != null) {
                    // 广告加载成功会回调这里，将bannerView添加到布局中
                    bannerView.setScaleX(0.5f);
                    bannerView.setScaleY(0.5f);
                    FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (banner_position == 0) {
                        fl.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    } else {
                        fl.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    }
                    SDKHelper.instance.addContentView(bannerView, fl);

                }
            }

            @Override
            public void onBannerFailed(String msg) {
                adUnionBanner = null;
                Log.e(TAG, "banner load failed," + msg);
            }

            @Override
            public void onBannerClicked() {
                Log.i(TAG, "banner click");
            }

            @Override
            public void onBannerClosed() {
                closeAD();
                Log.i(TAG, "banner closed");
            }
        });
        if (adUnionBanner == null) {
            Toast.makeText(SDKHelper.instance, "请先初始化Banner广告位", Toast.LENGTH_SHORT).show();
            return;
        }
        adUnionBanner.loadAd();
    }

    public static FrameLayout.LayoutParams getUin() {

        Point size = new Point();
        SDKHelper.instance.getWindowManager().getDefaultDisplay().getSize(size);
        // 广告条高度取屏幕宽度的1/6.4
        return new FrameLayout.LayoutParams(size.x, Math.round(size.x / 6.4f));
    }

    public static void setBannerVisable(boolean isVisable) {
        if (!isVisable) {
            closeAD();
        } else {
            BannerShow(banner_position);
        }
    }


    public static void closeAD() {

        SDKHelper.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bannerView != null && bannerView.getParent() != null) {
                    ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                }
                adUnionBanner = null;
                bannerRequest++;

            }
        });
    }

    public static void onNativeAdShow() {
        SDKHelper.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                width = SDKHelper.instance.getWindowManager().getDefaultDisplay().getWidth();
                height = SDKHelper.instance.getWindowManager().getDefaultDisplay().getHeight();
                dialog = new Dialog(SDKHelper.instance);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(SDKHelper.res[3][0]);
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setCancelable(false);
                Window window = dialog.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                window.setGravity(Gravity.CENTER);
                lp.width = width;
                lp.height = height;
                lp.y = 0;
                lp.x = 0;
                window.setAttributes(lp);
                dialog.show();
                containerLayout = (LinearLayout) dialog.findViewById(SDKHelper.res[3][1]);


                nativeAd = new AdUnionNative(SDKHelper.instance, SDKHelper.SP_Native_ID[0], new NativeAdSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), new AuNativeAdListener() {
                    @Override
                    public void onNativeAdLoaded(View view) {
                        if (view != null) {
                            if (containerLayout.getChildCount() > 0) {
                                containerLayout.removeAllViews();
                            }
                            containerLayout.addView(view);
                        }
                        FileDown.setShow("chaping");

                        Log.i(TAG, "原生广告加载成功");
                    }

                    @Override
                    public void onNativeAdError(String msg) {
                        Log.e(TAG, "原生广告加载失败," + msg);
                        dialog.cancel();
                        JF_Ads.showNative();

                    }

                    @Override
                    public void onNativeAdExposure() {

                        Log.e(TAG, "原生广告展示成功");
                    }

                    @Override
                    public void onNativeAdClicked() {
                        Log.e(TAG, "原生广告被点击");
                        dialog.cancel();
                    }

                    @Override
                    public void onNativeAdClosed() {
                        Log.e(TAG, "原生广告被关闭了");
                        dialog.cancel();

                    }
                });
                if (FileDown.toolDebug) {
                    Toast.makeText(SDKHelper.instance, "SP Native AD Show", Toast.LENGTH_SHORT).show();
                }

            }
        });


    }


}
