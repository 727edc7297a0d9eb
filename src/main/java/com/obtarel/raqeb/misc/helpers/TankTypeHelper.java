/*
 * Converts between tank shape codes and their positions in a fixed list of five shapes, in both
 * directions.
 */
package com.obtarel.raqeb.misc.helpers;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class TankTypeHelper {

    private static List<String> TANK_SHAPES = Arrays.asList("rectangle",
            "h_cylinder",
            "v_cylinder",
            "h_capsule",
            "v_capsule");

    public static int getIndexFromParameter(String device_tank_type) {
        try {

            // A null or empty shape gives 0, which is "rectangle". A non-empty shape that is not
            // in the list gets -1 from indexOf.
            if (TextUtils.isEmpty(device_tank_type))
                return 0;

            return TANK_SHAPES.indexOf(device_tank_type);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static String getParameterFromIndex(int index) {

        try {
            // An index outside 0..4 throws here, so the code after the catch falls back to
            // "rectangle".
            return TANK_SHAPES.get(index);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return TANK_SHAPES.get(0);
    }
}
