/*
 * Lists recharges as two-line platform rows, with the amount on top and the date beneath, reusing
 * the rows the list hands back.
 */
package b3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class RechargeAdapter extends ArrayAdapter<RechargeItem> {
    public RechargeAdapter(Context context, List<RechargeItem> items) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent creates or recycles the row and puts the item's toString in text1. Both lines
        // are then replaced with the item's own texts.
        View row = super.getView(position, convertView, parent);
        RechargeItem item = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.amountText);
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.dateText);
        return row;
    }
}
