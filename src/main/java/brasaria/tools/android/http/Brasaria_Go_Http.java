/*
 * Blocking HTTP helper, to be called off the UI thread. Get_HttpString builds a query from an
 * &-joined params string and sends the request with the given headers. It returns the body of the
 * first 200 reply, making retry + 1 attempts before it returns null. A negative retry makes no
 * attempt, and a null params throws inside the try, so every attempt fails.
 */
package brasaria.tools.android.http;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

import brasaria.tools.android.logs.Logs;

public class Brasaria_Go_Http {
    public Brasaria_Go_Http(Context context) {
    }

    public String Get_HttpString(String url, String params, boolean isPost, boolean isEncode, Map<String, String> headers, int retry) {
        for (int i = 0; i <= retry; i++) {
            try {
                StringBuilder query = new StringBuilder();
                // Empty pieces, such as those from an empty params or a trailing &, are dropped.
                // With isEncode, only the part after the first = is URL-encoded: "q=a b&x" becomes
                // "q=a+b&x", and a piece without = goes in unchanged.
                for (String pair : params.split("&")) {
                    int eq = pair.indexOf('=') + 1;
                    if (!pair.isEmpty()) {
                        query.append(query.length() == 0 ? "" : "&")
                                .append(isEncode && eq > 0 ? pair.substring(0, eq) + URLEncoder.encode(pair.substring(eq), "UTF-8") : pair);
                    }
                }
                HttpURLConnection conn = (HttpURLConnection) new URL(query.length() == 0 ? url : url + "?" + query).openConnection();
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
                // Only 200 counts as success; any other status, or any exception, moves straight
                // on to the next attempt with no delay.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    Scanner body = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
                    // The \A delimiter makes next() return the whole stream as one token. An empty
                    // body gives "", so a null result only means that no attempt succeeded.
                    return body.hasNext() ? body.next() : "";
                }
                Logs.e("Brasaria_Go_Http", url + " answered " + conn.getResponseCode());
            } catch (Exception e) {
                Logs.e("Brasaria_Go_Http", url + " failed: " + e);
            }
        }
        return null;
    }
}
