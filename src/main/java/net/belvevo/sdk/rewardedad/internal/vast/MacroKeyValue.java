/*
 * Stores macro names with their raw values and hands out values URL-encoded for
 * GenericMacroExpander, returning null for unknown keys.
 */
package net.belvevo.sdk.rewardedad.internal.vast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class MacroKeyValue {
  private Map<String, String> map;

  public MacroKeyValue() {
    map = new HashMap<>();
  }

  private static String urlEncode(String org) {
    try {
      // Encoding turns a literal + into %2B and spaces into +, so the replace that follows
      // rewrites only spaces, as %20; the platform default charset chooses the bytes.
      return URLEncoder.encode(org, Charset.defaultCharset().name())
          .replace("+", "%20");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public String getUrlEncodedVal(String key) {
    String org = map.get(key);
    if (org == null) {
      return null;
    }
    return urlEncode(org);
  }

  public void put(String key, String value) {
    map.put(key, value);
  }
}
