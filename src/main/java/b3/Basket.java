/*
 * Keeps the goodies picked for purchase in the order they were added, and derives two views of
 * them from each item's JSON: one description line per item for display, and the ids of the items
 * whose category field matches a given value.
 */
package b3;

import java.util.ArrayList;

public class Basket {
    private final ArrayList<BasketItem> items = new ArrayList<BasketItem>();

    public void add(BasketItem item) {
        items.add(item);
    }

    public ArrayList<BasketItem> getItems() {
        // Returns the live list, so a caller's changes alter the basket itself.
        return items;
    }

    public int getItemCount() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }

    // one line per item
    public ArrayList<String> getDescriptions() {
        ArrayList<String> descriptions = new ArrayList<String>();
        for (BasketItem item : items) {
            descriptions.add(item.getDescription());
        }
        return descriptions;
    }

    // the ids of the category's items, comma-separated
    public String getCategoryItems(String category) {
        StringBuilder ids = new StringBuilder();
        for (BasketItem item : items) {
            if (category.equals(item.getDetails().optString("category"))) {
                // A comma goes before every id but the first, so matching items with ids 4 and 7
                // give "4,7"; no match gives an empty string, and a null category throws.
                ids.append(ids.length() > 0 ? "," : "").append(item.getDetails().optString("id"));
            }
        }
        return ids.toString();
    }
}
