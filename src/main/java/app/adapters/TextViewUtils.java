/*
 * Calls setText only when the new text really differs from what the TextView shows, so the same
 * object, null against empty text, and plain text with equal characters all skip the update.
 */
package app.adapters;

import android.text.Spanned;
import android.widget.TextView;

public class TextViewUtils {

    public static void setTextIfChanged(TextView textView, CharSequence text) {
        CharSequence currentText = textView.getText();
        if (text == currentText) {
            return;
        }
        if (text == null && currentText.length() == 0) {
            return;
        }
        // Spanned text is compared with equals instead of char by char, because a char comparison
        // would miss changes that only affect spans.
        if (text instanceof Spanned) {
            if (text.equals(currentText)) {
                return;
            }
        } else if (!textDiffers(text, currentText)) {
            return;
        }
        textView.setText(text);
    }

    private static boolean textDiffers(CharSequence text1,
                                       CharSequence text2) {
        // A null and a non-null value always count as different.
        if ((text1 == null) != (text2 == null)) return true;
        if (text1 == null) return false;
        int length = text1.length();
        if (length != text2.length()) return true;
        for (int i = 0; i < length; i++) {
            if (text1.charAt(i) != text2.charAt(i)) {
                return true;
            }
        }
        return false;
    }

}
