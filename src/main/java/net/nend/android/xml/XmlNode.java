/*
 * Wraps one DOM node and reads its text and attributes, or runs further XPath queries relative to
 * it. Lookups that find nothing return null or an empty list instead of throwing.
 */
package net.nend.android.xml;

import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlNode {

    private Node node;

    /**
     * Package-private, so wrappers are created only within this package, as XmlQuery does.
     */
    XmlNode(Node node) {
        this.node = node;
    }

    public String getText() {
        return node.getTextContent();
    }

    public boolean hasAttributes() {
        return node.hasAttributes();
    }

    public List<XmlNode> selectChildNodes(String xpath) {
        return XmlQuery.queryNodes(xpath, node);
    }

    public String selectText(String xpath) {
        XPath query = XPathFactory.newInstance().newXPath();

        try {
            NodeList nodes = (NodeList) query.evaluate(xpath, node, XPathConstants.NODESET);

            // Only the first match counts, and only its direct text children; for
            // <a>x<b>y</b></a>, selecting a gives "x".
            if (0 < nodes.getLength()) {
                return query.evaluate("./text()", nodes.item(0));
            }
        } catch (XPathExpressionException ignored) {
        }

        return null;
    }

    public String getAttribute(String name) {
        if (hasAttributes()) {
            Node node = this.node.getAttributes().getNamedItem(name);

            if (node != null) {
                return node.getNodeValue();
            }
        }

        return null;
    }

}
