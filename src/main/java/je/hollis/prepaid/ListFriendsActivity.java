/*
 * Lets the user pick contacts to invite. onCreate wires the OK button and asks for READ_CONTACTS.
 * On the first resume with permission granted, onResume loads contacts via AppUtils.getContacts,
 * posts their numbers to simCard/friends and installs the tap handler. onPostCompleted drops
 * contacts whose number, minus its first character, does not occur in the server's "friends"
 * string, then shows the rest. Taps toggle FriendItem.selected and keep selectedCount and the
 * label in step. OK passes the selected numbers to InvitationActivity as the "friends" extra.
 */
package je.hollis.prepaid;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import b3.FriendsAdapter;
import b3.FriendItem;
import b3.LoadListener;
import b3.LoadEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

import org.json.JSONException;

public class ListFriendsActivity extends MainActivity implements LoadListener {
    ListView friendsListView;
    FriendsAdapter friendsAdapter;
    /**
     * Number of items currently selected. Only the tap handler changes it.
     */
    int selectedCount = 0;
    /**
     * Null until onResume loads contacts, so it doubles as the loaded-once flag.
     */
    ArrayList<FriendItem> friendItems = null;
    ListFriendsActivity context = null;
    TextView okButton;
    String tag = "ListFriendsActivity";
    /**
     * Set in onCreate when the permission is already held, or later by onRequestPermissionsResult.
     * onResume needs it true before loading.
     */
    boolean permissionGranted = false;


    /**
     * Drops each number's first character before joining, e.g. "x123" and "y456" give "123,456".
     * An empty msisdn would throw StringIndexOutOfBoundsException.
     */
    private String buildFriendsParam() {
        StringBuilder b = new StringBuilder();

        for (int i = 0; i < friendItems.size(); i++) {
            if (b.length() > 0) {
                b.append(",");
            }
            b.append(friendItems.get(i).msisdn.substring(1));
        }

        return b.toString();
    }

    /**
     * Unlike buildFriendsParam, keeps the full msisdn including its first character, in list
     * order.
     */
    private ArrayList<String> getSelectedMsisdns() {
        ArrayList<String> listItems = new ArrayList<String>();
        for (int i = 0; i < friendItems.size(); i++) {
            if (friendItems.get(i).selected) {
                listItems.add(friendItems.get(i).msisdn);
            }
        }
        return listItems;
    }

    /**
     * Friends lookup has completed
     * @param loadEvent the loadEvent that completed. The response field contains the server response
     **/
    @Override
    public synchronized void onPostCompleted(LoadEvent loadEvent) {
        progressView.setVisibility(View.GONE);
        Log.i(tag, loadEvent.toString());
        try {
            // A missing "status" or "friends" key throws JSONException, which is logged, and the
            // list stays empty.
            if (loadEvent.response.getInt("status") == 200) {
                String friendString = loadEvent.response.getString("friends");
                Log.i(tag, friendString);
                ListIterator<FriendItem> iterator;
                iterator = friendItems.listIterator();
                while (iterator.hasNext()) {
                    FriendItem friendItem = iterator.next();
                    // This is a substring search, not an exact match. With friends "123,456", a
                    // contact "x23" is found at index 1 and kept.
                    int foundAt = friendString.indexOf(friendItem.msisdn.substring(1));
                    if (foundAt == -1) {
                        // Removing through the iterator avoids ConcurrentModificationException
                        // while traversing.
                        iterator.remove();
                        Log.i(tag, "removing " + friendItem.msisdn);
                    }
                }
                // The adapter is created only after filtering. The tap handler relies on
                // friendsAdapter, which is fine because no rows exist before this point.
                friendsAdapter = new FriendsAdapter(this, friendItems);
                friendsListView.setAdapter(friendsAdapter);
            }
        } catch (JSONException je) {
            Log.w(tag, je);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(tag, "onCreate()");
        getLayoutInflater().inflate(R.layout.activity_list_friends, contentFrame);
        context = this;
        friendsListView = findViewById(R.id.friends_list);
        okButton = findViewById(R.id.contact_ok);

        okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With nothing selected, OK does nothing.
                        if (selectedCount == 0) {
                            return;
                        }
                        Log.i(tag, "OK.onClick() " + friendItems.size() + " friendItems in list");
                        // An empty contact list goes home instead of opening the invitation
                        // screen.
                        if (friendItems.size() == 0) {
                            Log.i(tag, "OK.onClick() - no friendItems, heading for home");
                            goHome();
                        } else {
                            ArrayList<String> listItems = getSelectedMsisdns();
                            Intent intent = new Intent(context, InvitationActivity.class);
                            // Converted to a String[] so InvitationActivity can read it with
                            // getStringArrayExtra.
                            String[] friendStrings = listItems.toArray(new String[]{});

                            intent.putExtra("friends", friendStrings);
                            Log.i(tag, "OK.onClick() - starting invitation activity");
                            startActivity(intent);
                        }
                    }
                }
        );

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // 123 is the request code matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(context, new String[] { Manifest.permission.READ_CONTACTS }, 123);
        } else {
            permissionGranted = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 123: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                } else {
                    permissionGranted = false;
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(tag, "onResume() - friendItems:" + friendItems);

        // Every resume after the first load returns here, so contacts are not reloaded and
        // selections survive.
        if (friendItems != null) {
            return;
        }

        // Without permission nothing loads. Once the permission dialog closes and the activity
        // resumes, this runs again with the updated flag.
        if (!permissionGranted) {
            return;
        }

        friendItems = AppUtils.getContacts();
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("friends", buildFriendsParam());
        AppConfig.addCommonParams(this, parameters);

        LoadEvent loadEvent = new LoadEvent(this, "simCard/friends", parameters);
        loadEvent.execute();
        // Hidden again in onPostCompleted.
        progressView.setVisibility(View.VISIBLE);

        friendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FriendItem item = (FriendItem) parent.getItemAtPosition(position);
                item.selected = !item.selected;

                friendsAdapter.notifyDataSetChanged();
                // Selecting adds one and deselecting subtracts one, keeping the count equal to the
                // number of selected items.
                selectedCount = item.selected ? selectedCount + 1 : selectedCount - 1;
                TextView tv = findViewById(R.id.friends_selected);
                String selText = "Select your friends";
                // A count of 0 keeps the default prompt, 1 reads "1 friend selected" and 3 reads
                // "3 friends selected".
                switch (selectedCount) {
                    case 0:
                        break;
                    case 1:
                        selText = selectedCount + " friend selected";
                        break;
                    default:
                        selText = selectedCount + " friends selected";
                        break;
                }
                tv.setText(selText);
                // The button looks active only with at least one selection, matching the zero
                // check in the click handler.
                okButton.setBackgroundResource(selectedCount > 0 ? R.drawable.rounded_corner : R.drawable.rounded_pale);
                okButton.setTextColor(ContextCompat.getColor(context, R.color.jt_white));
            }
        });
    }
}
