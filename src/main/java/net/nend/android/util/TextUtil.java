package net.nend.android.util;

public class TextUtil {

    /** The line's leading tag up to and including its first ':' and the blanks after it, or "" when it has none. */
    public static String extractPrefix(String line) {
        int colon = line.indexOf(':');
        if (colon < 0) {
            return "";
        }
        int end = colon + 1;
        while (end < line.length() && line.charAt(end) == ' ') {
            end++;
        }
        return line.substring(0, end);
    }
}
