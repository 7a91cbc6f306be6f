/*
 * Sets every static field the FAQ bridge reads before using it, then prints two results to stdout.
 * The first is the content data built from a bundle naming a support moment; the second is the
 * local-storage script saved for a JSON object. Robolectric runs the WebView, so the script is
 * only recorded, not executed in a page.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.WebView;

import net.garrimex.a.b;
import net.garrimex.a.c;
import net.garrimex.a.e;
import net.garrimex.ui.webkit.client.bridge.BridgeUtil;
import net.garrimex.utils.ResResolver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host's part: fills what the SDK's set-up would, then builds the FAQ page's data and storage script. */
@RunWith(RobolectricTestRunner.class)
public class FaqExample {
    @Test
    public void run() throws Exception {
        // BridgeUtilTest also sets this first, before it expects locale strings from string
        // resources.
        ResResolver.setContext(RuntimeEnvironment.getApplication());
        b.a = "demo-app";
        b.d = "en";
        b.p = "eu";
        c.d.a = "Thanks!";
        c.d.b = "Sorry it did not help.";
        c.d.h = c.d.j = true;
        c.c_2.v = "Contact us";
        c.c_2.s = "Search for help";
        e.a = "player-1001";
        e.c = "Player One";
        e.b_2 = "demo-token";
        Bundle bundle = new Bundle();
        bundle.putString("faq_support_moment", "payment");
        // Printed to stdout rather than the Android log, so it shows in the test run's console.
        System.out.println("FAQ content data: " + BridgeUtil.getFAQContentData(bundle).toString(2));

        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        BridgeUtil.saveToLocalStorage(webView, new JSONObject().put("faqUrl", "https://localhost/faq"));
        // Robolectric's WebView shadow keeps the last script passed for evaluation, which is how
        // the saved script is read back.
        System.out.println("Script evaluated on the WebView: " + shadowOf(webView).getLastEvaluatedJavascript());
    }
}
