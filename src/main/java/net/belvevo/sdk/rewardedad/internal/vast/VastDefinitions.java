/*
 * Collects the string names a VAST XML parser and event tracker need: element tags, attribute
 * names grouped by the element that carries them, tracking-event values, MIME-type suffixes, media
 * delivery and framework values, and macro names. It also declares two source-only marker
 * annotations. Every field is a public static final constant, so there is no shared mutable state
 * and no call order to respect. Attribute names only mean something together with their element,
 * which is why the same string appears under several prefixes.
 */
package net.belvevo.sdk.rewardedad.internal.vast;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Each String field here is set from a literal, which makes it a compile-time constant that javac
 * copies into every class that reads it; after changing a value, every user must be recompiled or
 * it keeps the old text.
 */
public class VastDefinitions {

    public static final String ELEMENT_VAST = "VAST";
    public static final String ELEMENT_AD = "Ad";
    public static final String ELEMENT_WRAPPER = "Wrapper";
    /**
     * XML names are case-sensitive, so the capital L in InLine must match the document exactly; a
     * tag written Inline would not equal this constant.
     */
    public static final String ELEMENT_INLINE = "InLine";
    /**
     * The address is carried in the element's text content, not in an attribute, and
     * VastIntermediate keeps it in wrapperUri.
     */
    public static final String ELEMENT_VAST_AD_TAG_URI = "VASTAdTagURI";
    public static final String ELEMENT_EXTENSIONS = "Extensions";
    public static final String ELEMENT_EXTENSION = "Extension";
    /**
     * Error entries land in VastIntermediate.errors; convertToVastAdOnError carries these over
     * together with noAdErrors and errorCode but leaves impressions and the creative unset.
     */
    public static final String ELEMENT_ERROR = "Error";
    public static final String ELEMENT_IMPRESSION = "Impression";
    /**
     * In VastIntermediate.merge a null viewableImpression on the receiver takes the other item's
     * value, while two non-null values are combined by VastViewableImpression.merge.
     */
    public static final String ELEMENT_VIEWABLE_IMPRESSION = "ViewableImpression";
    public static final String ELEMENT_VIEWABLE = "Viewable";
    public static final String ELEMENT_NOT_VIEWABLE = "NotViewable";
    public static final String ELEMENT_VIEW_UNDETERMINED = "ViewUndetermined";
    /**
     * VastIntermediate.creatives gathers the parsed Creative entries, and merge appends the other
     * item's list after its own, so creatives from the receiver come first.
     */
    public static final String ELEMENT_CREATIVES = "Creatives";
    public static final String ELEMENT_CREATIVE = "Creative";
    public static final String ELEMENT_CREATIVE_EXTENSION = "CreativeExtension";
    public static final String ELEMENT_CREATIVE_EXTENSIONS = "CreativeExtensions";
    public static final String ELEMENT_UNIVERSAL_AD_ID = "UniversalAdId";

    public static final String ELEMENT_LINEAR = "Linear";
    public static final String ELEMENT_DURATION = "Duration";
    public static final String ELEMENT_TRACKING_EVENTS = "TrackingEvents";
    public static final String ELEMENT_CLICK_THROUGH = "ClickThrough";
    public static final String ELEMENT_CLICK_TRACKING = "ClickTracking";
    public static final String ELEMENT_CUSTOM_CLICK = "CustomClick";
    public static final String ELEMENT_MEDIA_FILES = "MediaFiles";
    public static final String ELEMENT_MEDIA_FILE = "MediaFile";
    public static final String ELEMENT_ICONS = "Icons";
    public static final String ELEMENT_ICON = "Icon";
    public static final String ELEMENT_VIDEO_CLICKS = "VideoClicks";

    public static final String ELEMENT_ALT_TEXT = "AltText";
    public static final String ELEMENT_ICON_CLICKS = "IconClicks";
    public static final String ELEMENT_ICON_CLICK_THROUGH = "IconClickThrough";
    public static final String ELEMENT_ICON_CLICK_TRACKING = "IconClickTracking";
    public static final String ELEMENT_ICON_VIEW_TRACKING = "IconViewTracking";

    public static final String ELEMENT_TRACKING = "Tracking";
    public static final String ELEMENT_AD_PARAMETERS = "AdParameters";

    public static final String ELEMENT_HTML_RESOURCE = "HTMLResource";
    public static final String ELEMENT_NON_LINEAR_CLICK_THROUGH = "NonLinearClickThrough";
    public static final String ELEMENT_NON_LINEAR_CLICK_TRACKING = "NonLinearClickTracking";
    public static final String ELEMENT_NON_LINEAR = "NonLinear";
    public static final String ELEMENT_IFRAME_RESOURCE = "IFrameResource";
    public static final String ELEMENT_STATIC_RESOURCE = "StaticResource";

    public static final String ELEMENT_INTERACTIVE_CREATIVE_FILE = "InteractiveCreativeFile";

    public static final String ELEMENT_COMPANION = "Companion";
    public static final String ELEMENT_COMPANION_CLICK_THROUGH = "CompanionClickThrough";
    public static final String ELEMENT_COMPANION_CLICK_TRACKING = "CompanionClickTracking";
    public static final String ELEMENT_COMPANION_ADS = "CompanionAds";
    public static final String ELEMENT_NON_LINEAR_ADS = "NonLinearAds";

    /**
     * VastIntermediate holds this attribute as a float, so a value such as 4.1 becomes 4.1f, and
     * convertToVastAd copies it into lastVersion.
     */
    public static final String ATTR_VAST_VERSION = "version";

    /**
     * Used in Icon.
     */
    public static final String ATTR_ICON_PROGRAM = "program";
    /**
     * The names width, height, pxratio and apiFramework recur under the Icon, Companion and
     * MediaFile prefixes with identical values, and id appears for both Companion and MediaFile;
     * the string alone does not tell which element it came from, so each lookup must be made on
     * the right element.
     */
    public static final String ATTR_ICON_WIDTH = "width";
    public static final String ATTR_ICON_HEIGHT = "height";
    public static final String ATTR_ICON_PXRATIO = "pxratio";
    public static final String ATTR_ICON_XPOSITION = "xPosition";
    public static final String ATTR_ICON_YPOSITION = "yPosition";
    public static final String ATTR_ICON_OFFSET = "offset";
    public static final String ATTR_ICON_DURATION = "duration";

    public static final String ATTR_ICON_API_FRAMEWORK = "apiFramework";

    /**
     * Used in UniversalAdId.
     */
    public static final String ATTR_UNIVERSAL_AD_ID_ID_REGISTRY = "idRegistry";
    public static final String ATTR_UNIVERSAL_AD_ID_ID_VALUE = "idValue";

    /**
     * Used in Companion.
     */
    public static final String ATTR_COMPANION_EXPANDED_WIDTH = "expandedWidth";
    public static final String ATTR_COMPANION_EXPANDED_HEIGHT = "expandedHeight";
    public static final String ATTR_COMPANION_ASSET_WIDTH = "assetWidth";
    public static final String ATTR_COMPANION_ASSET_HEIGHT = "assetHeight";
    public static final String ATTR_COMPANION_ID = "id";
    public static final String ATTR_COMPANION_WIDTH = "width";
    public static final String ATTR_COMPANION_HEIGHT = "height";
    public static final String ATTR_COMPANION_PXRATIO = "pxratio";

    public static final String ATTR_COMPANION_API_FRAMEWORK = "apiFramework";

    public static final String ATTR_COMPANION_ADSLOT_ID = "adslotID";

    /**
     * Used in Linear.
     */
    public static final String ATTR_LINEAR_SKIPOFFSET = "skipoffset";

    /**
     * Used in MediaFile.
     */
    public static final String ATTR_MEDIA_FILE_ID = "id";
    public static final String ATTR_MEDIA_FILE_API_FRAMEWORK = "apiFramework";
    public static final String ATTR_MEDIA_FILE_DELIVERY = "delivery";
    public static final String ATTR_MEDIA_FILE_TYPE = "type";
    public static final String ATTR_MEDIA_FILE_MIN_BITRATE = "minBitrate";
    public static final String ATTR_MEDIA_FILE_MAX_BITRATE = "maxBitrate";
    public static final String ATTR_MEDIA_FILE_WIDTH = "width";
    public static final String ATTR_MEDIA_FILE_HEIGHT = "height";
    public static final String ATTR_MEDIA_FILE_SCALABLE = "scalable";
    public static final String ATTR_MEDIA_FILE_CODEC = "codec";
    public static final String ATTR_MEDIA_FILE_BITRATE = "bitrate";
    public static final String ATTR_MEDIA_FILE_MAINTAIN_ASPECT_RATIO = "maintainAspectRatio";

    /**
     * Used in StaticResource.
     */
    public static final String ATTR_STATIC_RESOURCE_CREATIVE_TYPE = "creativeType";

    /**
     * Used in Tracking.
     */
    public static final String ATTR_TRACKING_EVENT = "event";
    /**
     * For a progress event, offset states when the event fires; the same string is also the Icon
     * attribute ATTR_ICON_OFFSET.
     */
    public static final String ATTR_TRACKING_OFFSET = "offset";

    /**
     * creativeView is shared by the linear, companion and non-linear groups, so an equals test
     * cannot tell them apart. A switch also cannot list two of these constants as separate cases,
     * because duplicate case labels do not compile. Only the enclosing Linear, Companion or
     * NonLinear element separates them.
     */
    public static final String VAL_TRACKING_EVENT_LINEAR_CREATIVE_VIEW = "creativeView";
    public static final String VAL_TRACKING_EVENT_LINEAR_START = "start";
    public static final String VAL_TRACKING_EVENT_LINEAR_FIRST_QUARTILE = "firstQuartile";
    public static final String VAL_TRACKING_EVENT_LINEAR_MIDPOINT = "midpoint";
    public static final String VAL_TRACKING_EVENT_LINEAR_THIRD_QUARTILE = "thirdQuartile";
    public static final String VAL_TRACKING_EVENT_LINEAR_COMPLETE = "complete";
    public static final String VAL_TRACKING_EVENT_LINEAR_PROGRESS = "progress";

    public static final String VAL_TRACKING_EVENT_COMPANION_CREATIVE_VIEW = "creativeView";

    public static final String VAL_TRACKING_EVENT_NON_LINEAR_CREATIVE_VIEW = "creativeView";
    public static final String VAL_TRACKING_EVENT_NON_LINEAR_EXPAND = "expand";
    public static final String VAL_TRACKING_EVENT_NON_LINEAR_COLLAPSE = "collapse";
    public static final String VAL_TRACKING_EVENT_NON_LINEAR_ACCEPT_INVITATION = "acceptInvitation";
    public static final String VAL_TRACKING_EVENT_NON_LINEAR_CLOSE = "close";

    /**
     * expand and collapse equal VAL_TRACKING_EVENT_NON_LINEAR_EXPAND and
     * VAL_TRACKING_EVENT_NON_LINEAR_COLLAPSE, whereas playerExpand and playerCollapse below are
     * distinct strings.
     */
    public static final String VAL_TRACKING_EVENT_PLAYER_EXPAND = "expand";

    public static final String VAL_TRACKING_EVENT_PLAYER_COLLAPSE = "collapse";

    public static final String VAL_TRACKING_EVENT_PLAYER_UNMUTE = "unmute";

    public static final String VAL_TRACKING_EVENT_PLAYER_MUTE = "mute";

    public static final String VAL_TRACKING_EVENT_PLAYER_PAUSE = "pause";

    public static final String VAL_TRACKING_EVENT_PLAYER_REWIND = "rewind";

    public static final String VAL_TRACKING_EVENT_PLAYER_RESUME = "resume";

    public static final String VAL_TRACKING_EVENT_PLAYER_SKIP = "skip";

    public static final String VAL_TRACKING_EVENT_PLAYER_FULLSCREEN = "fullscreen";

    public static final String VAL_TRACKING_EVENT_PLAYER_EXIT_FULLSCREEN = "exitFullscreen";

    public static final String VAL_TRACKING_EVENT_PLAYER_PLAYER_EXPAND = "playerExpand";

    public static final String VAL_TRACKING_EVENT_PLAYER_PLAYER_COLLAPSE = "playerCollapse";

    /**
     * The leading slash ties a suffix match to the whole subtype of a MIME type: video/mp4 ends
     * with /mp4, but video/xmp4 does not. The top-level type is not checked, so application/mp4
     * would match as well.
     */
    public static final String SUFFIX_MEDIA_FILE_TYPE_MP4 = "/mp4";

    /**
     * The mixed case is part of the value, so a case-sensitive comparison against
     * application/x-mpegurl would fail.
     */
    public static final String SUFFIX_MEDIA_FILE_TYPE_M3U8 = "/x-mpegURL";

    public static final String SUFFIX_MEDIA_FILE_TYPE_JAVASCRIPT = "/javascript";

    public static final String VAL_MEDIA_FILE_API_FRAMEWORK_VPAID = "VPAID";

    public static final String VAL_MEDIA_FILE_DELIVERY_PROGRESSIVE = "progressive";

    public static final String VAL_MEDIA_FILE_DELIVERY_STREAMING = "streaming";

    public static final String VAL_BOOLEAN_TRUE = "true";

    public static final String VAL_TRACKING_EVENT_LINEAR_TIME_SPENT_VIEWING = "timeSpentViewing";

    public static final String VAL_TRACKING_EVENT_LINEAR_OTHER_AD_INTERACTION = "otherAdInteraction";

    public static final String VAL_TRACKING_EVENT_LINEAR_ACCEPT_INVITATION_LINEAR = "acceptInvitationLinear";

    /**
     * close equals VAL_TRACKING_EVENT_NON_LINEAR_CLOSE, while closeLinear is a string of its own;
     * likewise otherAdInteraction and acceptInvitation below repeat the non-linear values.
     */
    public static final String VAL_TRACKING_EVENT_LINEAR_CLOSE = "close";

    public static final String VAL_TRACKING_EVENT_LINEAR_CLOSE_LINEAR = "closeLinear";

    public static final String VAL_TRACKING_EVENT_NON_LINEAR_AD_EXPAND = "adExpand";

    public static final String VAL_TRACKING_EVENT_NON_LINEAR_AD_COLLAPSE = "adCollapse";

    public static final String VAL_TRACKING_EVENT_NON_LINEAR_OVERLAY_VIEW_DURATION = "overlayViewDuration";

    public static final String VAL_TRACKING_EVENT_NON_LINEAR_OTHER_AD_INTERACTION = "otherAdInteraction";

    public static final String VAL_TRACKING_EVENT_NON_LINEAR_MINIMIZE = "minimize";

    public static final String VAL_TRACKING_EVENT_LINEAR_ACCEPT_INVITATION = "acceptInvitation";

    /**
     * Macro names are stored without the square brackets VAST places around them in URLs, so
     * finding one in a URL such as ...?cb=[CACHEBUSTING] means searching for the bracketed form.
     */
    public static final String MACRO_CACHE_BUSTING = "CACHEBUSTING";

    public static final String MACRO_ERROR_CODE = "ERRORCODE";

    public static final String MACRO_ASSET_URI = "ASSETURI";

    public static final String MACRO_CONTENT_PLAYREAD = "CONTENTPLAYHEAD";

    public static final String MACRO_TIMESTAMP = "TIMESTAMP";

    public static final int MACRO_CACHE_BUSTER_LENGTH = 8;

    public static final String MACRO_CACHE_BUSTER_SALT = "1234567890";

    @Retention(RetentionPolicy.SOURCE)
    public @interface Macro {
    }

    /**
     * Same source-only, element-free form as Macro: any String is accepted where it is placed, so
     * the compiler does not restrict a marked value to the tracking-event strings above.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TrackingEventType {
    }
}
