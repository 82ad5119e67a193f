/*
 * Parses an XML string into a DOM once, at construction, and answers XPath queries on it through
 * XmlQuery. Parse failures are not thrown. Instead, the document stays null and getError names the
 * kind of exception that occurred, so an empty query result should be read together with getError.
 */
package net.nend.android.xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlDocument {

    private Document document;
    private ParseError error = ParseError.NONE;

    public XmlDocument(String xml) {
        this.document = parseDocument(xml);
    }

    private Document parseDocument(String xml) {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Coalescing merges CDATA sections into the adjacent text nodes, so text read later comes
        // back as one piece.
        documentBuilderFactory.setCoalescing(true);
        disableExternalEntities(documentBuilderFactory);

        try {
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            InputSource input = new InputSource();
            input.setCharacterStream(new StringReader(xml));
            return builder.parse(input);
        } catch (ParserConfigurationException pcException) {
            error = ParseError.PARSE_CONFIGURATION_EXCEPTION;
        } catch (SAXException saxException) {
            error = ParseError.SAX_EXCEPTION;
        } catch (IOException ioException) {
            error = ParseError.IO_EXCEPTION;
        }

        // Reached only after one of the caught exceptions, when error has already been set.
        return null;
    }

    // Keeps the parser from loading external entities; parsers that lack these features are left as they are.
    private static void disableExternalEntities(DocumentBuilderFactory factory) {
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (ParserConfigurationException ignored) {
        }
        try {
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
        }
    }

    public List<XmlNode> selectNodes(String xpath) {
        // XmlQuery returns an empty list instead of throwing when an expression is bad.
        return XmlQuery.queryNodes(xpath, document);
    }

    public ParseError getError() {
        return error;
    }

}
