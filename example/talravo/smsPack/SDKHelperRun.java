package talravo.smsPack;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the 4399 wrapper under Robolectric: SDKHelper is the game's Activity. The run makes the
 * game's calls to Ad4399Main, closes the ad screens as the player would, and prints what happens
 * with the wrapper's log lines.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKHelperRun {
    /**
     * How many of the wrapper's log lines are already printed; it carries over between print
     * calls, so each call shows only the new ones.
     */
    private int logsSeen;

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(SDKHelper.class).setup();
        idle();
        print("SDKHelper started");

        // The reward id the game sets; the printed rewards show whether it arrived after the
        // close.
        SDKHelper.vivo_vidio_id = 3;
        Ad4399Main.showVidio();
        idle();
        print("showVidio() for reward 3: " + screen());
        close(ShadowDialog.getLatestDialog());
        idle();
        print("the player closes it; rewards the game got: " + SDKHelper.rewards);

        Ad4399Main.ChaPingShow();
        idle();
        print("ChaPingShow(): " + screen());
        // The interstitial shows only after a delay, so this polls for up to 10 s of real time,
        // running the looper between sleeps.
        long end = System.currentTimeMillis() + 10000;
        while (!ShadowDialog.getLatestDialog().isShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        print("2.5 s later: " + screen());
        close(ShadowDialog.getLatestDialog());
        idle();
        print("the player closes it");

        // 0 and 1 choose the banner's edge; banner() reports which edge each one gave.
        Ad4399Main.BannerShow(0);
        idle();
        print("BannerShow(0): " + banner());
        Ad4399Main.setBannerVisable(false);
        idle();
        print("setBannerVisable(false): " + banner());
        Ad4399Main.BannerShow(1);
        idle();
        print("BannerShow(1): " + banner());

        Ad4399Main.onNativeAdShow();
        idle();
        print("onNativeAdShow(): " + screen());
        // The native ad is closed through its own dialog, not the latest one.
        close(Ad4399Main.dialog);
        idle();
        print("the player closes it: " + screen());

        // A native placement list holding only "none"; the printout shows how the wrapper answers
        // it.
        SDKHelper.SP_Native_ID = new String[]{"none"};
        Ad4399Main.onNativeAdShow();
        idle();
        print("onNativeAdShow() with the native placement \"none\": " + screen());
    }

    private static void idle() {
        // Runs only the tasks that are due now; the looper's clock does not move.
        shadowOf(getMainLooper()).idle();
    }

    private void print(String what) {
        System.out.println(what);
        // The log list keeps growing during the run, so printing resumes at logsSeen.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Ad4399Main.TAG);
        for (; logsSeen < logs.size(); logsSeen++) {
            System.out.println("    log: " + logs.get(logsSeen).msg);
        }
    }

    private static String screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "no ad screen";
        }
        ArrayList<View> views = new ArrayList<>();
        // An ad screen is recognised by a view with that text; only the first match is reported,
        // and it must be a TextView.
        dialog.getWindow().getDecorView().findViewsWithText(views, "4399", View.FIND_VIEWS_WITH_TEXT);
        return views.isEmpty() ? "an empty ad screen" : "screen shows \"" + ((TextView) views.get(0)).getText() + "\"";
    }

    private static String banner() {
        View banner = Ad4399Main.bannerView;
        // A banner that was never made, or was taken out of its parent, counts as no banner.
        if (banner == null || banner.getParent() == null) {
            return "no banner";
        }
        int gravity = ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity;
        // BOTTOM is tested as a mask, since the gravity may carry horizontal bits as well.
        return "\"" + ((TextView) banner).getText() + "\" at the " + ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM ? "bottom" : "top");
    }

    private static void close(Dialog dialog) {
        ArrayList<View> views = new ArrayList<>();
        // Clicks the first view whose text contains "Close", as a player would; with no such view
        // get(0) throws and the run stops.
        dialog.getWindow().getDecorView().findViewsWithText(views, "Close", View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }
}
