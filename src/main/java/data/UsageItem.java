/*
 * One usage record of plain strings. Sorting compares date strings in reverse, so the greatest
 * date text comes first.
 */
package data;

public class UsageItem implements Comparable<UsageItem> {
    public String date;
    public String display;
    public String target;
    public String units;
    public String charge;
    public String balanceId;
    public String type;

    // newest first
    @Override
    public int compareTo(UsageItem other) {
        return other.date.compareTo(date);
    }
}
