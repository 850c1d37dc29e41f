/*
 * Normalises an EditText's card-number text after every edit: it drops non-digits, cuts digits
 * beyond sixteen, puts a space before every fourth digit and moves the cursor to the end.
 */
package support;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

// groups a card number's digits in fours: 16 digits read as 19 characters
public class CardNumberFormatter implements TextWatcher {
    private final EditText editText;

    public CardNumberFormatter(EditText editText) {
        this.editText = editText;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable s) {
        String digits = s.toString().replaceAll("[^0-9]", "");
        StringBuilder grouped = new StringBuilder();
        // For example, typing "1234abc56789" leaves the digits 123456789, which become "1234 5678
        // 9".
        for (int i = 0; i < digits.length() && i < 16; i++) {
            grouped.append(i > 0 && i % 4 == 0 ? " " : "").append(digits.charAt(i));
        }
        // Replacing the Editable calls this watcher again. The second pass finds the text already
        // grouped and changes nothing, which ends the recursion.
        if (!grouped.toString().equals(s.toString())) {
            s.replace(0, s.length(), grouped);
            editText.setSelection(s.length());
        }
    }
}
