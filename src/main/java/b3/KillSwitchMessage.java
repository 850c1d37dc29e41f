/*
 * Holds a message fixed at construction plus two settable values: a kill-switch flag that starts
 * false and an Android link that starts null.
 */
package b3;

public class KillSwitchMessage {
    private final String message;
    private boolean killSwitchOn;
    private String androidLink;

    public KillSwitchMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isKillSwitchOn() {
        return killSwitchOn;
    }

    public void setKillSwitchOn(boolean killSwitchOn) {
        this.killSwitchOn = killSwitchOn;
    }

    public String getAndroidLink() {
        return androidLink;
    }

    public void setAndroidLink(String androidLink) {
        this.androidLink = androidLink;
    }
}
