/*
 * Checks the free unlock by rating under a config served by the feed server. The server starts
 * once for the class, and each test takes the app's license manager. A helper launches the upgrade
 * screen with its back button enabled only when the manager does not ask for the strict dialog.
 * One test checks how the strict screen hides its later button and handles back. The other drives
 * the rate-to-unlock dialog through to the store intent, the unlocked state, the purchase the
 * server records and the end of rating prompts.
 */
package com.zalberel.policeradiolib.accessor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.RunningApp;
import com.zalberel.policeradiolib.activity.UpgradeDialogActivity;
import com.zalberel.policeradiolib.host.FeedServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;
import java.util.Map;

/** A config that offers a free unlock by rating, with the strict upgrade dialog. */
public class UnlockByRatingTest extends RunningApp {
    /**
     * Read from the running app before each test, so assertions see the same manager the upgrade
     * screen consults.
     */
    private LicenseManager licenseManager;

    @BeforeClass
    public static void serveRatingConfig() throws Exception {
        FeedServer.start().setConfigFile(Paths.get("src/test/resources/rating.properties"));
    }

    @Before
    public void setUp() {
        licenseManager = app.getLicenseManager();
    }

    private ActivityController<UpgradeDialogActivity> strictUpgradeDialog() {
        // The extra is the negation of the strict flag, so a strict config launches the screen
        // with back disabled.
        Intent intent = new Intent(app, UpgradeDialogActivity.class)
                .putExtra(UpgradeDialogActivity.EXTRA_ENABLE_BACK_BUTTON, !licenseManager.isStrictUpgradeDialog());
        // setup() takes the activity through create, start and resume, so its views exist when the
        // activity is returned.
        return Robolectric.buildActivity(UpgradeDialogActivity.class, intent).setup();
    }

    @Test
    public void theStrictDialogHidesLaterAndIgnoresBack() {
        assertEquals(LicenseManager.UnlockFreeOption.WRITE_REVIEW, licenseManager.getUnlockFreeOption());
        // The config's initial timeout is in milliseconds, so 30000 is thirty seconds.
        assertEquals(30000, licenseManager.getInitialTimeoutMillis());
        UpgradeDialogActivity upgrade = strictUpgradeDialog().get();

        assertEquals(View.INVISIBLE, upgrade.findViewById(R.id.upgradeLaterButton).getVisibility());
        // Back must leave the screen running: isFinishing stays false only if the press did not
        // end the activity.
        upgrade.onBackPressed();
        assertFalse(upgrade.isFinishing());
    }

    @Test
    public void ratingFromTheRateToUnlockDialogUnlocksAndTracksThePurchase() throws Exception {
        UpgradeDialogActivity upgrade = strictUpgradeDialog().get();
        button(upgrade, app.getString(R.string.upgrade_free_button)).performClick();
        assertEquals(app.getString(R.string.upgrade_rating_dialog_title), alertTitle());

        // Accepting the rating dialog, then draining the main looper so work posted by the click
        // runs before the checks below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(upgrade).getNextStartedActivity().getDataString());
        assertFalse(licenseManager.isLocked());
        assertTrue(upgrade.isFinishing());
        // Waits until the server has recorded one purchase and takes the first, whose fields name
        // the rating item, this device and version 1.
        Map<String, String> purchase = FeedServer.waitForPurchases(1).get(0);
        assertEquals("RATEME", purchase.get("item"));
        assertEquals(app.getDeviceId_2(), purchase.get("deviceId"));
        assertEquals("1", purchase.get("version"));
        // A newly built manager must also report unlocked, which shows the unlock was stored and
        // not only held in the app's manager.
        assertFalse(new LicenseManager(app).isLocked());
        // Rating to unlock also stops the rating prompt on this launch.
        assertFalse(app.getRatingHelper().promptOnThisLaunch());
    }
}
