/*
 * Shows the login layout with the stored mobile prefilled and handles a JsonRequestTask response
 * in the same way as LoginActivity. A null response gives a network or service alert. A "pin"
 * reply reveals the PIN field and stores an empty password. A "hash" reply stores the hash under
 * the saved mobile and opens BalanceActivity. Resuming with any extras clears that stored hash.
 */
package je.hollis.prepaid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import b3.JsonRequestTask;
import b3.ResponseListener;

import org.json.JSONObject;

public class LoginTestActivity extends Activity implements ResponseListener {
    String tag = "LoginTestActivity";
    private EditText mobileInput;
    private EditText passwordInput;
    JsonRequestTask request;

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
                // Missing "title" or "message" throws; the exception is caught and logged, and the
                // pin and hash steps are skipped.
                AppUtils.showAlert(this, jObject.getString("title"), jObject.getString("message"));
                if (jObject.has("pin")) {
                    System.out.println("PIN sent, enabling input");

                    // An empty string rather than null marks the PIN stage.
                    AppUtils.setPreference(this, "password", "");
                    passwordInput.setVisibility(View.VISIBLE);
                    passwordInput.requestFocus();

                }
                if (jObject.has("hash")) {
                    // The hash is keyed by the saved mobile number.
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
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        PrepaidApplication app = (PrepaidApplication) getApplication();
        app.getAnalytics().logEvent("screen_view", MainActivity.screenParams(tag));

        Bundle b = getIntent().getExtras();
        // Any extras clear the hash for the saved mobile. The alert appears only when "authfail"
        // is present.
        if (b != null) {
            String msg = b.getString("authfail");
            if(msg != null) {
                AppUtils.showAlert(this, "Authentication problem", msg);
            }
            AppUtils.setPreference(this, AppUtils.getPreference(this, "mobile"), null);
        }
        String mobile = AppUtils.getPreference(this, "mobile");
        mobileInput = findViewById(R.id.mobile);
        // Null becomes an empty string, and only a non-empty value is written into the field.
        mobile = (mobile == null) ? "" : mobile;

        mobile = mobile.trim();
        Log.i(tag, "mobile=" + mobile);

        if (mobile.length() > 0) {
            mobileInput.setText(mobile);
        }

    }
}
