/*
 * Holds the idRegistry and idValue attributes of a UniversalAdId element along with its text
 * content.
 */
package net.belvevo.sdk.rewardedad.internal.vast.models;

import org.w3c.dom.Element;

public class VastUniversalAdId {
    public String idRegistry;
    public String idValue;
    public String value;

    //Prevent access to empty instance
    private VastUniversalAdId(){}

    public VastUniversalAdId(Element node) {
        idRegistry = node.getAttribute("idRegistry");
        idValue = node.getAttribute("idValue");
        value = node.getTextContent();
    }
}
