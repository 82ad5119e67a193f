/*
 * Lists the video MIME types the SDK accepts and maps type strings back to them.
 */
package net.belvevo.sdk.rewardedad.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedList;

public enum SupportedMime {
  MP4("video/mp4"),
  WEBM("video/webm"),
  MPEG2TS("video/MP2T"),
  MATROSKA("video/x-matroska"),
  THIRD_GENERATION_PP("video/3gpp"),
  THIRD_GENERATION_PP2("video/3gpp2");

  public final String mime;

  SupportedMime(String mime) {
    this.mime = mime;
  }

  @Nullable
  public static SupportedMime fromType(@NonNull String type) {
    for (SupportedMime s: values()) {
      // Matching is exact and case-sensitive: "video/mp2t" does not match MPEG2TS and yields null.
      if (s.mime.equals(type)) {
        return s;
      }
    }
    return null;
  }

  @NonNull
  public static LinkedList<String> getAllTypes() {
    LinkedList<String> list = new LinkedList<>();
    for (SupportedMime s: values()) {
      list.add(s.mime);
    }
    return list;
  }
}
