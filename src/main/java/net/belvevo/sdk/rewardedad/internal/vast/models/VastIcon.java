/*
 * Parses one Icon element into its placement, timing, resource and click data. Numeric attributes
 * go through Utils parsers, and timing attributes fall back to the unknown-time marker. Resources
 * and tracking URIs come from descendant elements. All work happens in the constructor, and there
 * is no merge.
 */
package net.belvevo.sdk.rewardedad.internal.vast.models;

import java.util.ArrayList;
import java.util.List;

import net.belvevo.sdk.rewardedad.internal.vast.Constants;
import net.belvevo.sdk.rewardedad.internal.vast.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VastIcon {
    public String program;
    public Float width;
    public Float height;
    public Float xPosition;
    public Float yPosition;
    public Integer duration;
    public Integer offset;
    public String apiFramework;
    public Float pxratio;

    public VastStaticResource staticResource;
    public String iframeResourceUri;
    public String htmlResourceUri;
    public List<String> iconViewTrackings;
    public List<String> iconClickTrackings;
    public String iconClickThrough;

    //Prevent empty instances
    private VastIcon() {}

    public VastIcon(Element node) {
        program = node.getAttribute("program");
        width = Utils.tryParseFloat(node.getAttribute("width"));
        height = Utils.tryParseFloat(node.getAttribute("height"));
        xPosition = Utils.tryParseFloat(node.getAttribute("xPosition"));
        yPosition = Utils.tryParseFloat(node.getAttribute("yPosition"));
        // Unlike VastHasOffsetTracking, no linear duration is passed here, so duration and offset
        // are converted on their own with only the unknown-time fallback.
        duration = Utils.timeToMilliseconds(node.getAttribute("duration"), Constants.VAST_LINEAR_UNKNOWN_TIME);
        offset = Utils.timeToMilliseconds(node.getAttribute("offset"), Constants.VAST_LINEAR_UNKNOWN_TIME);
        apiFramework = node.getAttribute("apiFramework");
        pxratio = Utils.tryParseFloat(node.getAttribute("pxratio"));

        NodeList nodes; Node n;

        // Each resource type takes only the first matching descendant; a missing one leaves its
        // field null.
        n = node.getElementsByTagName("StaticResource").item(0);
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

        iconViewTrackings = new ArrayList<>();
        // Matches IconViewTracking anywhere below the icon, not only direct children; the list
        // stays empty when there are none.
        nodes = node.getElementsByTagName("IconViewTracking");
        if (nodes.getLength() > 0) {
            for (int i = 0; i < nodes.getLength(); i++) {
                n = nodes.item(i);
                iconViewTrackings.add(n.getTextContent());
            }
        }

        iconClickTrackings = new ArrayList<>();
        // Click-through and click-tracking URIs are read only inside the first IconClicks element;
        // without one, iconClickThrough stays null and iconClickTrackings stays empty.
        n = node.getElementsByTagName("IconClicks").item(0);
        if (n != null) {
            Element el = (Element) n;
            Node n2 = el.getElementsByTagName("IconClickThrough").item(0);
            if (n2 != null) {
                iconClickThrough = n2.getTextContent();
            }
            nodes = el.getElementsByTagName("IconClickTracking");
            for (int i=0; i<nodes.getLength(); i++) {
                n2 = nodes.item(i);
                iconClickTrackings.add(n2.getTextContent());
            }
        }
    }
}
