/*
 * Collects card details for a top-up, checks them and sends a payment request for the total of the
 * shared MainActivity.basket, with a second request after a 3DS step. onCreate wires the form and
 * the pay button. A confirmed click builds parameters with buildPaymentParams and sends a
 * LoadEvent to "/prepaid/topup". onPostCompleted then either passes the card fields to
 * Secure3DActivity, when the reply has a "url", or clears the basket and form. onResume refills
 * the form from intent extras and, when s3d is 2, resends once under the phase2Requested guard.
 * The card fields and rechargeAmount, set by updateBasketTotal, carry state between these steps.
 */
package je.hollis.prepaid;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import b3.Basket;
import b3.BasketItem;
import support.CardNumberFormatter;
import b3.LoadEvent;
import b3.LoadListener;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends MainActivity implements LoadListener {

	String TAG="PaymentActivity";
	LoadEvent paymentRequest;
	/**
	 * Only rechargeAmount starts as "", which formatAmount turns into 0 without parsing; the other
	 * strings start null until a payment or intent extras fill them.
	 */
	String cardName,cardNumber,cardMonth,cardYear,paymentURL,merchantReference,rechargeAmount="";
	TextView ccNameView,ccNumberView,ccCvvView,ccMonthView,ccYearView,totalView,payButton;
	String cardCvv;
	/**
	 * Set after the phase 2 request is sent and kept through onSaveInstanceState, so a later
	 * onResume with the same intent extras does not send it again.
	 */
	boolean phase2Requested=false;
	boolean paymentPending=false;

	/**
	 * Builds the form fields for one top-up request. The amount is the whole-pound string from
	 * formatAmount, and expiry is month and year joined with "/", so "03" and "27" give "03/27".
	 * s3d is added only when AppConfig.s3dEnabled is set. merchantReference is added, trimmed,
	 * only when it is not blank, so the first request, which passes null, leaves it out.
	 */
	protected HashMap buildPaymentParams(Activity activity, String rechargeAmount, final String cardNumber, final String cardMonth, final String cardYear, final String cardCvv, final String s3d, final String merchantReference) {
		StringBuilder amount=formatAmount(rechargeAmount);

		HashMap params=new HashMap();

		AppConfig.addCommonParams(activity, params);
		params.put("amount", amount);
		params.put("cardNumber",cardNumber);
		// Card number, month and year are kept in fields as a side effect because onPostCompleted
		// forwards them to Secure3DActivity.
		this.cardNumber=cardNumber;
		params.put("expiry",cardMonth+"/"+cardYear);
		this.cardMonth=cardMonth;
		this.cardYear=cardYear;
		params.put("cvv", cardCvv);
		if(AppConfig.s3dEnabled){
			params.put("s3d", s3d);
		}
		if(merchantReference!=null && merchantReference.trim().length()>0){
			params.put("merchantReference", merchantReference.trim());
		}
		// Each basket category is sent as its own field and only when getCategoryItems returns
		// non-blank text, so empty categories are left out.
		String goodyBags=MainActivity.basket.getCategoryItems(BasketItem.GOODY_BAGS);
		if(goodyBags!=null && goodyBags.trim().length()>0){
			params.put("goodyBags", goodyBags);
		}
		String pickMix=MainActivity.basket.getCategoryItems(BasketItem.PICK_MIX);
		if(pickMix!=null && pickMix.trim().length()>0){
			params.put("pickMix", pickMix);
		}
		String credit=MainActivity.basket.getCategoryItems(BasketItem.CREDIT);
		if(credit!=null && credit.trim().length()>0){
			params.put("credit", credit);
		}

		return params;
	}

	/**
	 * Truncates a decimal amount string to whole units: "15.5" gives 15. A string of one character
	 * or less, such as the initial "", gives 0 without parsing. A non-numeric longer string makes
	 * the Double constructor throw NumberFormatException.
	 */
	protected StringBuilder formatAmount(String rechargeAmount) {

		int amount=0;
		// Double.toString always has a decimal point, as in "0.0", so totals from
		// updateBasketTotal always reach the parse.
		if(rechargeAmount.length()>1){
			Log.i(TAG, "Recharge amount is:"+rechargeAmount+":"+rechargeAmount);
			amount=(new Double(rechargeAmount)).intValue();
		}

		StringBuilder amountBuilder=new StringBuilder().append(amount);

		return amountBuilder;
	}

	/**
	 * Shows the title and card layout and slides the layout to offset 0 over 1000 ms when the
	 * basket has items. Otherwise it hides both and sets the slide offset to the layout's current
	 * height.
	 */
	protected void updateCardVisibility() {
		TextView ccViewLabel=findViewById(R.id.carddetailstitle);
		View ccView=findViewById(R.id.carddetailslayout);
		int visibility=View.GONE;
		ViewPropertyAnimator animator=null;
		float translateY=0f;
		if(MainActivity.basket.getItemCount()>0){
			visibility=View.VISIBLE;
			ccViewLabel.setVisibility(View.VISIBLE);
			animator=ccView.animate();
			translateY=0f;
		}else{
			ccViewLabel.setVisibility(View.GONE);
			animator=ccView.animate();
			// getHeight is the laid-out height, so the offset is 0 if the view has not been
			// measured yet.
			translateY=ccView.getHeight();
		}
		animator.translationY(translateY).setDuration(1000);
		ccView.setVisibility(visibility);
	}

	/**
	 * Receives the LoadEvent result for both the first and the phase 2 payment request. The
	 * spinner is hidden first so it clears even when parsing throws. Only paths starting with
	 * "/prepaid/topup" are handled.
	 */
	@Override
	public void onPostCompleted(LoadEvent event) {
		progressView.setVisibility(View.GONE);
		if(event.path.startsWith("/prepaid/topup")){
			try {
				JSONObject json=event.response;
				// A "url" in the reply means the payment needs the 3DS page. The returned
				// merchantReference travels with the card fields and amount so the later request
				// can be rebuilt from intent extras.
				if(json.has("url")){
					String pendingURI=json.getString("url");
					merchantReference=json.getString("merchantReference");

					Intent threeDSIntent=new Intent(this,Secure3DActivity.class);
					threeDSIntent.putExtra("url", pendingURI);
					threeDSIntent.putExtra("merchantReference", merchantReference);
					threeDSIntent.putExtra("s3d","2");
					threeDSIntent.putExtra("cardName", this.cardName);
					threeDSIntent.putExtra("cardNumber", this.cardNumber);
					threeDSIntent.putExtra("cardMonth", this.cardMonth);
					threeDSIntent.putExtra("cardYear", this.cardYear);
					threeDSIntent.putExtra("paymentURL", this.paymentURL);
					threeDSIntent.putExtra("cvv", this.cardCvv);
					threeDSIntent.putExtra("rechargeAmount", this.rechargeAmount);

					startActivity(threeDSIntent);
				} else {
					// No "url" means the payment is finished: the basket, total and every card
					// field are reset before the reply's title and message are shown, and OK goes
					// home.
					MainActivity.basket.clear();
					updateBasketTotal(MainActivity.basket);
					ccNameView.setText("");
					ccNumberView.setText("");
					ccMonthView.setText("");
					ccYearView.setText("");
					ccCvvView.setText("");
					updateCardVisibility();
					AppUtils.showDialog(this,json.getString("title"), json.getString("message"), 
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int id) {
							goHome();
						}});
				}
			} catch (Exception e) {
				// A missing "title", "message" or "merchantReference" lands here and is only
				// logged, so no dialog appears.
				Log.w(TAG, e);
			}

		}


	}


	/**
	 * Adds each item's amount, taken from the "amount" key of its details JSON when present, or
	 * else by parsing getAmount. An item whose value cannot be read is skipped. For items of 10.0
	 * and 5.5 the label reads "£15" while rechargeAmount keeps "15.5"; buildPaymentParams later
	 * truncates it to "15".
	 */
	public void updateBasketTotal(Basket basket) {
		Double total=new Double(0);
		Iterator<BasketItem> items=basket.getItems().iterator();
		while(items.hasNext()){
			BasketItem item=items.next();
			if(item.getDetails()!=null){
				try {
					total+=item.getDetails().getDouble("amount");
				} catch (JSONException e) {
				}
			} else {
				try {
					total+=new Double(item.getAmount());
				}catch(Exception e){}
			}
		}
		totalView=findViewById(R.id.textViewTotal);
		totalView.setText("Basket total: \u00A3"+formatAmount(total.toString()));
		this.rechargeAmount=total.toString();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restoring the flag after recreation keeps onResume from resending the phase 2 request.
		phase2Requested=savedInstanceState!=null && savedInstanceState.getBoolean("phase2Requested");

		final PaymentActivity self=this;

		getLayoutInflater().inflate(R.layout.activity_payment_, contentFrame);

		PaymentFragment paymentFragment = (PaymentFragment)getSupportFragmentManager().findFragmentById(R.id.PaymentFragment);
		paymentFragment.setBasket(basket);

		updateBasketTotal(MainActivity.basket);

		ccNameView=findViewById(R.id.cc_name);
		ccNumberView=findViewById(R.id.cc_number);
		ccCvvView=findViewById(R.id.cc_cvv);
		ccMonthView=findViewById(R.id.cc_month);
		ccYearView=findViewById(R.id.cc_year);

		View rootView=findViewById(R.id.topup_screen);
		rootView.setFocusable(true);
		rootView.setFocusableInTouchMode(true);
		// A finger lift anywhere on the screen hides the keyboard and moves focus to the root
		// view. Returning true consumes every touch event.
		rootView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getActionMasked()==MotionEvent.ACTION_UP){
					AppUtils.hideKeyboard(self);
					v.requestFocus();
				}
				return true;
			}});

		preferences=getSharedPreferences(AppUtils.PREFS_NAME, MODE_PRIVATE);
		editor=preferences.edit();

		// Focus moves in the order number, CVV, month, year, and the keyboard closes after a
		// 2-character year. A 19-character number is the same length the pay check requires.
		ccNumberView.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start,int before, int count) {
				if(ccNumberView.getText().toString().length()==19){
					ccCvvView.requestFocus();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		ccCvvView.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start,int before, int count) {
				if(ccCvvView.getText().toString().length()==3){
					ccMonthView.requestFocus();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		ccMonthView.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start,int before, int count) {
				if(ccMonthView.getText().toString().length()==2){
					ccYearView.requestFocus();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		ccYearView.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start,int before, int count) {
				if(ccYearView.getText().toString().length()==2){
					AppUtils.hideKeyboard(self);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		final int blackColor=Color.BLACK;
		final int errorColor=Color.parseColor("#CC0000");
		payButton=findViewById(R.id.cc_pay);
		payButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Each field is reset to black before its check, so marks from an earlier click
				// clear once the field is fixed. All failures are gathered into one message
				// instead of stopping at the first.
				StringBuilder errorText=new StringBuilder();
				boolean error=false;

				TextView editText=findViewById(R.id.cc_name);
				editText.setTextColor(blackColor);
				String ccName=editText.getText().toString().trim();
				// The name needs at least 5 characters and a space, so "Al B" fails and "Ann Lee"
				// passes.
				if(ccName.length()<5 || ccName.indexOf(" ")==-1){
					error=true;
					
					editText.setTextColor(errorColor);
					editText.setHintTextColor(errorColor);
					errorText.append("The name or your card\n");
				}

				editText=findViewById(R.id.cc_number);
				editText.setTextColor(blackColor);
				String ccNumber=editText.getText().toString().trim();
				if(ccNumber.length()!=19){
					error=true;

					editText.setTextColor(errorColor);
					editText.setHintTextColor(errorColor);
					errorText.append("The 16 digit card number\n");
				}

				editText=findViewById(R.id.cc_cvv);
				editText.setTextColor(blackColor);
				String ccCvv=editText.getText().toString().trim();
				if(ccCvv.length()!=3){
					error=true;
					
					editText.setTextColor(errorColor);
					editText.setHintTextColor(errorColor);
					errorText.append("The 3 digit CVV from the back of your card\n");
				}

				int ccMonth=0;
				int ccYear=0;
				boolean dateError=false;

				editText=findViewById(R.id.cc_month);
				editText.setTextColor(blackColor);
				String ccMonthStr=editText.getText().toString().trim();
				editText=findViewById(R.id.cc_year);
				editText.setTextColor(blackColor);
				String ccYearStr=editText.getText().toString().trim();
				// If either parse fails, the value stays 0 and then fails the range checks below.
				// A month "3" with year "24" passes.
				try {
					ccMonth=Integer.parseInt(ccMonthStr);
					ccYear=Integer.parseInt(ccYearStr);
				}catch(Exception e){}

				if(ccMonth<1 || ccMonth>12 || (ccYear==15 && ccMonth<1)){
					dateError=true;
					editText=findViewById(R.id.cc_month);
					editText.setTextColor(errorColor);
					editText.setHintTextColor(errorColor);
				}
				// The year is two digits from 15 to 99.
				if(ccYear<15 || ccYear>99){
					dateError=true;
					editText=findViewById(R.id.cc_year);
					editText.setTextColor(errorColor);
					editText.setHintTextColor(errorColor);
				}
				if(dateError){
					error=true;
					errorText.append("Your card expiry date\n");
				}
				if(error){
					String msg=errorText.toString();
					msg="Please enter:\n"+msg;
					AppUtils.showMessage(self, "Payment Details", msg);
				} else {
					final String url="/prepaid/topup";
					// Parameters are built with s3d "1" and no merchant reference, using the
					// values at click time. The dialog's yes handler sends this same map.
					final HashMap params=buildPaymentParams(self,rechargeAmount,ccNumber,ccMonthStr,ccYearStr,ccCvv,"1",null);

					// paymentURL and cardCvv are stored so onPostCompleted can forward them for
					// the phase 2 request.
					paymentURL=url;
					
					cardCvv=ccCvv;
					StringBuilder amountText=formatAmount(rechargeAmount);
					amountText.insert(0, "\u00A3");
					AlertDialog alert=new AlertDialog.Builder(self)
					.setTitle(Html.fromHtml("<font color='#0037B374'   >" + "Make Payment" + "</font>"))
					.setMessage("Pay "+amountText+" to Acme now?")
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							progressView.setVisibility(View.VISIBLE);
							TextView cvv=findViewById(R.id.cc_cvv);
							// The CVV field is cleared once the request is confirmed; the value is
							// already in params.
							cvv.setText("");

							Log.i(TAG,"Payment Request:"+url);
							
							// The LoadEvent reports back through onPostCompleted, since this
							// activity is the LoadListener.
							paymentRequest=new LoadEvent(self,url,params,"FORMURLENCODED",false);

							paymentRequest.execute();
						}
					})
					.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.setIcon(android.R.drawable.ic_dialog_info).show();
					
          // The dialog's title, message and buttons exist only after show(). The title view is
          // looked up by name at run time and may be absent, hence the null check.
          TextView titleView=alert.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
          if(titleView!=null){
        	  titleView.setTextColor(getResources().getColor(R.color.jt_blue));
          }
          
          TextView messageView=alert.findViewById(android.R.id.message);
          messageView.setTextSize(16);

          Button positiveButton= alert.getButton(AlertDialog.BUTTON_POSITIVE);
          positiveButton.setTextSize(16);
          positiveButton.setTextColor(getResources().getColor(R.color.jt_white));
          positiveButton.setBackgroundColor(getResources().getColor(R.color.jt_green2));
          
          Button negativeButton= alert.getButton(AlertDialog.BUTTON_NEGATIVE);
          negativeButton.setTextSize(16);
          negativeButton.setTextColor(getResources().getColor(R.color.jt_white));
          negativeButton.setBackgroundColor(getResources().getColor(R.color.jt_green2));
          ViewGroup.MarginLayoutParams margin=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          margin.setMargins(0, 0, 10, 0);
          negativeButton.setLayoutParams(margin);

				}
			}});

		EditText ccNumberInput=findViewById(R.id.cc_number);
		// This is the same cc_number view as ccNumberView, so it has both the formatter and the
		// auto-advance watcher.
		ccNumberInput.addTextChangedListener(new CardNumberFormatter(ccNumberInput));

	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("phase2Requested", phase2Requested);
	}

	/**
	 * Runs on every return to the screen. The intent's extras stay the same each time, so the
	 * phase2Requested flag is what stops a resend.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		analytics.logEvent("screen_view",screenParams(TAG));
		updateCardVisibility();
		setTitle("Top Up");

		Integer s3d=0;
		Bundle extras=getIntent().getExtras();
		// Any extras show the spinner and refill the fields, even when s3d is not 2.
		if(extras!=null){
			progressView.setVisibility(View.VISIBLE);
			Log.i(TAG,"onResume() has extras which may invoke 3DS payment");
			s3d=extras.getInt("s3d",0);
			cardName=extras.getString("cardName");
			ccNameView.setText(cardName);
			cardNumber=extras.getString("cardNumber");
			ccNumberView.setText(cardNumber);
			cardMonth=extras.getString("cardMonth");
			ccMonthView.setText(cardMonth);
			cardYear=extras.getString("cardYear");
			ccYearView.setText(cardYear);
			paymentURL=extras.getString("paymentURL");
			cardCvv=extras.getString("cvv");
			merchantReference=extras.getString("merchantReference");
			rechargeAmount=extras.getString("rechargeAmount");
			if(s3d==2){
				if(!phase2Requested){
					Log.i(TAG, "Requesting phase 2 3DS payment");
					progressView.setVisibility(View.VISIBLE);

					Log.i(TAG,"Payment Request:"+paymentURL);
					
					// Rebuilt from the extras with s3d "2" and the merchantReference from the
					// first reply, and sent to the stored paymentURL.
					final HashMap params=buildPaymentParams(this,rechargeAmount,cardNumber,cardMonth,cardYear,cardCvv,s3d.toString(),merchantReference);
					paymentRequest=new LoadEvent(this,paymentURL,params,"FORMURLENCODED",false);
					paymentRequest.execute();
					phase2Requested=true;
				}

			}
		}
		Log.i(TAG,"s3d="+s3d);

	}
}
