/*
 * Shows the account's balance text. Each time the screen resumes, it logs a screen view, shows the
 * shared progress view and sends a balance request carrying the stored credentials. When that
 * request reports back, it hides the progress view and either shows and saves the server's
 * coretext, or alerts.
 */
package je.hollis.prepaid;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import b3.JsonRequestTask;
import b3.ResponseListener;

import org.json.JSONObject;

public class BalanceActivity extends MainActivity implements ResponseListener {
    String logTag = "BalanceActivity";
    JsonRequestTask balanceRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_balance, contentFrame);
    }

    @Override
    protected void onResume() {
        super.onResume();
        analytics.logEvent("screen_view", MainActivity.screenParams(logTag));
        setTitle("Balance");
        progressView.setVisibility(View.VISIBLE);
        // The field is replaced on each resume, so onTaskCompleted reads the response of the
        // latest request.
        balanceRequest = new JsonRequestTask(this, "simCard/balance?" + AppConfig.queryString(this));
        balanceRequest.execute();
    }

    @Override
    public void onTaskCompleted(String result) {
        progressView.setVisibility(View.GONE);
        JSONObject jObject = balanceRequest.getResponse();
        // A missing response and one without coretext both count as failure. The alert title then
        // depends only on connectivity: with a network up but no coretext it reads "No Service".
        // The previous text stays in the view and in preferences.
        String coretext = jObject == null ? null : jObject.optString("coretext", null);
        if (coretext == null) {
            boolean networkAvailable = AppUtils.isNetworkAvailable(this);
            AppUtils.showAlert(this, networkAvailable ? "No Service" : "No Network", networkAvailable
                    ? "The service is not currently available. Please try again later."
                    : "There is no network available. Please check your Internet connection.");
            return;
        }
        ((TextView) findViewById(R.id.coretext)).setText(coretext);
        AppUtils.setPreference(this, "coretext", coretext);
    }
}
