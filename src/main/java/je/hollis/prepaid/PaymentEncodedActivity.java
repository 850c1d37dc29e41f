/*
 * Runs a basket checkout through a hosted payment page shown in a popup WebView. The pay button
 * posts the basket total and category items to the orders path. The orders response supplies an
 * orderId and the payment page URL, which opens in a dialog. When the WebView reaches the return
 * host, the orderId is posted to the result path. onPostCompleted handles both replies, told apart
 * by path prefix; a PAID status clears the basket, and the result dialog then leads home. The
 * fields orderId, popupDialog, popupLayout and request carry state between these steps.
 */
package je.hollis.prepaid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import b3.Basket;
import b3.BasketItem;
import b3.LoadEvent;
import b3.LoadListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentEncodedActivity extends MainActivity implements LoadListener {

    // used for naming the GA events
    String logTag = "PaymentActivity";

    /**
     * Set by updateTotal from Double.toString, so it looks like "12.5"; the pay button passes it
     * to buildRechargeParams.
     */
    String totalAmount = "";
    boolean processing = false;

    Context context;
    /**
     * Same object as this, kept so anonymous listeners can hand the activity to LoadEvent and
     * buildOrderParams.
     */
    PaymentEncodedActivity self;
    TextView totalText;
    EncodedWebView webView;
    View ccPayButton;

    LoadEvent request;

    /**
     * returnUrlBase is sent as returnUrl; ordersPath and resultPath are both request paths and the
     * prefixes onPostCompleted uses to route responses.
     */
    protected static String returnUrlBase = "https://www.carrier.example/jersey/personal/";
    protected static String originValue = "mytopup";
    protected static String ordersPath = "checkout/orders";
    protected static String resultPath = "checkout/result";
    protected LinearLayout popupLayout;
    protected AlertDialog popupDialog;
    /**
     * Null until an orders response carries one; buildOrderParams sends it back with the result
     * request.
     */
    String orderId;

    /**
     * The amount is sent as whole units through formatAmount; each basket category is added only
     * when its item string is non-blank.
     */
    protected HashMap buildRechargeParams(Activity activity, String amount) {
        StringBuilder formattedAmount = formatAmount(amount);
        HashMap map = new HashMap();
        AppConfig.addCommonParams(activity, map);
        map.put("origin", originValue);
        map.put("amount", formattedAmount);
        map.put("returnUrl", returnUrlBase);

        // load up any categories and add to the request
        String goodyBags = basket.getCategoryItems(BasketItem.GOODY_BAGS);
        if (goodyBags != null && goodyBags.trim().length() > 0) {
            map.put("goodyBags", goodyBags);
        }
        String pickMix = basket.getCategoryItems(BasketItem.PICK_MIX);
        if (pickMix != null && pickMix.trim().length() > 0) {
            map.put("pickMix", pickMix);
        }
        String credit = basket.getCategoryItems(BasketItem.CREDIT);
        if (credit != null && credit.trim().length() > 0) {
            map.put("credit", credit);
        }
        return map;
    }

    /**
     * Depends on orderId having been captured from the earlier orders response.
     */
    protected HashMap buildOrderParams(Activity activity) {
        HashMap map = new HashMap();
        AppConfig.addCommonParams(activity, map);
        map.put("origin", originValue);
        map.put("orderId", orderId);
        return map;
    }

    /**
     * setupWebView runs before loadUrl so the custom client sees the first page; the dialog is
     * kept in popupDialog so the result handler can dismiss it.
     */
    public void showPaymentPopup(String paymentUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View popupView = getLayoutInflater().inflate(R.layout.popup_encoded_payment, null);
        popupLayout = popupView.findViewById(R.id.popuppaymentlayout);
        webView = popupView.findViewById(R.id.encodedview);
        setupWebView();
        webView.loadUrl(paymentUrl);
        TextView terms = popupView.findViewById(R.id.paymentterms);
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setView(popupView);
        popupDialog = builder.create();
        popupDialog.show();
    }

    // handle the response from either HTTP call
    @Override
    public void onPostCompleted(LoadEvent response) {
        // shut down the progress
        progressView.setVisibility(View.GONE);
        // process the response
        if (response.path.startsWith(ordersPath)) {
            // A reply without orderId keeps the previous value, and one without "hpp.v1" opens no
            // popup; JSON errors are only logged, and the progress view is already hidden.
            try {
                JSONObject object = response.response;
                // capture the orderId
                if (object.has("orderId")) {
                    orderId = object.getString("orderId");
                }
                // to process the URL
                if (object.has("hpp.v1")) {
                    String paymentUrl = object.getString("hpp.v1");
                    showPaymentPopup(paymentUrl);
                }
            } catch (Exception e) {
                Log.w(logTag, e);
            }
        } else if (response.path.startsWith(resultPath)) {
            // handle the result of the payment
            try {
                JSONObject object = response.response;
                // Any field missing from the result stays null and is passed to the result dialog
                // as is.
                String status = null;
                if (object.has("status")) {
                    status = object.getString("status");
                }
                String title = null;
                if (object.has("title")) {
                    title = object.getString("title");
                }
                String message = null;
                if (object.has("message")) {
                    message = object.getString("message");
                }
                // the basket is bought only once the order is paid
                if ("PAID".equals(status)) {
                    basket.clear();
                    updateTotal(basket);
                    updateBasketVisibility();
                }
                popupDialog.dismiss();
                // Both the button click and a dismiss call goHome, so however the dialog closes,
                // the screen is left.
                AppUtils.showResultDialog(this, title, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goHome();
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        goHome();
                    }
                });
            } catch (Exception e) {
                Log.w(logTag, e);
            }
        }
    }

    /**
     * Parses the text as a double and truncates toward zero: "12.75" yields "12". Only strings
     * longer than one character are parsed; others give 0.
     */
    protected StringBuilder formatAmount(String amount) {
        int intAmount = 0;
        if (amount.length() > 1) {
            Log.i(logTag, "Recharge amount is:" + amount + ":" + amount);
            intAmount = new Double(amount).intValue();
        }
        StringBuilder sb = new StringBuilder();
        sb.append(intAmount);
        return sb;
    }

    /**
     * Posted to the UI thread because shouldInterceptRequest, its caller, runs on a WebView
     * background thread.
     */
    protected void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                popupLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    protected void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                System.out.println("onPageFinished");
                // Any URL containing the return host counts as the end of payment and triggers the
                // result request, whose reply arrives in onPostCompleted.
                if (url.indexOf("www.carrier.example") >= 0) {
                    // stop processing on main screen
                    popupLayout.setVisibility(View.INVISIBLE);
                    HashMap map = buildOrderParams(self);
                    request = new LoadEvent(self, resultPath, map, "FORMURLENCODED", true);
                    request.execute();
                }
            }

            // Older four-argument error callback, used on API levels before the WebResourceRequest
            // variant; it only logs.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                System.out.println("onReceivedError");
                Log.w(logTag, errorCode + ", " + description);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.w(logTag, error.getErrorCode() + ", " + error.getDescription());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Log.w(logTag, errorResponse.getReasonPhrase());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The path match ignores case; any exception, such as a URL with no path, is
                // printed and the request still goes through the default handling.
                try {
                    // hide the popup layout as soon as the return page is requested
                    if (request.getUrl().getPath().equalsIgnoreCase("/jersey/personal/")) {
                        hideLoading();
                    }
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
            return super.shouldInterceptRequest(view, request);
        }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Matches the host exactly, ignoring case, unlike the substring test in
                // onPageFinished. Returning true blocks the load, so the manual onPageFinished
                // call stands in for the real one, and the result request is sent once per such
                // navigation.
                if ("www.carrier.example".equalsIgnoreCase(request.getUrl().getHost())) {
                    // block navigation to the return site inside the popup: the payment ended there
                    onPageFinished(view, request.getUrl().toString());
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Shows the pay button only for a non-empty basket; the return value tells the pay button
     * whether to send an order.
     */
    protected boolean updateBasketVisibility() {
        if (basket.getItemCount() > 0) {
            ccPayButton.setVisibility(View.VISIBLE);
            return true;
        } else {
            ccPayButton.setVisibility(View.GONE);
            return false;
        }
    }

    public void updateTotal(Basket basket) {
        Double total = new Double(0);
        // Items with details use their "amount" field, others parse getAmount; values that fail to
        // parse are skipped silently. Example: details amount 10 plus an item amount "5.5" gives
        // 15.5.
        for (BasketItem item : basket.getItems()) {
            if (item.getDetails() != null) {
                try {
                    total += item.getDetails().getDouble("amount");
                } catch (JSONException je) {
                }
            } else {
                try {
                    total += new Double(item.getAmount());
                } catch (Exception e) {
                }
            }
        }
        // show the total
        totalText = findViewById(R.id.textViewTotal);
        // The label shows truncated whole pounds, so 15.5 appears as "£15" while totalAmount keeps
        // "15.5".
        totalText.setText("Basket total: \u00a3" + formatAmount(total.toString()));
        // update class variable to be used in payment request
        totalAmount = total.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated into contentFrame, which comes from MainActivity.
        getLayoutInflater().inflate(R.layout.activity_payment_, contentFrame);
        context = this;
        self = this;
        // The fragment gets the same basket instance, so its changes show up in updateTotal and
        // updateBasketVisibility.
        PaymentFragment fragment = (PaymentFragment)getSupportFragmentManager().findFragmentById(R.id.PaymentFragment);
        fragment.setBasket(basket);
        // show the total
        updateTotal(basket);

        final Activity activity = this;
        View view = findViewById(R.id.topup_screen);
        view.setFocusable(true); // requestFocus doesn't work without this
        view.setFocusableInTouchMode(true); // requestFocus doesn't work without this
        // A tap on the background hides the keyboard and moves focus away from inputs; returning
        // true consumes every touch on this view.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    AppUtils.hideKeyboard(activity);
                    v.requestFocus();
                }
                return true;
            }
        });

        preferences = getSharedPreferences(AppUtils.PREFS_NAME, MODE_PRIVATE);
        editor = preferences.edit();

        ccPayButton = view.findViewById(R.id.cc_pay);
        ccPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // start the progress indicator
                progressView.setVisibility(View.VISIBLE);
                // only do anything if there's actually a basket items and amount
                if (updateBasketVisibility()) {
                    // build the order parameters
                    HashMap map = buildRechargeParams(self, totalAmount);
                    // The reply comes back to onPostCompleted under ordersPath, which opens the
                    // payment popup.
                    request = new LoadEvent(self, ordersPath, map, "FORMURLENCODED", true);
                    request.execute();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        analytics.logEvent("screen_view", MainActivity.screenParams(logTag));
        setTitle("Top Up");
        // handle presense of basket panel on main layout
        updateBasketVisibility();
    }
}
