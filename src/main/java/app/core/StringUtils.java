/*
 * Null-safe string checks. Blank means null, empty or only whitespace, so " \t" is blank but not
 * empty; empty means null or length zero.
 */
package app.core;

public abstract class StringUtils {
    public static boolean isBlank(String str) {
        if (str != null) {
            int length = str.length();
            if (length == 0) {
                return true;
            }
            // Any non-whitespace character ends the scan with false.
            for (int i = 0; i < length; i++) {
                if (!Character.isWhitespace(str.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
