/*
 * Builds a rewarded-ad request URL from resolved device and app parameters, fetches it on a
 * dedicated background thread, and reports the outcome through a Callback on the looper given to
 * the constructor. Params checks each key's value type, URL-encodes values as they are stored, and
 * renders the query string, failing if a required key is absent. load() builds Params and the URL
 * on the caller's thread, then posts the HTTP request to the io thread. The JSON response goes to
 * a ResponseParser, and HTTP, parsing and no-ad failures as well as a loaded ad reach the callback
 * through uiHandler. The io thread's looper is quit after its request, so each instance performs
 * one load.
 */
package net.belvevo.sdk.rewardedad.internal;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.belvevo.exception.HttpStatusException;
import net.belvevo.internal.network.HttpClient;
import net.belvevo.sdk.rewardedad.BelvevoRewardedAdException;
import net.belvevo.sdk.rewardedad.BuildConfig;
import net.belvevo.sdk.rewardedad.internal.entity.RewardedAd;
import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class FrameLoader {
    private static final String TAG = "FrameLoader";

    /**
     * Typed builder for the query string; values are URL-encoded when inserted, so stored strings
     * are already in their wire form.
     */
    public static class Params {
        /**
         * Each constant carries its query parameter name, written into the URL exactly as given
         * without encoding, and whether buildQueryParams requires a value for it.
         */
        public enum Key {
            FRAME_ID("frameid", true),
            SDK_VERSION("sver", true),
            APP_VERSION("aver", true),
            APP_ID("aid", true),
            HORIZONTAL_SIZE_IN_PORTRAIT_PX("wr", true),
            VERTICAL_SIZE_IN_PORTRAIT_PX("hr", true),
            PLAYER_WIDTH_IN_CURRENT_ORIENTATION_DP("wdp", true),
            PLAYER_HEIGHT_IN_CURRENT_ORIENTATION_DP("hdp", true),
            OPENRTB_FRAMEWORKS("afws%5B%5D", true),
            MIMES("mimes%5B%5D", true),
            RTB_PROTOCOLS("ps%5B%5D", true),
            USER_AGENT("ua", true),
            MODEL("model", false),
            LANG("lang", true),
            ADID("ida", false),
            LAT("lat", false),
            NETWORK_TYPE("nt", false),
            PLATFORM("pt", false),
            PLATFORM_VERSION("pver", false),
            BRIDGE_VERSION("bver", false),
            OS_VERSION("over", false),
            BELVEVO_MRAIDJS_VERSION("zmver", false);
            public final String keyName;
            public final boolean required;
            Key(String keyName, boolean required) {
                this.keyName = keyName;
                this.required = required;
            }
        }

        /**
         * Single-valued parameters; being a HashMap, their order in the query string is not
         * defined.
         */
        private final Map<Key, String> pairStore = new HashMap<>();
        /**
         * Multi-valued parameters; each value becomes its own name=value pair repeating the same
         * name.
         */
        private final Map<Key, Set<String>> setStore = new HashMap<>();

        /**
         * These five sets split the keys by accepted value type, and each key is in exactly one of
         * them; for example put(Key.LAT, "1") throws because LAT is listed only as an integer key.
         */
        private static final Set<Key> SINGLE_STRING_KEYS = new HashSet<>();
        private static final Set<Key> SINGLE_INTEGER_KEYS;
        private static final Set<Key> SINGLE_FLOAT_KEYS;

        private static final Set<Key> SET_STRING_KEYS;
        private static final Set<Key> SET_INTEGER_KEYS;

        // <editor-fold defaultstate="collapsed" desc="static initializer">
        static {
            Collections.addAll(
                SINGLE_STRING_KEYS,
                Key.FRAME_ID,
                Key.SDK_VERSION,
                Key.APP_VERSION,
                Key.APP_ID,
                Key.USER_AGENT,
                Key.MODEL,
                Key.LANG,
                Key.NETWORK_TYPE,
                Key.ADID,
                Key.PLATFORM,
                Key.PLATFORM_VERSION,
                Key.BRIDGE_VERSION,
                Key.OS_VERSION
            );
            SINGLE_INTEGER_KEYS = new HashSet<>();
            Collections.addAll(
                SINGLE_INTEGER_KEYS,
                Key.HORIZONTAL_SIZE_IN_PORTRAIT_PX,
                Key.VERTICAL_SIZE_IN_PORTRAIT_PX,
                Key.LAT,
                Key.BELVEVO_MRAIDJS_VERSION
            );
            SINGLE_FLOAT_KEYS = new HashSet<>();
            Collections.addAll(
                SINGLE_FLOAT_KEYS,
                Key.PLAYER_WIDTH_IN_CURRENT_ORIENTATION_DP,
                Key.PLAYER_HEIGHT_IN_CURRENT_ORIENTATION_DP
            );

            SET_STRING_KEYS = new HashSet<>();
            Collections.addAll(
                SET_STRING_KEYS,
                Key.MIMES
            );
            SET_INTEGER_KEYS = new HashSet<>();
            Collections.addAll(
                SET_INTEGER_KEYS,
                Key.OPENRTB_FRAMEWORKS,
                Key.RTB_PROTOCOLS
            );
        }
        // </editor-fold>

        private void assertValidKey(Set<Key> keys, Key key) {
            // Throws IllegalArgumentException naming the wire key when a value of the wrong type
            // is supplied.
            if (!keys.contains(key)) {
                throw new IllegalArgumentException(String.format(Locale.ROOT, "Type mismatch: %s.", key.keyName));
            }
        }

        // <editor-fold defaultstate="collapsed" desc="put single">
        public Params put(Key key, String value) {
            assertValidKey(SINGLE_STRING_KEYS, key);
            // A null value clears any earlier value, so setting a required key to null makes
            // buildQueryParams throw.
            if (value == null) {
                pairStore.remove(key);
            } else {
                pairStore.put(key, encode(value));
            }
            return this;
        }

        public Params put(Key key, Integer value) {
            assertValidKey(SINGLE_INTEGER_KEYS, key);
            if (value == null) {
                pairStore.remove(key);
            } else {
                // The Integer is rendered with String.valueOf before encoding, e.g. 1080 becomes
                // "1080".
                pairStore.put(key, encode(String.valueOf(value)));
            }
            return this;
        }

        public Params put(Key key, Float value) {
            assertValidKey(SINGLE_FLOAT_KEYS, key);
            if (value == null) {
                pairStore.remove(key);
            } else {
                // Float renders through String.valueOf, so a width of 360 dp is sent as "360.0".
                pairStore.put(key, encode(String.valueOf(value)));
            }
            return this;
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="put multiple (Set)">
        public Params putStringSet(Key key, Set<String> value) {
            assertValidKey(SET_STRING_KEYS, key);
            if (value == null) {
                setStore.remove(key);
            } else {
                // LinkedHashSet keeps the caller's iteration order and collapses values that
                // encode to the same string; any earlier set for the key is replaced, not merged.
                Set<String> builder = new LinkedHashSet<>();
                for (String e: value) {
                    builder.add(encode(e));
                }
                setStore.put(key, builder);
            }
            return this;
        }

        public Params putIntegerSet(Key key, Set<Integer> value) {
            assertValidKey(SET_INTEGER_KEYS, key);
            if (value == null) {
                setStore.remove(key);
            } else {
                Set<String> builder = new LinkedHashSet<>();
                for (Integer e: value) {
                    // String.valueOf turns a null element into "null" rather than failing.
                    builder.add(encode(String.valueOf(e)));
                }
                setStore.put(key, builder);
            }
            return this;
        }
        // </editor-fold>

        private static String encode(String value) {
            String result;
            try {
                // Form encoding with the platform default charset: spaces become '+' and reserved
                // characters become %XX escapes, e.g. "video/mp4" becomes "video%2Fmp4".
                result = URLEncoder.encode(value, Charset.defaultCharset().name());
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            return result;
        }

        public String buildQueryParams() {
            // Validation runs before any output: the first required key with neither a single nor
            // a set value aborts with IllegalStateException. A key with an empty set counts as
            // present but emits no pairs.
            for (Key key: Key.values()) {
                if (!key.required) {
                    continue;
                }
                if ((!pairStore.containsKey(key)) && (!setStore.containsKey(key))) {
                    throw new IllegalStateException(String.format(Locale.ROOT, "Required key `%s` is not defined.", key.keyName));
                }
            }

            List<String> kv = new LinkedList<>();
            // Output follows HashMap iteration, not Key declaration order, with all single values
            // placed before all set values.
            for (Key key: pairStore.keySet()) {
                kv.add(String.format(Locale.ROOT, "%s=%s", key.keyName, pairStore.get(key)));
            }
            for (Key key: setStore.keySet()) {
                for (String v: setStore.get(key)) {
                    kv.add(String.format(Locale.ROOT, "%s=%s", key.keyName, v));
                }
            }
            return FrameLoader.join("&", kv);
        }
    }

    /**
     * Places the delimiter only between items: ["a=1","b=2"] gives "a=1&b=2", a single item is
     * returned unchanged, and no items give an empty string.
     */
    private static String join(String delimiter, Iterable<String> strings) {
        StringBuilder builder = new StringBuilder();
        int i = 0;
        for (String str: strings) {
            if (0 < i) {
                builder.append(delimiter);
            }
            builder.append(str);
            i++;
        }
        return builder.toString();
    }

    /**
     * The calls made by this class are posted through uiHandler, so they run on the looper passed
     * to the constructor.
     */
    public interface Callback {
        void onLoadFailed(BelvevoRewardedAdException error);
        void onLoadSucceeded(Context baseContext, RewardedAd.InStock ad);
    }

    private final String frameId;
    private final UUID sessionId;
    private final ParamsResolver.Resolved resolved;
    /**
     * Dedicated thread for the network request; its looper is quit once the first request
     * finishes.
     */
    private final HandlerThread ioThread;
    private final String ioThreadTag;
    private final Handler ioHandler;
    /**
     * Posts callback invocations onto resultLooper.
     */
    private final Handler uiHandler;
    private final Context context;
    private final Callback callback;
    private final ConsoleLogger logger;

    public FrameLoader(
            Context context,
            String frameId,
            UUID sessionId,
            ParamsResolver.Resolved resolved,
            Looper resultLooper,
            ConsoleLogger logger,
            Callback callback
    ) {
        this.frameId = frameId;
        this.sessionId = sessionId;
        this.context = context;
        this.logger = logger;
        this.callback = callback;
        this.resolved = resolved;

        // The session id in the thread name keeps the threads of concurrent loaders
        // distinguishable in logs and thread dumps.
        this.ioThreadTag = String.format(Locale.ROOT, "BelvevoRewardedAd_FrameLoader_%s", sessionId.toString());
        this.ioThread = new HandlerThread(this.ioThreadTag);
        logger.devel().d(TAG, String.format(Locale.ROOT, "ioThreadTag: %s", ioThreadTag));
        // The thread must be started before getLooper, which returns null for an unstarted thread
        // and otherwise waits until the looper exists.
        this.ioThread.start();
        Looper looper = this.ioThread.getLooper();
        this.ioHandler = new Handler(looper);
        this.uiHandler = new Handler(resultLooper);
    }

    /**
     * Runs the request on the io thread and turns its outcome into one callback invocation.
     */
    private void load(URL url) {
        this.ioHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.prod().d(TAG, String.format(Locale.ROOT, "Load: `%s`.", url));
                JSONObject data;
                try {
                    // The response body is parsed directly as a JSON object; a malformed or
                    // non-object body ends in LoadFailed.
                    data = new JSONObject(HttpClient.get(url, HttpClient.ThroughType.ALL_2XX));
                } catch (IOException e) {
                    // A socket timeout maps to Timedout; every other IOException is reported as
                    // Offline.
                    notifyError((e instanceof SocketTimeoutException) ? new BelvevoRewardedAdException.Timedout(e): new BelvevoRewardedAdException.Offline(e));
                    return;
                } catch (JSONException e) {
                    notifyError(new BelvevoRewardedAdException.LoadFailed(e));
                    return;
                } catch (HttpStatusException e) {
                    BelvevoRewardedAdException exception;
                    // Status 400 reports an invalid frame id and 406 an unsupported OS flavor,
                    // both as Other; any other code, e.g. 500, becomes Unknown wrapping the
                    // original exception.
                    switch (e.code) {
                        case 400:
                            exception = new BelvevoRewardedAdException.Other("Invalid frame_id.");
                            break;
                        case 406:
                            exception = new BelvevoRewardedAdException.Other("Unsupported OS flavor.");
                            break;
                        default:
                            exception = new BelvevoRewardedAdException.Unknown(e);
                            break;
                    }
                    notifyError(exception);
                    return;
                } finally {
                    // Runs on success and on each handled failure. quit() stops the looper only
                    // after this runnable returns, so the parsing below still executes here, but
                    // later posts to ioHandler are not run.
                    logger.prod().d(TAG, String.format(Locale.ROOT, "ioThread#quit: %b", ioThread.quit()));
                }
                logger.devel().d(TAG, String.format(Locale.ROOT, "Ad received: %s", data));
                // The parser reports either an error or a RewardedAd through onCompleted, which
                // routes the result to the callback.
                ResponseParser parser = new ResponseParser(data, logger, new ResponseParser.Callback() {
                    @Override
                    public void onCompleted(RewardedAd ad, BelvevoRewardedAdException error) {
                        if (error != null) {
                            notifyError(error);
                            return;
                        }
                        // A no-ad response first fires its no-ad tracking events, then reaches the
                        // caller as NoAds.
                        if (ad instanceof RewardedAd.NoAd) {
                            new NoAdsTracker(context, sessionId, (RewardedAd.NoAd) ad, logger).send();
                            notifyError(new BelvevoRewardedAdException.NoAds());
                            return;
                        }
                        if (ad instanceof RewardedAd.InStock) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The context given to the constructor is handed back together
                                    // with the ad.
                                    callback.onLoadSucceeded(context, (RewardedAd.InStock) ad);
                                }
                            });
                            return;
                        }
                        // Any other RewardedAd subtype is rejected; this exception is thrown from
                        // onCompleted and is not delivered to the callback.
                        throw new IllegalStateException("Anomaly pattern detected!");
                    }
                });
                parser.parse();
            }
        });
    }

    /**
     * Posting moves the error off the io thread, so onLoadFailed runs on resultLooper like
     * onLoadSucceeded.
     */
    private void notifyError(final BelvevoRewardedAdException error) {
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onLoadFailed(error);
            }
        });
    }

    /**
     * Uses the endpoint from BuildConfig; only the first load on an instance runs, because the io
     * thread stops after one request.
     */
    public void load() {
        load(BuildConfig.REWARDED_AD_ENDPOINT);
    }

    private void load(String baseUrl) {
        // Building and validation run on the caller's thread, so a type mismatch or a missing
        // required value throws here instead of reaching the callback. Optional values that
        // resolve to null are left out of the query.
        Params params = new Params()
            .put(Params.Key.FRAME_ID, this.frameId)
            .put(Params.Key.SDK_VERSION, this.resolved.getSdkVersion())
            .put(Params.Key.APP_VERSION, this.resolved.getAppVersion())
            .put(Params.Key.APP_ID, this.resolved.getAppId())
            .put(Params.Key.HORIZONTAL_SIZE_IN_PORTRAIT_PX, this.resolved.getDisplayPortraitWidthInPx())
            .put(Params.Key.VERTICAL_SIZE_IN_PORTRAIT_PX, this.resolved.getDisplayPortraitHeightInPx())
            .put(Params.Key.PLAYER_WIDTH_IN_CURRENT_ORIENTATION_DP, this.resolved.getAppAreaWidthInDp())
            .put(Params.Key.PLAYER_HEIGHT_IN_CURRENT_ORIENTATION_DP, this.resolved.getAppAreaHeightInDp())
            .putIntegerSet(Params.Key.OPENRTB_FRAMEWORKS, this.resolved.getRtbFrameworks())
            .putStringSet(Params.Key.MIMES, this.resolved.getSupportedMimes())
            .putIntegerSet(Params.Key.RTB_PROTOCOLS, this.resolved.getSupportedRtbProtocols())
            .put(Params.Key.USER_AGENT, this.resolved.getUserAgent())
            .put(Params.Key.MODEL, this.resolved.getModel())
            .put(Params.Key.LANG, this.resolved.getLangTag())
            .put(Params.Key.ADID, this.resolved.getAdId())
            .put(Params.Key.LAT, this.resolved.getLmt())
            .put(Params.Key.NETWORK_TYPE, this.resolved.getNetworkType())
            .put(Params.Key.OS_VERSION, this.resolved.getOsVersion())
            .put(Params.Key.BELVEVO_MRAIDJS_VERSION, this.resolved.getBelvevoMraidJsVersion());

        URL url;
        try {
            // Produces baseUrl?name=value&...; a malformed result is rethrown as an unchecked
            // IllegalArgumentException.
            url = new URL(String.format(Locale.ROOT, "%s?%s", baseUrl, params.buildQueryParams()));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }

        load(url);
    }
}
