/*
 * Shows the invitation screen for the contacts chosen on the previous screen. onResume loads a
 * promo image, starts a promo-text request and joins the "friends" extra into a comma-separated
 * list. onTaskCompleted fills the narrative, message and warning views from that request's
 * response. Tapping OK hands the joined list and the current message text to AppUtils.sendSms. An
 * activity result with request code 202 posts the same list and message to simCard/invite, and
 * onPostCompleted shows any message the server returns. friendsList is built in onResume and read
 * by the click handler, onActivityResult and sendInvitations.
 */
package je.hollis.prepaid;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import b3.JsonRequestTask;
import b3.LoadListener;
import b3.LoadEvent;
import b3.ResponseListener;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitationActivity extends MainActivity implements ResponseListener, LoadListener {
    /**
     * Holds this instance, set in onCreate, so anonymous listeners and LoadEvent can use the
     * activity rather than the listener object.
     */
    InvitationActivity activity;

    String tag = "InvitationActivity";
    TextView countView;
    ImageView imageView;
    TextView narrativeView;
    TextView warningView;
    EditText messageInput;
    /**
     * Comma-joined numbers from the "friends" extra, e.g. {"a","b"} gives "a,b". Rebuilt on every
     * onResume.
     */
    String friendsList;
    String[] friends;
    /**
     * Kept so onTaskCompleted can read the response. A new task replaces it on every resume.
     */
    JsonRequestTask promoRequest;

    /**
     * Try to run Http request in background
     */
    private synchronized void sendInvitations() {
        Log.i(tag, "reportBatch()");
        // The message is put as the EditText's Editable, not converted to a String. AppConfig then
        // adds its common parameters to the same map.
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("friends", friendsList);
        parameters.put("message", messageInput.getText());
        AppConfig.addCommonParams(this, parameters);

        // This activity is passed in and implements LoadListener, whose onPostCompleted handles
        // the invite response.
        LoadEvent loadEvent = new LoadEvent(activity, "simCard/invite", parameters);
        loadEvent.execute();
    }

    /**
     * Invitation request has completed
     * @param loadEvent the loadEvent that completed. Contains the server response
     **/
    @Override
    public synchronized void onPostCompleted(LoadEvent loadEvent) {
        Log.i(tag, loadEvent.toString());
        try {
            // A null response or a non-200 status shows nothing. A missing "status" key throws
            // JSONException, which is only logged.
            if (loadEvent.response != null && loadEvent.response.getInt("status") == 200) {
                // A 200 reply without "message" completes silently.
                if (loadEvent.response.has("message")) {
                    String message = loadEvent.response.getString("message");
                    AppUtils.showMessage(activity, message);
                }
            }
        } catch (JSONException je) {
            Log.w(tag, je);
        }
        Log.i(tag, "postCompleted()");
    }

    @Override
    public void onTaskCompleted(String result) {
        Log.i(tag, "taskCompleted() - " + result);
        // The spinner is hidden before the response is checked, so it clears even when the request
        // failed.
        progressView.setVisibility(View.GONE);
        JSONObject jObject = promoRequest.getResponse();
        // A failed request leaves the narrative, message and warning views at their layout
        // defaults.
        if (jObject == null) {
            return;
        }

        try {
            String offer = jObject.getString("offer");
            // Offer text ending in that particular suffix is replaced by the fixed sentence; any
            // other offer is shown as received.
            if (offer.endsWith("2018.")) {
                offer = "Refer a friend to Example Telecom and you'll both enjoy unlimited data every time you top up.";
            }
            narrativeView.setText(offer);
            // Each getString throws if its key is missing, so views set before the missing key
            // keep their new text and later ones are left unchanged.
            messageInput.setText(jObject.getString("message"));
            warningView.setText(jObject.getString("warning"));
        } catch (JSONException je) {
            Log.w(tag, je);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(tag, "onActivityResult(requestCode:" + requestCode + ", resultCode:" + resultCode + ")");
        switch(requestCode) {
            // Request code 202 posts the invitations to the server using the friendsList built in
            // onResume.
            case 202 : {
                Log.i(tag, "msisdns=" + friendsList);
                sendInvitations();
                break;
            }

            // Any other request code shows a message and logs at wtf level. Being the last case,
            // it needs no break.
            default: {
                AppUtils.showMessage(activity, "Unexpected requestCode");
                Log.wtf(tag, "onActivityResult() - Unexpected requestCode " + requestCode);
            }
        }
        // Both branches end by returning home.
        goHome();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(tag, "onCreate()");
        // Inflates into contentFrame, which comes from MainActivity, instead of calling
        // setContentView, so the parent layout stays around it.
        getLayoutInflater().inflate(R.layout.activity_invitation, contentFrame);
        activity = this;
        countView = findViewById(R.id.invitation_count);
        imageView = findViewById(R.id.invitation_image);
        narrativeView = findViewById(R.id.invitation_narrative);
        messageInput = findViewById(R.id.invitation_message);
        warningView = findViewById(R.id.invitation_warning);
        TextView okButton = findViewById(R.id.invitation_ok);

        View parent = findViewById(R.id.invitation_parent);

        // Making the parent focusable lets it take focus away from messageInput when tapped,
        // together with the keyboard hide below.
        parent.setFocusable(true);
        parent.setFocusableInTouchMode(true);

        parent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int maskedAction = event.getActionMasked();
                switch (maskedAction) {
                    case MotionEvent.ACTION_UP:
                        AppUtils.hideKeyboard(activity);
                        v.requestFocus();
                        break;
                }
                // Returning true consumes every touch on the parent, not only ACTION_UP.
                return true;
            }
        });

        okButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i(tag, "SMS to:" + friendsList);
                    // The message is read at click time, so edits to the server-supplied text are
                    // included.
                    AppUtils.sendSms(activity, friendsList, messageInput.getText().toString());
                }
            }
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(tag, "onResume()");

        try {
            // Any exception while building or starting the Picasso load is logged, and the screen
            // carries on without the image.
            String url = AppConfig.baseUrl + "simCard/promoImage";
            System.out.println("Image URL:" + url);
            Picasso.get()
                    .load(url)
                    .into(imageView);
        } catch(Exception e) {
            Log.w(tag, e);
        }

        // Stays visible until onTaskCompleted hides it.
        progressView.setVisibility(View.VISIBLE);
        promoRequest = new JsonRequestTask(this, "simCard/promoText?" + AppConfig.queryString(this));
        promoRequest.execute();

        Intent intent = getIntent();
        // The "friends" extra must be present; without it friends is null and friends.length
        // throws NullPointerException.
        friends = intent.getStringArrayExtra("friends");
        StringBuilder countText = new StringBuilder();
        countText.append("You have selected ").append(friends.length).append(" friend");
        // One friend gives "You have selected 1 friend"; three give "You have selected 3 friends".
        if (friends.length > 1) {
            countText.append("s");
        }
        countView.setText(countText.toString());

        StringBuilder b = new StringBuilder();
        // Joins with commas between items only, e.g. {"a","b","c"} gives "a,b,c". An empty array
        // gives an empty string.
        for (int i = 0; i < friends.length; i++) {
            if (b.length() > 0) {
                b.append(",");
            }
            b.append(friends[i]);
        }
        friendsList = b.toString();
    }
}
