package com.zalberel.policeradiolib.accessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.activity.UpgradeDialogActivity;
import com.zalberel.policeradiolib.host.Device;
import com.zalberel.policeradiolib.host.FeedServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

/** A config whose values do not parse and that offers no free unlock. */
@RunWith(RobolectricTestRunner.class)
public class BuyOnlyTest {
    @BeforeClass
    public static void serveBadConfig() throws Exception {
        FeedServer.start().setConfigFile(Paths.get("src/test/resources/bad_values.properties"));
    }

    @AfterClass
    public static void serveDefaultConfig() throws Exception {
        FeedServer.start();
    }

    @Test
    public void badValuesKeepTheDefaultsAndOnlyBuyingIsOffered() {
        PoliceRadioApplication app = (PoliceRadioApplication) RuntimeEnvironment.getApplication();
        Device.prepare();
        Device.settle();
        LicenseManager licenseManager = app.getLicenseManager();
        assertEquals(4.99, licenseManager.getPaidAppPrice(), 1e-9);
        assertEquals(1, licenseManager.getCreditsRequired());
        assertEquals(60000, licenseManager.getInitialTimeoutMillis());
        assertEquals(300000, licenseManager.getSubsequentTimeoutMillis());
        assertEquals(LicenseManager.UnlockFreeOption.NONE, licenseManager.getUnlockFreeOption());

        UpgradeDialogActivity upgrade = Robolectric.buildActivity(UpgradeDialogActivity.class).setup().get();
        assertNull(upgrade.findViewById(R.id.buyButton));
        assertTrue(licenseManager.isLocked() && !licenseManager.unlockByRating());
        upgrade.findViewById(R.id.upgradeLaterButton).performClick();
        assertTrue(upgrade.isFinishing());
        assertNull(shadowOf(upgrade).getNextStartedActivity());
    }
}
