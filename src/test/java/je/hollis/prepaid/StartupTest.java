/*
 * Robolectric tests of start-up: the kill-switch check, registering with an SMS PIN, and reusing
 * or losing a stored login hash. launch repeats a cold start through the manifest's launcher,
 * which shows LoginActivity and then KillSwitchActivity. Each test then follows the screens that
 * are started, and next fails on any other screen. Preferences hold the last number under "mobile"
 * and that number's hash under the number itself. A stale hash brings the app back to login
 * through the 401 handling of its requests.
 */
package je.hollis.prepaid;

import static je.hollis.prepaid.Stub.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    Application app = RuntimeEnvironment.getApplication();

    /** Android starts the manifest's launcher; coming to the foreground asks the kill switch first. */
    KillSwitchActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        // The login screen first hands over to KillSwitchActivity, whose request to the server is
        // answered on idle.
        KillSwitchActivity killSwitch = next(first, KillSwitchActivity.class);
        idle();
        return killSwitch;
    }

    @Test
    public void registersWithThePinSentBySmsAndShowsTheBalance() throws Exception {
        start();
        LoginActivity login = next(launch(), LoginActivity.class);
        type(login, R.id.mobile, "07700 900123");
        click(login, R.id.confirm_delete_account_button);
        // After the click, the field shows the number in its stored form: 447700900123 for the
        // typed "07700 900123".
        assertEquals(MOBILE, text(login, R.id.mobile));
        assertEquals("PIN sent: We have texted a PIN to 447700900123.", dialog());
        assertEquals(View.VISIBLE, login.findViewById(R.id.password).getVisibility());

        String sms = server.sms.get(0);
        // The PIN is the last four characters of the text the server sent.
        type(login, R.id.password, sms.substring(sms.length() - 4));
        click(login, R.id.confirm_delete_account_button);
        BalanceActivity balance = next(login, BalanceActivity.class);
        idle();
        assertEquals("Your balance is £12.50", text(balance, R.id.coretext));
        // The balance text is also kept under the "coretext" preference.
        assertEquals("Your balance is £12.50", AppUtils.getPreference(app, "coretext"));
        // Screen views are checked through the log written under the FirebaseAnalytics tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.equals("screen_view Bundle[{screen_name=BalanceActivity}]")));
    }

    @Test
    public void anUnknownNumberOrAWrongPinStaysOnLogin() throws Exception {
        start();
        LoginActivity login = next(launch(), LoginActivity.class);
        type(login, R.id.mobile, "447700900999");
        click(login, R.id.confirm_delete_account_button);
        assertTrue(dialog().startsWith("Unknown number: "));
        assertEquals(View.GONE, login.findViewById(R.id.password).getVisibility());

        type(login, R.id.mobile, MOBILE);
        click(login, R.id.confirm_delete_account_button);
        String pin = server.sms.get(0).substring(server.sms.get(0).length() - 4);
        // Changing the first digit always gives a wrong PIN: "1234" becomes "2234" and "5678"
        // becomes "1678".
        type(login, R.id.password, pin.startsWith("1") ? "2" + pin.substring(1) : "1" + pin.substring(1));
        click(login, R.id.confirm_delete_account_button);
        assertEquals("Wrong PIN: That PIN is not right. Please try again.", dialog());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A wrong PIN leaves no hash stored under the number.
        assertNull(AppUtils.getPreference(app, MOBILE));
    }

    @Test
    public void aBlockingKillSwitchOffersOnlyTheStore() throws Exception {
        // The options go to the stub server: a message with markup, blocking on, and the store
        // link.
        start("--kill-message=<b>Please update</b>", "--kill-blocks", "--android-link=market://details?id=je.hollis.prepaid");
        KillSwitchActivity killSwitch = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The markup is rendered, so the dialog shows only its text.
        assertEquals("Please update", ((TextView) shadowOf(dialog).getView()).getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // OK on a blocking switch opens the store link as an ACTION_VIEW intent.
        Intent store = shadowOf(killSwitch).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=je.hollis.prepaid", store.getDataString());
    }

    @Test
    public void aKillSwitchThatDoesNotBlockCanBeClosed() throws Exception {
        start("--kill-message=Maintenance tonight");
        KillSwitchActivity killSwitch = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A switch that does not block offers only the closing button, which carries on to login.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        next(killSwitch, LoginActivity.class);
    }

    @Test
    public void aStoredHashOpensTheBalanceAndAStaleOneComesBackToLogin() throws Exception {
        start();
        logIn();
        // "stale" does not match the server's hash, so the balance request gets a 401.
        AppUtils.setPreference(app, MOBILE, "stale");
        next(next(launch(), LoginActivity.class), BalanceActivity.class);
        idle();
        // The 401 handling starts LoginActivity from the application context, so the intent is
        // read from the application and not from an activity.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals("Please log in again.", back.getStringExtra("authfail"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        assertEquals("Authentication problem: Please log in again.", dialog());
        assertNull(AppUtils.getPreference(app, MOBILE));
        assertEquals(MOBILE, text(login, R.id.mobile));
    }

    @Test
    public void aNumberWithAStoredHashOpensTheBalanceOnce() throws Exception {
        start();
        logIn();
        AppUtils.setPreference(app, "mobile", "447700900999"); // another number was tried last
        LoginActivity login = next(launch(), LoginActivity.class);
        type(login, R.id.mobile, MOBILE);
        // The typed number has a stored hash, so login goes straight to the balance screen without
        // a PIN.
        click(login, R.id.confirm_delete_account_button);
        next(login, BalanceActivity.class);
        // The one click started exactly one screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theBalanceWithoutAnAnswerSaysNoService() throws Exception {
        start();
        logIn();
        server.stop();
        // With nothing answering, the balance screen reports no service.
        open(BalanceActivity.class);
        assertEquals("No Service: The service is not currently available. Please try again later.", dialog());
    }

    @Test
    public void theLoginTestScreenShowsTheStoredNumber() throws Exception {
        // No server is started here; the screen only reads the stored number.
        AppUtils.setPreference(app, "mobile", MOBILE);
        LoginTestActivity screen = open(LoginTestActivity.class);
        assertEquals(MOBILE, text(screen, R.id.mobile));
    }
}
