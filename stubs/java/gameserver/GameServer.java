/*
 * Stand-in for the game's server and the SLS endpoint: HTTPS on localhost:8443 (key: javax.net.ssl.keyStore). It serves the
 * init data, issues credentials to a signed netMonitorConf request, and takes reports whose token is the newest and fresh.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import brasaria.android.channels.aliyun.Brasaria_aliyun_Charging;

public class GameServer {
    private static final String PROJECT = "game-netmonitor";

    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    private final String signKey;
    private final long tokenLifetimeMillis;
    private HttpsServer server;
    private String token;
    private long issuedAt;

    public GameServer(String signKey, long tokenLifetimeMillis) {
        this.signKey = signKey;
        this.tokenLifetimeMillis = tokenLifetimeMillis;
    }

    public void start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("localhost", 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject reply = new JSONObject();
        int status = 200;
        try {
            if (path.equals("/uservice/sdk/init")) {
                reply = withData(initConf());
            } else if (path.equals("/uservice/sdk/netMonitorConf")) {
                JSONObject json = new JSONObject(URLDecoder.decode(exchange.getRequestURI().getRawQuery().replace("jsonStr=", ""), "UTF-8"));
                String sign = Brasaria_aliyun_Charging.md5(json.getString("pCode") + json.getString("timestamp") + signKey);
                reply = sign.equals(json.getString("sign")) ? withData(issue()) : reply.put("errorCode", 1001);
            } else if (path.equals("/sls/" + PROJECT) && isFresh(exchange.getRequestHeaders().getFirst("x-sls-security-token"))) {
                reports.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
            } else {
                status = 401;
            }
        } catch (Exception e) {
            status = 400;
        }
        byte[] bytes = reply.toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized boolean isFresh(String given) {
        return given != null && given.equals(token) && System.currentTimeMillis() - issuedAt < tokenLifetimeMillis;
    }

    /** The init data's aliConf; issues new credentials. */
    public JSONObject initConf() throws Exception {
        return issue().put("secret_key", UUID.randomUUID().toString()).put("endpoint", "https://localhost:8443/sls")
                .put("project_name", PROJECT).put("call_times_per_hour", "2");
    }

    private synchronized JSONObject issue() throws Exception {
        token = UUID.randomUUID().toString();
        issuedAt = System.currentTimeMillis();
        return new JSONObject().put("access_key_id", UUID.randomUUID().toString())
                .put("access_key_secret", UUID.randomUUID().toString()).put("access_security_token", token);
    }

    private static JSONObject withData(JSONObject aliConf) throws Exception {
        return new JSONObject().put("errorCode", 0).put("data", new JSONObject().put("aliConf", aliConf));
    }
}
