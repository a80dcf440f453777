/*
 * Null-tolerant string checks for emptiness and equality.
 */
package com.qihoo360.filebrowser.common.util;

public class TextUtils {
    public static boolean isEmpty(String s) {
        if (s == null || s.length() <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns true as soon as any argument is null or empty, so ("a", "") gives true; no arguments
     * give false.
     */
    public static boolean isEmpty(String... s) {
        for (int i = 0; i < s.length; i++) {
            if (isEmpty(s[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two nulls are equal and one null is unequal; otherwise String.equals decides.
     */
    public static boolean equal(String str1, String str2) {
        boolean equal = false;
        if (str1 == null && str2 == null) {
            equal = true;
        } else if (str1 == null && str2 != null) {
            equal = false;
        } else if (str1 != null && str2 == null) {
            equal = false;
        } else if (str1 != null && str2 != null) {
            if (str1.equals(str2)) {
                equal = true;
            }
        }
        return equal;
    }
}
