/*
 * Collects a top-up amount and card details, checks them, and sends the payment as a query-string
 * request through JsonRequestTask, whose completion comes back through onTaskCompleted. onCreate
 * wires the form: focus moves between the card fields as each fills, three amount tiles set
 * rechargeAmount, and the pay button validates, builds the request and asks for confirmation. A
 * response carrying a url hands the card details and the s3d=2 payment URL to Secure3DActivity.
 * Intent extras read in onResume can then send that URL with the merchant reference as a second
 * phase. The phase2Started flag survives recreation through the saved instance state, so that send
 * happens once.
 */
package je.hollis.prepaid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import b3.JsonRequestTask;
import b3.ResponseListener;
import support.CardNumberFormatter;

import org.json.JSONObject;

public class TopupActivity extends MainActivity implements ResponseListener {

    /**
     * Holds the most recently started request; onTaskCompleted reads the response from it, so each
     * send replaces it just before execute().
     */
    JsonRequestTask paymentTask;
    TextView nameField;
    TextView numberField;
    TextView cvvField;
    TextView monthField;
    TextView yearField;
    /**
     * Card details other than the CVV, filled from the extras in onResume and passed on to
     * Secure3DActivity with the payment URL.
     */
    String cardName;
    String cardNumber;
    String cardMonth;
    String cardYear;
    /**
     * The payment request with its s3d flag changed to 2, built in the pay handler or received as
     * an extra; each second-phase send appends the merchant reference to it.
     */
    String paymentUrl;
    String merchantReference;

    String TAG = "PaymentActivity";
    /**
     * Text of the selected amount tile; stays empty until a tile is tapped, which the pay handler
     * treats as amount 0 and reports.
     */
    String rechargeAmount = "";
    /**
     * Guards the phase 2 send in onResume and is kept in the saved instance state, while
     * secondPhaseStarted guards the send in onTaskCompleted and lasts only as long as this
     * instance.
     */
    boolean phase2Started = false;
    boolean secondPhaseStarted = false;

    // The query carries the card details, so only the path is logged
    private static String withoutQuery(String url) {
        if (url == null) {
            return null;
        }
        // For example "simCard/topup?amount=20.00&..." is logged as "simCard/topup"; a URL without
        // '?' is returned whole.
        int query = url.indexOf('?');
        return query < 0 ? url : url.substring(0, query);
    }

    /**
     * Highlights the tapped tile t and dims the other two, so exactly one tile looks selected,
     * then stores t's text as the amount and shows it on the pay button, e.g. a tile reading "£20"
     * gives "Recharge £20 Now".
     */
    private void selectAmount(TextView t, TextView t2, TextView t3) {
        AppUtils.setBackgroundDrawable(this,t, R.drawable.rounded_corner);
        AppUtils.setBackgroundDrawable(this,t2, R.drawable.rounded_pale);
        AppUtils.setBackgroundDrawable(this,t3, R.drawable.rounded_pale);
        t.setTextColor(getResources().getColor(R.color.jt_white));
        t2.setTextColor(getResources().getColor(R.color.jt_blue));
        t3.setTextColor(getResources().getColor(R.color.jt_blue));
        rechargeAmount = t.getText().toString();
        TextView recharge = findViewById(R.id.cc_pay);
        recharge.setText("Recharge " + rechargeAmount + " Now");
    }

    @Override
    public void onTaskCompleted(String url) {
        progressView.setVisibility(View.GONE);
        // Both the first payment and any second-phase send start with this prefix, so the
        // responses to both are handled here.
        if (url.startsWith("simCard/topup")) {
            try {
                JSONObject json = paymentTask.getResponse();
                // A "url" in the response means a 3D Secure step: the page address, merchant
                // reference, card details and the s3d=2 payment URL go to Secure3DActivity, and
                // returning skips the message below.
                if (json.has("url")) {
                    String secureUrl = json.getString("url");
                    merchantReference = json.getString("merchantReference");
                    Intent intent = new Intent(TopupActivity.this, Secure3DActivity.class);
                    intent.putExtra("url", secureUrl);
                    intent.putExtra("merchantReference", merchantReference);
                    intent.putExtra("cardName", cardName);
                    intent.putExtra("cardNumber", cardNumber);
                    intent.putExtra("cardMonth", cardMonth);
                    intent.putExtra("cardYear", cardYear);
                    intent.putExtra("paymentURL", paymentUrl);
                    startActivity(intent);
                    return;
                } else {
                    // Without a url, and when AppConfig enables it, the s3d=2 request is sent once
                    // more with the merchant reference; the flag stops the next response from
                    // triggering yet another send. The title and message are shown either way.
                    if (AppConfig.requestSecondPhase && secondPhaseStarted==false) {
                        Log.i(TAG,"Requesting second phase 2 3DS payment");
                        Log.i(TAG, "Duplicate Payment Request:" + withoutQuery(paymentUrl));
                        paymentTask = new JsonRequestTask(this, paymentUrl + "&merchantReference=" + merchantReference);
                        paymentTask.execute();
                        secondPhaseStarted = true;
                    }
                    String title = json.getString("title");
                    String message = json.getString("message");
                    AppUtils.showMessage(this, title, message);

                }

            } catch (Exception e) {
                // A missing key or unreadable JSON ends up here and is only logged, so the user
                // sees no message; the progress view was already hidden above.
                Log.w(TAG, e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the phase 2 flag after recreation, so onResume, which reads the same intent
        // extras again, does not send phase 2 a second time.
        phase2Started = savedInstanceState != null && savedInstanceState.getBoolean("phase2Started");
        getLayoutInflater().inflate(R.layout.activity_topup, contentFrame);
        nameField = findViewById(R.id.cc_name);
        numberField = findViewById(R.id.cc_number);
        cvvField = findViewById(R.id.cc_cvv);
        monthField = findViewById(R.id.cc_month);
        yearField = findViewById(R.id.cc_year);
        final TopupActivity activity = this;
        // The screen container is made focusable so that a tap outside the fields can take focus
        // away from them.
        View content = findViewById(R.id.topup_screen);
        content.setFocusable(true);
        content.setFocusableInTouchMode(true);
        content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // On finger lift the keyboard is hidden and focus moves to the container;
                // returning true consumes every touch event on it.
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        AppUtils.hideKeyboard(activity);
                        view.requestFocus();
                        break;
                }
                return true;
            }
        });
        preferences = getSharedPreferences(AppUtils.PREFS_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
        numberField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Moves focus on once the number reaches the 19 characters the pay check requires;
            // likewise a 3-character CVV moves to the month, a 2-character month to the year, and
            // a 2-character year hides the keyboard.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (numberField.getText().toString().length() == 19) {
                    cvvField.requestFocus();
                }
            }
        });
        cvvField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (cvvField.getText().toString().length() == 3) {
                    monthField.requestFocus();
                }
            }
        });
        monthField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (monthField.getText().toString().length() == 2) {
                    yearField.requestFocus();
                }
            }
        });
        yearField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (yearField.getText().toString().length() == 2) {
                    AppUtils.hideKeyboard(activity);
                }
            }
        });
        TextView select1 = findViewById(R.id.rc_select1);
        TextView select2 = findViewById(R.id.rc_select2);
        TextView select3 = findViewById(R.id.rc_select3);
        // Each tile passes itself first and the other two after, which is the order selectAmount
        // expects.
        select1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAmount(select1, select2, select3);
            }
        });
        select2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAmount(select2, select1, select3);
            }
        });
        select3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAmount(select3, select1, select2);
            }
        });
        int black = Color.BLACK;
        int red = Color.parseColor("#CC0000");
        TextView recharge = findViewById(R.id.cc_pay);
        recharge.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Every field is checked before returning, one line per problem, so all errors
                // show in a single dialog.
                StringBuilder errors = new StringBuilder();
                String rechargeAmt = rechargeAmount;
                int pounds = 0;
                // The first character of the tile text is dropped before parsing, e.g. "£20" gives
                // 20; an empty or one-character amount leaves pounds at 0, which is reported.
                if (rechargeAmt.length() > 1) {
                    String justNumber = rechargeAmt.substring(1, rechargeAmt.length());
                    Log.i(TAG,"Recharge amount is:" + rechargeAmount + ":" + justNumber);
                    pounds = Integer.parseInt(justNumber);
                }
                if (pounds == 0) {
                    errors.append("The amount to recharge\n");
                }
                TextView name = findViewById(R.id.cc_name);
                // Colours are reset to black first so a field corrected since the last attempt no
                // longer shows red.
                name.setTextColor(black);
                String cc_name = name.getText().toString().trim();
                // The trimmed name must be at least 5 characters and contain a space, e.g. "ab cd"
                // passes and "abcde" fails.
                if (cc_name.length()<5 || cc_name.indexOf(" ")==-1) {
                    name.setTextColor(red);
                    name.setHintTextColor(red);
                    errors.append("The name or your card\n");
                }
                TextView number = findViewById(R.id.cc_number);
                number.setTextColor(black);
                String cc_number = number.getText().toString().trim();
                // Only the length is checked: exactly 19 characters as the field holds them with
                // CardNumberFormatter attached.
                if (cc_number.length()!=19) {
                    number.setTextColor(red);
                    number.setHintTextColor(red);
                    errors.append("The 16 digit card number\n");
                }
                TextView cvv = findViewById(R.id.cc_cvv);
                cvv.setTextColor(black);
                String cc_cvv = cvv.getText().toString().trim();
                if (cc_cvv.length()!=3) {
                    cvv.setTextColor(red);
                    cvv.setHintTextColor(red);
                    errors.append("The 3 digit CVV from the back of your card\n");
                }
                TextView month = findViewById(R.id.cc_month);
                month.setTextColor(black);
                String cc_month = month.getText().toString().trim();
                TextView year = findViewById(R.id.cc_year);
                year.setTextColor(black);
                String cc_year = year.getText().toString().trim();
                int iMonth = 0;
                int iYear = 0;
                boolean dateError = false;

                // If the month fails to parse, the year is not parsed either, so both stay 0 and
                // both fields turn red; a bad year alone leaves only the year at 0.
                try { iMonth = Integer.parseInt(cc_month); iYear = Integer.parseInt(cc_year); } catch (Exception e) {}

                // Month must be 1 to 12 and year a two-digit value from 15 to 99; either problem
                // adds a single expiry line.
                if (iMonth < 1 || iMonth > 12 || (iYear==15 && iMonth<1)) {
                    month.setTextColor(red);
                    month.setHintTextColor(red);
                    dateError=true;
                }
                if (iYear < 15 || iYear > 99) {
                    year.setTextColor(red);
                    year.setHintTextColor(red);
                    dateError = true;
                }
                if (dateError) {
                    errors.append("Your card expiry date\n");
                }

                // With errors present the header goes in front, e.g. "Please enter:\nThe amount to
                // recharge\n", and nothing is sent.
                if (errors.length()>0) {
                errors.insert(0, "Please enter:\n");
                    AppUtils.showMessage(activity, "Payment Details", errors.toString());
                    return;
                }
                // Amounts are whole pounds, so pence stays 0 and pounds 20 makes "amount=20.00".
                int pence = 0;
                StringBuilder request = new StringBuilder();
                request.append("simCard/topup?");
                request.append("amount=");
                request.append(pounds);
                request.append(".");
                request.append(String.format("%02d", pence));
                request.append("&");

                request.append("name=");
                request.append(cc_name);
                request.append("&");
                request.append("number=");
                request.append(cc_number);
                request.append("&");
                request.append("cvv=");
                request.append(cc_cvv);
                request.append("&");
                request.append("date=");
                request.append(cc_month);
                request.append("/");
                request.append(cc_year);
                request.append("&");
                // AppConfig adds its own query parameters after the card fields; with 3D Secure
                // on, s3d=1 is appended last.
                request.append(AppConfig.queryString(activity));
                if (AppConfig.s3dEnabled)
                    request.append("&s3d=1");
                // data keeps s3d=1 for the first request; the last character is then replaced so
                // paymentUrl ends in s3d=2 for the later phase, and without 3D Secure paymentUrl
                // equals data. Both get spaces turned into '+', e.g. "ab cd" becomes "ab+cd".
                final String data = request.toString();
                if (AppConfig.s3dEnabled) {
                    request.setLength(request.length()-1);
                    request.append("2");
                }
                paymentUrl = request.toString();
                paymentUrl=paymentUrl.replace(" ", "+");
                // Builds the amount for the dialog text: pounds 20 with pence 0 shows "£20.00".
                StringBuilder amount = new StringBuilder();
                amount.append("\u00a3"); // Pound
                amount.append(pounds);
                amount.append(".");
                amount.append("0");
                amount.append(pence);
                // Nothing is sent until the user confirms in this dialog.
                AlertDialog alert = new AlertDialog.Builder(activity)
                        .setTitle(Html.fromHtml("<font color='#0037B374'   >Make Payment</font>"))
                        .setMessage("Pay " + amount + " to Northwind now?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The CVV field is cleared as the request leaves, and the progress
                                // view stays up until onTaskCompleted hides it.
                                String payment = data.replace(" ","+");
                                progressView.setVisibility(View.VISIBLE);
                                TextView cvv = findViewById(R.id.cc_cvv);
                                cvv.setText("");
                                Log.i(TAG, "Payment Request:" + withoutQuery(payment));
                                paymentTask = new JsonRequestTask(activity, payment);
                                paymentTask.execute();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
                // The dialog's views exist only after show(), so styling happens here; the title
                // view is looked up by its platform resource name and may be absent, hence the
                // null check.
                TextView titleView = alert.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
                if (titleView != null) {
                    titleView.setTextColor(getResources().getColor(R.color.jt_blue));
                }
                TextView messageView = alert.findViewById(android.R.id.message);
                messageView.setTextSize(16);
                // AlertDialog returns its buttons only once the dialog has been shown, which is
                // why this follows show().
                Button btnPositive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                btnPositive.setTextSize(16);
                btnPositive.setTextColor(getResources().getColor(R.color.jt_white));
                btnPositive.setBackgroundColor(getResources().getColor(R.color.jt_green2));
                Button btnNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                btnNegative.setTextSize(16);
                btnNegative.setTextColor(getResources().getColor(R.color.jt_white));
                btnNegative.setBackgroundColor(getResources().getColor(R.color.jt_green2));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0,0,10,0);
                btnNegative.setLayoutParams(layoutParams);

            }
        });
        // The same view as numberField; the formatter is attached last, after the focus watcher
        // added above.
        EditText et = findViewById(R.id.cc_number);
        et.addTextChangedListener(new CardNumberFormatter(et));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated activity reading the same extras skips the phase 2 send.
        outState.putBoolean("phase2Started", phase2Started);
    }

    @Override
    protected void onResume() {
        super.onResume();
        analytics.logEvent("screen_view", MainActivity.screenParams(TAG));
        // Shown on every resume; onTaskCompleted hides it again.
        progressView.setVisibility(View.VISIBLE);
        setTitle("Top Up");
        Bundle b = getIntent().getExtras();
        int status = 0;
        // Extras refill the form (no CVV is among them) and restore paymentUrl and
        // merchantReference for a phase 2 send.
        if (b != null) {
            Log.i(TAG,"onResume() has extras which may invoke 3DS payment");
            status = b.getInt("s3d", 0);
            cardName = b.getString("cardName");
            nameField.setText(cardName);
            cardNumber = b.getString("cardNumber");
            numberField.setText(cardNumber);
            cardMonth = b.getString("cardMonth");
            monthField.setText(cardMonth);
            cardYear = b.getString("cardYear");
            yearField.setText(cardYear);
            paymentUrl = b.getString("paymentURL");
            merchantReference = b.getString("merchantReference");
            // Only s3d equal to 2 sends phase 2, at most once per activity even across recreation;
            // any other or missing value (default 0) just refills the form.
            if (status==2 && phase2Started==false) {
                Log.i(TAG,"Requesting phase 2 3DS payment");
                progressView.setVisibility(View.VISIBLE);
                Log.i(TAG, "Payment Request:" + withoutQuery(paymentUrl));
                paymentTask = new JsonRequestTask(this, paymentUrl + "&merchantReference=" + merchantReference);
                paymentTask.execute();
                phase2Started = true;
            }
        }
        Log.i(TAG,"s3d="+status);
        TextView currentBalance = findViewById(R.id.current_balance);
        // Shows the balance text stored under the "coretext" preference.
        currentBalance.setText(AppUtils.getPreference(this, "coretext"));
    }
}
