/*
 * Login screen that either moves straight to MainActivity, logs in again silently with saved
 * credentials, or waits for the user to submit an email, a password and the terms checkbox.
 * onCreate picks the path from PrefManager's logged-in flag and cookie expiry, and clears the shop
 * domain's web cookies when nobody is logged in. Each onCreate also asks BackendManager to refresh
 * the base path and only logs the outcome. The buttons lead to BackendManager.login, a direct
 * OkHttp POST to the forgot-password URL, the phone dialer, and the terms and registration
 * screens. Alerts go through BaseActivity's showAlertDialog.
 */
package hu.pelsavex.pelsavex.bl.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import hu.pelsavex.pelsavex.BuildConfig;
import hu.pelsavex.pelsavex.R;
import hu.pelsavex.pelsavex.bl.bl.BackendManager;
import hu.pelsavex.pelsavex.bl.bl.PrefManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LoginActivity extends BaseActivity {

    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private Button mLoginButton;
    private Button mCallButton;
    private LinearLayout mPasswordReminderLayout;
    private LinearLayout mRegistrationLayout;
    private CheckBox mTermsCheckBox;
    private TextView mTermsTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // CookieSyncManager must exist before the sync() calls in clearCookies and, on older API
        // levels, in BackendManager.login.
        CookieSyncManager.createInstance(LoginActivity.this);
        CookieManager.getInstance().setAcceptCookie(true);

        if (PrefManager.getInstance().getUserLoggedIn()) {
            if (PrefManager.getInstance().getIsCiSessionExpired()) {
                // Passes true for the terms flag, so only the saved email and password are checked
                // before the request.
                login(PrefManager.getInstance().getUsername(), PrefManager.getInstance().getPassword(), true);
            } else {
                // finish() keeps Back from returning here, but the rest of onCreate still runs.
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        } else {
            clearCookies("shop.example");
        }

        ImageView imageViewLogo = findViewById(R.id.imageView);
        imageViewLogo.setImageResource(R.drawable.logo_wide);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_login);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        initViews();
        initActions();
        // Only logged; a newly saved base path affects URLs built after it.
        BackendManager.getInstance().getBaseUrl(new BackendManager.BackendCallback() {
            @Override
            public void onSuccess(Boolean newUrlFound) {
                Log.d("", "GetBaseUrl onSuccess");
            }

            @Override
            public void onFailure(String reason) {
                Log.d("", "GetBaseUrl error:" + reason);
            }
        });
    }

    // Overwrites every cookie of the given domain with an empty value
    private void clearCookies(String domain) {
        CookieManager webMgr = CookieManager.getInstance();
        String cookies = webMgr.getCookie(domain);
        if (cookies != null && !cookies.isEmpty()) {
            // For a cookie string "a=1; b=2", the names "a" and "b" are each set again with an
            // empty value and a fixed Expires attribute.
            String[] cookieArray = cookies.split(";");
            for (int i = 0; i < cookieArray.length; i++) {
                String[] nameAndValue = cookieArray[i].split("=");
                webMgr.setCookie(domain, nameAndValue[0].trim() + "=; Expires=Wed, 31 Dec 2025 23:59:59 GMT");
            }
            // Writes the overwritten cookies to storage.
            CookieSyncManager.getInstance().sync();
        }
    }

    private void initViews() {
        mEmailEditText = findViewById(R.id.login_emailEt);
        // Prefilled from the last successful login; empty strings when none exists.
        mEmailEditText.setText(PrefManager.getInstance().getUsername());
        // Hides the soft keyboard when the field loses focus.
        mEmailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        mPasswordEditText = findViewById(R.id.login_passwordEt);
        mPasswordEditText.setText(PrefManager.getInstance().getPassword());
        mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        mLoginButton = findViewById(R.id.login_okBtn);
        mCallButton = findViewById(R.id.login_callBtn);
        mTermsCheckBox = findViewById(R.id.login_termsCb);
        mTermsTv = findViewById(R.id.login_termsTv);
        mPasswordReminderLayout = findViewById(R.id.login_pass_reminderLayout);
        mRegistrationLayout = findViewById(R.id.login_registrationLayout);
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void initActions() {
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String email = mEmailEditText.getText().toString();
                String pass = mPasswordEditText.getText().toString();
                boolean isTermsChecked = mTermsCheckBox.isChecked();
                // The raw inputs go to login(), which does all validation.
                login(email, pass, isTermsChecked);
            }
        });

        mCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // ACTION_DIAL only opens the dialer with the number filled in, and it is
                    // started whether or not the permission is granted.
                    if (ContextCompat.checkSelfPermission(LoginActivity.this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(LoginActivity.this, new String[]{android.Manifest.permission.CALL_PHONE}, 1234);
                    }

                    Intent callIntent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:" + BuildConfig.TEL_NUMBER));
                    startActivity(callIntent);

                } catch (Exception e) {
                    Log.d("", e.getLocalizedMessage());
                }
            }
        });

        mTermsTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this,
                        TermsActivity.class));
            }
        });

        mPasswordReminderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPasswordDialog();
            }
        });

        mRegistrationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegistrationActivity.class));
            }
        });

    }

    /**
     * Checks run in the order email, password, terms; the first failure marks that field with an
     * error and stops the request.
     */
    private void login(String email, String pass, boolean isTermsChecked) {
        if (email == null || email.isEmpty()) {
            mEmailEditText.setError(getString(R.string.error_required_email_filed));
            return;
        }
        if (pass == null || pass.isEmpty()) {
            mPasswordEditText.setError(getString(R.string.error_required_pass_filed));
            return;
        }
        if (!isTermsChecked) {
            mTermsCheckBox.setError(getString(R.string.error_required_terms_filed));
            return;
        }

        // onSuccess opens MainActivity and closes this screen; onFailure shows the reason in an
        // alert.
        BackendManager.getInstance().login(email, pass, new BackendManager.BackendCallback() {
            @Override
            public void onSuccess(Boolean newUrlFound) {
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public void onFailure(String reason) {
                showError(reason);
            }
        });
    }

    private void showError(String message) {
        showAlertDialog(getString(R.string.error_title), message);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 1234 matches the request code passed from the call button handler.
        if (requestCode != 1234) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Only one permission is requested, so the first result decides the message.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.call_permission_grandted_messsage, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.call_permission_denied_messsage, Toast.LENGTH_SHORT).show();
        }
    }

    public void showForgotPasswordDialog() {
        LayoutInflater li = LayoutInflater.from(LoginActivity.this);
        // Inflated with a null parent because the dialog supplies its own container.
        View dialogView = li.inflate(R.layout.dialog_forgot_password, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(dialogView);

        final EditText emailEditText = dialogView.findViewById(R.id.forgot_password_emailEt);
        alertDialog
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                String email = emailEditText.getText().toString();

                                // An empty email shows an error alert, and the dialog closes
                                // without sending anything.
                                if (email == null || email.isEmpty()) {
                                    showError(getString(R.string.error_required_email_filed));
                                } else {
                                    // Uses its own client rather than BackendManager's.
                                    OkHttpClient client = new OkHttpClient();
                                    client.followRedirects();
                                    FormBody formBody = new FormBody.Builder()
                                            .add("email", email)
                                            .build();
                                    Request request = new Request.Builder()
                                            .url(PrefManager.getInstance().getForgotPasswordUrl())
                                            .method("POST", formBody)
                                            .build();

                                    client.newCall(request).enqueue(new Callback() {
                                        @Override
                                        public void onFailure(final Call call, IOException e) {
                                            showError(e.getLocalizedMessage());
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            // Success only means an HTTP 2xx answer; the body is
                                            // not read, and the response is closed in both
                                            // branches.
                                            if (!response.isSuccessful()) {
                                                showError("Unexpected code " + response);
                                            } else {
                                                showAlertDialog(getString(R.string.login_pass_reminder_success), "");
                                            }
                                            response.close();
                                        }
                                    });
                                }

                            }
                        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.dismiss();
                    }
                });

        // setCancelable(false) means the dialog can only be closed with its buttons.
        alertDialog.create().show();
    }
}
