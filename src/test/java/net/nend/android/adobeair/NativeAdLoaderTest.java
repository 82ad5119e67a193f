package net.nend.android.adobeair;

import static org.junit.Assert.assertTrue;

import net.nend.android.bitmap.MediationDetector;

import org.junit.Test;

/** Named after the Adobe AIR plug-in's loader, so that the detector finds it on the stack. */
public class NativeAdLoaderTest {

    @Test
    public void mediationIsDetectedFromAPluginLoader() {
        assertTrue(MediationDetector.isCalledFromMediation());
    }
}
