package talravo.smsPack;

import android.util.Log;

/**
 * The wrapper's native ad after the 4399 one failed: the next network of FileDown's order shows it;
 * none ends the order.
 */
public class JF_Ads {

    public static void showNative() {
        // While the order holds only "A", getFailAd("A") is null, so this logs and shows nothing.
        if ("A".equals(FileDown.getFailAd("A"))) {
            Ad4399Main.onNativeAdShow();
        } else {
            Log.i(Ad4399Main.TAG, "no native ad after the order");
        }
    }
}
