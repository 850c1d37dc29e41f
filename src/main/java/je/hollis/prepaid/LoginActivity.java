/*
 * Registers or signs in a mobile number through a PIN exchange, keeping its state in AppUtils
 * preferences. A stored hash keyed by the mobile number itself marks the user as signed in, and
 * both onResume and attemptLogin then go straight to BalanceActivity. Without a hash, attemptLogin
 * calls simCard/register while the password field is hidden, or simCard/confirm with the typed PIN
 * once it is shown. onTaskCompleted reveals the PIN field on a "pin" reply and stores the returned
 * hash on a "hash" reply. onResume first sends the user to KillSwitchActivity when
 * PrepaidApplication.isForeground is set, clearing that flag.
 */
package je.hollis.prepaid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import b3.JsonRequestTask;
import b3.ResponseListener;

import org.json.JSONObject;

public class LoginActivity extends Activity implements ResponseListener {
    String tag = "LoginActivity";
    /**
     * Assigned only in attemptLogin's last branch and reset to null by the task's own callbacks.
     */
    private LoginTask loginTask = null;
    private EditText mobileInput;
    private EditText passwordInput;
    JsonRequestTask request;

    private boolean isValidPassword(String password) {
        // Accepts 8 to 48 characters inclusive: 7 fails and 8 passes. A null argument throws
        // NullPointerException.
        return password.length() >= 8 && password.length() <= 48;
    }

    public void attemptLogin() {
        // Reset errors.
        passwordInput.setError(null);

        // Trims and strips every space, then swaps a leading 0 for 44. For example, " 0123 456"
        // becomes "0123456" and then "44123456".
        String mobile = mobileInput.getText().toString().trim().replaceAll(" ", "");
        if (mobile.startsWith("0")) {
            mobile = "44" + mobile.substring(1);
            mobileInput.setText(mobile);
        }
        // Saved before any request so that onTaskCompleted can read it back as the key for the
        // hash.
        AppUtils.setPreference(this, "mobile", mobile);
        String password = null;
        // A visible field means the PIN stage. Its text is saved as "password" so onResume can
        // refill it. A hidden field leaves password null.
        if (passwordInput.getVisibility() != View.GONE) {
            password = passwordInput.getText().toString();
            AppUtils.setPreference(this, "password", password);
        }
        // The hash is stored under the mobile number as its key.
        String hash = AppUtils.getPreference(this, mobile);
        if (hash == null) {
            // No PIN yet, so registration is requested and the server is expected to answer with
            // "pin".
            if (password == null) {
                passwordInput.setFocusableInTouchMode(true);
                passwordInput.requestFocus();
                request = new JsonRequestTask(this, "simCard/register?" + AppConfig.queryString(this));
                request.execute();
            } else {
                // The PIN is URL-encoded into the query string ahead of the common parameters.
                request = new JsonRequestTask(this, "simCard/confirm?pin=" + Uri.encode(password) + "&" +AppConfig.queryString(this));
                request.execute();
            }
            return;
        } else {
            Intent intent = new Intent(this, BalanceActivity.class);
            startActivity(intent);
            finish();
        }
        // finish() above makes this true, so the hash path stops here.
        if (isFinishing()) {
            return;
        }

        boolean cancel = false;
        View focusView = null;

        if (!isValidPassword(password)) {
            passwordInput.setError(getString(R.string.error_invalid_password));
            focusView = passwordInput;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            loginTask = new LoginTask(mobile, password);
            loginTask.execute((Void) null);
        }
    }

    @Override
    public void onTaskCompleted(String result) {
        JSONObject jObject = request.getResponse();
        // With no response, the alert distinguishes a missing network from an unavailable service.
        if(jObject == null) {
            boolean networkAvailable = AppUtils.isNetworkAvailable(this);
            String title = networkAvailable ? "No Service" : "No Network";
            String message = networkAvailable ? "The service is not currently available. Please try again later." :
                                                "There is no network available. Please check your Internet connection.";
            AppUtils.showAlert(this, title, message);
        } else {
            try {
                // Missing "title" or "message" throws; the exception is logged and the pin and
                // hash steps are skipped.
                AppUtils.showAlert(this, jObject.getString("title"), jObject.getString("message"));
                if (jObject.has("pin")) {
                    System.out.println("PIN sent, enabling input");

                    // An empty string rather than null keeps the field visible on the next
                    // onResume, which hides it only for null.
                    AppUtils.setPreference(this, "password", "");
                    passwordInput.setVisibility(View.VISIBLE);
                    passwordInput.requestFocus();

                }
                if (jObject.has("hash")) {
                    // Keyed by the saved mobile, which is the same key that onResume and
                    // attemptLogin look up.
                    AppUtils.setPreference(this, AppUtils.getPreference(this, "mobile"), jObject.getString("hash"));
                    Intent intent = new Intent(this, BalanceActivity.class);
                    startActivity(intent);
                    finish();
                }
            } catch (Exception e) {
                Log.w(tag, e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Button loginButton = findViewById(R.id.confirm_delete_account_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        PrepaidApplication app = (PrepaidApplication) getApplication();
        app.getAnalytics().logEvent("screen_view", MainActivity.screenParams(tag));

        // The flag is cleared before leaving, so when KillSwitchActivity returns here the normal
        // path runs.
        if (PrepaidApplication.isForeground == true) {
            PrepaidApplication.isForeground = false;
            Intent intent = new Intent(this, KillSwitchActivity.class);
            startActivity(intent);
        } else {
            Bundle b = getIntent().getExtras();
            // Any extras clear the hash for the saved mobile, forcing a fresh PIN exchange. The
            // alert appears only when "authfail" is present.
            if (b != null) {
                String msg = b.getString("authfail");
                if(msg != null) {
                    AppUtils.showAlert(this, "Authentication problem", msg);
                }
                AppUtils.setPreference(this, AppUtils.getPreference(this, "mobile"), null);
            }
            String mobile = AppUtils.getPreference(this, "mobile");
            String email = AppUtils.getPreference(this, "email");
            String password = AppUtils.getPreference(this, "password");
            String hash = AppUtils.getPreference(this, mobile);
            // A stored hash skips login. The views below are still set up, even though finish()
            // has been called.
            if (hash != null) {
                MainActivity.freshLogin = false;
                Intent intent = new Intent(this, BalanceActivity.class);
                startActivity(intent);
                finish();
            }
            mobileInput = findViewById(R.id.mobile);
            // Null becomes an empty string so that trim and length are safe.
            mobile = (mobile == null) ? "" : mobile;

            mobile = mobile.trim();
            Log.i(tag, "mobile=" + mobile);

            if (mobile.length() > 0) {
                mobileInput.setText(mobile);
            }
            passwordInput = findViewById(R.id.password);
            // A null password preference hides the field, which sends attemptLogin down the
            // register path.
            if(password == null) {
                passwordInput.setVisibility(View.GONE);
            }
            // These three service IDs are cleared on every normal resume.
            AppUtils.setPreference(this, "mobileServiceId", null);
            AppUtils.setPreference(this, "landlineServiceId", null);
            AppUtils.setPreference(this, "broadbandServiceId", null);

            if (password != null && password.length() > 0) {
                passwordInput.setText(password);
            }

            // A mobile longer than 10 characters plus a stored email moves focus to the PIN field.
            if (mobile.length() > 10 && email != null && email.length() > 0) {
                passwordInput.setFocusableInTouchMode(true);
                passwordInput.requestFocus();
            }
        }
    }

    /**
     * Runs after the last branch of attemptLogin. doInBackground sleeps 10 ms and returns false
     * only if interrupted. On success it opens BalanceActivity; on failure it shows an
     * incorrect-password error.
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {
        private final String mobile;
        private final String password;

        LoginTask(String mobile, String password) {
            this.mobile = mobile;
            this.password = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            loginTask = null;

            if (success) {
                Intent intent = new Intent(LoginActivity.this, BalanceActivity.class);
                startActivity(intent);
                finish();
            } else {
                passwordInput.setError(getString(R.string.error_incorrect_password));
                passwordInput.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            loginTask = null;
        }
    }
}
