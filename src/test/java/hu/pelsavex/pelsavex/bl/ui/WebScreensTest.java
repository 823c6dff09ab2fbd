/*
 * Launches each web-backed screen and checks that its content is a WebView with JavaScript on, a
 * client set, and its page loaded. Each page address is the base URL that ShopTestSupport stores,
 * plus the screen's path.
 */
package hu.pelsavex.pelsavex.bl.ui;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest extends ShopTestSupport {

    @Test
    public void eachScreenLoadsItsShopPage() {
        assertPage(MainActivity.class, shop.getBaseUrl() + "/hu/order_form");
        assertPage(TermsActivity.class, shop.getBaseUrl() + "/hu/page/terms-and-conditions");
        assertPage(RegistrationActivity.class, shop.getBaseUrl() + "/hu/registration/");
    }

    private void assertPage(Class<? extends Activity> screen, String url) {
        Activity activity = Robolectric.setupActivity(screen);
        // BaseActivity sets the WebView as the whole content view, so it is the first child of
        // android.R.id.content.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getWebViewClient());
    }
}
