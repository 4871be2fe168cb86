/*
 * Checks which dialog the free-unlock button opens when the config offers Tapjoy's featured app.
 * It is the download dialog while no featured app has been received, and the featured-app dialog
 * once one is set on the Tapjoy connection.
 */
package com.zalberel.policeradiolib.accessor;

import static org.junit.Assert.assertEquals;

import com.tapjoy.TapjoyFeaturedAppObject;
import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.RunningApp;
import com.zalberel.policeradiolib.activity.UpgradeDialogActivity;
import com.zalberel.policeradiolib.host.FeedServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Paths;

/** A config that offers Tapjoy's featured app as the free unlock. */
public class FeaturedAppTest extends RunningApp {
    @BeforeClass
    public static void serveFeaturedAppConfig() throws Exception {
        FeedServer.start().setConfigFile(Paths.get("src/test/resources/featured_app.properties"));
    }

    /**
     * Opens a fresh upgrade dialog on each call, so the latest alert reflects the current
     * featured-app state.
     */
    private static String freeUnlockDialogTitle() {
        UpgradeDialogActivity upgrade = Robolectric.buildActivity(UpgradeDialogActivity.class).setup().get();
        button(upgrade, upgrade.getString(R.string.upgrade_free_button)).performClick();
        return alertTitle();
    }

    @Test
    public void theFeaturedAppIsOfferedWhenOneIsAnsweredElseTheOfferWall() {
        assertEquals(LicenseManager.UnlockFreeOption.DOWNLOAD_FEATURED_APP, app.getLicenseManager().getUnlockFreeOption());

        assertEquals(app.getString(R.string.upgrade_download_app_dialog_title), freeUnlockDialogTitle());

        // Setting an empty featured-app object is enough to switch the dialog title.
        app.getTapjoyConnect(app).setFeaturedApp(new TapjoyFeaturedAppObject());
        assertEquals(app.getString(R.string.upgrade_featured_app_dialog_title), freeUnlockDialogTitle());
    }
}
