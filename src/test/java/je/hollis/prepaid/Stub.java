package je.hollis.prepaid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import carrier.CarrierServer;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The tests' one helper: the carrier's stub server on a free port, and waiting for the app's requests. */
class Stub {
    static final String MOBILE = "447700900123";
    static CarrierServer server;

    /** A new stub server (options as on its command line) that the app talks to. */
    static CarrierServer start(String... options) throws Exception {
        if (server != null) {
            server.stop();
        }
        String[] args = new String[options.length + 1];
        // Port 0 lets the system pick a free port; the options follow it.
        args[0] = "0";
        System.arraycopy(options, 0, args, 1, options.length);
        server = CarrierServer.start(args);
        KillSwitchActivity.killSwitchMessage = null; // a static: it lasts as long as the app's process

        // Set before any screen exists, since JsonRequestTask reads baseUrl when constructed.
        AppConfig.baseUrl = server.baseUrl();
        // each request runs as the app makes it; idle() then hands its answer to the screen
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return server;
    }

    /** Waits until the requests' answers have reached the screens. */
    static void idle() {
        // Runs every task queued on the main thread, onPostExecute included.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers and confirms MOBILE on the server, storing what LoginActivity stores. */
    static void logIn() throws Exception {
        get("simCard/register?mobile=" + MOBILE);
        // The latest SMS, whose last four characters are the PIN.
        String sms = server.sms.get(server.sms.size() - 1);
        String hash = get("simCard/confirm?mobile=" + MOBILE + "&pin=" + sms.substring(sms.length() - 4)).getString("hash");
        // The "mobile" key holds the number, and the number itself is the key of its hash.
        AppUtils.setPreference(RuntimeEnvironment.getApplication(), "mobile", MOBILE);
        AppUtils.setPreference(RuntimeEnvironment.getApplication(), MOBILE, hash);
    }

    static JSONObject get(String path) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** Android's part: starts the activity that the screen asked for. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        return nextController(from, expected).get();
    }

    /** The same, with its controller: for a screen that is recreated later. */
    static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails naming what was started instead, or null when nothing was.
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + ", started " + intent);
        }
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(expected, intent).setup();
    }

    static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    /** A person's way to a screen: the menu of the home screen, BalanceActivity. */
    static <T extends Activity> T fromMenu(int item, Class<T> screen) {
        // Each call opens a new BalanceActivity.
        BalanceActivity balance = open(BalanceActivity.class);
        shadowOf(balance).clickMenuItem(item);
        T activity = next(balance, screen);
        idle();
        return activity;
    }

    /** The latest dialog's title and message. */
    static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was shown; a missing title prints as "null".
        return dialog == null ? null : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Lets the answers the click asked for reach the screen.
        idle();
    }
}
