/*
 * Collects the device, app and advertising-ID values an ad request needs, in two asynchronous
 * steps. resolve() first fetches the advertising ID and stores it, then asks AppAreaResolver for
 * the app's visible area. A non-null rectangle is handed to Callback.onResolved as a Resolved
 * holding its pixel size, and a null one is reported through onResolveFailed. Resolved is an inner
 * class: apart from the two sizes it keeps, its getters read the outer instance's ad ID, context,
 * display and network resolvers each time they are called.
 */
package net.belvevo.sdk.rewardedad.internal;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.belvevo.internal.model.AdvertisingId;
import net.belvevo.internal.util.AdvertisingIdFetcher;
import net.belvevo.sdk.rewardedad.BelvevoRewardedAdException;
import net.belvevo.sdk.rewardedad.BuildConfig;
import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;
import net.belvevo.sdk.rewardedad.internal.ui.DisplayDimension;
import net.belvevo.sdk.rewardedad.internal.ui.DisplayResolver;

public class ParamsResolver {

  private static final String TAG = "ParamsResolver";
  private static final Set<Integer> SUPPORTED_RTB_PROTOCOLS = new HashSet<>();
  private static final Set<Integer> SUPPORTED_OPENRTB_APIS = new HashSet<>();
  static {
    Collections.addAll(SUPPORTED_RTB_PROTOCOLS, 3, 6);
    Collections.addAll(SUPPORTED_OPENRTB_APIS);
  }

  public interface Callback {
    void onResolveFailed(@NonNull BelvevoRewardedAdException exception);
    void onResolved(Context ctx, @NonNull Resolved resolved);
  }

  private final Context context;
  private final Callback callback;
  private final ConsoleLogger logger;
  private final DisplayResolver display;
  private final AppAreaResolver appArea;
  private final NetworkTypeResolver networkType;
  private final AdvertisingIdFetcher adIdClient;
  /**
   * Null until the fetch callback runs. The area step is started only from that callback, so any
   * Resolved handed out later already sees this value.
   */
  private AdvertisingId adId = null;

  /**
   * The three constructors differ only in the host (Activity, platform Fragment or AndroidX
   * Fragment) given to DisplayResolver and AppAreaResolver; work in this class begins with
   * resolve().
   */
  public ParamsResolver(@NonNull Context context,
                        @NonNull Activity activity,
                        @NonNull ConsoleLogger logger,
                        @NonNull NetworkTypeResolver networkTypeResolver,
                        @NonNull Callback callback) {
    this.context = context;
    this.callback = callback;
    this.logger = logger;
    this.networkType = networkTypeResolver;
    this.display = new DisplayResolver(activity);
    // onAppAreaResolved is a field initializer, which Java runs before the constructor body, so it
    // is already non-null here even though it is declared further down.
    this.appArea = new AppAreaResolver(activity, logger, onAppAreaResolved);
    this.adIdClient = new AdvertisingIdFetcher();
  }

  public ParamsResolver(@NonNull Context context,
                        @NonNull Fragment fragment,
                        @NonNull ConsoleLogger logger,
                        @NonNull NetworkTypeResolver networkTypeResolver,
                        @NonNull Callback callback) {
    this.context = context;
    this.callback = callback;
    this.logger = logger;
    this.networkType = networkTypeResolver;
    this.display = new DisplayResolver(fragment);
    this.appArea = new AppAreaResolver(fragment, logger, onAppAreaResolved);
    this.adIdClient = new AdvertisingIdFetcher();

  }

  public ParamsResolver(@NonNull Context context,
                        @NonNull androidx.fragment.app.Fragment fragment,
                        @NonNull ConsoleLogger logger,
                        @NonNull NetworkTypeResolver networkTypeResolver,
                        @NonNull Callback callback) {
    this.context = context;
    this.callback = callback;
    this.logger = logger;
    this.networkType = networkTypeResolver;
    this.display = new DisplayResolver(fragment);
    this.appArea = new AppAreaResolver(fragment, logger, onAppAreaResolved);
    this.adIdClient = new AdvertisingIdFetcher();

  }

  /**
   * Last step of the chain. A 1080x2200 rect yields Resolved(1080, 2200); a null rect means the
   * area could not be found and ends the chain with an Other exception instead.
   */
  private final AppAreaResolver.Callback onAppAreaResolved = new AppAreaResolver.Callback() {
    @Override
    public void onResolved(@Nullable Rect rect) {
      if (rect != null) {
        int width = rect.width();
        int height = rect.height();
        logger.devel().d(TAG, String.format(Locale.ROOT, "[AppArea] width: %d, height: %d", width, height));
        callback.onResolved(context, new Resolved(width, height));
      } else {
        logger.devel().d(TAG, "[AppArea] Failed to resolve");
        callback.onResolveFailed(new BelvevoRewardedAdException.Other("[AppArea] Failed to resolve"));
      }
    }
  };

  /**
   * Stores the ID before starting the area lookup, so the area step never begins until the ID
   * fetch has answered.
   */
  private void onAdvertisingIdFetched(@NonNull AdvertisingId advertisingId) {
    logger.prod().d(TAG, String.format(Locale.ROOT, "AdId: %s", advertisingId));
    adId = advertisingId;
    appArea.resolve();
  }

  /**
   * Results arrive only through the Callback. The anonymous callback forwards to the private
   * method of the same name, hence the qualified ParamsResolver.this call.
   */
  public void resolve() {
    adIdClient.fetch(context, new AdvertisingIdFetcher.Callback() {
      @Override
      public void onAdvertisingIdFetched(@NonNull AdvertisingId advertisingId) {
        ParamsResolver.this.onAdvertisingIdFetched(advertisingId);
      }
    });
  }

  public class Resolved {
    
    private final int appAreaWidthPx;
    private final int appAreaHeightPx;

    Resolved(int appAreaWidthPx,
             int appAreaHeightPx) {
      this.appAreaWidthPx = appAreaWidthPx;
      this.appAreaHeightPx = appAreaHeightPx;
    }

    @Nullable
    public String getAdId() {
      // Null both when no ID was fetched and when AdvertisingId.isEmpty reports the fetched one as
      // empty.
      if ((adId != null) && (!AdvertisingId.isEmpty(adId))) {
        return adId.getAdvertisingId();
      } else {
        return null;
      }
    }

    @Nullable
    public AdvertisingId getAdIdContainer() {
      // Raw holder, returned even when empty, unlike getAdId.
      return adId;
    }

    /**
     * Converts stored pixels to dp by dividing by density: 1920 px at density 3.0 gives 640 dp.
     * Falls back to 0 when DisplayResolver has no dimension.
     */
    public float getAppAreaHeightInDp() {
      DisplayDimension display = ParamsResolver.this.display.getDisplayDimension();
      if ((display != null)) {
        return (float) appAreaHeightPx / display.density;
      } else {
        return 0.0f;
      }
    }

    public float getAppAreaWidthInDp() {
      DisplayDimension display = ParamsResolver.this.display.getDisplayDimension();
      if ((display != null)) {
        return (float) appAreaWidthPx / display.density;
      } else {
        return 0.0f;
      }
    }

    public String getAppId() {
      return context.getPackageName();
    }

    public String getAppVersion() {
      try {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
        // This is unreachable path
        throw new IllegalStateException(e);
      }
    }

    /**
     * Longer screen side, whatever the current rotation: a 2400x1080 landscape reading gives 2400.
     */
    public int getDisplayPortraitHeightInPx() {
      DisplayDimension display = ParamsResolver.this.display.getDisplayDimension();
      if ((display != null)) {
        return Math.max(display.widthPixels, display.heightPixels);
      } else {
        return 0;
      }
    }

    /**
     * Shorter side, so 2400x1080 gives 1080; both portrait getters return 0 without a dimension.
     */
    public int getDisplayPortraitWidthInPx() {
      DisplayDimension display = ParamsResolver.this.display.getDisplayDimension();
      if ((display != null)) {
        return Math.min(display.widthPixels, display.heightPixels);
      } else {
        return 0;
      }
    }

    public String getLangTag() {
      Locale locale;
      // API 24 added a locale list whose first entry is the primary locale; older versions expose
      // a single locale field.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        locale = context.getResources().getConfiguration().getLocales().get(0);
      } else {
        locale = context.getResources().getConfiguration().locale;
      }

      String tag;
      // Full tag such as "en-US" from API 21 on; earlier only the language code, such as "en".
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        tag = locale.toLanguageTag();
      } else {
        tag = locale.getLanguage();
      }

      return tag;
    }

    @Nullable
    public Integer getLmt() {
      if ((adId != null) && (!AdvertisingId.isEmpty(adId))) {
        // Encodes the limit-ad-tracking flag as 1 or 0; null when there is no usable ID, matching
        // getAdId.
        return adId.isLimitAdTrackingEnabled() ? 1 : 0;
      } else {
        return null;
      }
    }

    public String getModel() {
      return Build.MODEL;
    }

    @Nullable
    public String getNetworkType() {
      // Null when the resolver cannot tell the network type; otherwise its API code string.
      NetworkTypeResolver.NetworkType nw = networkType.getNetworkType(context);
      if (nw == null) {
        return null;
      } else {
        return nw.apiCode;
      }
    }

    public String getOsVersion() {
      // API level, not the release name: API 30 gives "30".
      return String.valueOf(Build.VERSION.SDK_INT);
    }

    public Set<Integer> getRtbFrameworks() {
      return SUPPORTED_OPENRTB_APIS;
    }

    public String getSdkVersion() {
      return BuildConfig.VERSION_NAME;
    }

    @NonNull
    public Set<String> getSupportedMimes() {
      // A fresh copy on each call, so callers may modify it.
      return new HashSet<>(SupportedMime.getAllTypes());
    }

    public Set<Integer> getSupportedRtbProtocols() {
      return SUPPORTED_RTB_PROTOCOLS;
    }

    @NonNull
    public String getUserAgent() {
      // API 17 and later read the default agent statically; older versions build a throwaway
      // WebView just to read its agent string.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        return WebSettings.getDefaultUserAgent(context);
      } else {
        return new WebView(context).getSettings().getUserAgentString();
      }
    }

    public Integer getBelvevoMraidJsVersion() {
      return null;
    }

  }

}
