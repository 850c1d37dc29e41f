/*
 * Shows each friend in a two-line platform row, with the name over the number, and marks the row
 * through its activated state when the friend's selected flag is set.
 */
package b3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

// a friend's name and number, marked when selected
public class FriendsAdapter extends ArrayAdapter<FriendItem> {
    public FriendsAdapter(Context context, List<FriendItem> friends) {
        super(context, android.R.layout.simple_list_item_activated_2, android.R.id.text1, friends);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent inflates or recycles the row. Activation is set in both cases, so a recycled
        // row never keeps an earlier friend's highlight.
        View row = super.getView(position, convertView, parent);
        FriendItem friend = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(friend.name);
        ((TextView) row.findViewById(android.R.id.text2)).setText(friend.msisdn);
        row.setActivated(friend.selected);
        return row;
    }
}
