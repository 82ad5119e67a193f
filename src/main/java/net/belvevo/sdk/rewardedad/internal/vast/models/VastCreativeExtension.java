/*
 * Reads the single creativeView tracking URI of a creative extension. isValid must accept the
 * element before the constructor runs, because the constructor assumes a Tracking descendant
 * exists.
 */
package net.belvevo.sdk.rewardedad.internal.vast.models;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VastCreativeExtension {
    public final String tracking;

    public VastCreativeExtension(Element node) {
        tracking = node.getElementsByTagName("Tracking").item(0).getTextContent();
    }

    public static boolean isValid(Element creativeExtensionElement) {
        NodeList nodes = creativeExtensionElement.getElementsByTagName("Tracking");
        if (nodes.getLength() != 1) {
            return false;
        }
        return ((Element) nodes.item(0)).getAttribute("event").equals("creativeView");
    }
}
