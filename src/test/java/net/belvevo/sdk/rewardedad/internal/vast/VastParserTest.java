package net.belvevo.sdk.rewardedad.internal.vast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import standin.SharedServer;

@RunWith(RobolectricTestRunner.class)
public class VastParserTest {
    /**
     * Either listener callback sets this field. JUnit makes a new test instance for each test, so
     * the field starts null every time.
     */
    private VastAd parsed;
    private ErrorContainer failure;

    private void parse(String xml) throws InterruptedException {
        VastParser parser = new VastParser(new ConsoleLogger("frame-1", UUID.randomUUID()));
        parser.setListener(new VastParser.Listener() {
            @Override public void vastParserParsedSuccessfully(VastAd vastAd) { parsed = vastAd; }
            @Override public void vastParserFailedToParse(VastAd vastAd, ErrorContainer error) { parsed = vastAd; failure = error; }
        });
        parser.parseVast(xml);
        // Polls up to 200 times at 10 ms each, about two seconds. The loop waits on parsed alone,
        // so a failure reported with a null ad runs out the full time, and a timeout returns with
        // parsed still null.
        for (int i = 0; i < 200 && parsed == null; i++) {
            Thread.sleep(10);
            // Runs the tasks posted to the main looper, so callbacks delivered through it can
            // reach the listener.
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void wrapperIsFollowedAndMergedWithItsInLineAd() throws Exception {
        // get() also points the SDK endpoint properties at this server.
        String server = SharedServer.get().url();
        parse("<VAST version=\"3.0\"><Ad><Wrapper><AdSystem>w</AdSystem>"
                + "<VASTAdTagURI><![CDATA[" + server + "/vast/inline.xml]]></VASTAdTagURI>"
                + "<Impression><![CDATA[http://wrapper/imp]]></Impression>"
                + "<Creatives><Creative><Linear><TrackingEvents><Tracking event=\"start\"><![CDATA[http://wrapper/start]]></Tracking>"
                + "</TrackingEvents></Linear></Creative></Creatives></Wrapper></Ad></VAST>");
        assertNull(failure);
        // One impression comes from the wrapper and one from the served inline ad.
        assertEquals(2, parsed.impressions.size());
        assertEquals(server + "/belvevo/video.mp4", parsed.getMediaFile().uri.trim());
        assertEquals(server + "/vast/landing", parsed.getVideoClickThroughUri().trim());
        assertEquals(5000, parsed.getSkipOffset());
        assertNotNull(parsed.getCompanionAd());
        assertEquals(2, parsed.getVideoTrackingEventUris("start").size());
        MacroKeyValue macros = new MacroKeyValue();
        macros.put("CONTENTPLAYHEAD", "00:00:01.000");
        // The first URL takes the playhead URL-encoded, with colons as %3A. The wrapper URL has no
        // macro and comes through unchanged. Values are trimmed first, so surrounding whitespace
        // in the served XML does not fail the check.
        assertEquals(Arrays.asList(server + "/vast/track/start?t=00%3A00%3A01.000", "http://wrapper/start"),
                Arrays.asList(GenericMacroExpander.expand(parsed.getVideoTrackingEventUris("start").get(0).trim(), macros),
                        GenericMacroExpander.expand(parsed.getVideoTrackingEventUris("start").get(1).trim(), macros)));
    }

    @Test
    public void creativeExtensionTrackingWithoutEventIsLeftOut() throws Exception {
        // The Tracking element inside CreativeExtension has no event attribute, so no
        // creative-view URL is expected from it.
        parse("<VAST version=\"3.0\"><Ad><InLine><AdSystem>a</AdSystem><AdTitle>a</AdTitle>"
                + "<Impression><![CDATA[http://x/imp]]></Impression><Creatives><Creative>"
                + "<CreativeExtensions><CreativeExtension><Tracking><![CDATA[http://x/view]]></Tracking></CreativeExtension></CreativeExtensions>"
                + "<Linear><Duration>00:00:10</Duration><MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"64\" height=\"64\">"
                + "<![CDATA[http://x/video.mp4]]></MediaFile></MediaFiles>"
                + "<VideoClicks><ClickThrough><![CDATA[http://x/landing]]></ClickThrough></VideoClicks></Linear></Creative></Creatives></InLine></Ad></VAST>");
        assertNull(failure);
        assertEquals("http://x/video.mp4", parsed.getMediaFile().uri);
        assertNull(parsed.getExtensionCreativeViewUrl());
    }

    @Test
    public void documentWithOnlyErrorIsNoAd() throws Exception {
        // A document with an Error but no Ad must fail as no-ad and still hand back the error URL.
        parse("<VAST version=\"3.0\"><Error><![CDATA[http://x/noad]]></Error></VAST>");
        assertEquals(ErrorContainer.Code.VAST_ERROR_NO_AD, failure.errorCode);
        assertEquals(Collections.singletonList("http://x/noad"), parsed.noAdErrors);
    }
}
