package talravo.smsPack;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.calvoria.ij.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's Activity and the start of the 4399 wrapper: it holds the 4399 ids that Ad4399Main
 * reads and the native dialog's layout, starts the SDK, and hands the video rewards to the game.
 */
public class SDKHelper extends Activity {
    public static SDKHelper instance;
    public static String SP_APP_ID = "1000";
    public static String SP_Vidio_ID = "1001";
    public static String SP_Inter_ID = "1002";
    public static String SP_Banner_ID = "1003";
    public static String[] SP_Native_ID = {"1004"};
    /** the reward the game asks for with its next video */
    public static int vivo_vidio_id;
    /** resource ids by ad type; row 3: the native dialog's layout and its container */
    public static int[][] res = new int[4][];
    /** the video rewards handed to the game, in order */
    public static List<Integer> rewards = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instance comes first because FileDown.data() on the next line reads it.
        instance = this;
        // The saved count is read back before the SDK starts; it is 0 when never saved.
        FileDown.s_iconNum = FileDown.data().getInt("s_iconNum", 0);
        // Row 3 is filled before initSDK starts the SDK.
        res[3] = new int[]{R.layout.ad4399_native_dialog, R.id.ad4399_native_container};
        Ad4399Main.initSDK();
    }

    /**
     * The video for reward id was watched: the game gets the reward.
     */
    public static void getVidioSuccess(int id) {
        rewards.add(id);
        Log.i(Ad4399Main.TAG, "video reward " + id);
        // Uses instance, so this needs onCreate to have run.
        Toast.makeText(instance, "reward " + id, Toast.LENGTH_SHORT).show();
    }
}
