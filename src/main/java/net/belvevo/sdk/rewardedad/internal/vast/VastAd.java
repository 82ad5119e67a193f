/*
 * Holds one parsed VAST ad and answers the player's questions about it: click-through and tracking
 * URLs, skip settings, media-file choice, companion ad, universal id and extension tracking. The
 * fields are public and filled in from outside. Most getters read creative.linear, so creative and
 * its linear part must be set before those calls.
 */
package net.belvevo.sdk.rewardedad.internal.vast;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import net.belvevo.sdk.rewardedad.internal.SupportedMime;
import net.belvevo.sdk.rewardedad.internal.vast.models.VastCompanionAd;
import net.belvevo.sdk.rewardedad.internal.vast.models.VastCreative;
import net.belvevo.sdk.rewardedad.internal.vast.models.VastCreativeExtension;
import net.belvevo.sdk.rewardedad.internal.vast.models.VastHasOffsetTracking;
import net.belvevo.sdk.rewardedad.internal.vast.models.VastLinear;
import net.belvevo.sdk.rewardedad.internal.vast.models.VastMediaFile;
import net.belvevo.sdk.rewardedad.internal.vast.models.VastUniversalAdId;
import net.belvevo.sdk.rewardedad.internal.vast.models.VastViewableImpression;
import net.belvevo.sdk.rewardedad.internal.vast.utils.VastMediaFileSelector;

import org.w3c.dom.NodeList;

/**
 * VAST class.
 */
public class VastAd {
  public List<String> impressions;
  public NodeList extensions;
  public List<String> errors;
  public ErrorContainer.Code errorCode;
  public VastCreative creative;
  public VastViewableImpression viewableImpression;
  public List<String> noAdErrors;
  public Float lastVersion;

  /**
   * Constructor.
   */
  public VastAd() {
    // A new ad starts in the no-error state until an error code is assigned.
    errorCode = ErrorContainer.Code.VAST_ERROR_NO_ERROR;
  }

  public String getVideoClickThroughUri() {
    return creative.linear.clickThroughUri;
  }

  public List<String> getVideoClickTrackings() {
    return creative.linear.clickTrackings;
  }

  public VastCompanionAd getCompanionAd() {
    try {
      // An empty companion list ends in the caught exception, so the result is null instead of a
      // crash; otherwise the first companion is returned.
      return creative.companionAds.get(0);
    } catch (IndexOutOfBoundsException e) {
      return null;
    }
  }

  public List<String> getVideoTrackingEventUris(String eventId) {
    List<String> trackings = creative.linear.trackings.get(eventId);
    if (trackings == null) {
      // Events with no URIs yield an empty immutable list, so callers can iterate without a null
      // check.
      return Collections.emptyList();
    }

    return trackings;
  }

  public int getSkipOffset() {
    return creative.linear.skipoffset;
  }

  public boolean getSkippable() {
    return creative.linear.skippable;
  }

  public VastMediaFile getMediaFile() {
    VastLinear linear = creative.linear;
    // Only progressive files are checked, in list order, and the first whose MIME type
    // SupportedMime lists is returned; the result is null if none matches.
    if (!linear.hasMediaFiles) {
      return null;
    }

    for (VastMediaFile mediaFile : linear.progressiveMediaFiles) {
      if (SupportedMime.getAllTypes().contains(mediaFile.type)) {
        return mediaFile;
      }
    }

    return null;
  }

  public VastMediaFile getAppropriateMediaFile(Context context,
                                               VastMediaFileSelector strategy) {

    VastLinear linear = creative.linear;

    if (!linear.hasMediaFiles) {
      return null;
    }

    // The given strategy makes the choice from the progressive files, using the context it is
    // passed.
    return strategy.selectMediaFile(context, linear.progressiveMediaFiles);
  }

  public List<VastHasOffsetTracking> getOffsetTrackingEventUris(
      String event) {
    // There is no empty-list fallback here, so an unknown event may give null.
    return creative.linear.offsetTrackings.get(event);
  }

  public String getUniversalId() {
    VastUniversalAdId universalAdId = creative.universalAdId;
    if (universalAdId == null) {
      return null;
    }

    return universalAdId.idValue;
  }

  public String getExtensionCreativeViewUrl() {
    VastCreativeExtension extensionCreativeAd = creative.extension;

    if (extensionCreativeAd != null) {
      return extensionCreativeAd.tracking;
    }

    return null;
  }
}
