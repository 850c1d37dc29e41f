/*
 * A recharge's date and amount texts, sorted by date text in reverse order.
 */
package b3;

public class RechargeItem implements Comparable<RechargeItem> {
    public String dateText;
    public String amountText;

    // newest first
    @Override
    public int compareTo(RechargeItem other) {
        return other.dateText.compareTo(dateText);
    }
}
