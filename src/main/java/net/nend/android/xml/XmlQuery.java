/*
 * Runs an XPath expression against a document or node and wraps each match in an XmlNode, in the
 * order the NodeList returns them.
 */
package net.nend.android.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;

class XmlQuery {

    static List<XmlNode> queryNodes(String xpath, Object baseNode) {
        XPath query = XPathFactory.newInstance().newXPath();
        List<XmlNode> filterdNodes = new ArrayList<>();

        // An invalid expression, or one that does not yield a node set, throws before the loop
        // runs, so the caller gets an empty list.
        try {
            NodeList nodes = (NodeList) query.evaluate(xpath, baseNode, XPathConstants.NODESET);
            int length = nodes.getLength();

            for (int i = 0; i < length; i++) {
                filterdNodes.add(new XmlNode(nodes.item(i)));
            }
        } catch (XPathExpressionException ignored) {
        }

        return filterdNodes;
    }

}
