/*
 * Picks one VAST media file to play on the current device. selectMediaFile keeps files with
 * supported MIME types, sorts them by fit to the screen, and drops later files that repeat an
 * earlier width and height. On Wi-Fi or Ethernet it then returns the first file; otherwise it
 * returns the last file large enough to cover the screen along its long side, falling back to the
 * first. It returns null when no file survives filtering, and the second constructor lets the
 * NetworkTypeResolver be supplied.
 */
package net.belvevo.sdk.rewardedad.internal.vast.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.belvevo.sdk.rewardedad.internal.NetworkTypeResolver;
import net.belvevo.sdk.rewardedad.internal.SupportedMime;
import net.belvevo.sdk.rewardedad.internal.vast.models.VastMediaFile;

public class VastMediaFileSelector {
    private NetworkTypeResolver resolver;

    public VastMediaFileSelector() {
        this(new NetworkTypeResolver());
    }

    public VastMediaFileSelector(NetworkTypeResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Keeps the first file for each width and height pair and preserves order. Run after sorting,
     * it keeps the best-ranked file of each size.
     */
    List<VastMediaFile> deleteMediaFile(List<VastMediaFile> mediaFiles) {
        List<VastMediaFile> list = new ArrayList<VastMediaFile>();
        for (VastMediaFile file1 : mediaFiles) {
            boolean contained = false;
            for (VastMediaFile file2 : list) {
                if (file1.height.equals(file2.height) && file1.width.equals(file2.width)) {
                    contained = true;
                }
            }
            if (!contained) {
                list.add(file1);
            }

        }
        return list;
    }

    List<VastMediaFile> filterMediaFiles(List<VastMediaFile> mediafiles) {
        List<VastMediaFile> filtered = new ArrayList<>();
        for (VastMediaFile mf : mediafiles) {
            if (SupportedMime.getAllTypes().contains(mf.type)) {
                filtered.add(mf);
            }
        }
        return filtered;
    }

    public VastMediaFile selectMediaFile(Context context, List<VastMediaFile> mediaFiles) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Filter supported media files
        List<VastMediaFile> filteredMediaFiles = filterMediaFiles(mediaFiles);

        // Sort media files
        List<VastMediaFile> orderedMediaFiles = sortMediaFiles(filteredMediaFiles, metrics.heightPixels, metrics.widthPixels);

        // Delete duplicates
        orderedMediaFiles = deleteMediaFile(orderedMediaFiles);
        if (orderedMediaFiles.isEmpty()) {
            return null;
        }

        NetworkTypeResolver.NetworkType networkType = resolver.getNetworkType(context);

        // Check device's network is fast or not
        boolean isFastNetwork = (networkType == NetworkTypeResolver.NetworkType.WIFI || networkType == NetworkTypeResolver.NetworkType.ETHERNET);

        if (!isFastNetwork) {
            // Select the smallest media file on slow network
            List<VastMediaFile> filtered = sizeFilterMediaFiles(orderedMediaFiles, metrics.heightPixels, metrics.widthPixels);
            if (filtered.size() != 0)
                return filtered.get(filtered.size() - 1);

            // If there is no appropriate VastMediaFile, fall back to the first media file in order
            return orderedMediaFiles.get(0);
        } else {
            // Select media file beginning with the largest on fast network
            return orderedMediaFiles.get(0);
        }
    }

    List<VastMediaFile> sizeFilterMediaFiles(List<VastMediaFile> mediafiles, int height, int width) {
        List<VastMediaFile> filtered = new ArrayList<>();
        for (VastMediaFile file : mediafiles) {
            // Files whose width is not above their height are judged by height, and wider ones by
            // width. On a 1080x1920 screen a 1080x1920 file passes and a 720x1280 file does not.
            if (file.width <= file.height && height <= file.height) {
                filtered.add(file);
            } else if (file.height < file.width && width <= file.width) {
                filtered.add(file);
            }
        }
        return filtered;
    }

    List<VastMediaFile> sortMediaFiles(List<VastMediaFile> mediaFiles, int height, int width) {
        final List<VastMediaFile> ordered = new ArrayList<>(mediaFiles);
        // Example: width 1080 and height 1920 give 0.5625.
        final float screenAspectRatio = width / (float)height;

        Collections.sort(ordered, new Comparator<VastMediaFile>() {
            @Override
            public int compare(VastMediaFile lhs, VastMediaFile rhs) {
                float lhsAspectRatio = lhs.width / lhs.height;
                float rhsAspectRatio = rhs.width / rhs.height;
                if (lhsAspectRatio != rhsAspectRatio) {
                    float lhsAspectRatioGap = Math.abs(screenAspectRatio - lhsAspectRatio);
                    float rhsAspectRatioGap = Math.abs(screenAspectRatio - rhsAspectRatio);
                    return Float.compare(lhsAspectRatioGap, rhsAspectRatioGap);
                }
                // With equal aspect ratios, the larger pixel area sorts first.
                if (lhs.height.floatValue() * lhs.width.floatValue() != rhs.height.floatValue() * rhs.width.floatValue()) {
                    return (lhs.height.floatValue() * lhs.width.floatValue() >= rhs.height.floatValue() * rhs.width.floatValue() ? -1 : 1);
                }
                // The last tie-break follows each type's position in the supported MIME list, with
                // earlier positions first.
                int l = SupportedMime.getAllTypes().indexOf(SupportedMime.fromType(lhs.type).mime);
                int r = SupportedMime.getAllTypes().indexOf(SupportedMime.fromType(rhs.type).mime);
                return Integer.compare(l, r);
            }
        });
        return ordered;
    }
}
