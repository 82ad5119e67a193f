/*
 * Tells whether the current call came through one of several known wrapper or plugin loaders by
 * scanning the current thread's stack for listed class names. Each nested enum joins its fixed
 * package prefix with a class-name suffix per constant. loaderClassNames gathers those full names
 * once, when the class loads. The check keeps no state, and its result depends only on the frames
 * on the stack at the moment of the call.
 */
package net.nend.android.bitmap;

import java.util.Arrays;
import java.util.List;

public class MediationDetector {

    /**
     * Eleven full names: NendModuleMediation adds one native-ad name, and the other five enums add
     * one native and one native-video name each.
     */
    private static final List<String> loaderClassNames = Arrays.asList(
            GoogleMediation.NATIVE_AD.getClassName(),
            GoogleMediation.NATIVE_VIDEO_AD.getClassName(),
            AdobeAirMediation.NATIVE_VIDEO_AD.getClassName(),
            AdobeAirMediation.NATIVE_AD.getClassName(),
            NendPluginMediation.NATIVE_AD.getClassName(),
            NendPluginMediation.NATIVE_VIDEO_AD.getClassName(),
            ReactNativeMediation.NATIVE_AD.getClassName(),
            ReactNativeMediation.NATIVE_VIDEO_AD.getClassName(),
            UnityMediation.NATIVE_VIDEO_AD.getClassName(),
            UnityMediation.NATIVE_AD.getClassName(),
            NendModuleMediation.NATIVE_AD.getClassName()
    );

    public static boolean isCalledFromMediation() {
        StackTraceElement elements[] = Thread.currentThread().getStackTrace();
        // Matching uses contains rather than equals, so nested or anonymous classes also match; a
        // frame of net.nend.unity.plugin.NendUnityNativeAdClient$2 contains a listed name and
        // returns true.
        for (StackTraceElement stackTraceElement : elements) {
            for (String targetClass : loaderClassNames) {
                if (stackTraceElement.getClassName().contains(targetClass)) {
                    // Stops at the first matching frame; when no frame matches, the loops fall
                    // through to false.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each constant's full name is the prefix plus its suffix; NATIVE_AD gives
     * com.google.ads.mediation.nend.NativeAdLoader.
     */
    private enum GoogleMediation {
        NATIVE_VIDEO_AD("NativeVideoAdLoader"),
        NATIVE_AD("NativeAdLoader");

        /**
         * The prefix is a compile-time constant, so getClassName can use it even though enum
         * constants are built before the other static fields.
         */
        private static final String prefix = "com.google.ads.mediation.nend.";
        private final String suffix;

        GoogleMediation(String suffix) {
            this.suffix = suffix;
        }

        public String getClassName() {
            return prefix + suffix;
        }
    }

    private enum AdobeAirMediation {
        NATIVE_VIDEO_AD("NativeVideoAdLoader"),
        NATIVE_AD("NativeAdLoader");

        private static final String prefix = "net.nend.android.adobeair.";
        private final String suffix;

        AdobeAirMediation(String suffix) {
            this.suffix = suffix;
        }

        public String getClassName() {
            return prefix + suffix;
        }
    }

    private enum NendPluginMediation {
        NATIVE_VIDEO_AD("NativeVideoAdLoader"),
        NATIVE_AD("NativeAdLoader");

        private static final String prefix = "net.nend.nendplugin.";
        private final String suffix;

        NendPluginMediation(String suffix) {
            this.suffix = suffix;
        }

        public String getClassName() {
            return prefix + suffix;
        }
    }

    private enum ReactNativeMediation {
        NATIVE_VIDEO_AD("NendVideoNativeAdModule"),
        NATIVE_AD("NendNativeAdModule");

        private static final String prefix = "net.nend.reactmodule.";
        private final String suffix;

        ReactNativeMediation(String suffix) {
            this.suffix = suffix;
        }

        public String getClassName() {
            return prefix + suffix;
        }
    }

    private enum UnityMediation {
        NATIVE_VIDEO_AD("NativeVideoAdLoader"),
        /**
         * Unlike the other enums, the native-ad suffix here names a client class rather than a
         * loader.
         */
        NATIVE_AD("NendUnityNativeAdClient");

        private static final String prefix = "net.nend.unity.plugin.";
        private final String suffix;

        UnityMediation(String suffix) {
            this.suffix = suffix;
        }

        public String getClassName() {
            return prefix + suffix;
        }
    }

    private enum NendModuleMediation {
        NATIVE_AD("NendNativeAdClient");

        private static final String prefix = "net.nend.NendModule.";
        private final String suffix;

        NendModuleMediation(String suffix) {
            this.suffix = suffix;
        }

        public String getClassName() {
            return prefix + suffix;
        }
    }
}
