/*
 * Checks small nend helpers one at a time: XmlDocument's path queries and parse errors,
 * BitmapCache's handling of a repeated key and a recycled bitmap, MediationDetector's call-stack
 * check, and PrefixUtil's prefix splitting.
 */
package net.nend.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import net.nend.android.bitmap.BitmapCache;
import net.nend.android.bitmap.MediationDetector;
import net.nend.android.text.PrefixUtil;
import net.nend.android.xml.ParseError;
import net.nend.android.xml.XmlDocument;
import net.nend.android.xml.XmlNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NendUtilitiesTest {

    @Test
    public void xmlQuerySelectsNodesTextAndAttributes() {
        XmlDocument doc = new XmlDocument("<ads><ad id=\"1\"><u>http://x/1</u><u>http://x/2</u></ad><ad/></ads>");
        assertEquals(ParseError.NONE, doc.getError());
        // Both ad elements match, including the empty one.
        List<XmlNode> ads = doc.selectNodes("/ads/ad");
        assertEquals(2, ads.size());
        assertEquals("1", ads.get(0).getAttribute("id"));
        assertNull(ads.get(1).getAttribute("id"));
        assertEquals("http://x/1", ads.get(0).selectText("u"));
        // A missing child gives null rather than an empty string.
        assertNull(ads.get(0).selectText("nope"));
        assertEquals(2, ads.get(0).selectChildNodes("u").size());
        // A malformed path gives an empty list, not an exception.
        assertTrue(doc.selectNodes("///[").isEmpty());
    }

    @Test
    public void xmlParseErrorLeavesNoNodes() {
        XmlDocument doc = new XmlDocument("<ads><ad></ads>");
        // The unclosed ad element makes the parse fail with the SAX error, after which queries
        // find nothing.
        assertEquals(ParseError.SAX_EXCEPTION, doc.getError());
        assertTrue(doc.selectNodes("/ads").isEmpty());
    }

    @Test
    public void bitmapCacheKeepsLiveBitmapAndDropsRecycledOne() {
        Bitmap first = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        BitmapCache.put("k", first);
        // A second put under the same key keeps the first bitmap, which is still live.
        BitmapCache.put("k", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        assertSame(first, BitmapCache.get("k"));
        first.recycle();
        // Once the cached bitmap is recycled, the key reads as absent.
        assertNull(BitmapCache.get("k"));
    }

    @Test
    public void mediationIsNotDetectedFromAppCode() {
        // This is called from an ordinary test class, so no mediation is seen. NativeAdLoaderTest
        // covers the positive case through its class name.
        assertFalse(MediationDetector.isCalledFromMediation());
    }

    @Test
    public void prefixIsTakenAndStripped() {
        assertEquals("nend: ", PrefixUtil.getPrefix("nend: loaded"));
        assertEquals("loaded", PrefixUtil.removePrefix("nend: loaded"));
        // Only the leading prefix is removed; a later one stays.
        assertEquals("loaded after nend: retry", PrefixUtil.removePrefix("nend: loaded after nend: retry"));
        // Text without the prefix comes back unchanged.
        assertEquals("loaded", PrefixUtil.removePrefix("loaded"));
    }
}
