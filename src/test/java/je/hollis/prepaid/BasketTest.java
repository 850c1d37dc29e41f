/*
 * Robolectric tests of the basket and both ways of paying for it, each against a fresh stub
 * carrier server with a logged-in number. Items reach the basket either by clicks on the goodies
 * screen's lists or through fill, which copies goodie JSON straight from the server. The payment
 * tests play the browser's part by hand: they fetch the 3-D Secure callback or post the hosted
 * payment form themselves. They then pass the resulting URL to the WebView's client, so the app
 * carries on as it would after a real page.
 */
package je.hollis.prepaid;

import static je.hollis.prepaid.Stub.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import androidx.fragment.app.ListFragment;
import b3.BasketItem;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BasketTest {
    @Before
    public void setUp() throws Exception {
        // The basket is a static on MainActivity, so it outlives each test and must be emptied
        // before items are counted.
        MainActivity.basket.clear();
        start();
        logIn();
    }

    @Test
    public void goodiesGoIntoTheBasket() throws Exception {
        TopupGoodieActivity goodies = fromMenu(R.id.menu_goodies, TopupGoodieActivity.class);
        // Each tab's list lives in a fragment found by its tag, "f0" for the first tab and "f1"
        // for the second.
        ListView page = page(goodies, "f0");
        assertEquals(2, page.getCount()); // the server's goody bags, as "description £amount"
        assertTrue(page.getItemAtPosition(1).toString().startsWith("500 minutes bundle \u00a315"));
        page.performItemClick(page.getChildAt(1), 1, 1);
        goodies.tabLayout.getTabAt(1).select();
        idle();
        assertEquals("Choose an amount of credit to add.", text(goodies, R.id.selectadvice));
        page = page(goodies, "f1");
        page.performItemClick(page.getChildAt(0), 0, 0);
        assertEquals("gb2", MainActivity.basket.getCategoryItems(BasketItem.GOODY_BAGS));
        assertEquals("cr5", MainActivity.basket.getCategoryItems(BasketItem.CREDIT));
    }

    @Test
    public void payByCardWith3DSecure() throws Exception {
        fill(0, 0, 1, 0); // 1GB data bundle £10, £5 credit
        PaymentActivity pay = fromMenu(R.id.menu_pay_card, PaymentActivity.class);
        // The £10 bundle plus the £5 credit gives the £15 total.
        assertEquals("Basket total: \u00a315", text(pay, R.id.textViewTotal));
        ListView list = pay.findViewById(R.id.PaymentFragment); // PaymentFragment's list
        assertTrue(list.getItemAtPosition(0).toString().startsWith("1GB data bundle \u00a310"));
        // This first click, with the card fields still empty, lists the missing details instead of
        // paying.
        click(pay, R.id.cc_pay); // the card checks
        assertEquals("Payment Details: Please enter:\nThe name or your card\nThe 16 digit card number\n"
                + "The 3 digit CVV from the back of your card\nYour card expiry date\n", dialog());
        type(pay, R.id.cc_name, "Alice Smith");
        type(pay, R.id.cc_number, "4111111111111111");
        type(pay, R.id.cc_cvv, "123");
        type(pay, R.id.cc_month, "12");
        type(pay, R.id.cc_year, "99");
        click(pay, R.id.cc_pay);
        assertEquals("Make Payment: Pay \u00a315 to Acme now?", dialog());
        ok();
        Secure3DActivity secure = next(pay, Secure3DActivity.class);
        WebView web = secure.findViewById(R.id.secure3D); // the browser's part
        // The last URL loaded is the bank check. Rewriting it to its callback path and fetching
        // that does the request the page would lead to.
        String callback = shadowOf(web).getLastLoadedUrl().replace("secure3d?", "secure3d/callback?");
        new URL(callback).openStream().close();
        // Reporting the callback page as finished is what makes Secure3DActivity start the second
        // phase of PaymentActivity.
        shadowOf(web).getWebViewClient().onPageFinished(web, callback);
        ActivityController<PaymentActivity> screen = nextController(secure, PaymentActivity.class);
        PaymentActivity phase2 = screen.get();
        idle();
        // Only the credit adds to the balance: the £12.50 of a new number plus £5 gives £17.50,
        // while the bundle is listed beside it on the balance screen.
        assertEquals("Top up complete: Payment of \u00a315.00 received. Added: 1GB data bundle, \u00a35 credit. "
                + "Your balance is \u00a317.50.", dialog());
        screen.recreate(); // the phone turned: phase 2 is not paid again
        idle();
        assertTrue(dialog().startsWith("Top up complete: "));
        assertEquals(0, MainActivity.basket.getItemCount());
        assertEquals("Your balance is \u00a317.50 + 1GB data bundle", okToBalance(phase2));
    }

    @Test
    public void payOnTheHostedPage() throws Exception {
        fill(1, 1); // £10 credit
        PaymentEncodedActivity pay = fromMenu(R.id.menu_pay_online, PaymentEncodedActivity.class);
        click(pay, R.id.cc_pay);
        WebView web = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.encodedview);
        String hpp = shadowOf(web).getLastLoadedUrl(); // the browser's part: post the hosted form
        HttpURLConnection post = (HttpURLConnection) new URL(server.baseUrl() + "hpp/pay").openConnection();
        // Redirects are not followed, so the Location header of the hosted page's answer can be
        // read.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        // The order parameters are copied from the loaded URL, from "orderId=" to its end, and the
        // card fields are appended.
        post.getOutputStream().write((hpp.substring(hpp.indexOf("orderId="))
                + "&name=Alice+Smith&cardNumber=4111111111111111&expiry=12%2F99&cvv=123").getBytes("UTF-8"));
        String back = post.getHeaderField("Location"); // the browser is sent on to the carrier's return URL
        // The proxy answers every method call with the redirect URI, so only its getUrl answer is
        // meaningful.
        WebResourceRequest redirect = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(back));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect)); // not loaded in the popup
        idle();
        // £12.50 plus £10 credit gives £22.50.
        assertEquals("Top up complete: Payment of \u00a310.00 received. Added: \u00a310 credit. "
                + "Your balance is \u00a322.50.", dialog());
        assertEquals(View.GONE, pay.findViewById(R.id.cc_pay).getVisibility());
        assertEquals("Your balance is \u00a322.50", okToBalance(pay));
    }

    @Test
    public void emptyBasketHidesPayment() throws Exception {
        Activity online = fromMenu(R.id.menu_pay_online, PaymentEncodedActivity.class);
        // setUp left the basket empty, so both payment screens hide their pay controls.
        assertEquals(View.GONE, online.findViewById(R.id.cc_pay).getVisibility());
        Activity card = fromMenu(R.id.menu_pay_card, PaymentActivity.class);
        assertEquals(View.GONE, card.findViewById(R.id.carddetailslayout).getVisibility());
    }

    /** Into the basket: the server's goodies (page, index pairs). */
    private static void fill(int... p) throws Exception {
        // p holds page and index pairs. Each goodie is fetched with the query string the app
        // itself sends, and its JSON becomes a BasketItem.
        for (int i = 0; i < p.length; i += 2) {
            MainActivity.basket.add(new BasketItem(get("simCard/goodies?page=" + p[i] + "&" + AppConfig.queryString(
                    RuntimeEnvironment.getApplication())).getJSONArray("goodies").getJSONObject(p[i + 1])));
        }
    }

    private static ListView page(TopupGoodieActivity goodies, String tag) {
        return ((ListFragment) goodies.getSupportFragmentManager().findFragmentByTag(tag)).getListView();
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click lets any request started by OK deliver its answer.
        idle();
    }

    private static String okToBalance(Activity from) { // OK, then the balance screen
        ok();
        // next throws unless OK led to BalanceActivity.
        BalanceActivity balance = next(from, BalanceActivity.class);
        idle();
        return text(balance, R.id.coretext);
    }
}
