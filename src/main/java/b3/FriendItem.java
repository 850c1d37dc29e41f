/*
 * A contact's number and display name, plus whether it is currently chosen.
 */
package b3;

public class FriendItem {
    public String msisdn;
    public String name;
    public boolean selected;

    public FriendItem(String msisdn, String name) {
        this.msisdn = msisdn;
        this.name = name;
    }
}
