package je.hollis.prepaid;

import static java.util.Arrays.asList;
import static je.hollis.prepaid.Stub.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UsageTest {
    /** The phone's contacts: only 447700900456 has one, Bob. */
    public static class FakeContacts extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columns);
            if (uri.getLastPathSegment().equals("447700900456")) cursor.addRow(new Object[] {"Bob"});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void usageNewestFirstWithContactNamesAndVoiceFilter() throws Exception {
        start(); logIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        UnbilledActivity usage = fromMenu(R.id.menu_usage, UnbilledActivity.class);
        assertEquals(asList("Text to Bob | 2026-12-08 21:12 | 1 | 0.10", "Monthly bundle | 2026-12-07 00:00 | 1 | 5.00",
                "Call to 447700900789 | 2026-12-05 17:30 | 10:02 | 1.80", "Mobile data | 2026-12-03 19:05 | 250MB | 1.25",
                "Text to 447700900789 | 2026-12-02 12:40 | 1 | 0.10", "Call to Bob | 2026-12-01 08:15 | 2:15 | 0.45"),
                rows(usage, R.id.unbilled_list));
        ((Spinner) usage.findViewById(R.id.usage_filter)).setSelection(1); // Voice
        idle();
        assertEquals(asList("Monthly bundle | 2026-12-07 00:00 | 1 | 5.00",
                "Call to 447700900789 | 2026-12-05 17:30 | 10:02 | 1.80", "Call to Bob | 2026-12-01 08:15 | 2:15 | 0.45"),
                rows(usage, R.id.unbilled_list));
    }

    @Test
    public void historyNewestFirstAndPullToRefreshShowsANewTopUp() throws Exception {
        start(); logIn();
        RechargeHistoryActivity history = fromMenu(R.id.menu_history, RechargeHistoryActivity.class);
        List<String> seeded = asList("£10.00 | 2026-11-20 09:30", "£20.00 | 2026-10-15 18:45");
        assertEquals(seeded, rows(history, R.id.recharge_list));
        get("simCard/topup?amount=5.00&number=4111111111111111&date=12/99&cvv=123&" + AppConfig.queryString(history));
        pull(history);
        List<String> rows = rows(history, R.id.recharge_list);
        assertTrue(rows.get(0), rows.remove(0).startsWith("£5.00 | ")); // made now
        assertEquals(seeded, rows);
    }

    @Test
    public void noAnswerShowsNoServiceOrNoNetwork() throws Exception {
        start(); logIn();
        UnbilledActivity usage = fromMenu(R.id.menu_usage, UnbilledActivity.class);
        server.stop();
        pull(usage);
        String noService = "No Service: The service is not currently available. Please try again later.";
        assertEquals(noService, alert());
        RechargeHistoryActivity history = fromMenu(R.id.menu_history, RechargeHistoryActivity.class);
        assertEquals(noService, alert());
        shadowOf(usage.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        String noNetwork = "No Network: There is no network available. Please check your Internet connection.";
        pull(usage);
        assertEquals(noNetwork, alert());
        pull(history);
        assertEquals(noNetwork, alert());
    }

    /** The alert showing now, then OK pressed. */
    static String alert() {
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no alert", shown != null && shown.isShowing());
        String text = dialog();
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return text;
    }

    /** A pull on the screen's SwipeRefreshLayout. */
    static void pull(Activity activity) {
        View swipe = activity.findViewById(R.id.swipe_container);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        idle();
    }

    /** Each row's texts, " | " between them. */
    static List<String> rows(Activity activity, int id) {
        ListView list = activity.findViewById(id);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) rows.add(texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringJoiner texts = new StringJoiner(" | ");
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.add(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }
}
