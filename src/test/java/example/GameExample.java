/*
 * Runs the whole flow and prints it to the console. GameActivity starts the SDK in onCreate and
 * forwards new intents to the channel. The test then asks for a monitor over all four target types
 * and, once the printed line says the token has expired, runs two direct probes. It ends by
 * opening the monitor dialog through a deep link and pressing Start. The fixed pauses idle the
 * main looper, so background replies and posted UI work run before each print.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import brasaria.android.channels.aliyun.Brasaria_aliyun_AnalyticsLayout;
import brasaria.android.pay.Brasaria_Entry_Model;
import gameserver.GameServer;

/** The host's part: a small game that starts the SDK and uses its channel; logs go to the console. */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * onNewIntent reads charging, which is set only after init's background request ends; an
     * intent arriving earlier would throw NullPointerException.
     */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Brasaria_Entry_Model.getInstance().init(this);
        }

        @Override
        protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            Brasaria_Entry_Model.getInstance().charging.onNewIntent(intent);
        }
    }

    @Test
    public void run() throws Exception {
        GameServer server = new GameServer("YOUR_SIGN_KEY", 6000);
        server.start();
        // Sends Robolectric's captured Log output to stdout, so the SDK's logs appear among the
        // printed lines.
        ShadowLog.stream = System.out;
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // Gives init's request time to finish and its runOnUiThread work time to run, since
        // charging is read right after.
        pause(1000);
        String targets = "[{\"type\":\"ping\",\"domain\":\"localhost\"},{\"type\":\"tcpping\",\"domain\":\"localhost\",\"port\":8443},"
                + "{\"type\":\"http\",\"url\":\"https://localhost:8443/\"},{\"type\":\"dns\",\"domain\":\"localhost\"}]";
        // The ext {"server":"s1"} and a last argument of "0", which GameSdkTest expects to open no
        // dialog.
        Brasaria_Entry_Model.getInstance().charging.Channel_Spreads("Aliyun_NetMonitor", targets, "{\"server\":\"s1\"}", "0");
        pause(7000);
        System.out.println("=== taken: " + server.reports + "\n=== the token has expired; two more reports:");
        for (int i = 0; i < 2; i++) {
            // Direct probes outside Channel_Spreads' limits, each followed by a pause and the
            // server's report count.
            Brasaria_aliyun_AnalyticsLayout.BrasariaNetMonitor(new JSONArray("[{\"type\":\"dns\",\"domain\":\"localhost\"}]"));
            pause(1500);
            System.out.println("=== taken: " + server.reports.size());
        }

        // The link carries a fresh conf and the same targets. newIntent on the controller delivers
        // it to GameActivity.onNewIntent, and the dialog layout's children are the text, Start and
        // Close.
        String link = "{\"conf\":" + server.initConf() + ",\"monitor\":" + targets + "}";
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(game.get().getPackageName() + "://" + Base64.encodeToString(link.getBytes(), Base64.NO_WRAP))));
        ViewGroup layout = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(1).performClick();
        pause(4000);
        System.out.println("=== the dialog after Start:\n" + ((TextView) layout.getChildAt(0)).getText());
        server.stop();
    }

    private static void pause(long millis) throws InterruptedException {
        // Idles the main looper every 50 ms until the wall-clock time has passed; Thread.sleep
        // alone would leave posted UI work waiting.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
