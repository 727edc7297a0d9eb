/*
 * Supplies the part count and the per-part rotation counts and directions that Generator uses.
 * Each count is a character code minus b, so the first is 87 - 64 = 23.
 */
package com.obtarel.raqeb.randomizer;

public class ObfuscationLogic {
    public final static int TOTAL_ALLOWED_PARTS = 8;
    static int b = 64;

    public static int[] arrShiftCount =
            {87 - b,
                    65 - b,
                    84 - b,
                    67 - b,
                    72 - b,
                    73 - b,
                    78 - b,
                    71 - b};

    /**
     * The ten entries alternate 'R' and 'L', but Generator reads only the first
     * TOTAL_ALLOWED_PARTS of them.
     */
    public static char[] arrShiftType =
            {'R',
                    'L',
                    'R',
                    'L',
                    'R',
                    'L',
                    'R',
                    'L',
                    'R',
                    'L'};
}
