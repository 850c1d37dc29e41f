/*
 * Shows a 3-D Secure page in a WebView, reading the target URL and card and payment details from
 * intent extras. When a page whose URL contains "callback" finishes, it starts PaymentActivity or
 * TopupActivity with s3d set to 2. The same extras are passed back under the same keys, and then
 * this activity finishes. Back steps through WebView history before leaving.
 */
package je.hollis.prepaid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class Secure3DActivity extends Activity {

    WebView webView;
    String targetUrl;
    String cardName, cardNumber, cardMonth, cardYear, paymentUrl, merchantReference,
           rechargeAmount, cvv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without extras, every field stays null.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            targetUrl = bundle.getString("url");
            cardName = bundle.getString("cardName");
            cardNumber = bundle.getString("cardNumber");
            cardMonth = bundle.getString("cardMonth");
            cardYear = bundle.getString("cardYear");
            paymentUrl = bundle.getString("paymentURL");
            merchantReference = bundle.getString("merchantReference");
            rechargeAmount = bundle.getString("rechargeAmount");
            cvv = bundle.getString("cvv");
        }

        setContentView(R.layout.activity_secure3_d);

        webView = findViewById(R.id.secure3D);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);

        webView.setWebViewClient(new ThreeDSWebClient());
        webView.loadUrl(targetUrl);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button
        // and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // Otherwise Back finishes the activity; every key
        // bubbles up to the default system behavior
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("Secure3DActivity", "onResume()");
    }

    class ThreeDSWebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("Secure3DActivity", "onPageFinished()" + url);

            // The isFinishing check stops a later callback page load from starting a second
            // activity after the first restart.
            if (url.indexOf("callback") != -1 && !isFinishing()) {
                Log.i("Secure3DActivity", "Restarting PaymentActivity with s3d=2");
                // A paymentUrl starting with "/prepaid/" returns to PaymentActivity; any other
                // value returns to TopupActivity.
                Intent myIntent = new Intent(Secure3DActivity.this, paymentUrl.startsWith("/prepaid/") ? PaymentActivity.class : TopupActivity.class);

                myIntent.putExtra("s3d", 2);
                myIntent.putExtra("cardName", cardName);
                myIntent.putExtra("cardNumber", cardNumber);
                myIntent.putExtra("cardMonth", cardMonth);
                myIntent.putExtra("cardYear", cardYear);
                myIntent.putExtra("paymentURL", paymentUrl);
                myIntent.putExtra("merchantReference", merchantReference);
                myIntent.putExtra("rechargeAmount", rechargeAmount);
                myIntent.putExtra("cvv", cvv);

                Secure3DActivity.this.startActivity(myIntent);
                finish();
            }
        }

        /**
         * Older four-argument error callback; it shows the error description in a short toast and
         * leaves the page as it is.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(Secure3DActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
        }
    }
}
