package com.zalberel.policeradiolib.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.RunningApp;
import com.zalberel.policeradiolib.accessor.FeedDatabase;
import com.zalberel.policeradiolib.accessor.FeedManager;
import com.zalberel.policeradiolib.host.Device;
import com.zalberel.policeradiolib.model.Country;
import com.zalberel.policeradiolib.model.Feed;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Drives the browse screens against the served feed data and the app's feed database: popular, the
 * directory from country to state to feed, and near-me. It checks row text and the intent each tap
 * starts, and each tapped intent builds the next screen. It also checks the dialogs for a database
 * that cannot open, a pending unlock confirmation and a location that cannot be had. Device.settle
 * follows each screen start so background loading finishes before rows are read. The fix helper
 * builds location readings of a chosen age and accuracy, which steer which reading near-me uses.
 */
public class BrowseTest extends RunningApp {
    @Test
    public void popularListsTheServedFeedsAfterTheRefreshAndATapOpensThePlayer() {
        // The latch parks a task on AsyncTask's serial executor, so anything queued behind it
        // cannot run until countDown; this holds the refresh back while the progress dialog is
        // checked.
        CountDownLatch refreshHeld = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                refreshHeld.await();
            } catch (InterruptedException e) {
                // Runnable cannot throw checked exceptions, so an interrupt is rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
        app.onLowMemory();
        app.getFeedManager();
        PopularActivity popular = Robolectric.buildActivity(PopularActivity.class).setup().get();
        // While the refresh is held, the newest dialog must be a progress dialog that is showing.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        // Releasing the latch lets the queued refresh run, and settle waits for it, after which
        // the progress dialog must be gone.
        refreshHeld.countDown();
        Device.settle();
        assertFalse(progress.isShowing());
        List<String> rows = rows(popular);
        // Eight served feeds: the first row has 850 listeners and the last has 1.
        assertEquals(8, rows.size());
        assertEquals("New York City Police | 850 listeners", rows.get(0));
        assertEquals("Cook County Sheriff | 1 listeners", rows.get(7));

        // Row 1 is the Los Angeles feed; the tap must start the player with that feed as a
        // serializable extra.
        Intent player = tap(popular, 1);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Los Angeles Police", ((Feed) player.getSerializableExtra(PlayerActivity.EXTRA_FEED)).getName());
    }

    @Test
    public void directoryWalksFromCountryToStateToFeedToPlayer() {
        DirectoryCountryActivity countries = Robolectric.buildActivity(DirectoryCountryActivity.class).setup().get();
        Device.settle();
        List<String> countryRows = rows(countries);
        assertEquals("United States | 4 scanners", countryRows.get(0));
        assertEquals("Canada | 2 scanners", countryRows.get(1));
        assertEquals(4, countryRows.size());
        // The adapter is asked directly for row 0's view, so the flag check does not depend on the
        // list having been laid out.
        View row = countries.getListView().getAdapter().getView(0, null, countries.getListView());
        assertNotNull(((ImageView) row.findViewById(R.id.flagIcon)).getDrawable());

        // The intent from tapping a country is used to build the state screen, so the chosen
        // country travels only through that intent.
        DirectoryStateActivity states = Robolectric.buildActivity(DirectoryStateActivity.class, tap(countries, 0)).setup().get();
        Device.settle();
        assertEquals(List.of("California | 1 scanners", "Illinois | 2 scanners", "New York | 1 scanners"), rows(states));

        // Index 1 is Illinois, whose two feeds are listed next.
        DirectoryFeedActivity feeds = Robolectric.buildActivity(DirectoryFeedActivity.class, tap(states, 1)).setup().get();
        Device.settle();
        assertEquals(List.of("Chicago Police | 301 listeners", "Cook County Sheriff | 1 listeners"), rows(feeds));

        Intent player = tap(feeds, 0);
        Feed feed = (Feed) player.getSerializableExtra(PlayerActivity.EXTRA_FEED);
        // The chosen feed is identified by its reference id, and its stream URL is carried with
        // it.
        assertEquals("763", feed.getRadioReferenceId());
        assertEquals("http://relay.radioreference.com/il_chicago_police2", feed.getUrl());
    }

    @Test
    public void directoryShowsTheDatabaseDialogWhenTheDatabaseCannotOpen() throws Exception {
        // Text is written over the database file, and the app's feed manager is then replaced by
        // reflection so a new manager opens the broken file.
        File database = app.getDatabasePath("feeds.db");
        Files.write(database.toPath(), "not a database".getBytes());
        ReflectionHelpers.setField(app, "feedManager", new FeedManager(app));
        Device.settle();

        // Opening the directory must then raise the database alert rather than list countries.
        Robolectric.buildActivity(DirectoryCountryActivity.class).setup();
        assertEquals(app.getString(R.string.database_alert_title), alertTitle());
    }

    @Test
    public void countriesAreNamedAndFlaggedByTheirCountryCode() {
        // Written out in full because android.location.Location is imported under the same simple
        // name.
        com.zalberel.policeradiolib.model.Location county = new com.zalberel.policeradiolib.model.Location();
        county.setCountyId("9001");
        county.setCountryId("9");
        county.setCountryCode("GB");
        county.setCountryName("Britain");
        Feed feed = new Feed();
        feed.setRadioReferenceId("9100");
        feed.addLocation(county);
        // The feed is stored under country id 9 with code GB and the name Britain.
        FeedDatabase database = new FeedDatabase(app);
        database.storeFeed(feed);

        // The listed country takes its name and flag from the code: the stored name Britain is
        // shown as United Kingdom, with the UK flag.
        Country country = database.listCountries().stream().filter(c -> "9".equals(c.getId())).findFirst().get();
        assertEquals("United Kingdom", country.getName());
        assertEquals(R.drawable.flag_uk, country.getIconResourceId());
    }

    @Test
    public void aDatabaseCopyThatFailedPartWayIsMadeAgainOnTheNextLaunch() {
        // A context whose raw resource stream returns the first read(byte[]) normally and throws
        // on the second, so a copy fails after one buffer; other read overloads pass straight
        // through.
        Context failingCopy = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                Resources resources = super.getResources();
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        return new FilterInputStream(resources.openRawResource(id)) {
                            private boolean read;

                            @Override
                            public int read(byte[] buffer) throws IOException {
                                if (read) {
                                    throw new IOException("disk full");
                                }
                                read = true;
                                return super.read(buffer);
                            }
                        };
                    }
                };
            }
        };
        // The existing database file is deleted so that opening the database has to copy it.
        app.getDatabasePath("feeds.db").delete();
        // The failed copy must leave the database unavailable.
        assertFalse(new FeedDatabase(failingCopy).isAvailable());

        // A new database opened on the real context must be available again, and the test expects
        // it to have no countries.
        FeedDatabase relaunched = new FeedDatabase(app);
        assertTrue(relaunched.isAvailable());
        assertTrue(relaunched.listCountries().isEmpty());
    }

    @Test
    public void listScreensShowTheUnlockedDialog() {
        for (Class<? extends Activity> screen : List.of(DirectoryCountryActivity.class, PopularActivity.class, NearMeActivity.class)) {
            // The flag is set again before every screen so each launch starts with confirmation
            // required, and the dialog record is reset so alertTitle reads this screen's dialog.
            ReflectionHelpers.setField(app.getLicenseManager(), "unlockConfirmationRequired", true);
            ShadowAlertDialog.reset();
            Robolectric.buildActivity(screen).setup();
            // The screen's simple name is the assertion message, so a failure names the screen.
            assertEquals(screen.getSimpleName(), app.getString(R.string.app_unlocked_title), alertTitle());
        }
    }

    /**
     * The reading's time is now minus ageMillis, so 60000 gives a reading one minute old; accuracy
     * is in metres.
     */
    private static Location fix(long ageMillis, float accuracy, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(System.currentTimeMillis() - ageMillis);
        location.setAccuracy(accuracy);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void nearMeListsTheFeedsNearestAFreshFixFirst() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both readings are a minute old: GPS near Chicago at 10 m and network near Sydney at 500
        // m. Chicago feeds come first, so the GPS reading is the one used.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(60000, 10, 41.9, -87.7));
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(60000, 500, -33.9, 151.2));

        NearMeActivity nearMe = Robolectric.buildActivity(NearMeActivity.class).setup().get();
        Device.settle();

        List<String> rows = rows(nearMe);
        // Near-me rows also show the genre between the name and the listener count.
        assertEquals("Chicago Police | Public Safety | 301 listeners", rows.get(0));
        assertEquals("Cook County Sheriff | Public Safety | 1 listeners", rows.get(1));
        assertTrue(rows.get(2).startsWith("Toronto Police"));
        assertTrue(rows.get(3).startsWith("New York City Police"));
    }

    @Test
    public void nearMeWaitsForANewFixWhenTheLastOneIsStale() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // An 11-minute-old reading leaves the list empty, so the screen treats it as stale and
        // waits.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(11 * 60000, 10, 41.9, -87.7));

        NearMeActivity nearMe = Robolectric.buildActivity(NearMeActivity.class).setup().get();
        Device.settle();
        assertTrue(rows(nearMe).isEmpty());

        // A new reading near Sydney fills the list, which must then start with the Sydney feed.
        shadowOf(locationManager).simulateLocation(fix(0, 10, -33.9, 151.2));
        Device.settle();
        assertTrue(rows(nearMe).get(0).startsWith("Sydney Police"));
    }

    @Test
    public void nearMeShowsLocationUnavailableWithNoProviderOrNoFixIn30Seconds() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        NearMeActivity nearMe = Robolectric.buildActivity(NearMeActivity.class).setup().get();
        // At 29 seconds the progress dialog is still up; one more second, 30 in all, replaces it
        // with the location alert.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(app.getString(R.string.location_alert_title), alertTitle());
        nearMe.finish();

        // With every provider disabled, a new near-me screen must show the alert without waiting
        // out the 30 seconds.
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setProviderEnabled(provider, false);
        }
        // The dialog record is reset so alertTitle reads the second screen's dialog, not the first
        // one's.
        ShadowDialog.reset();
        Robolectric.buildActivity(NearMeActivity.class).setup();
        assertEquals(app.getString(R.string.location_alert_title), alertTitle());
    }
}
