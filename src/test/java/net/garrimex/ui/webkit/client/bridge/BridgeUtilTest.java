/*
 * Robolectric tests of BridgeUtil's two entry points. getFAQContentData is expected to combine
 * string resources, static app fields, the bundle's support moment and the ticket flag into locale
 * and config objects. saveToLocalStorage is expected to evaluate a single localStorage setItem
 * script, which saveAndReadBack checks and parses back into JSON.
 */
package net.garrimex.ui.webkit.client.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.WebView;

import net.garrimex.a.b;
import net.garrimex.a.e;
import net.garrimex.data.logic.cs.TicketStatusTracker;
import net.garrimex.utils.ResResolver;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BridgeUtilTest {
    @Test
    public void faqContentDataHoldsStringsHoldersBundleAndTicketState() throws Exception {
        ResResolver.setContext(RuntimeEnvironment.getApplication());
        b.a = "app-7";
        TicketStatusTracker.isTicketActive = true;
        Bundle bundle = new Bundle();
        bundle.putString("faq_support_moment", "shop");

        JSONObject data = BridgeUtil.getFAQContentData(bundle);

        // The locale value is expected to come from string resources, hence the
        // ResResolver.setContext call at the start.
        assertEquals("Need more help?", data.getJSONObject("locale").getString("garrimex_more_help"));
        JSONObject config = data.getJSONObject("config");
        assertEquals("app-7", config.getString("appId"));
        assertEquals("shop", config.getString("faqEntrances"));
        assertTrue(config.getBoolean("ticketActiveOrUnread"));

        TicketStatusTracker.isTicketActive = false;
        // With the flag cleared and no bundle, config must lack faqEntrances and carry a false
        // ticketActiveOrUnread; hasUnreadMsg is not set in these tests.
        config = BridgeUtil.getFAQContentData(null).getJSONObject("config");
        assertFalse(config.has("faqEntrances") || config.getBoolean("ticketActiveOrUnread"));
    }

    @Test
    public void localStorageGetsTokenOnlyWhenSetAndEveryUrlInfoKey() throws Exception {
        b.p = "noe-1";
        e.b_2 = "tok-9";

        // Checks that a URL containing single quotes comes back unchanged after passing through
        // the script.
        JSONObject stored = saveAndReadBack(new JSONObject().put("url", "https://localhost/faq?q='x'"));

        assertEquals("Bearer tok-9", stored.getJSONObject("authentication").getString("authentication"));
        assertEquals("5.3.4", stored.getString("sdkVersion"));
        assertEquals("noe-1", stored.getString("noe"));
        assertEquals("https://localhost/faq?q='x'", stored.getString("url"));

        // An empty token is expected to leave authentication as an empty object.
        e.b_2 = "";
        assertEquals(0, saveAndReadBack(null).getJSONObject("authentication").length());
    }

    private static JSONObject saveAndReadBack(JSONObject info) throws Exception {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        BridgeUtil.saveToLocalStorage(webView, info);
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // The script must be exactly this prefix, one JS string literal holding the JSON, and then
        // ");". JSONTokener reads the literal back as a Java String, which is then parsed as the
        // stored object.
        String prefix = "window.localStorage.setItem('GarriMexSDKStorage',";
        assertTrue(script, script.startsWith(prefix) && script.endsWith(");"));
        return new JSONObject((String) new JSONTokener(script.substring(prefix.length(), script.length() - 2)).nextValue());
    }
}
