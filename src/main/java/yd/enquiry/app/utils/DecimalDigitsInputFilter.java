/*
 * Guards an edit field by rebuilding the whole text an edit would leave and letting the edit
 * through only when that text still matches the decimal pattern built once in the constructor.
 */
package yd.enquiry.app.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

// Accepts only digits with at most the given number of digits after one decimal point
public class DecimalDigitsInputFilter implements InputFilter {
    private Pattern pattern;

    public DecimalDigitsInputFilter(int digits) {
        // With digits 2, "12.34", "12.", ".5" and the empty string match, but "12.345" and "1.2.3"
        // don't.
        pattern = Pattern.compile("[0-9]*(\\.[0-9]{0," + digits + "})?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // Null keeps the input as typed; the empty string drops it, so the field keeps its old
        // text.
        return pattern.matcher(result).matches() ? null : "";
    }
}
