/*
 * Strips a line's leading prefix, as found by TextUtil.extractPrefix, by cutting off that many
 * characters.
 */
package net.nend.android.text;

import net.nend.android.util.TextUtil;

public class PrefixUtil extends TextUtil {

    public static String removePrefix(String line) {
        String prefix = getPrefix(line);
        return line.substring(prefix.length());
    }

    public static String getPrefix(String line) {
        return TextUtil.extractPrefix(line);
    }

}
