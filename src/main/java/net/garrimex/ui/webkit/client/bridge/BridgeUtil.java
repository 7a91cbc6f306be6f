/*
 * Builds the data handed to the FAQ web page. getFAQContentData assembles a "locale" block of
 * feedback and search strings and a "config" block of app, user and feature values.
 * saveToLocalStorage writes authentication, version and caller-supplied FAQ fields into the
 * WebView's localStorage under one key. Both methods read static fields and string resources and
 * keep no state of their own.
 */
package net.garrimex.ui.webkit.client.bridge;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.Iterator;

import net.garrimex.a.b;
import net.garrimex.a.c;
import net.garrimex.a.e;
import net.garrimex.core.net.json.JsonHelper;
import net.garrimex.data.logic.cs.TicketStatusTracker;
import net.garrimex.utils.ResResolver;

import org.json.JSONObject;

public class BridgeUtil {
    /**
     * Returns an object with "locale" and "config" keys. A null bundle omits faqEntrances
     * entirely; otherwise a missing faq_support_moment becomes an empty string.
     */
    public static JSONObject getFAQContentData(Bundle bundle) {
        JSONObject localJson = JsonHelper.getJsonObject();
        JsonHelper.put(localJson, "garrimex_positive_feedback", c.d.a);
        JsonHelper.put(localJson, "garrimex_negative_feedback", c.d.b);
        JsonHelper.put(localJson, "garrimex_contact_us", c.c_2.v);
        JsonHelper.put(localJson, "garrimex_search_placeholder", c.c_2.s);
        JsonHelper.put(localJson, "garrimex_yes", ResResolver.getString("garrimex_yes"));
        JsonHelper.put(localJson, "garrimex_no", ResResolver.getString("garrimex_no"));
        JsonHelper.put(localJson, "garrimex_faq_search_empty", ResResolver.getString("garrimex_faq_search_empty"));
        JsonHelper.put(localJson, "garrimex_faq_feedback_suggest", ResResolver.getString("garrimex_faq_feedback_suggest"));
        JsonHelper.put(localJson, "garrimex_faq_feedback", ResResolver.getString("garrimex_faq_feedback"));
        JsonHelper.put(localJson, "garrimex_enter_content", ResResolver.getString("garrimex_enter_content"));
        JsonHelper.put(localJson, "garrimex_related_articles", ResResolver.getString("garrimex_related_articles"));
        JsonHelper.put(localJson, "garrimex_helpful_article", ResResolver.getString("garrimex_helpful_article"));
        JsonHelper.put(localJson, "garrimex_more_help", ResResolver.getString("garrimex_more_help"));


        JSONObject configJson = JsonHelper.getJsonObject();
        JsonHelper.put(configJson, "appId", b.a);
        JsonHelper.put(configJson, "language", b.d);
        JsonHelper.put(configJson, "userId", e.a);
        JsonHelper.put(configJson, "username", e.c);
        JsonHelper.put(configJson, "enableFaqEvaluation", c.d.h);
        JsonHelper.put(configJson, "enableFaqSuggestion", c.d.j);
        if (bundle != null) {
            JsonHelper.put(configJson, "faqEntrances", bundle.getString("faq_support_moment", ""));
        }

        // True if either tracker flag is set, so the page can tell when a ticket needs attention.
        boolean isTicketUnresolvedStatus = TicketStatusTracker.hasUnreadMsg || TicketStatusTracker.isTicketActive;
        JsonHelper.put(configJson, "ticketActiveOrUnread", isTicketUnresolvedStatus);


        JSONObject rootJson = JsonHelper.getJsonObject();
        JsonHelper.put(rootJson, "locale", localJson);
        JsonHelper.put(rootJson, "config", configJson);

        return rootJson;
    }

    /**
     * Bearer authentication and the X-AV header are added only when e.b_2 is non-empty; otherwise
     * "authentication" holds an empty object. Every key of faqUrlInfo is copied in after the fixed
     * fields.
     */
    public static void saveToLocalStorage(WebView webView, JSONObject faqUrlInfo) {
        JSONObject authJson = JsonHelper.getJsonObject();
        if (!TextUtils.isEmpty(e.b_2)) {
            JsonHelper.put(authJson, "authentication", String.format("Bearer %s", e.b_2));
            JsonHelper.put(authJson, "X-AV", "1.0");
        }

        JSONObject localStorageJson = JsonHelper.getJsonObject();
        JsonHelper.put(localStorageJson, "authentication", authJson);
        JsonHelper.put(localStorageJson, "sdkVersion", "5.3.4");
        JsonHelper.put(localStorageJson, "noe", b.p);
        if (null != faqUrlInfo) {
            Iterator<String> iterator = faqUrlInfo.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JsonHelper.put(localStorageJson, key, faqUrlInfo.opt(key));
            }
        }

        // WebView.evaluateJavascript exists only from API 19 (KITKAT), so on older devices nothing
        // is written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final String localStorageKey = "GarriMexSDKStorage";
            // the stored value is quoted as a string literal so its content cannot break out of the script
            String setLocalStorageJavascript = "window.localStorage.setItem('" + localStorageKey + "',"
                    + JSONObject.quote(localStorageJson.toString()) + ");";
            webView.evaluateJavascript(setLocalStorageJavascript, null);
        }
    }
}
