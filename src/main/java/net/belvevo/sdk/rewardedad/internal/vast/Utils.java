/*
 * Static helpers for VAST handling: URL encoding, pulling media-file elements out of DOM node
 * lists with optional filters, building cache-buster strings and timestamps, converting between
 * VAST time strings and milliseconds, and lenient number parsing that returns null instead of
 * throwing. The class type parameter is used only by mergeLists, the one instance method.
 */
package net.belvevo.sdk.rewardedad.internal.vast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.belvevo.sdk.rewardedad.internal.vast.models.VastMediaFile;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Utils<T> {
  private static final String UNIX_TIME_BASE = "1970-01-01 ";
  private static final String FORMAT_YMD = "yyyy-MM-dd ";
  private static final String FORMAT_HMS = "HH:mm:ss";
  private static final String FORMAT_HMSS = "HH:mm:ss.SSS";
  private static final String FORMAT_RFC8601 = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ";
  private static final String FORMAT_TIME_STRING = "%02d:%02d:%02d.%03d";

  /**
   * Encodes as UTF-8, then rewrites + as %20 and * as %2A; returns an empty string if encoding
   * fails.
   */
  public static String encode(String url) {
    String retStr = "";
    try {
      return URLEncoder.encode(url, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\*", "%2A");
    } catch (UnsupportedEncodingException e) {
      return retStr;
    }
  }

  public static List<VastMediaFile> extractMediaFiles(NodeList nodeList) {
    List<VastMediaFile> mediaFiles = new ArrayList<>();

    for (int i = 0; i < nodeList.getLength(); ++i) {
      // Each node is cast to Element, so the list must contain only element nodes.
      Element mediaFileElement = (Element) nodeList.item(i);
      mediaFiles.add(new VastMediaFile(mediaFileElement));
    }

    return mediaFiles;
  }

  public static List<VastMediaFile> extractMediaFiles(NodeList nodeList, String deliveryType, String type) {
    List<VastMediaFile> mediaFiles = new ArrayList<>();

    for (int i = 0; i < nodeList.getLength(); ++i) {
      Element mediaFileElement = (Element) nodeList.item(i);
      String delivery = mediaFileElement.getAttribute("delivery");
      String mediaType = mediaFileElement.getAttribute("type");

      // delivery must match exactly, while type only has to end with the given text, so a type of
      // "mp4" matches "video/mp4".
      if (deliveryType.equals(delivery) && mediaType != null && mediaType.endsWith(type)) {
        mediaFiles.add(new VastMediaFile(mediaFileElement));
      }
    }

    return mediaFiles;
  }

  public static List<VastMediaFile> extractVPAIDFiles(NodeList nodeList) {
    List<VastMediaFile> mediaFiles = new ArrayList<>();

    for (int i = 0; i < nodeList.getLength(); ++i) {
      Element mediaFileElement = (Element) nodeList.item(i);
      String apiFramework = mediaFileElement.getAttribute("apiFramework");
      String type = mediaFileElement.getAttribute("type");

      // Keeps only files whose apiFramework is VPAID and whose type ends in /javascript, such as
      // application/javascript.
      if ("VPAID".equals(apiFramework)
          && type != null && type.endsWith("/javascript")) {
        mediaFiles.add(new VastMediaFile(mediaFileElement));
      }
    }

    return mediaFiles;
  }

  public static String generateCacheBuster() {
    StringBuilder sb = new StringBuilder();
    Random rnd = new Random();
    String seed = VastDefinitions.MACRO_CACHE_BUSTER_SALT;
    while (sb.length() < VastDefinitions.MACRO_CACHE_BUSTER_LENGTH) {
      // nextFloat is below 1, so the index stays inside the salt string; characters are drawn with
      // replacement until the configured length is reached.
      int index = (int) (rnd.nextFloat() * seed.length());
      sb.append(seed.charAt(index));
    }

    return sb.toString();
  }

  public static String getTimestamp() {
    return new SimpleDateFormat(Utils.FORMAT_RFC8601, Locale.getDefault()).format(new Date());
  }

  /**
   * A time ending in % is taken as a share of duration, so 25% of 20000 ms gives 5000; any other
   * string is parsed as a clock time. Missing or unparsable input yields unknown.
   */
  public static int timeToMilliseconds(String time, int duration, int unknown) {
    if (time == null) {
      return unknown;
    }

    if (time.endsWith("%")) {
      Float percentage = tryParseFloat(time.substring(0, time.length() - 1));
      if (percentage == null) {
        return unknown;
      }

      return (int) Math.round(((double) duration * percentage) / 100.0);
    } else {
      return timeToMilliseconds(time, unknown);
    }
  }

  /**
   * Accepts only HH:mm:ss (8 characters) or HH:mm:ss.SSS (12 characters); any other length returns
   * defaultValue without parsing.
   */
  public static int timeToMilliseconds(String time, int defaultValue) {
    if (time == null) {
      return defaultValue;
    }

    String formatStr = "";
    if (time.length() == FORMAT_HMS.length()) {
      formatStr = FORMAT_YMD + FORMAT_HMS;
    } else if (time.length() == FORMAT_HMSS.length()) {
      formatStr = FORMAT_YMD + FORMAT_HMSS;
    } else {
      return defaultValue;
    }

    // Prefixing the epoch date and parsing in UTC makes the resulting epoch time equal the clock
    // time's length, so 00:01:30.500 gives 90500.
    String baseTimeString = UNIX_TIME_BASE + time;
    Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    DateFormat dFormat = new SimpleDateFormat(formatStr, Locale.getDefault());
    dFormat.setTimeZone(utcCal.getTimeZone());

    long epoch;
    try {
      Date d = dFormat.parse(baseTimeString);
      epoch = d.getTime();
    } catch (ParseException e) {
      return defaultValue;
    }

    return (int) epoch;
  }

  /**
   * Splits millis into hours, minutes, seconds and milliseconds, so 3723004 becomes 01:02:03.004;
   * hours do not wrap at 24.
   */
  public static String toTimeString(int millis) {
    final long MILLIS_PER_SECOND = TimeUnit.SECONDS.toMillis(1);
    final long MILLIS_PER_MINUTE = TimeUnit.MINUTES.toMillis(1);
    final long MILLIS_PER_HOUR = TimeUnit.HOURS.toMillis(1);

    long milliseconds = millis % MILLIS_PER_SECOND;
    long seconds = TimeUnit.MILLISECONDS.toSeconds(millis % MILLIS_PER_MINUTE);
    long minutes = TimeUnit.MILLISECONDS.toMinutes(millis % MILLIS_PER_HOUR);
    long hours = TimeUnit.MILLISECONDS.toHours(millis);

    return String.format(Locale.ROOT, FORMAT_TIME_STRING, hours, minutes, seconds, milliseconds);
  }

  /**
   * Any failure, including null input, returns null; the other tryParse helpers follow the same
   * rule.
   */
  public static Double tryParseDouble(String str) {
    try {
      return Double.parseDouble(str);
    } catch (Exception e) {
      return null;
    }
  }

  public static Float tryParseFloat(String str) {
    try {
      return Float.parseFloat(str);
    } catch (Exception e) {
      return null;
    }
  }

  public static Integer tryParseInt(String str) {
    try {
      return Integer.parseInt(str);
    } catch (Exception e) {
      return null;
    }
  }

  public static Long tryParseLong(String str) {
    try {
      return Long.parseLong(str);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Builds a new list with list1's items followed by list2's, skipping either one if it is null;
   * neither input is modified.
   */
  public List<T> mergeLists(List<T> list1, List<T> list2) {
    List<T> merged = new ArrayList<>();
    if (list1 != null) {
      merged.addAll(list1);
    }

    if (list2 != null) {
      merged.addAll(list2);
    }

    return merged;
  }
}
