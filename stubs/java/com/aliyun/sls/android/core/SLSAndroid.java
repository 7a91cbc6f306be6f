/* Stand-in for the Aliyun SLS Android SDK, which no registry reached here serves. */
package com.aliyun.sls.android.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.aliyun.sls.android.core.configuration.Credentials;
import com.aliyun.sls.android.core.configuration.UserInfo;
import com.aliyun.sls.android.core.sender.Sender;
import com.aliyun.sls.android.producer.LogProducerResult;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class SLSAndroid {
    public interface OptionConfiguration {
        void setup(Configuration configuration);
    }

    public static class Configuration {
        public boolean enableNetworkDiagnosis;
    }

    private static String utdid, endpoint, project, accessKeyId, securityToken;
    private static boolean networkDiagnosis;
    private static UserInfo userInfo = new UserInfo();
    private static Sender.Callback credentialsCallback;

    public static synchronized void setUtdid(Context context, String id) {
        utdid = id;
    }

    public static synchronized boolean initialize(Context context, Credentials credentials, OptionConfiguration option) {
        Configuration configuration = new Configuration();
        option.setup(configuration);
        networkDiagnosis = configuration.enableNetworkDiagnosis;
        Credentials.NetworkDiagnosisCredentials auth = credentials.getNetworkDiagnosisCredentials();
        endpoint = auth.endpoint;
        project = auth.project;
        accessKeyId = auth.accessKeyId;
        securityToken = auth.securityToken;
        return !TextUtils.isEmpty(endpoint) && !TextUtils.isEmpty(project);
    }

    public static synchronized void registerCredentialsCallback(Sender.Callback callback) {
        credentialsCallback = callback;
    }

    public static synchronized void setCredentials(Credentials credentials) {
        accessKeyId = credentials.accessKeyId;
        securityToken = credentials.securityToken;
    }

    public static synchronized void setUserInfo(UserInfo info) {
        userInfo = info;
    }

    public static synchronized void report(JSONObject result) {
        if (!networkDiagnosis || TextUtils.isEmpty(endpoint) || TextUtils.isEmpty(project)) {
            return;
        }
        String uri = endpoint + "/" + project;
        try {
            if (TextUtils.isEmpty(accessKeyId) || TextUtils.isEmpty(securityToken)) {
                credentialsCallback.onCall(uri, LogProducerResult.LOG_PRODUCER_PARAMETERS_INVALID);
                return;
            }
            // Each report goes out at once as one blocking HTTP POST that carries the key id and
            // token as plain headers and no request signature, unlike the real SDK, whose log
            // producer queues, batches, retries and signs its requests.
            HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("x-sls-access-key-id", accessKeyId);
            conn.setRequestProperty("x-sls-security-token", securityToken);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(new JSONObject().put("utdid", utdid).put("ext", new JSONObject(userInfo.ext)).put("result", result).toString().getBytes("UTF-8"));
            }
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                credentialsCallback.onCall(uri, LogProducerResult.LOG_PRODUCER_SEND_UNAUTHORIZED);
            }
        } catch (Exception e) {
            Log.e("SLSAndroid", uri + " failed: " + e);
        }
    }
}
