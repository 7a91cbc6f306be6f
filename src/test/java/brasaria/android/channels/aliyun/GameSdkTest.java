/*
 * Robolectric tests that drive the SDK end to end against a local GameServer. startGame resets the
 * channel's static limit state, runs Brasaria_Entry_Model.init and waits until charging is built.
 * The tests then send deep links, Channel_Spreads commands or direct probes, and check the
 * captured log lines and the reports the server collects. Much of the work runs on background
 * threads or is posted to the main looper, so waitFor polls its condition while idling that
 * looper. tearDown stops the server after each test.
 */
package brasaria.android.channels.aliyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import brasaria.android.channels.Brasaria_Base_Charging;
import brasaria.android.pay.Brasaria_Entry_Model;
import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GameSdkTest {
    /**
     * One dns target; the tests also splice it after other entries, as in the traceroute case
     * below.
     */
    private static final String DNS = "[{\"type\":\"dns\",\"domain\":\"localhost\"}]";
    /**
     * A new server for each test instance; refreshReplyWithoutDataChangesNothing replaces it with
     * one built on a different key.
     */
    private GameServer server = new GameServer("YOUR_SIGN_KEY", 60000);
    private Activity activity;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initWithAndWithoutNetInitData() throws Exception {
        // With no server running, the init request fails and exactly one line containing " is null
        // " is expected. Logs accumulate within a test, so the later count of one proves the text
        // was not logged by the first run.
        startGame(false);
        assertEquals(1, count(" is null "));

        startGame(true);
        assertEquals(1, count("初始化成功"));
    }

    @Test
    public void deepLinkInitialisesSlsAndDialogRunsTargets() throws Exception {
        Brasaria_Base_Charging charging = startGame(false);
        // The server starts only after init, so init ran with netInitData null and the
        // configuration arrives through the deep links below.
        server.start();
        JSONObject conf = server.initConf();

        // The first link carries Base64 JSON with conf but no monitor. The second has a remainder
        // that is not Base64 JSON. Neither is expected to open a dialog.
        charging.onNewIntent(deepLink(new JSONObject().put("conf", conf)));
        charging.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getPackageName() + "://x")));
        assertNull(ShadowDialog.getLatestDialog());

        // Adding a monitor array is expected to open the dialog. Its content view's first child is
        // the layout, whose children are the target text, Start and Close, in that order.
        charging.onNewIntent(deepLink(new JSONObject().put("conf", conf).put("monitor", new JSONArray("[{\"type\":\"tcpping\",\"domain\":\"localhost\",\"port\":8443}]"))));
        ViewGroup layout = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        TextView text = (TextView) layout.getChildAt(0);
        assertTrue(text.getText().toString().contains("tcpping"));
        layout.getChildAt(1).performClick();
        // Start runs the tcpping probe against local port 8443. The stub's result contains
        // "connected" once the socket opens, and the single report's ext is expected to mark a
        // dev_service check.
        waitFor(() -> text.getText().toString().contains("connected") && server.reports.size() == 1);
        assertEquals("{\"check_type\":\"dev_service\"}", server.reports.get(0).getString("ext"));
    }

    @Test
    public void gameAskedMonitorReportsExtAndKeepsItsRateLimits() throws Exception {
        Brasaria_Base_Charging charging = startGame(true);

        // The target array becomes [{"type":"traceroute"},{"type":"dns","domain":"localhost"}],
        // because DNS.substring(1) drops the opening bracket. The test expects one report, whose
        // ext adds role to check_type, and exactly one log line naming traceroute.
        charging.Channel_Spreads("Aliyun_NetMonitor", "[{\"type\":\"traceroute\"}," + DNS.substring(1), "{\"role\":\"hero\"}", "0");
        waitFor(() -> server.reports.size() == 1);
        assertEquals("{\"check_type\":\"game_service\",\"role\":\"hero\"}", server.reports.get(0).getString("ext"));
        assertEquals(1, count("traceroute"));

        // Calling again at once is expected to log no new start. Clearing isNetMonExecute before
        // each of two more calls allows only one more start, two in all, so a second limit applies
        // beyond that flag. A last argument of 0 opens no dialog.
        charging.Channel_Spreads("Aliyun_NetMonitor", DNS, "", "0");
        assertEquals(1, count("start netMonitor"));
        for (int call = 0; call < 2; call++) {
            Brasaria_aliyun_Charging.isNetMonExecute = false;
            charging.Channel_Spreads("Aliyun_NetMonitor", DNS, "", "0");
        }
        assertEquals(2, count("start netMonitor"));
        assertNull(ShadowDialog.getLatestDialog());

        Brasaria_aliyun_Charging.isNetMonExecute = false;
        // With both limits cleared, a last argument of "1" is expected to open the dialog as well.
        Brasaria_aliyun_Charging.netMinNum = 0;
        charging.Channel_Spreads("Aliyun_NetMonitor", DNS, "", "1");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refusedReportRefreshesCredentialsAndNextReportIsAccepted() throws Exception {
        reportAfterRefusal();
        // reports is expected to reach one entry, so a report was accepted after the refusal.
        waitFor(() -> server.reports.size() == 1);
    }

    @Test
    public void refreshReplyWithoutDataChangesNothing() throws Exception {
        // With a server built on another key, the test expects the counted log text twice and no
        // accepted report.
        server = new GameServer("another sign key", 60000);
        reportAfterRefusal();
        waitFor(() -> count("过期了") == 2);
        assertTrue(server.reports.isEmpty());
    }

    /** A newer token makes a report refused; after the channel's refresh, one more report goes out. */
    private void reportAfterRefusal() throws Exception {
        Brasaria_Base_Charging charging = startGame(true);
        // Calling initConf after init is what produces the newer token.
        server.initConf();
        charging.Channel_Spreads("Aliyun_NetMonitor", DNS, "", "0");
        // Waiting for this log line makes sure the channel's own monitor request has been answered
        // before the direct probe below.
        waitFor(() -> count("netMonitorUrl des response") == 1);
        Thread.sleep(200); // the reply is logged just before it is applied
        // The direct probe skips Channel_Spreads and its limits. In the SLSAndroid stub, a 401 or
        // 403 reply goes to the registered credentials callback.
        Brasaria_aliyun_AnalyticsLayout.BrasariaNetMonitor(new JSONArray(DNS));
    }

    private Brasaria_Base_Charging startGame(boolean serverUp) throws Exception {
        if (serverUp) {
            server.start();
        }
        // Resets statics that outlive a test: the channel's two limits and the shared charging
        // field. charging turning non-null then signals that init has finished.
        Brasaria_aliyun_Charging.isNetMonExecute = false;
        Brasaria_aliyun_Charging.netMinNum = 0;
        Brasaria_Entry_Model.getInstance().charging = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Brasaria_Entry_Model.getInstance().init(activity);
        waitFor(() -> Brasaria_Entry_Model.getInstance().charging != null);
        return Brasaria_Entry_Model.getInstance().charging;
    }

    private Intent deepLink(JSONObject config) {
        // The scheme is the package name and the rest is the config JSON in Base64. NO_WRAP keeps
        // line breaks out of the URI.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getPackageName() + "://" + Base64.encodeToString(config.toString().getBytes(), Base64.NO_WRAP)));
    }

    private static long count(String text) {
        // Counts log entries, not occurrences, so one message holding the text twice counts once;
        // entries accumulate for the whole test.
        return ShadowLog.getLogs().stream().filter(log -> log.msg.contains(text)).count();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 seconds. Each round idles the main looper so that
        // runOnUiThread and post work runs, and the final assert fails the test on timeout.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
