/*
 * Builds a key string from a fixed 64-character concatenation of eight letter-class strings. It
 * cuts that concatenation into eight equal parts and rotates each part by the count and direction
 * at the same index of the arrays passed in. generate uses the unsuffixed strings and
 * generateForPassword uses the strings ending in 1. The result depends on input only through its
 * length, which sets the part size.
 */
package com.obtarel.raqeb.randomizer;

public class Generator {

    public String generate(String input, int[] arrShift, char[] arrType) {
        // divide input into 8 sequence parts.
        int len = input.length() / ObfuscationLogic.TOTAL_ALLOWED_PARTS;
        final String partsOri[] = new String[ObfuscationLogic.TOTAL_ALLOWED_PARTS];
        int pos = 0;
        for (int i = 0; i < ObfuscationLogic.TOTAL_ALLOWED_PARTS; i++) {
            pos = i * len;
            partsOri[i] = input.substring(pos, pos + len);
        }

        String sb = "";
        String partKey[] = new String[ObfuscationLogic.TOTAL_ALLOWED_PARTS];
        // Each of the eight strings is 8 characters, so strKey has 64. An input of length 64 gives
        // len 8, and each partKey is then exactly one source string. A longer input makes
        // substring run past 64 and throw.
        String strKey = W.W+A.A+T.T+C.C+H.H+I.I+N.N+G.G;
        int j = 0;
        // arrShift and arrType need at least eight entries. For example, a count of 23 with type
        // 'R' rotates the part left 23 times, which equals 7 single-step rotations of an
        // 8-character part.
        for (int i = 0; i < partKey.length; i++) {
            j = i * len;
            partKey[i] = strKey.substring(j, j + len);
            sb += createPartPasswordInverse(partKey[i], arrShift[i], arrType[i]);
        }
        return sb;
    }

    public String generateForPassword(String input, int[] arrShift, char[] arrType) {
        // divide input into 8 sequence parts.
        int len = input.length() /ObfuscationLogic.TOTAL_ALLOWED_PARTS;
        final String partsOri[] = new String[ObfuscationLogic.TOTAL_ALLOWED_PARTS];
        int pos = 0;
        for (int i = 0; i < ObfuscationLogic.TOTAL_ALLOWED_PARTS; i++) {
            pos = i * len;
            partsOri[i] = input.substring(pos, pos + len);
        }

        String sb = "";
        String partKey[] = new String[ObfuscationLogic.TOTAL_ALLOWED_PARTS];
        String strKey = W.W1+A.A1+T.T1+C.C1+H.H1+I.I1+N.N1+G.G1;

        int j = 0;
        for (int i = 0; i < partKey.length; i++) {
            j = i * len;
            partKey[i] = strKey.substring(j, j + len);
            sb += createPartPasswordInverse(partKey[i], arrShift[i], arrType[i]);
        }
        return sb;
    }

    // shifts opposite to the given type: 'R' shifts left, anything else shifts right
    public String createPartPasswordInverse(String data, int shiftCount, char type) {
        if (type == 'R') {
            for (int i = 0; i < shiftCount; i++) {
                data = shiftLeft(data);
            }
        } else {
            for (int i = 0; i < shiftCount; i++) {
                data = shiftRight(data);
            }
        }
        return data;
    }

    /**
     * Moves the last character to the front, so "abcd" becomes "dabc"; shiftLeft does the reverse,
     * turning "abcd" into "bcda".
     */
    public String shiftRight(String str) {
        if (str.length() > 1) {
            str = str.charAt(str.length() - 1) + str.substring(0, str.length() - 1);
            return str;
        } else {
            return null;
        }
    }

    public String shiftLeft(String str) {
        if (str.length() > 1) {
            str = str.substring(1, str.length()) + str.charAt(0);
            return str;
        } else {
            return null;
        }
    }
}
