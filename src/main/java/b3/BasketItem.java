package b3;

import java.util.Locale;

import org.json.JSONObject;

// a goodie in the basket: its JSON from simCard/goodies
public class BasketItem {
    public static final String GOODY_BAGS = "goodyBags";
    public static final String PICK_MIX = "pickMix";
    public static final String CREDIT = "credit";

    private final JSONObject details;

    public BasketItem(JSONObject details) {
        this.details = details;
    }

    public JSONObject getDetails() {
        return details;
    }

    // the line that describes it: "description £amount"
    public String getDescription() {
        return details.optString("description") + String.format(Locale.UK, " \u00a3%.2f", details.optDouble("amount"));
    }

    public String getAmount() {
        return details.optString("amount");
    }
}
