/*
 * Lists plain description strings, each as the text of a single-line platform row.
 */
package je.hollis.prepaid;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class BasketAdapter extends ArrayAdapter<String> {
    public BasketAdapter(Context context, ArrayList<String> descriptions) {
        super(context, android.R.layout.simple_list_item_1, descriptions);
    }
}
