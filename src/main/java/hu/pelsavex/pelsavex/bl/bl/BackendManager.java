/*
 * Sends the app's two backend requests over one shared OkHttp client: one fetches the current shop
 * base path and one posts login credentials. Both calls are asynchronous and report through
 * BackendCallback on OkHttp's background thread, not the caller's thread. Results are saved
 * through PrefManager: the base path that the URL getters build on, and after a login the session
 * cookie, the credentials and the logged-in flag. The login URL is read from the stored base path
 * when the request is built, so a saved base path only affects logins started after it.
 */
package hu.pelsavex.pelsavex.bl.bl;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import hu.pelsavex.pelsavex.BuildConfig;
import hu.pelsavex.pelsavex.R;
import hu.pelsavex.pelsavex.bl.PelsaVexApplication;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class BackendManager {

    /**
     * Created on the first getInstance call; every later call returns the same object.
     */
    private static BackendManager mInstance;

    /**
     * One client serves both requests.
     */
    private OkHttpClient mOkHttpClient;

    public static BackendManager getInstance() {
        if (mInstance == null) {
            mInstance = new BackendManager();
        }
        return mInstance;
    }

    /**
     * Protected so subclasses can construct it; callers are expected to use getInstance.
     */
    protected BackendManager() {
        mOkHttpClient = new OkHttpClient();
        mOkHttpClient.followRedirects();
    }

    // Fetches the current shop base path and stores it when it differs from the saved one
    // and stays on the shop's own scheme, host and port, as the answer comes over plain HTTP
    public void getBaseUrl(final BackendCallback backendCallback) {
        Request request = new Request.Builder()
                .url(BuildConfig.LINK_URL)
                .build();

        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                backendCallback.onFailure(e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-2xx answers are reported with the response's text form and nothing is saved.
                if (!response.isSuccessful()) {
                    backendCallback.onFailure("Unexpected code " + response);
                } else {
                    // With no body, neither callback method runs.
                    if (response != null && response.body() != null) {
                        String newPathBase = response.body().string();
                        HttpUrl newUrl = HttpUrl.parse(newPathBase);

                        if (newUrl == null || !newUrl.resolve("/").equals(HttpUrl.parse(BuildConfig.DEF_URL).resolve("/"))) {
                            backendCallback.onFailure("Unexpected base URL " + newPathBase);
                        } else if (!PrefManager.getInstance().getBaseUrl().endsWith(newPathBase)) {
                            backendCallback.onSuccess(true);
                            PrefManager.getInstance().setBaseUrl(newPathBase);
                        } else {
                            backendCallback.onSuccess(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts the credentials as a form together with a fixed mobilApp field.
     */
    public void login(final String email, final String pass, final BackendCallback backendCallback) {
        FormBody formBody = new FormBody.Builder()
                .add("mobilApp", "mobilApp")
                .add("username", email)
                .add("password", pass)
                .build();
        Request request = new Request.Builder()
                .url(PrefManager.getInstance().getLoginUrl())
                .method("POST", formBody)
                .build();

        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                backendCallback.onFailure(e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    backendCallback.onFailure("Unexpected code " + response);
                } else {
                    try {
                        // Any throwable here, such as a body that is not JSON, falls through to
                        // the catch and is reported as a wrong email or password.
                        JSONObject resultJson = new JSONObject(response.body().string());

                        // A true error flag logs the user out and forwards the server's msg; if
                        // msg is absent, null is passed to onFailure.
                        if (resultJson.opt("error") != null && resultJson.optBoolean("error")) {
                            PrefManager.getInstance().setUserLoggedIn(false);
                            backendCallback.onFailure((String) resultJson.opt("msg"));
                        } else if (resultJson.opt("msg") != null && resultJson.opt("msg").equals(PelsaVexApplication.getContext().getString(R.string.login_success_message))) {
                            // Keep the session cookie for the web views
                            for (String headerStr : response.headers("Set-Cookie")) {
                                // Only ci_session cookies are kept; if several arrive, each is
                                // saved in turn and the last one stays in PrefManager.
                                if (headerStr.contains("ci_session")) {
                                    PrefManager.getInstance().setCiSession(headerStr);
                                    CookieManager.getInstance().setCookie("shop.example", headerStr);
                                }
                            }
                            // flush() exists from API 22; older devices use CookieSyncManager,
                            // which needs its createInstance call (made in LoginActivity.onCreate)
                            // first.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                CookieManager.getInstance().flush();
                            } else {
                                CookieSyncManager.getInstance().sync();
                            }
                            // Saved so LoginActivity can repeat the login once the cookie has
                            // expired.
                            PrefManager.getInstance().setUserNameAndPassword(email, pass);
                            PrefManager.getInstance().setUserLoggedIn(true);
                            // The flag is meaningless for login and is always false here.
                            backendCallback.onSuccess(false);
                        } else {
                            // An answer with neither the error flag nor the success message is
                            // treated as an unknown error.
                            PrefManager.getInstance().setUserLoggedIn(false);
                            backendCallback.onFailure(PelsaVexApplication.getContext().getString(R.string.error_unknown));
                        }
                    } catch (Throwable e) {
                        PrefManager.getInstance().setUserLoggedIn(false);
                        backendCallback.onFailure(PelsaVexApplication.getContext().getString(R.string.error_wrong_email_or_pass));
                    }
                }
            }
        });
    }

    /**
     * newUrlFound carries meaning only for getBaseUrl, where it is true when a different base path
     * was saved.
     */
    public interface BackendCallback {
        void onSuccess(Boolean newUrlFound);

        void onFailure(String reason);
    }
}
