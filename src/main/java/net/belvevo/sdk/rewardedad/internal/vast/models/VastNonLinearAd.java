/*
 * Parses a NonLinear element into its resource, ad parameters, click data and per-event tracking
 * URIs in one constructor pass. merge folds another non-linear ad's click-tracking list and
 * tracking lists into this one and returns this. This instance keeps its own resources and
 * click-through.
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

public class VastNonLinearAd {
    public VastStaticResource staticResource;
    public String iframeResourceUri;
    public String htmlResourceUri;
    /**
     * Kept as the DOM node so any markup inside AdParameters survives; null when the element has
     * none.
     */
    public Node adParameters;
    public String clickThrough;
    public List<String> clickTrackings;
    public Map<String, List<String>> trackings;

    //Prevent empty instances
    private VastNonLinearAd(){}

    public VastNonLinearAd(Element node) {
        NodeList nodes; Node n;

        // Each resource lookup takes the first matching descendant anywhere below the element; an
        // absent resource leaves its field null.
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

        n = node.getElementsByTagName("NonLinearClickThrough").item(0);
        if (n != null) {
            clickThrough = n.getTextContent();
        }

        // Created before the loop, so a parsed ad has a non-null, possibly empty list even without
        // NonLinearClickTracking elements.
        clickTrackings = new ArrayList<>();
        nodes = node.getElementsByTagName("NonLinearClickTracking");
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
                // Whitespace-only entries are dropped; for example, a Tracking with event start
                // and only spaces as text adds nothing, and no start key is created.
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

    public VastNonLinearAd merge(VastNonLinearAd nonLinearAd) {
        Utils<String> utilsString = new Utils<String>();

        clickTrackings = utilsString.mergeLists(clickTrackings, nonLinearAd.clickTrackings);
        // Only the argument's event keys are visited; events found only here keep their lists, and
        // a new event passes null as this side to mergeLists.
        for (String event : nonLinearAd.trackings.keySet()) {
            trackings.put(event, utilsString.mergeLists(trackings.get(event), nonLinearAd.trackings.get(event)));
        }

        return this;
    }
}
