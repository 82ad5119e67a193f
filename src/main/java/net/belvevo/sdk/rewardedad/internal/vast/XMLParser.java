/*
 * Builds DOM documents from XML by driving an XmlPullParser and copying its events into a new
 * Document, from a string, a stream or a URL. parseURL hands the URL to ParseURLTask, which
 * fetches and parses it off the main thread. Its result or a classified failure reaches the
 * ParseURLCallback on the main thread.
 */
package net.belvevo.sdk.rewardedad.internal.vast;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParser {

    /**
     * Connect and read timeouts in milliseconds; exceeding either surfaces as ERROR_TIMEOUT.
     */
    public static final int VAST_LOAD_CONNECT_TIMEOUT = 2000;
    public static final int VAST_LOAD_READ_TIMEOUT = 2000;

    public XMLParser() {
    }

    public Document parse(InputStream stream) throws XmlPullParserException, ParserConfigurationException, IOException {
        // Defaults the encoding to UTF-8; ParseURLTask uses this overload, so fetched documents
        // are decoded as UTF-8.
        return parse(stream, "UTF-8");
    }

    public Document parse(InputStream stream, String inputEncoding) throws XmlPullParserException, ParserConfigurationException, IOException {
        final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespace processing on, element and attribute names come back as local names
        // without prefixes.
        factory.setNamespaceAware(true);
        final XmlPullParser parser = factory.newPullParser();
        parser.setInput(stream, inputEncoding);
        return parse(parser);
    }

    public Document parse(String string) throws XmlPullParserException, ParserConfigurationException, IOException {
        final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        final XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(string));
        return parse(parser);
    }

    /**
     * Keeps target at the currently open node: a start tag appends a new element and descends into
     * it, an end tag climbs back to the parent. next() reports CDATA as text and skips comments
     * and processing instructions, so only elements, attributes and text reach the document.
     */
    public Document parse(final XmlPullParser parser) throws ParserConfigurationException, IOException, XmlPullParserException {
        final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        final Document doc = builder.newDocument();

        Node target = doc;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    final Element element = doc.createElement(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); ++i) {
                        element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    target.appendChild(element);
                    target = element;
                    break;
                case XmlPullParser.END_TAG:
                    target = target.getParentNode();
                    break;
                case XmlPullParser.TEXT:
                    // Text is trimmed, and whitespace-only runs between tags are dropped because
                    // setTextContent replaces all children of target and would wipe out elements
                    // already appended.
                    final String text = parser.getText().trim();
                    if (text.length() > 0) {
                        target.setTextContent(text);
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    doc.normalizeDocument();
                    return doc;
            }
        }
    }

    public void parseURL(String url, ParseURLCallback callback) {
        // The thread-pool executor lets several fetches run at once instead of queueing on the
        // serial default.
        new ParseURLTask(this, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public interface ParseURLCallback {
        /**
         * Failure kinds passed to failedToParse; ParseURLTask picks one from the exception it
         * caught.
         */
        int ERROR_TIMEOUT = 1;
        int ERROR_PARSING = 2;
        int ERROR_GENERAL = 3;

        void parsedSuccessfully(Document doc);

        void failedToParse(int errorCase, Throwable throwable);
    }

    private static class ParseURLTask extends AsyncTask<String, Void, Document> {

        private final XMLParser parser;
        private final ParseURLCallback callback;
        private Throwable throwable;

        ParseURLTask(XMLParser parser, ParseURLCallback callback) {
            this.parser = parser;
            this.callback = callback;
        }

        /**
         * Any Throwable is stored and the task cancelled, which makes AsyncTask call onCancelled
         * instead of onPostExecute; an HTTP error status lands here too, since getInputStream
         * throws for it. The return value is computed before the finally block disconnects, so the
         * whole body is parsed first.
         */
        @Override
        protected Document doInBackground(String... strings) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(strings[0]).openConnection();
                connection.setConnectTimeout(VAST_LOAD_CONNECT_TIMEOUT);
                connection.setReadTimeout(VAST_LOAD_READ_TIMEOUT);
                connection.setInstanceFollowRedirects(true);
                connection.connect();
                return parser.parse(connection.getInputStream());
            } catch (Throwable e) {
                throwable = e;
                cancel(true);
                return null;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Runs on the main thread: a SocketTimeoutException from connect or read gives
            // ERROR_TIMEOUT, malformed XML gives ERROR_PARSING and anything else gives
            // ERROR_GENERAL.
            int e = ParseURLCallback.ERROR_GENERAL;
            if (throwable instanceof SocketTimeoutException)
                e = ParseURLCallback.ERROR_TIMEOUT;
            else if (throwable instanceof XmlPullParserException)
                e = ParseURLCallback.ERROR_PARSING;
            callback.failedToParse(e, throwable);
        }

        @Override
        protected void onPostExecute(Document document) {
            super.onPostExecute(document);
            callback.parsedSuccessfully(document);
        }
    }
}
