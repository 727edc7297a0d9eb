package com.obtarel.raqeb.misc.validation;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects a keystroke when the resulting text would not be a whole number between the two bounds.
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
            // The new text is added to the end of the old text, whatever the cursor position.
            int input = Integer.parseInt(dest.toString() + source.toString());
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) { }
        // An empty result drops the typed characters; null would keep them.
        return "";
    }

    private boolean isInRange(int a, int b, int c) {
        // The bounds may come in either order; both ends are inclusive.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }

}
