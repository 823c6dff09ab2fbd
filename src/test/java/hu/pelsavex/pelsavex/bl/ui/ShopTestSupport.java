package hu.pelsavex.pelsavex.bl.ui;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import hu.pelsavex.pelsavex.bl.bl.BackendManager;
import hu.pelsavex.pelsavex.bl.bl.PrefManager;
import shop.ShopServer;

import static org.junit.Assert.fail;

// Runs the stand-in shop for each test, with the JVM proxy pointing the link service at it
// and the shop address setting pointing the app at it
public abstract class ShopTestSupport {

    static final String EMAIL = "vevo@shop.example";
    static final String PASSWORD = "titok";

    ShopServer shop;

    @Before
    public void startShop() throws Exception {
        // The app's singletons would keep the previous test's preferences
        for (Class<?> type : new Class<?>[]{PrefManager.class, BackendManager.class}) {
            Field instance = type.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        shop = new ShopServer(0, EMAIL + ":" + PASSWORD);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(shop.getPort()));
        PrefManager.getInstance().setBaseUrl(shop.getBaseUrl());
    }

    @After
    public void stopShop() {
        shop.stop();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }
}
