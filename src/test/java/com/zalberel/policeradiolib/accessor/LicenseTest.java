/*
 * Exercises the trial's license rules under the default served config. It checks the values the
 * config sets, and playback being cut off after an initial and then a subsequent timeout, with the
 * upgrade dialog opened. It also checks playback stopping shortly after the app leaves the
 * foreground, and the upgrade dialog's buy and free-unlock buttons. Last, it checks unlocking once
 * enough Tapjoy points are earned, which persists, shows a one-time alert and reports a purchase
 * to the server replacement.
 */
package com.zalberel.policeradiolib.accessor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.tapjoy.TapjoyConnect;
import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.RunningApp;
import com.zalberel.policeradiolib.activity.HomeActivity;
import com.zalberel.policeradiolib.activity.PlayerActivity;
import com.zalberel.policeradiolib.activity.PlayerTest;
import com.zalberel.policeradiolib.activity.SplashActivity;
import com.zalberel.policeradiolib.activity.UpgradeDialogActivity;
import com.zalberel.policeradiolib.host.Device;
import com.zalberel.policeradiolib.host.FeedServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The trial as the server replacement's config sets it: the Tapjoy offer wall offered. */
public class LicenseTest extends RunningApp {
    private LicenseManager licenseManager;

    @Before
    public void setUp() {
        licenseManager = app.getLicenseManager();
    }

    /** Playback goes on for the first span of time and has stopped after the second. */
    private void assertPlaysForThenStops(Duration playing, Duration stopping) {
        // Idles to just under the cutoff and then one final step, so a timeout off by more than
        // that step fails one of the two checks.
        shadowOf(getMainLooper()).idleFor(playing);
        assertTrue(service.isPlaying());
        shadowOf(getMainLooper()).idleFor(stopping);
        assertFalse(service.isPlaying());
    }

    @Test
    public void theServedConfigSetsPriceCreditsOptionAndTimeouts() {
        assertTrue(licenseManager.isLocked());
        assertEquals(4.99, licenseManager.getPaidAppPrice(), 1e-9);
        assertEquals(10, licenseManager.getCreditsRequired());
        assertEquals(LicenseManager.UnlockFreeOption.DOWNLOAD_APP, licenseManager.getUnlockFreeOption());
        assertFalse(licenseManager.isStrictUpgradeDialog());
        assertEquals(60000, licenseManager.getInitialTimeoutMillis());
        assertEquals(300000, licenseManager.getSubsequentTimeoutMillis());
    }

    @Test
    public void playbackStopsAfterTheInitialThenTheSubsequentTimeoutAndTheUpgradeDialogOpens() {
        PlayerActivity player = PlayerTest.openPlayer(app.getFeedManager().getPopularFeeds().get(0));
        // 59 s then 1 s brackets the 60000 ms initial timeout.
        assertPlaysForThenStops(Duration.ofSeconds(59), Duration.ofSeconds(1));
        Intent upgrade = shadowOf(player).getNextStartedActivity();
        assertEquals(UpgradeDialogActivity.class.getName(), upgrade.getComponent().getClassName());
        // The upgrade dialog opened by a timeout allows backing out of it.
        assertTrue(upgrade.getBooleanExtra(UpgradeDialogActivity.EXTRA_ENABLE_BACK_BUTTON, false));

        player.findViewById(R.id.togglePlayButton).performClick();
        // After the restart, the device's preparation time must pass before playback counts as
        // playing; the 300000 ms subsequent timeout is then bracketed at 299 s plus 1 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Device.PREPARATION_MILLIS));
        assertPlaysForThenStops(Duration.ofSeconds(299), Duration.ofSeconds(1));
    }

    @Test
    public void playbackStopsTwoSecondsAfterTheAppGoesToTheBackground() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(service.isPlaying());

        // Pausing and stopping the only activity puts the app in the background; playback must
        // survive 1999 ms and be stopped at 2000 ms.
        home.pause().stop();
        assertPlaysForThenStops(Duration.ofMillis(1999), Duration.ofMillis(1));
    }

    @Test
    public void upgradeDialogOffersBuyingAtTheUsPriceAndTheOfferWall() {
        UpgradeDialogActivity upgrade = Robolectric.buildActivity(UpgradeDialogActivity.class).setup().get();
        Button buy = upgrade.findViewById(R.id.buyButton);
        assertEquals("Buy for $4.99", buy.getText().toString());
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.upgradeLaterButton).getVisibility());

        buy.performClick();
        // Buying opens the market details page of the paid edition's package.
        assertEquals("market://details?id=" + app.getPaidVersionPackageName(), shadowOf(upgrade).getNextStartedActivity().getDataString());

        button(upgrade, app.getString(R.string.upgrade_free_button)).performClick();
        assertEquals(app.getString(R.string.upgrade_download_app_dialog_title), alertTitle());
        // Accepting the offer-wall dialog leaves the app locked, since no points have been earned
        // yet.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(licenseManager.isLocked());

        upgrade.findViewById(R.id.upgradeLaterButton).performClick();
        assertTrue(upgrade.isFinishing());
    }

    @Test
    public void staysLockedWithNoCreditsAndUnlocksOnceEnoughAreEarned() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Runs the splash screen's pending work; the app must still be locked afterwards.
        shadowOf(getMainLooper()).idle();
        assertTrue(licenseManager.isLocked());
        splash.pause().stop().destroy();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.upgradeButtonContainer).getVisibility());

        home.pause().stop();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Ten points meets the config's credits requirement exactly.
        TapjoyConnect.getTapjoyConnectInstance().setTapPoints(10);
        // Clears earlier dialogs so alertTitle sees only the one shown on resume.
        ShadowAlertDialog.reset();
        home.start().resume();
        shadowOf(getMainLooper()).idle();

        assertFalse(licenseManager.isLocked());
        assertEquals(View.GONE, home.get().findViewById(R.id.upgradeButtonContainer).getVisibility());
        assertEquals(app.getString(R.string.app_unlocked_title), alertTitle());
        ShadowAlertDialog.reset();
        // A second resume must not show the unlocked alert again.
        home.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The unlock is reported to the server replacement as one purchase whose item is TAPJOY.
        assertEquals("TAPJOY", FeedServer.waitForPurchases(1).get(0).get("item"));
        // A new LicenseManager also reads unlocked, so the state is stored beyond this instance.
        assertFalse(new LicenseManager(app).isLocked());
    }
}
