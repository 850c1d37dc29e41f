package je.hollis.prepaid;

import static je.hollis.prepaid.Stub.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import b3.RechargeItem;

import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TopupTest {
    static final String NEXT_YEAR = String.valueOf(LocalDate.now().getYear() % 100 + 1);
    static final int RED = 0xFFCC0000;

    /** Logs in, opens Top up from the balance screen's menu, picks £10 and fills the card. */
    static TopupActivity fill(String name, String number, String cvv, String month, String year) throws Exception {
        start();
        logIn();
        TopupActivity topup = fromMenu(R.id.menu_topup, TopupActivity.class);
        click(topup, R.id.rc_select1);
        type(topup, R.id.cc_name, name);
        type(topup, R.id.cc_number, number);
        type(topup, R.id.cc_cvv, cvv);
        type(topup, R.id.cc_month, month);
        type(topup, R.id.cc_year, year);
        click(topup, R.id.cc_pay);
        return topup;
    }

    static void confirm() {
        assertEquals("Make Payment: Pay \u00a310.00 to Northwind now?", dialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String page(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void topUpThrough3DSecureCreditsTheBalance() throws Exception {
        TopupActivity topup = fill("Alice Smith", "4111111111111111", "123", "12", NEXT_YEAR);
        assertEquals("4111 1111 1111 1111", text(topup, R.id.cc_number));
        confirm();
        Secure3DActivity secure = next(topup, Secure3DActivity.class);
        secure.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(secure.isFinishing()); // only Back leaves the bank's page
        // the browser's part: follow the bank page's link to the callback, then tell the app the page finished
        WebView web = secure.findViewById(R.id.secure3D);
        String callback = page(shadowOf(web).getLastLoadedUrl()).replaceFirst("(?s).*href=\"([^\"]*callback[^\"]*)\".*", "$1");
        page(callback);
        shadowOf(web).getWebViewClient().onPageFinished(web, callback);
        shadowOf(web).getWebViewClient().onPageFinished(web, callback); // the callback page loaded again
        ActivityController<TopupActivity> screen = nextController(secure, TopupActivity.class);
        assertNull(shadowOf(secure).getNextStartedActivity());
        assertTrue(secure.isFinishing());
        idle();
        assertEquals("Top up complete: \u00a310.00 has been added. Your balance is \u00a322.50.", dialog());
        screen.recreate(); // the phone turned: phase 2 is not paid again
        idle();
        assertTrue(dialog().startsWith("Top up complete: "));
        TopupActivity phase2 = screen.get();

        shadowOf(phase2).clickMenuItem(R.id.menu_balance);
        BalanceActivity balance = next(phase2, BalanceActivity.class);
        idle();
        assertEquals("Your balance is \u00a322.50", text(balance, R.id.coretext));
        shadowOf(balance).clickMenuItem(R.id.menu_history);
        RechargeHistoryActivity history = next(balance, RechargeHistoryActivity.class);
        idle();
        ListAdapter rows = ((ListView) history.findViewById(R.id.recharge_list)).getAdapter();
        assertEquals(3, rows.getCount());
        boolean today = false;
        for (int i = 0; i < rows.getCount(); i++) {
            RechargeItem row = (RechargeItem) rows.getItem(i);
            today |= row.dateText.startsWith(LocalDate.now().toString()) && row.amountText.equals("\u00a310.00");
        }
        assertTrue(today);
    }

    @Test
    public void wrongFieldsTurnRedAndAreNamed() throws Exception {
        TopupActivity topup = fill("Alice", "41111111", "12", "13", "14");
        assertEquals("Payment Details: Please enter:\nThe name or your card\nThe 16 digit card number\n"
                + "The 3 digit CVV from the back of your card\nYour card expiry date\n", dialog());
        for (int id : new int[] {R.id.cc_name, R.id.cc_number, R.id.cc_cvv, R.id.cc_month, R.id.cc_year}) {
            assertEquals(RED, ((TextView) topup.findViewById(id)).getCurrentTextColor());
        }
        assertNull(shadowOf(topup).getNextStartedActivity());
    }

    @Test
    public void cardFailingLuhnIsRefused() throws Exception {
        TopupActivity topup = fill("Alice Smith", "4111111111111112", "123", "12", NEXT_YEAR);
        confirm();
        assertEquals("Payment refused: The card number is not valid (it fails the Luhn check).", dialog());
        assertNull(shadowOf(topup).getNextStartedActivity());
    }
}
