/*
 * Runs network-diagnosis monitoring through SLSAndroid for this channel, while the payment, login
 * and most lifecycle hooks it inherits are empty or return false, null or empty. Init and
 * ConfigInit build diagnosis credentials from netInitData and initialize the SDK, guarded by the
 * static isInit flag. launchFromScheme can instead take credentials and a monitor list from a
 * Base64 JSON deep link. Channel_Spreads throttles "Aliyun_NetMonitor" requests with two static
 * timers, stores the monitor array in mStatisticsData and starts the analytics layout. When the
 * SDK reports rejected credentials, a background thread fetches new keys from the server named in
 * brasaria.cfg and swaps them in.
 */
package brasaria.android.channels.aliyun;

import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import com.aliyun.sls.android.core.SLSAndroid;
import com.aliyun.sls.android.core.configuration.Credentials;
import com.aliyun.sls.android.core.configuration.UserInfo;
import com.aliyun.sls.android.core.sender.Sender;
import com.aliyun.sls.android.producer.LogProducerResult;

import java.io.BufferedInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.channels.Brasaria_Base_Charging;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.logs.Logs;
import brasaria.tools.android.phoneinfo.DK_GetPhoneInfo;

public class Brasaria_aliyun_Charging extends Brasaria_Base_Charging {

    /**
     * Suffix appended after pCode and timestamp before hashing in getSign.
     */
    private static String Brasaria_SignKey = "YOUR_SIGN_KEY";
    private static final String TAG = "Brasaria_aliyun_Charging";
    /**
     * Static, so it is shared by every instance; it is set only from initAliyun's return value.
     */
    private static boolean isInit = false;
    /**
     * Shared result of getNetMonitorConfUrl; overwritten only when initUrl passes
     * Brasaria_Statics.IsNull, and set to empty when reading the config fails.
     */
    private static String aliyun_userver;
    /**
     * Monitor definitions from the latest Channel_Spreads call or deep link, handed to other code
     * through ConfigJsonData.
     */
    private static JSONArray mStatisticsData;
    /**
     * mNetMonTimer enforces a one-minute cool-down between monitor runs; mNetMonCountTimer zeroes
     * netMinNum one hour after the first counted call of a window.
     */
    public static Timer mNetMonTimer, mNetMonCountTimer;
    public static boolean isNetMonExecute = false;
    /**
     * Calls counted in the current hourly window, incremented before being compared with the
     * hourly limit.
     */
    public static int netMinNum = 0;
    public static boolean isHours = false;

    @Override
    public void Init() {
        // Clearing the flag makes ConfigInit rebuild credentials and call initAliyun again, even
        // if an earlier Init succeeded.
        isInit = false;

        Logs.i(TAG, "Init");

        ConfigInit();
        // Covers the case where the app was opened through its own package-name scheme.
        launchFromScheme(Brasaria_Entry_Model.mActivity.getIntent());
    }

    /**
     * Copies the six netInitData values into the network-diagnosis credentials and initializes the
     * SDK. If netInitData or any value is null, it returns with isInit unchanged. Once isInit is
     * true, later calls such as the one from Channel_Spreads only log success.
     */
    private void ConfigInit() {
        if (!isInit) {
            Logs.i(TAG, "开始初始化 sts");
            Credentials credentials = new Credentials();

            Credentials.NetworkDiagnosisCredentials authInfo = credentials.getNetworkDiagnosisCredentials();
            if (Brasaria_Entry_Model.getInstance().netInitData == null) {
                Logs.i(TAG, "Secret_Key||getEndPoint||getProject_Name||getAccess_Key_Id||getAccess_Security_Token||getAccess_Key_Secret" + " is null ");
                return;
            }

            if (Brasaria_Entry_Model.getInstance().netInitData.getSecret_Key() != null
                    && Brasaria_Entry_Model.getInstance().netInitData.getEndPoint() != null
                    && Brasaria_Entry_Model.getInstance().netInitData.getProject_Name() != null
                    && Brasaria_Entry_Model.getInstance().netInitData.getAccess_Key_Id() != null
                    && Brasaria_Entry_Model.getInstance().netInitData.getAccess_Security_Token() != null
                    && Brasaria_Entry_Model.getInstance().netInitData.getAccess_Key_Secret() != null) {

                authInfo.secretKey = Brasaria_Entry_Model.getInstance().netInitData.getSecret_Key();
                authInfo.endpoint = Brasaria_Entry_Model.getInstance().netInitData.getEndPoint();
                authInfo.project = Brasaria_Entry_Model.getInstance().netInitData.getProject_Name();
                authInfo.accessKeyId = Brasaria_Entry_Model.getInstance().netInitData.getAccess_Key_Id();
                authInfo.securityToken = Brasaria_Entry_Model.getInstance().netInitData.getAccess_Security_Token();
                authInfo.accessKeySecret = Brasaria_Entry_Model.getInstance().netInitData.getAccess_Key_Secret();

                isInit = initAliyun(credentials);
            } else {
                Logs.i(TAG, "Secret_Key||getEndPoint||getProject_Name||getAccess_Key_Id||getAccess_Security_Token||getAccess_Key_Secret" + " is null ");
                return;
            }
        }

        if (isInit)
            Logs.i(TAG, "初始化成功");
    }

    /**
     * Sets the device UDID as the SDK utdid before initialize and enables network diagnosis
     * through the configuration lambda. It registers a callback that calls requestSDKMonitorConf
     * on unauthorized or invalid-parameter send results, and returns initialize's result, which
     * becomes isInit.
     */
    private boolean initAliyun(Credentials credentials) {
        SLSAndroid.setUtdid(Brasaria_Entry_Model.mActivity, DK_GetPhoneInfo.getInstance(Brasaria_Entry_Model.mActivity).getDeviceUdid());
        Log.i(TAG, "getDeviceUdid:" + DK_GetPhoneInfo.getInstance(Brasaria_Entry_Model.mActivity).getDeviceUdid());
        Logs.i(TAG, "initAliyun");
        boolean isSuccess = SLSAndroid.initialize(Brasaria_Entry_Model.mActivity, credentials,
                configuration -> configuration.enableNetworkDiagnosis = true);

        SLSAndroid.registerCredentialsCallback(new Sender.Callback() {
            @Override
            public void onCall(String uri, LogProducerResult result) {
                // credentials rejected or invalid: fetch new ones
                if (LogProducerResult.LOG_PRODUCER_SEND_UNAUTHORIZED == result ||
                        LogProducerResult.LOG_PRODUCER_PARAMETERS_INVALID == result) {
                    Logs.i(TAG, "过期了。。。");
                    requestSDKMonitorConf();
                }
            }
        });
        return isSuccess;
    }

    /**
     * Keeps only the host of initUrl from assets/brasaria.cfg: for an initUrl with host h and path
     * /x/y, the scheme is stripped, split on "/" yields h, and the result is https, host h, path
     * /uservice/sdk/netMonitorConf. An http initUrl therefore also becomes https.
     */
    private String getNetMonitorConfUrl() {
        String url = "";
        Properties propFile = new Properties();
        try (BufferedInputStream in = new BufferedInputStream(Brasaria_Entry_Model.mActivity.getAssets().open("brasaria.cfg"))) {
            propFile.load(in);
            url = getPropertyString(propFile, "initUrl");
            if (!Brasaria_Statics.IsNull(url)) {
                aliyun_userver = "https://" + url.replace("https://", "")
                        .replace("http://", "").split("/")[0] + "/uservice/sdk/netMonitorConf";
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logs.e("info", "parseLocalData, e == " + e);
            // An empty result makes requestSDKMonitorConf skip the request.
            aliyun_userver = "";
        }
        return aliyun_userver;
    }

    /**
     * Properties.load reads the stream as ISO-8859-1, so re-encoding the raw chars to those bytes
     * and decoding them as UTF-8 recovers non-Latin text. A missing key makes getBytes throw; the
     * exception is printed and null is returned.
     */
    private static String getPropertyString(Properties prop, String key) {
        String result = prop.getProperty(key);
        try {
            result = new String(result.getBytes("ISO-8859-1"), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Joins the four localInitData ids with no separator; the same value is sent as pCode and
     * hashed in getSign.
     */
    public String getPCode() {
        return Brasaria_Entry_Model.getInstance().localInitData.serviceId + Brasaria_Entry_Model.getInstance().localInitData.channelId + Brasaria_Entry_Model.getInstance().localInitData.deviceGroupId + Brasaria_Entry_Model.getInstance().localInitData.localeId;
    }

    public String getTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Must be given the same timestamp string that is sent in the request, as
     * requestSDKMonitorConf does.
     */
    public String getSign(String timestamp) {
        return md5(getPCode() + timestamp + Brasaria_SignKey);
    }

    /**
     * Returns 32 lowercase hex characters from the 16-byte digest; both checked exceptions are
     * wrapped as RuntimeException.
     */
    public static String md5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Integer.toHexString drops leading zeros, so bytes below 0x10 are padded: 0x0a
            // becomes "0a", not "a".
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * On its own thread, sends pCode, timestamp and sign as jsonStr to the netMonitorConf URL and
     * passes a response containing both "data" and "errorCode" to updateCred. Nothing happens if
     * the URL is empty or the response is null.
     */
    private void requestSDKMonitorConf() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = getNetMonitorConfUrl();
                if (!url.equals("")) {
                    Logs.i(TAG, "aliyun netMonitorConf, url == " + url);

                    JSONObject json = new JSONObject();
                    // Taken once so the sent value and the signed value are identical.
                    String timestamp = getTimestamp();
                    try {
                        json.put("pCode", getPCode());
                        json.put("timestamp", timestamp);
                        json.put("sign", getSign(timestamp));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Brasaria_Go_Http httpCap = new Brasaria_Go_Http(Brasaria_Entry_Model.mActivity);
                    String response = httpCap.Get_HttpString(url, "jsonStr=" + json, false, true, Brasaria_Statics.getHeader(), 0);
                    if (response != null) {
                        Logs.i(TAG, "netMonitorUrl des response == " + response);
                        // A cheap substring check before parsing; updateCred still parses the JSON
                        // itself and tolerates a missing data or aliConf.
                        if (response.contains("data") && response.contains("errorCode")) {
                            updateCred(response);
                        } else {
                            return;
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Expects data.aliConf with access_key_id, access_key_secret and access_security_token. These
     * go onto the top-level credentials, not the network-diagnosis ones, and replace the SDK
     * credentials. A missing key throws JSONException before setCredentials, so the SDK keeps its
     * previous credentials.
     */
    private void updateCred(String mData) {
        try {
            JSONObject json = new JSONObject(mData);
            if (json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                if (data.has("aliConf")) {

                    Credentials credentials = new Credentials();
                    JSONObject aliConf = data.getJSONObject("aliConf");

                    credentials.accessKeyId = aliConf.getString("access_key_id");
                    credentials.accessKeySecret = aliConf.getString("access_key_secret");
                    credentials.securityToken = aliConf.getString("access_security_token");
                    SLSAndroid.setCredentials(credentials);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void Goto_UserCenter() {

    }

    @Override
    public boolean Login() {
        return false;
    }

    @Override
    public void SwitchAccount() {

    }

    @Override
    public void logout() {

    }

    @Override
    public boolean Pay() {
        return false;
    }

    @Override
    public void CloseFloatFrame() {

    }

    @Override
    public void ShowFloatFrame() {

    }

    @Override
    public String GetEnableInterface() {
        return null;
    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {

    }

    /**
     * Acts only for strings[0] "Aliyun_NetMonitor" and a non-zero Call_Times_Per_Hour, and every
     * path returns empty. strings[1] is the monitor JSON array, strings[2] is extra user-info JSON
     * or empty, and strings[3] "1" shows the analytics layout instead of running the monitor
     * directly.
     */
    @Override
    public String Channel_Spreads(String... strings) {
        Logs.i(TAG, "Channel_Spreads: start");
        if (Brasaria_Entry_Model.getInstance().netInitData == null) {
            return "";
        }
        String timesPerHour = Brasaria_Entry_Model.getInstance().netInitData.getCall_Times_Per_Hour();

        int times;

        if (!Brasaria_Statics.IsNull(timesPerHour) && !timesPerHour.equals("0")) {
            times = Integer.parseInt(timesPerHour);
            if (strings[0].equals("Aliyun_NetMonitor")) {
                // The flag is set here and cleared by mNetMonTimer a minute later, so a second
                // call within that minute returns at once and is not counted.
                if (isNetMonExecute) {
                    return "";
                } else {
                    isNetMonExecute = true;
                }

                if (mNetMonTimer == null) {
                    mNetMonTimer = new Timer();
                    mNetMonTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mNetMonTimer.cancel();
                            mNetMonTimer = null;
                            isNetMonExecute = false;
                        }
                    }, DateUtils.MINUTE_IN_MILLIS);
                }

                Logs.i(TAG, "netMinNum:" + netMinNum);

                // The count rises even past the limit. With times 3, calls 1 to 3 proceed and the
                // fourth returns, until mNetMonCountTimer, started on the first call of the
                // window, zeroes the count an hour later.
                if (++netMinNum > times) {
                    Logs.i(TAG, "netMinNum > times_hours");
                    return "";
                } else {
                    if (mNetMonCountTimer == null) {
                        Logs.i(TAG, "mNetMonCountTimer");

                        mNetMonCountTimer = new Timer();
                        mNetMonCountTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                netMinNum = 0;
                                mNetMonCountTimer.cancel();
                                mNetMonCountTimer = null;
                            }
                        }, DateUtils.HOUR_IN_MILLIS);
                    }
                }

                Logs.i(TAG, "start netMonitor");
                try {
                    mStatisticsData = new JSONArray(strings[1]);
                    if (mStatisticsData != null) {
                        // Retries initialization here in case netInitData arrived after Init; once
                        // isInit is true this only logs.
                        ConfigInit();
                        extParams(strings[2]);

                        if (strings[3].equals("1")) {
                            new Brasaria_aliyun_AnalyticsLayout(Brasaria_Entry_Model.mActivity).show();
                        } else {
                            Brasaria_aliyun_AnalyticsLayout.BrasariaNetMonitor(mStatisticsData);
                        }
                    }
                } catch (JSONException e) {
                    Logs.i(TAG, "e:" + e.toString());
                }
            }
        }

        return "";
    }

    /**
     * Always tags user info with check_type game_service, then adds every value of the key_value
     * JSON object as an extra field; an empty string adds nothing more. Invalid JSON throws before
     * setUserInfo, so the SDK user info is left unchanged.
     */
    private void extParams(String key_value) {
        Logs.i(TAG, "extParams :" + key_value);
        try {
            UserInfo userInfo = new UserInfo();
            userInfo.addExt("check_type", "game_service");
            if (!key_value.equals("")) {
                JSONObject jsonObject = new JSONObject(key_value);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    userInfo.addExt(key, jsonObject.getString(key));
                }
            }
            SLSAndroid.setUserInfo(userInfo);
        } catch (JSONException e) {
            Logs.i(TAG, "Log e :" + e.toString());
        }
    }

    @Override
    public boolean Analysis_ChargrInfo(JSONObject result) {
        return false;
    }

    @Override
    public void Destroyed() {

    }

    /**
     * Null until Channel_Spreads or a deep link has stored a monitor list.
     */
    public static JSONArray ConfigJsonData() {
        return mStatisticsData;
    }

    private void launchFromScheme(Intent intent) {
        String schemeString = intent.getScheme();
        String packageName = Brasaria_Entry_Model.mActivity.getPackageName();
        Logs.i(TAG, "schemeString:" + schemeString);
        // getData is checked first because getScheme is null for intents without data, and &&
        // stops before equals is reached.
        if (intent.getData() != null && schemeString.equals(packageName)) {
            String configStr = intent.getDataString().replace(packageName + "://", "");
            // android.util.Base64 exists only from API 8 (FROYO).
            if (!configStr.equals("") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                try {
                    String config = new String(Base64.decode(configStr.getBytes(), Base64.NO_WRAP));
                    Logs.i(TAG, "config:" + config);
                    JSONObject configJson = new JSONObject(config);
                    if (configJson.has("conf") && configJson.has("monitor")) {
                        mStatisticsData = configJson.getJSONArray("monitor");
                        if (mStatisticsData != null) {
                            launchFromSchemeConfInit(configJson.getString("conf"));

                            UserInfo userInfo = new UserInfo();
                            userInfo.addExt("check_type", "dev_service");
                            SLSAndroid.setUserInfo(userInfo);

                            new Brasaria_aliyun_AnalyticsLayout(Brasaria_Entry_Model.mActivity).show();
                        }
                    }
                } catch (JSONException | IllegalArgumentException e) {
                    Logs.e("msg", " Brasaria_AliyunAnalyticsInfoLog configStr Exception e = " + e.toString());
                }
            }
        }
    }

    /**
     * Uses the same credential mapping as ConfigInit, but from deep-link keys, and needs all six
     * of them. It does not reset isInit, so if the SDK was already initialized from netInitData,
     * these credentials are not applied.
     */
    private void launchFromSchemeConfInit(String configStr) {
        Logs.i(TAG, "开始初始化 launchFromSchemeConfInit sts");
        try {
            // conf is read as a string and parsed again as its own JSON object.
            JSONObject conf = new JSONObject(configStr);
            Credentials credentials = new Credentials();
            Credentials.NetworkDiagnosisCredentials authInfo = credentials.getNetworkDiagnosisCredentials();
            if (!(conf.has("access_key_id") && conf.has("access_key_secret") && conf.has("access_security_token") && conf.has("endpoint") && conf.has("project_name") && conf.has("secret_key"))) {
                return;
            }
            authInfo.secretKey = conf.getString("secret_key");
            authInfo.endpoint = conf.getString("endpoint");
            authInfo.project = conf.getString("project_name");
            authInfo.accessKeyId = conf.getString("access_key_id");
            authInfo.securityToken = conf.getString("access_security_token");
            authInfo.accessKeySecret = conf.getString("access_key_secret");

            if (!isInit) {
                isInit = initAliyun(credentials);
            }

            if (isInit)
                Logs.i(TAG, "初始化成功");
        } catch (JSONException e) {
            Logs.i(TAG, "初始化json解析失败:" + e.toString());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Logs.i(TAG, "onNewIntent");
        // Lets a deep link delivered to an already running activity set up monitoring the same way
        // as at startup.
        launchFromScheme(intent);
    }
}
