/*
 * Copies one MediaFile element's attributes into fields, parsing the numeric ones to Float and the
 * two flags to booleans, and takes the element's text as the media URI.
 */
package net.belvevo.sdk.rewardedad.internal.vast.models;

import net.belvevo.sdk.rewardedad.internal.vast.Utils;

import org.w3c.dom.Element;

public class VastMediaFile {
    public String delivery;
    public String type;
    public Float width;
    public Float height;
    public String codec;
    public String id;
    public Float bitrate;
    public Float minBitrate;
    public Float maxBitrate;
    public boolean scalable;
    public boolean maintainAspectRatio;
    public String apiFramework;
    public String uri;

    //Prevent empty instances
    private VastMediaFile(){}

    public VastMediaFile(Element node) {
        this.delivery = node.getAttribute("delivery");
        this.type = node.getAttribute("type");
        this.width = Utils.tryParseFloat(node.getAttribute("width"));
        this.height = Utils.tryParseFloat(node.getAttribute("height"));
        this.codec = node.getAttribute("codec");
        this.id = node.getAttribute("id");
        this.bitrate = Utils.tryParseFloat(node.getAttribute("bitrate"));
        this.minBitrate = Utils.tryParseFloat(node.getAttribute("minBitrate"));
        this.maxBitrate = Utils.tryParseFloat(node.getAttribute("maxBitrate"));
        // Only the exact lowercase text true sets a flag; any other value, including a missing
        // attribute, yields false.
        this.scalable = "true".equals(node.getAttribute("scalable"));
        this.maintainAspectRatio =
            "true".equals(node.getAttribute("maintainAspectRatio"));
        this.apiFramework =  node.getAttribute("apiFramework");
        // getTextContent returns all text under the element, including surrounding whitespace, so
        // the URI may carry leading or trailing whitespace.
        this.uri = node.getTextContent();
    }
}
