/* Stand-in for the Aliyun SLS Android SDK, which no registry reached here serves. */
package com.aliyun.sls.android.network_diagnosis;

import com.aliyun.sls.android.core.SLSAndroid;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class NetworkDiagnosis {
    private static final int TIMEOUT = 3000;
    private static final NetworkDiagnosis instance = new NetworkDiagnosis();

    public interface Callback {
        void onComplete(String result);
    }

    public static NetworkDiagnosis getInstance() {
        return instance;
    }

    public void ping(String domain, Callback callback) {
        probe("ping", domain, callback, () -> InetAddress.getByName(domain).isReachable(TIMEOUT) ? "reachable" : "unreachable");
    }

    public void tcpPing(String domain, int port, Callback callback) {
        probe("tcpping", domain + ":" + port, callback, () -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(domain, port), TIMEOUT);
            }
            return "connected";
        });
    }

    public void httpPing(String url, Callback callback) {
        probe("http", url, callback, () -> {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            return "status " + conn.getResponseCode();
        });
    }

    public void dns(String domain, Callback callback) {
        probe("dns", domain, callback, () -> Arrays.toString(InetAddress.getAllByName(domain)));
    }

    private void probe(String type, String target, Callback callback, Callable<String> work) {
        new Thread(() -> {
            long start = System.currentTimeMillis();
            String detail;
            try {
                detail = work.call();
            } catch (Exception e) {
                detail = "failed: " + e;
            }
            JSONObject result = new JSONObject(Map.of("type", type, "target", target, "detail", detail, "time_ms", System.currentTimeMillis() - start));
            SLSAndroid.report(result);
            callback.onComplete(result.toString());
        }).start();
    }
}
