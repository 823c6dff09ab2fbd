/*
 * Robolectric tests drive the login screen against the local HTTP server that ShopTestSupport
 * starts for each test, with PrefManager and BackendManager singletons reset first. The link
 * service's answer arrives after setupActivity returns, so start() counts log messages beginning
 * with "GetBaseUrl" before launching. It then polls through waitFor until a new one appears,
 * idling the main looper on each pass so that posted work runs. Other helpers poll the same way
 * for a started intent, a shown dialog or a stored preference. Each test then checks the screen's
 * expected effects: prefilled fields, accepting or rejecting a base address, sign-in, session
 * cookies, calling and the password reminder.
 */
package hu.pelsavex.pelsavex.bl.ui;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import hu.pelsavex.pelsavex.BuildConfig;
import hu.pelsavex.pelsavex.R;
import hu.pelsavex.pelsavex.bl.bl.PrefManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ShopTestSupport {

    // Starts the login screen and waits for the link service's answer
    private LoginActivity start() throws Exception {
        // The count is taken before launch so that an answer logged by an earlier start in the
        // same test is not taken for this one. For example, the second start in
        // startStoresAShopAddressOnlyOnTheShopsHost begins with one answer logged and waits for
        // two.
        final int answers = linkAnswers().size();
        // setupActivity runs the lifecycle up to resume synchronously, but the link answer may not
        // be logged yet, hence the poll that follows.
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return linkAnswers().size() > answers;
            }
        });
        return activity;
    }

    /**
     * Messages come back in logging order, so the last element is the newest answer; both
     * successful answers and "GetBaseUrl error:..." entries match the prefix.
     */
    private static List<String> linkAnswers() {
        List<String> answers = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("GetBaseUrl")) {
                answers.add(item.msg);
            }
        }
        return answers;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The click happens after all three fields are set. signInErrorsKeepTheUserSignedOut reads
     * field errors right after this returns, without waiting, so those checks expect validation to
     * run synchronously in the click.
     */
    private static void fill(LoginActivity activity, String email, String pass, boolean terms) {
        ((EditText) activity.findViewById(R.id.login_emailEt)).setText(email);
        ((EditText) activity.findViewById(R.id.login_passwordEt)).setText(pass);
        ((CheckBox) activity.findViewById(R.id.login_termsCb)).setChecked(terms);
        activity.findViewById(R.id.login_okBtn).performClick();
    }

    private static void waitForMainActivity(final LoginActivity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peekNextStartedActivity leaves the intent queued, so a later
                // getNextStartedActivity still sees it. The condition also requires the login
                // screen to be finishing, not just to have launched MainActivity.
                Intent next = shadowOf(activity).peekNextStartedActivity();
                return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName())
                        && activity.isFinishing();
            }
        });
    }

    // The latest dialog's message, once a dialog with the given title shows
    private static String waitForDialog(final String title) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Matching the title matters because an earlier dialog, such as the password
                // reminder dialog, can still be the latest one. Without the check, the wait would
                // return that dialog's text instead of the awaited message.
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && title.equals(text(ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)));
            }
        });
        // The support AlertDialog puts its message in android.R.id.message and its title in
        // R.id.alertTitle.
        return text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message));
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void startShowsTitleLogoAndSavedCredentials() throws Exception {
        // Credentials are saved before launch, so the email and password fields are expected to be
        // prefilled from preferences.
        PrefManager.getInstance().setUserNameAndPassword(EMAIL, PASSWORD);
        LoginActivity activity = start();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(string(R.string.title_activity_login), toolbar.getTitle().toString());
        assertEquals(string(R.string.title_activity_login), activity.getSupportActionBar().getTitle().toString());
        ImageView logo = activity.findViewById(R.id.imageView);
        // getCreatedFromResId tells which drawable resource the image view's drawable was inflated
        // from.
        assertEquals(R.drawable.logo_wide, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(EMAIL, ((EditText) activity.findViewById(R.id.login_emailEt)).getText().toString());
        assertEquals(PASSWORD, ((EditText) activity.findViewById(R.id.login_passwordEt)).getText().toString());
    }

    @Test
    public void startStoresAShopAddressOnlyOnTheShopsHost() throws Exception {
        // The link service answers with this address, which the screen is expected to store as its
        // base URL.
        shop.setLink("https://vir.shop.example/uj");
        start();
        // The stored value is polled rather than read once, so the check holds whether the
        // preference is written before or after the answer is logged.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PrefManager.getInstance().getBaseUrl().equals("https://vir.shop.example/uj");
            }
        });

        // The stand-in's own address is on another host
        shop.setLink(null);
        start();
        List<String> answers = linkAnswers();
        assertEquals("GetBaseUrl error:Unexpected base URL " + shop.getBaseUrl(), answers.get(answers.size() - 1));
        // The login URL is the stored base URL plus "/hu/user/authenticate/". It stays built on
        // the address from the first start, since the rejected answer is not stored.
        assertEquals("https://vir.shop.example/uj/hu/user/authenticate/", PrefManager.getInstance().getLoginUrl());
    }

    @Test
    public void signInSavesTheSessionAndOpensMainActivity() throws Exception {
        LoginActivity activity = start();
        // A valid account with terms accepted makes the server answer with a Set-Cookie header
        // carrying a random hex ci_session value.
        fill(activity, EMAIL, PASSWORD, true);
        waitForMainActivity(activity);

        PrefManager prefs = PrefManager.getInstance();
        assertTrue(prefs.getUserLoggedIn());
        assertTrue(prefs.getCiSession().startsWith("ci_session="));
        assertFalse(prefs.getIsCiSessionExpired());
        assertEquals(EMAIL, prefs.getUsername());
        assertEquals(PASSWORD, prefs.getPassword());
        // The session is also expected in the web view cookie store under "shop.example", not only
        // in preferences.
        assertTrue(CookieManager.getInstance().getCookie("shop.example").contains("ci_session="));
    }

    @Test
    public void signInErrorsKeepTheUserSignedOut() throws Exception {
        LoginActivity activity = start();
        // Each call leaves exactly one requirement unmet: empty email, then empty password, then
        // terms unchecked. Each is expected to put its error on that field.
        fill(activity, "", PASSWORD, true);
        assertEquals(string(R.string.error_required_email_filed), ((EditText) activity.findViewById(R.id.login_emailEt)).getError());
        fill(activity, EMAIL, "", true);
        assertEquals(string(R.string.error_required_pass_filed), ((EditText) activity.findViewById(R.id.login_passwordEt)).getError());
        fill(activity, EMAIL, PASSWORD, false);
        assertEquals(string(R.string.error_required_terms_filed), ((CheckBox) activity.findViewById(R.id.login_termsCb)).getError());

        // The server answers a wrong password with error true and the message "Wrong password".
        // The dialog is expected to show that text under the error title.
        fill(activity, EMAIL, "rossz", true);
        assertEquals("Wrong password", waitForDialog(string(R.string.error_title)));
        assertFalse(PrefManager.getInstance().getUserLoggedIn());
        // getNextStartedActivity returns null, so the failed sign-in started no screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startKeepsOrRenewsTheSession() throws Exception {
        // Robolectric's cookie store ignores an expired cookie instead of removing the old one: record what is set
        final List<String> setCookies = new ArrayList<>();
        // The static store behind ShadowCookieManager is swapped by reflection for one that
        // records each setCookie call as "url value". It still passes each call on to the real
        // store.
        Field store = ShadowCookieManager.class.getDeclaredField("cookieManager");
        store.setAccessible(true);
        store.set(null, new RoboCookieManager() {
            @Override
            public void setCookie(String url, String value) {
                setCookies.add(url + " " + value);
                super.setCookie(url, value);
            }
        });
        // This seed is the first recorded call, so index 1 is the screen's first cookie write on
        // start, expected to clear ci_session with an expiry.
        CookieManager.getInstance().setCookie("shop.example", "ci_session=old");
        start();
        assertEquals("shop.example ci_session=; Expires=Wed, 31 Dec 2025 23:59:59 GMT", setCookies.get(1));

        PrefManager prefs = PrefManager.getInstance();
        prefs.setUserNameAndPassword(EMAIL, PASSWORD);
        prefs.setUserLoggedIn(true);
        // A logged-in user with a stored session expiry is expected to be sent straight on to
        // MainActivity, with the session afterwards not counted as expired.
        prefs.setCiSessionExpires("Thu, 01-Jan-2026 00:00:00");
        waitForMainActivity(start());
        assertFalse(prefs.getIsCiSessionExpired());

        // This third launch is checked without waiting. With the session from the previous start,
        // forwarding to MainActivity is expected during setup itself.
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callButtonAsksForThePermissionAndDials() throws Exception {
        LoginActivity activity = start();
        Application application = RuntimeEnvironment.getApplication();
        // With CALL_PHONE granted, the click is expected to request no permission and to start a
        // dial intent directly.
        shadowOf(application).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.login_callBtn).performClick();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertDial(shadowOf(activity).getNextStartedActivity());

        // With CALL_PHONE denied, the click is expected to request it with code 1234 and still
        // start a dial intent. The first intent was already taken off the queue above, so this
        // check sees only the second one.
        shadowOf(application).denyPermissions(Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.login_callBtn).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1234, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        assertDial(shadowOf(activity).getNextStartedActivity());
    }

    private static void assertDial(Intent intent) {
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:" + BuildConfig.TEL_NUMBER, intent.getDataString());
    }

    @Test
    public void permissionAnswerShowsAToast() throws Exception {
        LoginActivity activity = start();
        String[] permissions = {Manifest.permission.CALL_PHONE};
        // The callback is called directly with code 1234. Each result, granted then denied, is
        // expected to show its own toast text.
        activity.onRequestPermissionsResult(1234, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(string(R.string.call_permission_grandted_messsage), ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(1234, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(string(R.string.call_permission_denied_messsage), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The reminder dialog is expected to be shown synchronously by the click, since it is read as
     * the latest dialog at once.
     */
    private static AlertDialog openForgotPassword(LoginActivity activity, String email) {
        activity.findViewById(R.id.login_pass_reminderLayout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.forgot_password_emailEt)).setText(email);
        return dialog;
    }

    @Test
    public void forgotPasswordSendsTheReminder() throws Exception {
        LoginActivity activity = start();
        openForgotPassword(activity, "").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(string(R.string.error_required_email_filed), waitForDialog(string(R.string.error_title)));

        openForgotPassword(activity, EMAIL).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A known email gets 200 "OK" from the server, and a dialog titled with the success text
        // is expected.
        waitForDialog(string(R.string.login_pass_reminder_success));

        openForgotPassword(activity, "ismeretlen@shop.example").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An unknown email gets a 404 from the server, and the error message is expected to begin
        // with "Unexpected code".
        assertTrue(waitForDialog(string(R.string.error_title)).startsWith("Unexpected code"));

        AlertDialog dialog = openForgotPassword(activity, EMAIL);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the dismissal be processed before isShowing is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}
