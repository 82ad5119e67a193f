/*
 * Builds a companion-ad model from one DOM element. Size and placement attributes come off the
 * element itself, while resources, click data and tracking URIs come from descendant elements. All
 * parsing happens in the constructor, so each field reflects the element as it was at
 * construction. merge folds another companion's click-tracking list and its per-event tracking
 * lists into this one. It leaves every other field as this instance parsed it.
 */
package net.belvevo.sdk.rewardedad.internal.vast.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.belvevo.sdk.rewardedad.internal.vast.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VastCompanionAd {
    public Float width;
    public Float height;
    public Float assetWidth;
    public Float assetHeight;
    public Float expandedWidth;
    public Float expandedHeight;
    public String id;
    public String apiFramework;
    public String adslotID;
    public Float pxratio;

    public VastStaticResource staticResource;
    public String iframeResourceUri;
    public String htmlResourceUri;
    /**
     * Held as the DOM node rather than its text, so callers get the raw AdParameters element with
     * any child markup; null when the element has none.
     */
    public Node adParameters;
    public String altText;
    public String clickThrough;
    public List<String> clickTrackings;
    /**
     * Maps each tracking event attribute value to its URIs in document order; a repeated event
     * name appends to the same list.
     */
    public Map<String, List<String>> trackings;

    //Prevent empty instances
    private VastCompanionAd(){}

    public VastCompanionAd(Element node) {
        this.width = Utils.tryParseFloat(node.getAttribute("width"));
        this.height = Utils.tryParseFloat(node.getAttribute("height"));
        this.id = node.getAttribute("id");
        this.assetWidth = Utils.tryParseFloat(node.getAttribute("assetWidth"));
        this.assetHeight = Utils.tryParseFloat(node.getAttribute("assetHeight"));
        this.expandedWidth = Utils.tryParseFloat(node.getAttribute("expandedWidth"));
        this.expandedHeight = Utils.tryParseFloat(node.getAttribute("expandedHeight"));
        this.apiFramework = node.getAttribute("apiFramework");
        this.adslotID = node.getAttribute("adslotID");
        this.pxratio = Utils.tryParseFloat(node.getAttribute("pxratio"));

        NodeList nodes; Node n;

        // getElementsByTagName searches all descendants, not only direct children, so item(0) is
        // the first StaticResource anywhere below this element; a missing one leaves the field
        // null.
        nodes = node.getElementsByTagName("StaticResource");
        n = nodes.item(0);
        if (n != null) {
            staticResource = new VastStaticResource((Element) n);
        }
        n = node.getElementsByTagName("IFrameResource").item(0);
        if (n != null) {
            iframeResourceUri = n.getTextContent();
        }
        n = node.getElementsByTagName("HTMLResource").item(0);
        if (n != null) {
            htmlResourceUri = n.getTextContent();
        }

        adParameters = node.getElementsByTagName("AdParameters").item(0);

        n = node.getElementsByTagName("AltText").item(0);
        if (n != null) {
            altText = n.getTextContent();
        }

        n = node.getElementsByTagName("CompanionClickThrough").item(0);
        if (n != null) {
            clickThrough = n.getTextContent();
        }

        // Created even when no CompanionClickTracking exists, so a freshly parsed instance has a
        // non-null, possibly empty list.
        clickTrackings = new ArrayList<>();
        nodes = node.getElementsByTagName("CompanionClickTracking");
        for (int i=0; i<nodes.getLength(); i++) {
            n = nodes.item(i);
            clickTrackings.add(n.getTextContent());
        }

        trackings = new HashMap<>();
        n = node.getElementsByTagName("TrackingEvents").item(0);
        if (n != null) {
            nodes = ((Element) n).getElementsByTagName("Tracking");
            for (int i=0; i<nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                String content = e.getTextContent();
                // Blank or whitespace-only tracking text is skipped, so such an entry never
                // creates a list for its event.
                if (content == null || content.trim().length() == 0) {
                    continue;
                }
                String event = e.getAttribute("event");

                List<String> list = trackings.get(event);
                if (list == null) {
                    list = new ArrayList<>();
                    trackings.put(event, list);
                }

                list.add(content);
            }
        }
    }

    /**
     * Returns this so calls can be chained; the argument's lists are combined through mergeLists,
     * and its sizes, resources and click-through are ignored.
     */
    public VastCompanionAd merge(VastCompanionAd companionAd) {
        Utils<String> utilsString = new Utils<>();

        clickTrackings = utilsString.mergeLists(clickTrackings, companionAd.clickTrackings);
        // Only events present in the argument are visited; for an event this instance lacks,
        // trackings.get(event) passes null as the first list, and an event found only here keeps
        // its list unchanged.
        for (String event : companionAd.trackings.keySet()) {
            trackings.put(event,
                utilsString.mergeLists(trackings.get(event), companionAd.trackings.get(event)));
        }

        return this;
    }
}
