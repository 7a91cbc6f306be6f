/*
 * Shared instance that starts the SDK. init first reads brasaria.cfg from assets into
 * LocalInitData. It then fetches the remote init reply on a background thread and keeps the
 * reply's data.aliConf object as NetInitData. Finally, on the UI thread, it creates the channel,
 * stores it in charging and calls Init. The static mActivity and the public fields are shared
 * state read elsewhere; Brasaria_Statics.getHeader reads localInitData, so the config must be
 * loaded before any header is built. Calling init again replaces all three fields.
 */
package brasaria.android.pay;

import android.app.Activity;

import java.io.InputStream;
import java.util.Properties;

import org.json.JSONObject;

import brasaria.android.channels.Brasaria_Base_Charging;
import brasaria.android.channels.aliyun.Brasaria_aliyun_Charging;
import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.logs.Logs;

public class Brasaria_Entry_Model {
    private static final String TAG = "Brasaria_Entry_Model";
    private static final Brasaria_Entry_Model instance = new Brasaria_Entry_Model();
    public static Activity mActivity;

    public LocalInitData localInitData;
    public NetInitData netInitData;
    public Brasaria_Base_Charging charging;

    public static Brasaria_Entry_Model getInstance() {
        return instance;
    }

    public void init(final Activity activity) {
        mActivity = activity;
        final Properties prop = new Properties();
        // If the file is missing or unreadable, init logs and returns at once. localInitData,
        // netInitData and charging then keep their earlier values, so a caller waiting for
        // charging to be set keeps waiting.
        try (InputStream in = activity.getAssets().open("brasaria.cfg")) {
            prop.load(in);
        } catch (Exception e) {
            Logs.e(TAG, "brasaria.cfg, e == " + e);
            return;
        }
        localInitData = new LocalInitData();
        localInitData.serviceId = prop.getProperty("serviceId");
        localInitData.channelId = prop.getProperty("channelId");
        localInitData.deviceGroupId = prop.getProperty("deviceGroupId");
        localInitData.localeId = prop.getProperty("localeId");
        // The request runs off the UI thread because Android refuses network calls on the main
        // thread by default. charging is assigned only after the request has finished or failed.
        new Thread(() -> {
            // A GET with an empty query and retry 1 makes at most two attempts. If both fail the
            // result is null, and the JSONObject constructor below then throws, which the catch
            // handles.
            String response = new Brasaria_Go_Http(activity).Get_HttpString(prop.getProperty("initUrl"), "", false, false, Brasaria_Statics.getHeader(), 1);
            try {
                netInitData = new NetInitData(new JSONObject(response).getJSONObject("data").getJSONObject("aliConf"));
            } catch (Exception e) { // no reply, or one without data.aliConf
                // netInitData is reset to null rather than kept from an earlier init, so the
                // channel created next sees no remote config.
                netInitData = null;
            }
            activity.runOnUiThread(() -> {
                charging = new Brasaria_aliyun_Charging();
                charging.Init();
            });
        }).start();
    }

    public static class LocalInitData {
        public String serviceId, channelId, deviceGroupId, localeId;
    }

    /**
     * Wraps the aliConf object. Each getter passes null as optString's fallback, so an absent key
     * gives null rather than an empty string.
     */
    public static class NetInitData {
        private final JSONObject aliConf;

        NetInitData(JSONObject aliConf) {
            this.aliConf = aliConf;
        }

        public String getSecret_Key() {
            return aliConf.optString("secret_key", null);
        }

        public String getEndPoint() {
            return aliConf.optString("endpoint", null);
        }

        public String getProject_Name() {
            return aliConf.optString("project_name", null);
        }

        public String getAccess_Key_Id() {
            return aliConf.optString("access_key_id", null);
        }

        public String getAccess_Security_Token() {
            return aliConf.optString("access_security_token", null);
        }

        public String getAccess_Key_Secret() {
            return aliConf.optString("access_key_secret", null);
        }

        public String getCall_Times_Per_Hour() {
            return aliConf.optString("call_times_per_hour", null);
        }
    }
}
