/*
 * Turns a VAST response, given as an XML string or fetched from a URL, into a single VastAd and
 * reports the outcome to a Listener on the main thread. parseVast and parseURL both hand a DOM
 * document to parseDocument, which picks the Ad element, checks the version and goes through
 * parseAd to parseWrapper or parseInLine; these fill a VastIntermediate, whose creatives come from
 * parseCreatives. A Wrapper sends control through parseRecursively, which fetches the next
 * document and passes it to parseDocument with the data gathered so far, until an InLine ad ends
 * the chain or an error stops it. The wrapperCount field is shared by every step of a chain and
 * caps it at VAST_WRAPPER_LIMIT fetches.
 */
package net.belvevo.sdk.rewardedad.internal.vast;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;
import net.belvevo.sdk.rewardedad.internal.vast.models.VastCompanionAd;
import net.belvevo.sdk.rewardedad.internal.vast.models.VastCreative;
import net.belvevo.sdk.rewardedad.internal.vast.models.VastLinear;
import net.belvevo.sdk.rewardedad.internal.vast.models.VastNonLinearAd;
import net.belvevo.sdk.rewardedad.internal.vast.models.VastViewableImpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

public class VastParser {

    private static final String TAG = "VastParser";

    /**
     * Inclusive bounds on the root version attribute: parseDocument accepts 2.0 through 4.0 and
     * rejects anything outside them, or a null result from parsing the attribute, as unsupported.
     */
    private static final float MIN_SUPPORT_VERSION = 2.0f;

    private static final float MAX_SUPPORT_VERSION = 4.0f;

    /**
     * From this version on, parseCreatives treats a Creative whose universalAdId is null as a
     * schema error; with version "4.0" the check applies, with "3.0" it does not.
     */
    private static final float HAS_UNIVERSAL_AD_ID_VERSION = 4.0f;

    /**
     * Maximum number of wrapper documents parseRecursively will fetch; once wrapperCount equals
     * it, the next wrapper ends the chain with VAST_ERROR_WRAPPER_LIMIT_REACHED.
     */
    private static final int VAST_WRAPPER_LIMIT = 5;

    private final ConsoleLogger logger;
    /**
     * Counts wrapper documents fetched successfully by this instance and is never reset;
     * parseDocument also uses it to tell a first response with no Ad from an empty response
     * reached through wrappers.
     */
    private int wrapperCount = 0;
    /**
     * Read inside the posted runnables rather than when they are posted, so whichever listener is
     * set when the main thread runs them gets the result; a null listener drops it.
     */
    private Listener mListener;

    public VastParser(ConsoleLogger logger) {
        this.logger = logger;
    }

    /**
     * Pretty-prints the document with two-space indentation for the log in parseDocument; on a
     * TransformerException it returns null, and that null is what gets logged.
     */
    private static String documentToString(Document doc){
        final DOMSource domSource = new DOMSource(doc);
        final StringWriter writer = new StringWriter();
        final StreamResult result = new StreamResult(writer);
        final TransformerFactory transFactory = TransformerFactory.newInstance();

        String xmlString = null;
        try {
            final Transformer transformer = transFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(domSource, result);
            xmlString = writer.toString();
        } catch (TransformerException e) {
        }
        return xmlString;
    }

    /**
     * Creatives with an error code are skipped, the first usable one becomes the result and every
     * later usable one is merged into it, so that first object is changed in place. Returns null
     * when the list is empty or every creative has an error, which validate turns into
     * VAST_ERROR_NO_AD.
     */
    private VastCreative mergeCreatives(List<VastCreative> creatives) {
        VastCreative merged = null;
        for (VastCreative creative : creatives) {
            if (creative.errorCode.isError) {
                continue;
            }
            if (merged == null) {
                merged = creative;
            } else {
                merged.merge(creative);
            }
        }
        return merged;
    }

    /**
     * Stores the code on the ad when there is one, so the listener also sees it on the VastAd,
     * then posts the failure to the main looper; whichever thread called this, the listener runs
     * on the main thread.
     */
    private void notifyErrorOnMainThread(VastAd vastAd, ErrorContainer.Code errorCode) {
        if (vastAd != null) {
            vastAd.errorCode = errorCode;
        }
        final ErrorContainer error = new ErrorContainer(errorCode);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.vastParserFailedToParse(vastAd, error);
                }
            }
        });
    }

    /**
     * Exactly one Wrapper or InLine child must be present; both or neither set a schema validation
     * error on result and nothing further is parsed. If one kind appears several times, the last
     * such child is the one parsed.
     */
    private void parseAd(Element ad, VastIntermediate result) {
        final NodeList children = ad.getChildNodes();
        Node wrapper = null;
        Node inLine = null;
        for (int i = 0; i < children.getLength(); ++i) {
            final Node node = children.item(i);
            final String nodeName = node.getNodeName();
            switch (nodeName) {
                case "Wrapper":
                    wrapper = node;
                    break;
                case "InLine":
                    inLine = node;
                    break;
            }
        }
        if (inLine != null && wrapper != null) {
            logger.prod().w(TAG, "Invalid Schema: Either InLine or Wrapper is required, two are not permitted.");
            result.errorCode = ErrorContainer.Code.VAST_ERROR_SCHEMA_VALIDATION_ERROR;
        } else if (inLine == null && wrapper == null) {
            logger.prod().w(TAG, "Invalid Schema: Either InLine or Wrapper is required, two are not permitted.");
            result.errorCode = ErrorContainer.Code.VAST_ERROR_SCHEMA_VALIDATION_ERROR;
        } else {
            if (wrapper != null) {
                logger.devel().d(TAG, "process Wrapper");
                parseWrapper((Element) wrapper, result);
            } else {
                logger.devel().d(TAG, "process InLine");
                parseInLine((Element) inLine, result);
            }
        }
    }

    /**
     * Processes one document of a chain: copy carries what earlier wrapper documents collected (a
     * fresh instance for the first document), while this document's data goes into a new
     * VastIntermediate that is then merged with it. Each call ends in exactly one of an error
     * notification, a success notification or a further fetch through parseRecursively.
     */
    private void parseDocument(final Document document, VastIntermediate copy) {

        logger.prod().d(TAG, documentToString(document));

        final VastIntermediate result = new VastIntermediate();

        // Only direct children of the root are scanned; when several Ad elements exist the last
        // one is kept, and root-level Error texts go into noAdErrors.
        Element Ad = null;
        final Element vast = document.getDocumentElement();
        final NodeList children = vast.getChildNodes();
        for (int i = 0; i < children.getLength(); ++i) {
            final Node node = children.item(i);
            final String nodeName = node.getNodeName();
            switch (nodeName) {
                case "Ad":
                    Ad = (Element) node;
                    break;
                case "Error":
                    result.noAdErrors.add(node.getTextContent());
                    break;
            }
        }
        if (Ad == null) {
            logger.devel().w(TAG, "no Ad");
            // With wrapperCount 0 this is the first response, so the code is VAST_ERROR_NO_AD;
            // after, say, two wrapper fetches (wrapperCount 2) it becomes
            // VAST_ERROR_NO_RESPONSE_AFTER_ONE_OR_MORE_WRAPPER.
            result.errorCode = wrapperCount == 0 ? ErrorContainer.Code.VAST_ERROR_NO_AD : ErrorContainer.Code.VAST_ERROR_NO_RESPONSE_AFTER_ONE_OR_MORE_WRAPPER;
            notifyErrorOnMainThread(result.convertToVastAdOnError(), result.errorCode);
            return;
        }

        Float version = Utils.tryParseFloat(vast.getAttribute("version"));
        // "4.0" passes, while "4.1", "1.0" or a null from tryParseFloat fail with
        // VAST_ERROR_UNSUPPORTED_VERSION.
        if (version == null || version < MIN_SUPPORT_VERSION || version > MAX_SUPPORT_VERSION) {
            logger.prod().w(TAG, "Unsupported VAST version: " + (version == null ? "empty" : version));
            notifyErrorOnMainThread(result.convertToVastAdOnError(), ErrorContainer.Code.VAST_ERROR_UNSUPPORTED_VERSION);
            return;
        }
        // Must be set before parseAd runs, because parseCreatives reads instance.version for the
        // UniversalAdId rule.
        result.version = version;

        parseAd(Ad, result);
        // The merged instance, not result, drives everything below, so data from earlier wrappers
        // takes part in the error check, the next wrapper URI and validation.
        VastIntermediate merged = result.merge(copy);

        if (merged.errorCode.isError) {
            notifyErrorOnMainThread(merged.convertToVastAdOnError(), merged.errorCode);
        } else if (merged.wrapperUri != null) {
            parseRecursively(merged.wrapperUri, merged);
        } else {
            final VastAd vastAd = validate(merged);
            if (vastAd.errorCode.isError) {
                notifyErrorOnMainThread(vastAd, vastAd.errorCode);
            } else {
                // Success is posted like the failures, so listener methods always run on the main
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.vastParserParsedSuccessfully(vastAd);
                        }
                    }
                });
            }
        }
    }

    /**
     * Impressions and Error texts accumulate, a later ViewableImpression replaces an earlier one,
     * and a second Creatives or Extensions element sets a schema error and returns at once,
     * leaving later children unread. A Creatives element is mandatory here, unlike in
     * parseWrapper.
     */
    private void parseInLine(Element inLine, VastIntermediate instance) {
        final NodeList children = inLine.getChildNodes();
        Node creatives = null;
        Node extensions = null;
        for (int i = 0; i < children.getLength(); ++i) {
            final Node node = children.item(i);
            final String nodeName = node.getNodeName();
            switch (nodeName) {
                case "ViewableImpression":
                    instance.viewableImpression = new VastViewableImpression((Element) node);
                    break;
                case "Impression":
                    instance.impressions.add(node.getTextContent());
                    break;
                case "Creatives":
                    if (creatives == null) {
                        creatives = node;
                    } else {
                        logger.prod().w(TAG, "Invalid Schema: many Creatives");
                        instance.errorCode = ErrorContainer.Code.VAST_ERROR_SCHEMA_VALIDATION_ERROR;
                        return;
                    }
                    break;
                case "Extensions":
                    if (extensions == null) {
                        extensions = node;
                    } else {
                        logger.prod().w(TAG, "Invalid Schema: many Extensions");
                        instance.errorCode = ErrorContainer.Code.VAST_ERROR_SCHEMA_VALIDATION_ERROR;
                        return;
                    }
                    break;
                case "Error":
                    instance.errors.add(node.getTextContent());
                    break;
            }
        }

        if (extensions != null) {
            // getElementsByTagName searches all descendants, so Extension elements at any depth
            // under Extensions are included.
            instance.extensions = ((Element) extensions).getElementsByTagName("Extension");
        }

        if (creatives == null) {
            logger.prod().w(TAG, "Invalid Schema: no Creatives");
            instance.errorCode = ErrorContainer.Code.VAST_ERROR_SCHEMA_VALIDATION_ERROR;
            return;
        }

        NodeList vastCreatives = ((Element) creatives).getElementsByTagName("Creative");

        List<VastCreative> vastCreativeList = parseCreatives(instance.version, vastCreatives, false);
        // parseCreatives keeps creatives that failed its checks, so the list is empty only when
        // there is no Creative element at all; failed creatives are dropped later by
        // mergeCreatives.
        if (vastCreativeList.isEmpty()) {
            logger.prod().w(TAG, "Invalid Schema: no Creative");
            instance.errorCode = ErrorContainer.Code.VAST_ERROR_SCHEMA_VALIDATION_ERROR;
            return;
        }

        instance.creatives.addAll(vastCreativeList);
    }

    /**
     * The limit is checked before fetching, so with a limit of 5 the sixth wrapper URI in a chain
     * is refused. The fetch runs in the background and both callbacks arrive on the main thread,
     * where the next parseDocument runs.
     */
    private void parseRecursively(String wrapperUri, final VastIntermediate intermediate) {
        if (wrapperCount == VAST_WRAPPER_LIMIT) {
            logger.prod().w(TAG, "Wrapper limit reached");
            intermediate.errorCode = ErrorContainer.Code.VAST_ERROR_WRAPPER_LIMIT_REACHED;
            notifyErrorOnMainThread(intermediate.convertToVastAdOnError(), intermediate.errorCode);
            return;
        }
        final XMLParser parser = new XMLParser();
        parser.parseURL(wrapperUri, new XMLParser.ParseURLCallback() {
            @Override
            public void parsedSuccessfully(Document doc) {
                // Counted after a successful fetch but before parsing, so parseDocument already
                // sees the new count when choosing between the two no-Ad codes.
                wrapperCount++;
                parseDocument(doc, intermediate);
            }

            @Override
            public void failedToParse(int errorCase, Throwable throwable) {
                // The general wrapper error is the default; the timeout and parsing cases override
                // it, and ERROR_GENERAL or any other case keeps it.
                intermediate.errorCode = ErrorContainer.Code.VAST_ERROR_GENERAL_WRAPPER_ERROR;
                switch (errorCase) {
                    case XMLParser.ParseURLCallback.ERROR_TIMEOUT:
                        intermediate.errorCode = ErrorContainer.Code.VAST_ERROR_WRAPPER_TIMEOUT;
                        break;
                    case XMLParser.ParseURLCallback.ERROR_PARSING:
                        intermediate.errorCode = ErrorContainer.Code.VAST_ERROR_SCHEMA_VALIDATION_ERROR;
                        break;
                }
                logger.prod().w(TAG, String.format(Locale.ROOT, "Wrapper error: %d, %s", errorCase, throwable));
                notifyErrorOnMainThread(intermediate.convertToVastAdOnError(), intermediate.errorCode);
            }
        });
    }

    /**
     * Works like parseInLine, but a VASTAdTagURI is required and its text becomes
     * instance.wrapperUri, which makes parseDocument follow the chain; Creatives are optional
     * here. If VASTAdTagURI appears more than once, the last one wins.
     */
    private void parseWrapper(Element wrapper, VastIntermediate instance) {
        final NodeList children = wrapper.getChildNodes();
        Node vastAdTagUri = null;
        Node creatives = null;
        Node extensions = null;
        for (int i = 0; i < children.getLength(); ++i) {
            final Node node = children.item(i);
            final String nodeName = node.getNodeName();
            switch (nodeName) {
                case "ViewableImpression":
                    instance.viewableImpression = new VastViewableImpression((Element) node);
                    break;
                case "Impression":
                    instance.impressions.add(node.getTextContent());
                    break;
                case "VASTAdTagURI":
                    vastAdTagUri = node;
                    break;
                case "Creatives":
                    if (creatives == null) {
                        creatives = node;
                    } else {
                        logger.prod().w(TAG, "Invalid Schema: many Creatives");
                        instance.errorCode = ErrorContainer.Code.VAST_ERROR_SCHEMA_VALIDATION_ERROR;
                        return;
                    }
                    break;
                case "Extensions":
                    if (extensions == null) {
                        extensions = node;
                    } else {
                        logger.prod().w(TAG, "Invalid Schema: many Extensions");
                        instance.errorCode = ErrorContainer.Code.VAST_ERROR_SCHEMA_VALIDATION_ERROR;
                        return;
                    }
                    break;
                case "Error":
                    instance.errors.add(node.getTextContent());
                    break;
            }
        }

        if (vastAdTagUri == null) {
            logger.prod().w(TAG, "Invalid Schema: no VASTAdTagURI");
            instance.errorCode = ErrorContainer.Code.VAST_ERROR_SCHEMA_VALIDATION_ERROR;
            return;
        }
        instance.wrapperUri = vastAdTagUri.getTextContent();

        if (extensions != null) {
            instance.extensions = ((Element) extensions).getElementsByTagName("Extension");
        }

        if (creatives == null) {
            logger.prod().d(TAG, "no Creatives, but OK");
            return;
        }

        NodeList vastCreatives = ((Element) creatives).getElementsByTagName("Creative");
        // Wrapper creatives are parsed with isWrapper true, so their Linear is stored without the
        // media-file or ClickThrough checks.
        List<VastCreative> vastCreativeList = parseCreatives(instance.version, vastCreatives, true);
        if (vastCreativeList.isEmpty()) {
            logger.prod().w(TAG, "Invalid Schema: no Creative");
            instance.errorCode = ErrorContainer.Code.VAST_ERROR_SCHEMA_VALIDATION_ERROR;
            return;
        }

        instance.creatives.addAll(vastCreativeList);
    }

    /**
     * Ends a chain that reached an InLine: the merged creative feeds convertToVastAd, and with no
     * usable creative the intermediate is marked VAST_ERROR_NO_AD and converted as an error ad.
     */
    private VastAd validate(VastIntermediate intermediate) {
        VastCreative creative = mergeCreatives(intermediate.creatives);

        if (creative != null) {
            return intermediate.convertToVastAd(creative);
        } else {
            intermediate.errorCode = ErrorContainer.Code.VAST_ERROR_NO_AD;
            return intermediate.convertToVastAdOnError();
        }
    }

    public Listener getListener() {
        return mListener;
    }

    /**
     * Builds one VastCreative per Creative element, in document order, adding each to the result
     * before it is checked so a failing creative stays in the list with its error code. Every
     * failure breaks out of the outer loop, so creatives after the first failing one are never
     * parsed; with three creatives where the second lacks a MediaFile, the result holds the first
     * (valid) and the second (marked), and the third is skipped.
     */
    List<VastCreative> parseCreatives(float vastVersion, NodeList creatives, boolean isWrapper) {
        final List<VastCreative> result = new ArrayList<>();

        if (creatives.getLength() == 0)
            return result;

        parseCreatives_for:
        for (int i = 0; i < creatives.getLength(); ++i) {

            final Element creativeElement = (Element) creatives.item(i);
            final VastCreative creative = new VastCreative(creativeElement);
            result.add(creative);

            // Checked before the children are read: in a VAST 4.0 document a Creative without
            // UniversalAdId is marked and ends the loop.
            if (vastVersion >= HAS_UNIVERSAL_AD_ID_VERSION && creative.universalAdId == null) {
                creative.errorCode = ErrorContainer.Code.VAST_ERROR_SCHEMA_VALIDATION_ERROR;
                break;
            }

            final NodeList creativeChildren = creativeElement.getChildNodes();

            Node linear = null;
            Node nonLinearAds = null;
            Node companionAds = null;
            // Direct children only; a repeated Linear, NonLinearAds or CompanionAds marks the
            // creative and leaves both loops through the label.
            for (int j = 0; j < creativeChildren.getLength(); ++j) {
                final Node node = creativeChildren.item(j);
                final String nodeName = node.getNodeName();
                switch (nodeName) {
                    case "Linear":
                        if (linear == null) {
                            linear = node;
                        } else {
                            creative.errorCode = ErrorContainer.Code.VAST_ERROR_SCHEMA_VALIDATION_ERROR;
                            break parseCreatives_for;
                        }
                        break;
                    case "NonLinearAds":
                        if (nonLinearAds == null) {
                            nonLinearAds = node;
                        } else {
                            creative.errorCode = ErrorContainer.Code.VAST_ERROR_SCHEMA_VALIDATION_ERROR;
                            break parseCreatives_for;
                        }
                        break;
                    case "CompanionAds":
                        if (companionAds == null) {
                            companionAds = node;
                        } else {
                            creative.errorCode = ErrorContainer.Code.VAST_ERROR_SCHEMA_VALIDATION_ERROR;
                            break parseCreatives_for;
                        }
                        break;
                }
            }

            // Only the first Linear is used, and only when the creative has none yet. For InLine
            // creatives an undetermined duration just logs a warning, while no MediaFile, no
            // progressive or streaming file, or no ClickThrough mark the creative and stop the
            // loop, checked in that order; only the unsupported-media case gets its own error
            // code.
            if (linear != null && creative.linear == null) {
                final VastLinear linearModel = new VastLinear((Element) linear);
                if (isWrapper) {
                    // wrapper creatives skip validation and the non-linear/companion parsing
                    creative.linear = linearModel;
                    continue;
                }
                if (!linearModel.isDurationDetermined()) {
                    logger.prod().w(TAG, "Invalid Schema: Duration is not determined");
                }
                if (!linearModel.hasMediaFiles) {
                    logger.prod().w(TAG, "Invalid Schema: no MediaFile");
                    creative.errorCode = ErrorContainer.Code.VAST_ERROR_SCHEMA_VALIDATION_ERROR;
                    break;
                } else if (linearModel.progressiveMediaFiles.isEmpty() && linearModel.streamingMediaFiles.isEmpty()) {
                    logger.prod().w(TAG, "Failed to find supported media file");
                    creative.errorCode = ErrorContainer.Code.VAST_ERROR_FAILED_TO_FIND_SUPPORTED_MEDIA_FILE;
                    break;
                } else if (linearModel.clickThroughUri == null) {
                    logger.prod().w(TAG, "Invalid Schema: no ClickThrough");
                    creative.errorCode = ErrorContainer.Code.VAST_ERROR_SCHEMA_VALIDATION_ERROR;
                    break;
                } else {
                    creative.linear = linearModel;
                }
            }

            // NonLinear elements are searched at any depth, and a NonLinearAds element without
            // child nodes is skipped without an error.
            if (nonLinearAds != null && nonLinearAds.hasChildNodes()) {
                final NodeList vastNonLinearAds = ((Element) nonLinearAds).getElementsByTagName("NonLinear");
                for (int j = 0; j < vastNonLinearAds.getLength(); ++j) {
                    creative.nonLinearAds.add(new VastNonLinearAd((Element) vastNonLinearAds.item(j)));
                }
            }

            // Unlike NonLinearAds, a CompanionAds element must hold at least one Companion;
            // otherwise the creative is marked and the loop ends.
            if (companionAds != null) {
                final NodeList vastCompanionAds = ((Element) companionAds).getElementsByTagName("Companion");
                if (vastCompanionAds.getLength() == 0) {
                    logger.prod().w(TAG, "Invalid Schema: no Companion, although CompanionAds exists");
                    creative.errorCode = ErrorContainer.Code.VAST_ERROR_SCHEMA_VALIDATION_ERROR;
                    break;
                }

                for (int j = 0; j < vastCompanionAds.getLength(); ++j) {
                    creative.companionAds.add(new VastCompanionAd((Element) vastCompanionAds.item(j)));
                }
            }
        }

        return result;
    }

    /**
     * Fetches the first document in the background and starts a chain with a fresh
     * VastIntermediate; any fetch or parse failure at this stage is reported as
     * VAST_ERROR_COULD_NOT_GET_VAST_FROM_AD_SERVER with a null ad.
     */
    public void parseURL(String url) {
        final XMLParser parser = new XMLParser();
        parser.parseURL(url, new XMLParser.ParseURLCallback() {
            @Override
            public void parsedSuccessfully(Document doc) {
                parseDocument(doc, new VastIntermediate());
            }

            @Override
            public void failedToParse(int errorCase, Throwable throwable) {
                logger.prod().w(TAG, String.format(Locale.getDefault(), "AdServer error: %d, %s", errorCase, throwable));
                notifyErrorOnMainThread(null, ErrorContainer.Code.VAST_ERROR_COULD_NOT_GET_VAST_FROM_AD_SERVER);
            }
        });
    }

    /**
     * Parses and processes the XML on the calling thread; only wrapper fetches later in the chain
     * run in the background. A malformed string is reported as VAST_ERROR_XML_PARSING_ERROR with a
     * null ad.
     */
    public void parseVast(String xml) {
        final XMLParser parser = new XMLParser();
        Document document;
        try {
            document = parser.parse(xml);
        } catch (IOException | XmlPullParserException | ParserConfigurationException e) {
            logger.prod().w(TAG, e.toString());
            notifyErrorOnMainThread(null, ErrorContainer.Code.VAST_ERROR_XML_PARSING_ERROR);
            return;
        }
        parseDocument(document, new VastIntermediate());
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Both methods are called on the main thread; on failure vastAd is null when no first document
     * could be fetched or parsed.
     */
    public interface Listener {
        void vastParserParsedSuccessfully(VastAd vastAd);

        void vastParserFailedToParse(VastAd vastAd, ErrorContainer error);
    }
}
