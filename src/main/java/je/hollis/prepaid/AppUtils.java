/*
 * Static helpers the screens share: string preferences in one private file, a network check,
 * OK-only alert dialogs, keyboard and background tweaks, reading the phone's contacts, and handing
 * a text to the SMS app. getContacts turns each phone number into a +-prefixed international form.
 * sendSms starts the SMS app for a result, so the calling activity learns when it returns.
 */
package je.hollis.prepaid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import b3.FriendItem;

import java.util.ArrayList;

public class AppUtils {
    public static final String PREFS_NAME = "prepaid";

    public static void setPreference(Context context, String key, String value) {
        android.content.SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // A null value removes the key, so getPreference returns null for it again. apply changes
        // the in-memory value at once and writes to disk in the background.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    public static String getPreference(Context context, String key) {
        // Returns null when the key was never set or has been removed.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, hence the check before
        // isConnected.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static void showAlert(Activity activity, String title, String message) {
        showDialog(activity, title, message, null);
    }

    public static void showMessage(Activity activity, String message) {
        showDialog(activity, null, message, null);
    }

    public static void showMessage(Activity activity, String title, String message) {
        showDialog(activity, title, message, null);
    }

    /**
     * The only button is OK, and with onOk null it just closes the dialog. showAlert and both
     * showMessage overloads come here and differ only in the title they pass.
     */
    public static void showDialog(Activity activity, String title, String message, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }

    public static void showResultDialog(Activity activity, String title, String message,
                                        DialogInterface.OnClickListener onOk, DialogInterface.OnDismissListener onDismiss) {
        // onDismiss runs however the dialog goes away, after OK as well as when it is cancelled.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .setOnDismissListener(onDismiss)
                .show();
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (focus != null) {
            InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void setBackgroundDrawable(Context context, View view, int drawable) {
        view.setBackground(ContextCompat.getDrawable(context, drawable));
    }

    // the contact's name for a phone number, or null when the number has no contact
    public static String lookupContactName(Context context, String number) {
        // The number is encoded into the lookup URI's path, so spaces and a leading + survive.
        // Only the first matching row's name is returned.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    // the phone's contacts, their numbers in the +44... form
    public static ArrayList<FriendItem> getContacts() {
        ArrayList<FriendItem> contacts = new ArrayList<FriendItem>();
        ContentResolver resolver = PrepaidApplication.appContext.getContentResolver();
        // Columns come back in this order, number then name, which the loop reads as indexes 0 and
        // 1.
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME }, null, null, null);
        if (cursor == null) {
            return contacts;
        }
        try {
            while (cursor.moveToNext()) {
                // Example: "07700 900456" keeps only + and digits as "07700900456", and its
                // leading 0 becomes +44, giving "+447700900456". "447700900999" gains a + in
                // front, and a number already starting with + is kept.
                String number = cursor.getString(0).replaceAll("[^+0-9]", "");
                if (number.startsWith("0")) {
                    number = "+44" + number.substring(1);
                } else if (!number.startsWith("+")) {
                    number = "+" + number;
                }
                contacts.add(new FriendItem(number, cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }

    // opens the SMS app; the activity's onActivityResult gets request code 202
    public static void sendSms(Activity activity, String numbers, String message) {
        // numbers goes into the smsto: URI as given; InviteTest expects several numbers joined by
        // commas.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers));
        intent.putExtra("sms_body", message);
        activity.startActivityForResult(intent, 202);
    }
}
