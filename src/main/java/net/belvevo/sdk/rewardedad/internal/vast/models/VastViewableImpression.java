/*
 * Collects the URIs of a viewable-impression element into three lists by descendant tag name.
 * merge combines each list with the matching list of another instance and then returns this.
 */
package net.belvevo.sdk.rewardedad.internal.vast.models;

import java.util.ArrayList;
import java.util.List;

import net.belvevo.sdk.rewardedad.internal.vast.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VastViewableImpression {
    public List<String> viewables;
    public List<String> notViewables;
    public List<String> viewUndetermineds;

    //Prevent access to empty instances
    private VastViewableImpression(){}

    public VastViewableImpression(Element node) {
        viewables = new ArrayList<>();
        notViewables = new ArrayList<>();
        viewUndetermineds = new ArrayList<>();

        populateUris(node, "Viewable", this.viewables);
        populateUris(node, "NotViewable", this.notViewables);
        populateUris(node, "ViewUndetermined", this.viewUndetermineds);
    }

    /**
     * Appends the text of every descendant named which to uris in document order; the lists must
     * already exist, so the constructor creates them before calling this.
     */
    private void populateUris(Element node, String which, List<String> uris) {
        NodeList nodes = node.getElementsByTagName(which);
        for (int i=0; i<nodes.getLength(); i++) {
            uris.add(nodes.item(i).getTextContent());
        }
    }

    public VastViewableImpression merge(VastViewableImpression viewableImpression) {
        Utils<String> utilsString = new Utils<>();

        viewables = utilsString.mergeLists(viewables, viewableImpression.viewables);
        notViewables = utilsString.mergeLists(notViewables, viewableImpression.notViewables);
        viewUndetermineds = utilsString.mergeLists(viewUndetermineds, viewableImpression.viewUndetermineds);

        return this;
    }
}
