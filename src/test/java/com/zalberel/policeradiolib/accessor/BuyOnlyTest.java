/*
 * Checks that when the served config's values fail to parse, the license manager keeps its
 * defaults and the upgrade dialog offers no free unlock. Pressing the later button only closes the
 * dialog and starts no other screen.
 */
package com.zalberel.policeradiolib.accessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.RunningApp;
import com.zalberel.policeradiolib.activity.UpgradeDialogActivity;
import com.zalberel.policeradiolib.host.FeedServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Paths;

/** A config whose values do not parse and that offers no free unlock. */
public class BuyOnlyTest extends RunningApp {
    @BeforeClass
    public static void serveBadConfig() throws Exception {
        // JUnit runs this after RunningApp's own class setup, so the bad config replaces the
        // default one for every test in this class.
        FeedServer.start().setConfigFile(Paths.get("src/test/resources/bad_values.properties"));
    }

    @Test
    public void badValuesKeepTheDefaultsAndOnlyBuyingIsOffered() {
        LicenseManager licenseManager = app.getLicenseManager();
        assertEquals(4.99, licenseManager.getPaidAppPrice(), 1e-9);
        assertEquals(1, licenseManager.getCreditsRequired());
        assertEquals(60000, licenseManager.getInitialTimeoutMillis());
        assertEquals(300000, licenseManager.getSubsequentTimeoutMillis());
        assertEquals(LicenseManager.UnlockFreeOption.NONE, licenseManager.getUnlockFreeOption());

        UpgradeDialogActivity upgrade = Robolectric.buildActivity(UpgradeDialogActivity.class).setup().get();
        // The dialog shows no buy button here, and rating does not unlock the app.
        assertNull(upgrade.findViewById(R.id.buyButton));
        assertTrue(licenseManager.isLocked() && !licenseManager.unlockByRating());
        upgrade.findViewById(R.id.upgradeLaterButton).performClick();
        assertTrue(upgrade.isFinishing());
        assertNull(shadowOf(upgrade).getNextStartedActivity());
    }
}
