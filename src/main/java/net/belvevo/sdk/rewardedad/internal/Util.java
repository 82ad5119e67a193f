/*
 * Holds shared static helpers: the media cache location and an optional player factory.
 */
package net.belvevo.sdk.rewardedad.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import net.belvevo.sdk.rewardedad.internal.player.VastPlayer;

public class Util {

  private static final String CACHE_DIRECTORY_NAME = "belvevo-rv-cache";

  @Nullable
  public static VastPlayer.IExoPlayerFactory exoPlayerFactory = null;

  @NonNull
  public static File getCacheDir(@NonNull Context ctx) {
    // Only builds the path inside the app cache directory; it does not create the folder.
    return new File(ctx.getCacheDir(), CACHE_DIRECTORY_NAME);
  }
}
