/*
 * Binds each usage record to the app's own row layout, with four text views for date, description,
 * units and charge.
 */
package data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import je.hollis.prepaid.R;

import java.util.List;

public class UsageAdapter extends ArrayAdapter<UsageItem> {
    public UsageAdapter(Context context, List<UsageItem> usages) {
        super(context, R.layout.usage_row, usages);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A row is inflated only when no recycled one is supplied. Passing parent with
        // attachToRoot false keeps the row XML's layout params without adding the view to the list
        // itself.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.usage_row, parent, false);
        }
        UsageItem usage = getItem(position);
        ((TextView) row.findViewById(R.id.usage_date)).setText(usage.date);
        ((TextView) row.findViewById(R.id.usage_display)).setText(usage.display);
        ((TextView) row.findViewById(R.id.usage_units)).setText(usage.units);
        ((TextView) row.findViewById(R.id.usage_charge)).setText(usage.charge);
        return row;
    }
}
