/*
 * Checks a kill-switch endpoint on every resume and then either shows a server-supplied message in
 * a dialog or opens LoginActivity. onResume calls fetchKillSwitchStatus, whose JsonRequestTask
 * reports back through onTaskCompleted. That method parses the response into the static
 * killSwitchMessage and passes it to showKillSwitchDialog, which uses buildDialog for the HTML
 * body. The dialog cannot be dismissed by back or by an outside touch. With the switch on and no
 * link, it has no buttons at all.
 */
package je.hollis.prepaid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import b3.JsonRequestTask;
import b3.KillSwitchMessage;
import b3.ResponseListener;

import org.json.JSONObject;

public class KillSwitchActivity extends Activity implements ResponseListener {
  String tag = "KillSwitchActivity";
  JsonRequestTask request;
  /**
   * Static, so it outlives this instance. It is assigned only when a response has "message" and is
   * never cleared here, so a value from an earlier response stays in effect when a later one lacks
   * "message".
   */
  public static KillSwitchMessage killSwitchMessage;

  public static AlertDialog.Builder buildDialog(Context context, Activity activity, String body) {
    TextView messageView = new TextView(activity);
     messageView.setPadding(5, 5, 5, 5);
    messageView.setGravity(Gravity.CENTER);
    messageView.setMovementMethod(LinkMovementMethod.getInstance());
    // The body is parsed as HTML, and LinkMovementMethod makes any links inside it tappable.
    messageView.setText(Html.fromHtml( body ));

    AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setTitle(R.string.kill_swith_title)
            .setView(messageView)
            .setIcon(R.mipmap.jt_logo);

    return builder;
  }

  public void openLink(String link) {
    Uri uri = Uri.parse(link);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    startActivity(intent);
  }

  public void fetchKillSwitchStatus() {
    request = new JsonRequestTask(this, "killSwitch/myTopup");
    try {
      request.execute();
    } catch (Exception e) {
      Log.w(tag, e);
    }
  }

  /* Display the killSwitch dialog, whether it is blocking, and open the appropriate link on the 'positive'
   * button, or return to Login on the 'negative' button */
  public void showKillSwitchDialog(Context context, Activity activity, final KillSwitchMessage killSwitchMessage) {
    AlertDialog.Builder builder = KillSwitchActivity.buildDialog(context, activity, killSwitchMessage.getMessage());
    // A null or whitespace-only link means no positive button is added.
    if (killSwitchMessage.getAndroidLink() != null && killSwitchMessage.getAndroidLink().trim().length() > 0) {
      builder.setPositiveButton(R.string.kill_swith_go_to_play_store, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          openLink(killSwitchMessage.getAndroidLink());
        }
      });
    }
    // The Close button, which leads to LoginActivity, is added only when the switch is off. When
    // it is on, the dialog offers no way through to login.
    if (killSwitchMessage.isKillSwitchOn() == false) {
      /* Kill Switch is not stopping the user from logging in so set the 'negative' (usually Cancel) button to Close */
      builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Intent intent = new Intent(KillSwitchActivity.this, LoginActivity.class);
          startActivity(intent);
        }
      });
    }

    Dialog dialog = builder.show();

    // don't close alert when touched outside
    dialog.setCanceledOnTouchOutside(false);
    // setCancelable(false) also blocks the back button, so only the dialog's own buttons act.
    dialog.setCancelable(false);
  }

  @Override
  public void onTaskCompleted(String s) {
    try {
      JSONObject jObject = request.getResponse();
      if (jObject == null) {
        // Throwing routes a null response to the catch below for logging. Control then reaches the
        // killSwitchMessage check.
        throw new NullPointerException("message.is.null");
      }

      if (jObject.has("message")) {
        String message = jObject.optString("message");
        killSwitchMessage = new KillSwitchMessage(message);
        // The switch state and the link are applied only when their keys are present; otherwise
        // KillSwitchMessage keeps its own defaults.
        if (jObject.has("killSwitchOn")) {
          killSwitchMessage.setKillSwitchOn(jObject.optBoolean("killSwitchOn"));
        }
        if (jObject.has("androidLink")) {
          killSwitchMessage.setAndroidLink(jObject.optString("androidLink"));
        }
      }
    } catch (Exception e) {
      Log.w(tag, e);
    }
    // Without any message, the user goes straight to login.
    if (killSwitchMessage != null) {
      showKillSwitchDialog(this, this, killSwitchMessage);
    } else {
      Intent intent = new Intent(this, LoginActivity.class);
      startActivity(intent);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_killswitch);
  }

  @Override
  protected void onResume() {
    super.onResume();
    PrepaidApplication app = (PrepaidApplication) getApplication();
    app.getAnalytics().logEvent("screen_view", MainActivity.screenParams(tag));

    fetchKillSwitchStatus();
  }
}
