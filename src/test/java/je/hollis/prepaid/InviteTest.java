/*
 * Robolectric tests of inviting friends: the contacts list, picking friends, the invitation screen
 * and the SMS step. A fake contacts provider supplies three numbers, and the stub server knows
 * which of them are customers. After the SMS app reports success, the app sends one invitation per
 * friend to the server, which records them, and then goes home to BalanceActivity. The second test
 * checks that it still goes home when the server never answers.
 */
package je.hollis.prepaid;

import static je.hollis.prepaid.Stub.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {
    /** The phone's contacts: Bob and Carol are customers. */
    public static class FakeContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Any query gets the same three rows, number in the first column and name in the
            // second, the order getContacts asks for.
            MatrixCursor cursor = new MatrixCursor(columns);
            // The spaced national form exercises the conversion to +44.
            cursor.addRow(new Object[] {"07700 900456", "Bob"});
            cursor.addRow(new Object[] {"+447700900999", "Dan"});
            cursor.addRow(new Object[] {"+447700900789", "Carol"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Rows use the platform's two-line ids: name in text1, number in text2.
     */
    static String row(ListView list, int position) {
        View row = list.getChildAt(position);
        return text(row, android.R.id.text1) + " " + text(row, android.R.id.text2);
    }

    static View tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
        // Repopulating after the click rebuilds the child views, so the returned row shows the new
        // activated state.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    @Test
    public void invitesSelectedContactsWhoAreCustomers() throws Exception {
        start();
        logIn();
        // Registered under the contacts authority, the provider answers the app's contact queries;
        // the permission is granted before the friends screen opens.
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ListFriendsActivity friends = fromMenu(R.id.menu_invite, ListFriendsActivity.class);

        ListView list = friends.findViewById(R.id.friends_list);
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount()); // Dan isn't a customer
        assertEquals("Bob +447700900456", row(list, 0)); // 07700 900456 in the +44 form

        // Tapping the same row twice selects and then deselects it, and the heading follows the
        // count.
        assertTrue(tap(list, 0).isActivated());
        assertEquals("1 friend selected", text(friends, R.id.friends_selected));
        assertFalse(tap(list, 0).isActivated());
        assertEquals("Select your friends", text(friends, R.id.friends_selected));
        click(friends, R.id.contact_ok); // nobody selected: stays
        assertNull(shadowOf(friends).getNextStartedActivity());
        tap(list, 0);
        tap(list, 1);
        assertEquals("2 friends selected", text(friends, R.id.friends_selected));
        click(friends, R.id.contact_ok);

        // Picasso starts through its own content provider, which must exist before the invitation
        // screen loads its image.
        Robolectric.setupContentProvider(PicassoProvider.class);
        InvitationActivity invitation = next(friends, InvitationActivity.class);
        idle();
        assertEquals("You have selected 2 friends", text(invitation, R.id.invitation_count));
        assertTrue(text(invitation, R.id.invitation_narrative).startsWith("Invite your friends: "));
        String message = text(invitation, R.id.invitation_message);
        assertTrue(message, message.contains("Alice Smith sent you"));
        assertTrue(text(invitation, R.id.invitation_warning).contains(MOBILE));
        ImageView image = invitation.findViewById(R.id.invitation_image);
        // The loop ends as soon as the image has a drawable, or after five seconds of real time.
        for (long end = System.currentTimeMillis() + 5000; image.getDrawable() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10); // Picasso fetches on its threads and batches its answers for 200 ms
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertNotNull(image.getDrawable());

        click(invitation, R.id.invitation_ok);
        IntentForResult sms = shadowOf(invitation).getNextStartedActivityForResult();
        assertEquals(202, sms.requestCode);
        assertEquals(Intent.ACTION_SENDTO, sms.intent.getAction());
        // Both selected numbers go to the SMS app in the +44 form, joined by a comma, with the
        // shown message as the body.
        assertEquals("smsto:+447700900456,+447700900789", sms.intent.getDataString());
        assertEquals(message, sms.intent.getStringExtra("sms_body"));
        // Reporting RESULT_OK for request 202 is what makes the screen send the invitations.
        shadowOf(invitation).receiveResult(sms.intent, Activity.RESULT_OK, null);
        idle();
        // The server records each invitation as sender and friend, with the friend's number
        // lacking its +.
        assertEquals(List.of(MOBILE + " -> 447700900456", MOBILE + " -> 447700900789"), server.invitations);
        assertEquals(": 2 invitations sent", dialog());
        next(invitation, BalanceActivity.class);
    }

    @Test
    public void withoutAnAnswerTheInvitationScreenStillGoesHome() throws Exception {
        start();
        logIn();
        // With the server stopped, the promo text, the invitations and their answers all fail.
        server.stop();
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The screen is opened directly with the "friends" extra that the friends screen would
        // pass.
        Intent chosen = new Intent(RuntimeEnvironment.getApplication(), InvitationActivity.class)
                .putExtra("friends", new String[] {"+447700900456"});
        InvitationActivity invitation = Robolectric.buildActivity(InvitationActivity.class, chosen).setup().get();
        idle(); // no promo text
        click(invitation, R.id.invitation_ok);
        shadowOf(invitation).receiveResult(shadowOf(invitation).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle(); // no answer to the invitations
        next(invitation, BalanceActivity.class);
    }
}
