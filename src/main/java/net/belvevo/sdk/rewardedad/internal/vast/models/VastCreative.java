/*
 * Models one creative element. The constructor reads only the universal ad id and an optional
 * creative extension, leaving linear null and both ad lists empty. merge then combines another
 * creative's linear part, non-linear ads and companion ads into this one and returns this.
 */
package net.belvevo.sdk.rewardedad.internal.vast.models;

import java.util.ArrayList;
import java.util.List;

import net.belvevo.sdk.rewardedad.internal.vast.ErrorContainer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VastCreative {
    public VastUniversalAdId universalAdId;
    public VastLinear linear;
    public ErrorContainer.Code errorCode = ErrorContainer.Code.VAST_ERROR_NO_ERROR;
    public List<VastNonLinearAd> nonLinearAds;
    public List<VastCompanionAd> companionAds;
    public  VastCreativeExtension extension;

    //Prevent access to empty instances
    private VastCreative(){}

    public VastCreative(Element node){
        nonLinearAds = new ArrayList<>();
        companionAds = new ArrayList<>();

        Node n = node.getElementsByTagName("UniversalAdId").item(0);
        if (n != null) {
            universalAdId = new VastUniversalAdId((Element) n);
        }

        // parse extension
        n = node.getElementsByTagName("CreativeExtensions").item(0);
        if (n != null) {
            NodeList extensionNodes = ((Element) n).getElementsByTagName("CreativeExtension");
            // An extension is kept only when CreativeExtensions holds exactly one
            // CreativeExtension descendant and that element passes isValid; zero, or two or more,
            // leave extension null.
            if (extensionNodes.getLength() == 1) {
                Element creativeExtensionElement = (Element) extensionNodes.item(0);
                if (VastCreativeExtension.isValid(creativeExtensionElement)) {
                    extension = new VastCreativeExtension(creativeExtensionElement);
                }
            }
        }
    }

    public VastCreative merge(VastCreative creative) {
        if (linear == null) {
            linear = creative.linear;
        } else if (creative.linear != null) {
            linear = linear.merge(creative.linear);
        }

        // When this list is empty, the argument's list object itself is adopted rather than
        // copied, so both creatives then share it; otherwise its items are appended to this list.
        if (nonLinearAds.isEmpty()) {
            nonLinearAds = creative.nonLinearAds;
        } else {
            nonLinearAds.addAll(creative.nonLinearAds);
        }

        if (companionAds.isEmpty()) {
            companionAds = creative.companionAds;
        } else {
            companionAds.addAll(creative.companionAds);
        }

        return this;
    }
}
