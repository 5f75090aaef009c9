package talravo.smsPack;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * The wrapper's ad order and saved state. The order lists the ad networks by code; "A" is 4399, the
 * only one here, so a fallback after it finds none and ends.
 */
public class FileDown {
    /** shows debug toasts */
    public static boolean toolDebug = false;
    /**
     * the game's count, one less after each update installed; saved by SaveData(), read back when
     * the game starts
     */
    public static int s_iconNum;
    private static final String[] AD_ORDER = {"A"};

    /**
     * The network after the one whose interstitial failed, or null.
     */
    public static String getFailAd(String failed) {
        // Stops one short of the end, since the last network has no successor. With the single
        // "A", and for null or an unknown code, this returns null.
        for (int i = 0; i < AD_ORDER.length - 1; i++) {
            if (AD_ORDER[i].equals(failed)) {
                return AD_ORDER[i + 1];
            }
        }
        return null;
    }

    /**
     * The network after the one whose video failed, or null.
     */
    public static String getVidioFailAd(String failed) {
        // Videos fall back along the same order as interstitials.
        return getFailAd(failed);
    }

    /**
     * Shows the interstitial of that network; null ends the order.
     */
    public static void AD_List(String ad) {
        if ("A".equals(ad)) {
            Ad4399Main.ChaPingShow();
        } else {
            Log.i(Ad4399Main.TAG, "no interstitial after the order");
        }
    }

    /**
     * Shows the video of that network for reward vidioId; null ends the order.
     */
    public static void vidio_List(String ad, int vidioId) {
        if ("A".equals(ad)) {
            SDKHelper.vivo_vidio_id = vidioId;
            Ad4399Main.showVidio();
        } else {
            Log.i(Ad4399Main.TAG, "no video after the order");
        }
    }

    /**
     * Shows an interstitial from the first network of the order.
     */
    public static void showInters() {
        AD_List(AD_ORDER[0]);
    }

    /**
     * Counts a show of that type ("chaping", "vidio").
     */
    public static void setShow(String type) {
        SharedPreferences data = data();
        // A type never counted reads as 0, so its first show stores 1.
        data.edit().putInt(type, data.getInt(type, 0) + 1).apply();
    }

    /**
     * How many videos were shown.
     */
    public static int getVidioNum() {
        return data().getInt("vidio", 0);
    }

    public static void SaveData() {
        data().edit().putInt("s_iconNum", s_iconNum).apply();
    }

    /**
     * Needs SDKHelper.instance, set in its onCreate; called earlier, this throws
     * NullPointerException.
     */
    static SharedPreferences data() {
        return SDKHelper.instance.getSharedPreferences("FileDown", Context.MODE_PRIVATE);
    }
}
