/*
 * Runs network probes described by a JSON array of targets and shows or logs their results. In
 * each target object, type selects a ping, tcpping, http or dns probe from NetworkDiagnosis; any
 * other type, or an entry that is not an object, is logged and skipped. The dialog lists the
 * targets from Brasaria_aliyun_Charging.ConfigJsonData and appends each result when Start is
 * pressed. BrasariaNetMonitor runs the same targets with no UI and only logs the results.
 */
package brasaria.android.channels.aliyun;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aliyun.sls.android.network_diagnosis.NetworkDiagnosis;

import org.json.JSONArray;
import org.json.JSONObject;

import brasaria.tools.android.logs.Logs;

public class Brasaria_aliyun_AnalyticsLayout extends Dialog {
    private static final String TAG = "Brasaria_aliyun_AnalyticsLayout";

    public Brasaria_aliyun_AnalyticsLayout(Context context) {
        super(context);
        final JSONArray targets = Brasaria_aliyun_Charging.ConfigJsonData();
        final TextView text = new TextView(context);
        for (int i = 0; i < targets.length(); i++) {
            text.append(targets.opt(i) + "\n");
        }

        Button start = new Button(context);
        start.setText("Start");
        // Results go through text.post, which runs the append on the TextView's UI thread whatever
        // thread the callback comes from. Pressing Start again reruns every target and appends
        // another set of lines.
        start.setOnClickListener(v -> runTargets(targets, result -> text.post(() -> text.append(result + "\n"))));
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(v -> dismiss());

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        layout.addView(start);
        layout.addView(close);
        setContentView(layout);
    }

    public static void BrasariaNetMonitor(JSONArray targets) {
        runTargets(targets, result -> Logs.i(TAG, "result: " + result));
    }

    private static void runTargets(JSONArray targets, NetworkDiagnosis.Callback callback) {
        NetworkDiagnosis diagnosis = NetworkDiagnosis.getInstance();
        for (int i = 0; i < targets.length(); i++) {
            JSONObject target = targets.optJSONObject(i);
            // A null entry maps to the empty string and falls to default, so target is never
            // dereferenced while null. A tcpping target without a port gets optInt's 0.
            switch (target == null ? "" : target.optString("type")) {
                case "ping":
                    diagnosis.ping(target.optString("domain"), callback);
                    break;
                case "tcpping":
                    diagnosis.tcpPing(target.optString("domain"), target.optInt("port"), callback);
                    break;
                case "http":
                    diagnosis.httpPing(target.optString("url"), callback);
                    break;
                case "dns":
                    diagnosis.dns(target.optString("domain"), callback);
                    break;
                default:
                    Logs.e(TAG, "unknown monitor target, skipped: " + targets.opt(i));
            }
        }
    }
}
