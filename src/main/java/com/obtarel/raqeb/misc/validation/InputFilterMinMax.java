package com.obtarel.raqeb.misc.validation;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects a keystroke when the resulting text would not be a whole number between the two bounds,
 * or the start of one: with 10..100, "1" passes on its way to "10".
 */
public class InputFilterMinMax implements InputFilter {

    private int min;
    private int max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Throws NumberFormatException if either bound is not an integer string.
     */
    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The new text replaces dest's dstart..dend, where the cursor or selection is.
            int input = Integer.parseInt(dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()));
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) { }
        // An empty result drops the typed characters; null would keep them.
        return "";
    }

    private boolean isInRange(int a, int b, int c) {
        // The bounds may come in either order; both ends are inclusive. A smaller number passes
        // while more digits can bring it into the range: c followed by k digits lies in
        // c * 10^k .. c * 10^k + 10^k - 1.
        long low = Math.min(a, b), high = Math.max(a, b);
        for (long from = c, to = c; from <= high && c >= 0; from *= 10, to = to * 10 + 9)
            if (to >= low) return true;
        return c >= low && c <= high;
    }

}
