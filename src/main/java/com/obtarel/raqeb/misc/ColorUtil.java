package com.obtarel.raqeb.misc;

import android.graphics.Color;

public class ColorUtil {

    /**
     * Moves each channel of the colour towards white by the given fraction (0 keeps the colour,
     * 1 gives white); alpha is kept.
     */
    public static int lighten(int color, double fraction) {
        int red = lightenChannel(Color.red(color), fraction);
        int green = lightenChannel(Color.green(color), fraction);
        int blue = lightenChannel(Color.blue(color), fraction);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    private static int lightenChannel(int channel, double fraction) {
        return (int) Math.min(255, Math.round(channel + (255 - channel) * fraction));
    }
}
