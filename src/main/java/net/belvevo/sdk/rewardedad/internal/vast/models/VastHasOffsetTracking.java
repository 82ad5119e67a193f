/*
 * Pairs a tracking URI with an offset in milliseconds, converted from the offset attribute using
 * the linear duration passed in, with the unknown-time marker as fallback.
 */
package net.belvevo.sdk.rewardedad.internal.vast.models;

import net.belvevo.sdk.rewardedad.internal.vast.Constants;
import net.belvevo.sdk.rewardedad.internal.vast.Utils;

import org.w3c.dom.Element;

public class VastHasOffsetTracking {
    public final String uri;
    public final Integer offset;

    public VastHasOffsetTracking(Element n, int duration) {
        this.uri = n.getTextContent();
        this.offset = Utils.timeToMilliseconds(
            n.getAttribute("offset"), duration, Constants.VAST_LINEAR_UNKNOWN_TIME);
    }
}
