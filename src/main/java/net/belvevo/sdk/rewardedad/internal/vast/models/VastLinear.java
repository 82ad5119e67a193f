/*
 * Parses a Linear element into its duration, skip settings, media file lists, click data, tracking
 * maps and icons, all within the constructor. Duration is read first, because the skip offset and
 * the progress and timeSpentViewing trackings are converted relative to it. Tracking URIs are
 * split into two maps: plain string lists per event, and offset-bearing entries for the two
 * time-based events. merge appends another linear's icons, clicks and trackings to this one while
 * keeping this instance's duration, skip and media data.
 */
package net.belvevo.sdk.rewardedad.internal.vast.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.belvevo.sdk.rewardedad.internal.vast.Constants;
import net.belvevo.sdk.rewardedad.internal.vast.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VastLinear {
    /**
     * Starts at the unknown-time marker and keeps it when no Duration element exists;
     * isDurationDetermined compares against this marker.
     */
    public Integer duration = Constants.VAST_LINEAR_UNKNOWN_TIME;
    public boolean skippable = false;
    public Integer skipoffset = Constants.VAST_LINEAR_UNKNOWN_TIME;
    public boolean hasMediaFiles = false;
    public Node adParameters;
    public List<VastMediaFile> progressiveMediaFiles;
    public List<VastMediaFile> streamingMediaFiles;
    public List<VastMediaFile> vpaidMediaFiles;
    public List<String> clickTrackings;
    public List<String> customClicks;
    public Map<String, List<String>> trackings;
    /**
     * Holds only progress and timeSpentViewing events, each entry carrying its own offset; every
     * other event goes to trackings.
     */
    public Map<String, List<VastHasOffsetTracking>> offsetTrackings;
    public String clickThroughUri;
    public List<VastIcon> icons;
    //Prevent empty instances
    private VastLinear(){}

   public VastLinear(Element node){
        NodeList nodes;
        String skipOffsetString;

        Node n = node.getElementsByTagName("Duration").item(0);
        if (n != null) {
            duration = Utils.timeToMilliseconds(n.getTextContent(), Constants.VAST_LINEAR_UNKNOWN_TIME);
        }

        skipOffsetString = node.getAttribute("skipoffset");
        // The skip offset is resolved only once the duration is known, so a relative skipoffset
        // can use it; with an unknown duration, skipoffset keeps the marker and skippable stays
        // false.
        if (duration != Constants.VAST_LINEAR_UNKNOWN_TIME && skipOffsetString != null) {
            skipoffset = Utils.timeToMilliseconds(
                skipOffsetString,
                duration,
                Constants.VAST_LINEAR_UNKNOWN_TIME
            );

            // A skip offset of zero or less leaves the ad non-skippable.
            if (skipoffset > 0) {
                skippable = true;
            }
        }

        adParameters = node.getElementsByTagName("AdParameters").item(0);

        n = node.getElementsByTagName("MediaFiles").item(0);
        if (n != null) {
            nodes = ((Element) n).getElementsByTagName("MediaFile");
            // Set from MediaFile descendants of the first MediaFiles element; when MediaFiles is
            // absent, the three media lists stay null.
            if (nodes.getLength() > 0) {
                hasMediaFiles = true;
            }

            progressiveMediaFiles = Utils.extractMediaFiles(nodes);
            streamingMediaFiles =
                Utils.extractMediaFiles(nodes, "streaming", "/x-mpegURL");
            vpaidMediaFiles = Utils.extractVPAIDFiles(nodes);
            // InteractiveCreativeFile is searched across the whole Linear element, not just
            // MediaFiles, and its VPAID entries are appended after those taken from MediaFile.
            nodes = node.getElementsByTagName("InteractiveCreativeFile");
            vpaidMediaFiles.addAll(Utils.extractVPAIDFiles(nodes));
        }

        clickTrackings = new ArrayList<>();
        customClicks = new ArrayList<>();
        n = node.getElementsByTagName("VideoClicks").item(0);
        if (n != null) {
            Element el = (Element) n;
            Node n2 = el.getElementsByTagName("ClickThrough").item(0);
            if (n2 != null) {
                clickThroughUri = n2.getTextContent();
            }

            nodes = ((Element) n).getElementsByTagName("ClickTracking");
            for (int i=0; i<nodes.getLength(); i++) {
                clickTrackings.add(nodes.item(i).getTextContent());
            }

            nodes = ((Element) n).getElementsByTagName("CustomClick");
            for (int i=0; i<nodes.getLength(); i++) {
                customClicks.add(nodes.item(i).getTextContent());
            }
        }

        this.trackings = new HashMap<>();
        offsetTrackings = new HashMap<>();
        n = node.getElementsByTagName("TrackingEvents").item(0);
        if (n != null) {
            nodes = ((Element) n).getElementsByTagName("Tracking");
            for (int i=0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                // Declared as Object and paired with a raw List so that one add call stores either
                // the text or a VastHasOffsetTracking built from the same element.
                Object content = e.getTextContent();
                if (content == null || ((String) content).trim().length() == 0) {
                    continue;
                }

                String event = e.getAttribute("event");
                List list;
                if (
                    "timeSpentViewing".equals(event)
                    || "progress".equals(event)
                ) {
                    // Example: with a duration of 30000 and a progress entry, the
                    // VastHasOffsetTracking receives 30000 for converting its offset attribute;
                    // with an unknown duration it receives the marker instead.
                    content = new VastHasOffsetTracking(e, duration);
                    list = offsetTrackings.get(event);
                    if (list == null) {
                        list = new ArrayList<>();
                        offsetTrackings.put(event, list);
                    }

                } else {
                    list = trackings.get(event);
                    if (list == null) {
                        list = new ArrayList<>();
                        trackings.put(event, list);
                    }
                }

                list.add(content);
            }
        }

        icons = new ArrayList<>();
        n = node.getElementsByTagName("Icons").item(0);
        if (n != null) {
            nodes = ((Element) n).getElementsByTagName("Icon");
            for (int i = 0; i<nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                VastIcon icon = new VastIcon(e);
                icons.add(icon);
            }
        }
   }

   public boolean isDurationDetermined() {
        return duration != Constants.VAST_LINEAR_UNKNOWN_TIME;
   }

    /**
     * Returns this. Icons and click lists are combined through mergeLists, and for each event in
     * the argument both tracking maps get the combined list, with null passed as this side when
     * the event is new here.
     */
    public VastLinear merge(VastLinear linear) {
        Utils<VastIcon> utilsVastIcon = new Utils<>();
        Utils<VastHasOffsetTracking> utilsVastHasOffsetTracking = new Utils<VastHasOffsetTracking>();
        Utils<String> utilsString = new Utils<>();

        icons = utilsVastIcon.mergeLists(icons, linear.icons);
        clickTrackings = utilsString.mergeLists(clickTrackings, linear.clickTrackings);
        customClicks = utilsString.mergeLists(customClicks, linear.customClicks);
        for (String event : linear.trackings.keySet()) {
            trackings.put(event, utilsString.mergeLists(trackings.get(event), linear.trackings.get(event)));
        }
        for (String event : linear.offsetTrackings.keySet()) {
            offsetTrackings.put(event, utilsVastHasOffsetTracking.mergeLists(offsetTrackings.get(event), linear.offsetTrackings.get(event)));
        }

        return this;
    }
}
