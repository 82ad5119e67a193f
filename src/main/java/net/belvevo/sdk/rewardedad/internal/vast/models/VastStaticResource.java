/*
 * Holds a static resource's creativeType attribute and the element's full text content as its URI.
 */
package net.belvevo.sdk.rewardedad.internal.vast.models;

import org.w3c.dom.Element;

public class VastStaticResource {
    public String creativeType;
    public String uri;

    //Prevents access to empty instance
    private VastStaticResource(){}

    public VastStaticResource(Element node) {
        this.creativeType = node.getAttribute("creativeType");
        this.uri = node.getTextContent();
    }
}
