/*
 * Wraps the app's default SharedPreferences in a lazily created single instance that holds the
 * shop base path, the saved credentials, the logged-in flag and the session cookie with its
 * expiry. The URL getters append fixed /hu paths to the stored base, which falls back to
 * BuildConfig.DEF_URL until setBaseUrl stores one. Every setter writes through one shared editor
 * and commits synchronously. setCiSession turns the cookie's expires attribute into epoch
 * milliseconds so that getIsCiSessionExpired can tell whether a saved login must be repeated.
 */
package hu.pelsavex.pelsavex.bl.bl;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import hu.pelsavex.pelsavex.BuildConfig;
import hu.pelsavex.pelsavex.bl.PelsaVexApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PrefManager {
    private static PrefManager mInstance;
    private SharedPreferences mSharedPreferences;
    /**
     * A single editor is reused by every setter, and each setter commits before it returns.
     */
    private SharedPreferences.Editor mEditor;

    private static final String BASE_URL = "BASE_URL";
    private static final String SESSION = "SESSION";
    private static final String USER_NAME = "USER_NAME";
    private static final String PASSWORD = "PASSWORD";
    private static final String USER_LOGGED_IN = "USER_LOGGED_IN";
    private static final String CI_SESSION = "CI_SESSION";
    private static final String CI_SESSION_EXPIRES = "CI_SESSION_EXPIRES";

    public static PrefManager getInstance() {
        if (mInstance == null) {
            mInstance = new PrefManager();
        }
        return mInstance;
    }

    /**
     * Needs PelsaVexApplication's context to be available at the first getInstance call.
     */
    protected PrefManager() {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(PelsaVexApplication.getContext());
        mEditor = mSharedPreferences.edit();
    }

    public boolean getUserLoggedIn() {
        return mSharedPreferences.getBoolean(USER_LOGGED_IN, false);
    }

    public void setUserLoggedIn(boolean loggedIn) {
        mEditor.putBoolean(USER_LOGGED_IN, loggedIn);
        mEditor.commit();
    }

    public void setBaseUrl(String url) {
        mEditor.putString(BASE_URL, url);
        mEditor.commit();
    }

    public String getBaseUrl() {
        return mSharedPreferences.getString(BASE_URL, BuildConfig.DEF_URL);
    }

    public String getLoginUrl() {
        return mSharedPreferences.getString(BASE_URL, BuildConfig.DEF_URL) + "/hu/user/authenticate/";
    }

    public String getWebShopUrl() {
        return mSharedPreferences.getString(BASE_URL, BuildConfig.DEF_URL) + "/hu/order_form";
    }

    public String getRegistrationUrl() {
        return mSharedPreferences.getString(BASE_URL, BuildConfig.DEF_URL) + "/hu/registration/";
    }

    public String getForgotPasswordUrl() {
        return mSharedPreferences.getString(BASE_URL, BuildConfig.DEF_URL) + "/hu/user/forgotpassword/";
    }

    public String getTermsUrl() {
        return mSharedPreferences.getString(BASE_URL, BuildConfig.DEF_URL) + "/hu/page/terms-and-conditions";
    }

    public void setUserNameAndPassword(String username, String pass) {
        mEditor.putString(USER_NAME, username);
        mEditor.putString(PASSWORD, pass);
        mEditor.commit();
    }

    public String getUsername() {
        return mSharedPreferences.getString(USER_NAME, "");
    }

    public String getPassword() {
        return mSharedPreferences.getString(PASSWORD, "");
    }

    public String getSession() {
        return mSharedPreferences.getString(SESSION, "");
    }

    public void setSession(String session) {
        mEditor.putString(SESSION, session);
        mEditor.commit();
    }

    public String getCiSession() {
        return mSharedPreferences.getString(CI_SESSION, "");
    }

    // Stores the cookie and remembers its expiry date, if it has one
    public void setCiSession(String ciSession) {
        // The header is split on ";" into attributes. From the first one containing "expires", the
        // text after its first "=" has " GMT" removed and goes to setCiSessionExpires. The match
        // is case-sensitive. If no attribute matches, the previously stored expiry stays.
        String [] cookieArray = ciSession.split(";");
        for (String item : cookieArray) {
            if (item.contains("expires")) {
                setCiSessionExpires(item.split("=")[1].replace(" GMT", ""));
                break;
            }
        }
        // The whole header, attributes included, is stored as given.
        mEditor.putString(CI_SESSION, ciSession);
        mEditor.commit();
    }

    public void setCiSessionExpires(String expires) {
        // Expects a form like "Wed, 09-Jun-2021 10:18:14" with English day and month names, read
        // as GMT.
        SimpleDateFormat dateformat = new SimpleDateFormat(
                "EEE, dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH);
        dateformat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date date = dateformat.parse(expires);
            mEditor.putLong(CI_SESSION_EXPIRES, date.getTime());
        }catch (ParseException e) {

            // An unparseable date stores 0, which getIsCiSessionExpired treats as expired.
            mEditor.putLong(CI_SESSION_EXPIRES, 0);
        }
        mEditor.commit();
    }

    public boolean getIsCiSessionExpired() {
        Long expires = mSharedPreferences.getLong(CI_SESSION_EXPIRES, 0);

        // 0 covers both a missing and an unparsed expiry, and either forces a fresh login.
        if (expires == null || expires.longValue() == 0) {
            return true;
        }
        return System.currentTimeMillis() > expires;
    }

}
