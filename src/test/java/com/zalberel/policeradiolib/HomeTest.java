/*
 * Drives the home flow on a running app served default data: the splash delay before home opens,
 * the home buttons and mini player, and the mini player's fallback when no popular feeds are
 * loaded. It also covers how the feed manager's stored feeds follow what the server serves after a
 * timed refresh and after a low-memory unload. Each test relies on RunningApp's setup, which
 * starts the server replacement, prepares the radio service and settles pending work first.
 */
package com.zalberel.policeradiolib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalberel.policeradiolib.accessor.FeedConstants;
import com.zalberel.policeradiolib.accessor.FeedManager;
import com.zalberel.policeradiolib.activity.DirectoryCountryActivity;
import com.zalberel.policeradiolib.activity.FavoritesActivity;
import com.zalberel.policeradiolib.activity.HomeActivity;
import com.zalberel.policeradiolib.activity.InfoActivity;
import com.zalberel.policeradiolib.activity.LingoCategoryActivity;
import com.zalberel.policeradiolib.activity.NearMeActivity;
import com.zalberel.policeradiolib.activity.PopularActivity;
import com.zalberel.policeradiolib.activity.SplashActivity;
import com.zalberel.policeradiolib.activity.UpgradeDialogActivity;
import com.zalberel.policeradiolib.host.Device;
import com.zalberel.policeradiolib.host.FeedServer;
import com.zalberel.policeradiolib.model.Feed;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class HomeTest extends RunningApp {
    /**
     * Maps feeds to their names so list contents can be compared in order against List.of.
     */
    private static List<String> names(List<Feed> feeds) {
        List<String> names = new ArrayList<String>();
        for (Feed feed : feeds) {
            names.add(feed.getName());
        }
        return names;
    }

    @Test
    public void splashOpensHomeAfterItsDelay() {
        assertTrue(app instanceof PoliceRadioTrialApplication);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        // Idling 4400 ms and then 100 ms more pins the splash delay to between 4.4 and 4.5
        // seconds: nothing has started at the first check, and home has started at the second.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4400));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent home = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void homeButtonsOpenTheirScreensAndTheMiniPlayerPlaysTheTopFeed() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // One second of idle time lets the mini player prepare and start the top popular feed
        // before its label and playing state are checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        TextView nowPlaying = home.findViewById(R.id.nowPlayingLabel);
        assertEquals("New York City Police", nowPlaying.getText().toString());
        assertTrue(service.isPlaying());
        // In the trial, home hides its own home button and shows the upgrade container.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.homeButton).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.upgradeButtonContainer).getVisibility());

        home.findViewById(R.id.togglePlayButton).performClick();
        // The first tap stops playback fully; the second restarts it, and with no idling after it,
        // playback is still buffering.
        assertFalse(service.isPlaying() || service.isBuffering());
        home.findViewById(R.id.togglePlayButton).performClick();
        assertTrue(service.isBuffering());

        Class<?>[] screens = {DirectoryCountryActivity.class, PopularActivity.class, NearMeActivity.class,
                LingoCategoryActivity.class, FavoritesActivity.class, InfoActivity.class, UpgradeDialogActivity.class};
        String[] words = {"Directory", "Popular", "Near Me", "Lingo", "Favorites", "Info", "Upgrade"};
        // Each word finds its button by visible text and the first match is tapped, so a word that
        // also appears earlier in another view would tap the wrong one; the started intent must
        // name the paired screen.
        for (int i = 0; i < screens.length; i++) {
            ArrayList<View> buttons = new ArrayList<View>();
            home.getWindow().getDecorView().findViewsWithText(buttons, words[i], View.FIND_VIEWS_WITH_TEXT);
            buttons.get(0).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void miniPlayerFallsBackToTheChicagoFeedWithoutPopularFeeds() {
        // Unloading the caches before home opens leaves no popular feeds, so the mini player falls
        // back to the Chicago feed at the default host.
        app.onLowMemory();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        assertEquals("Chicago Police", ((TextView) home.findViewById(R.id.nowPlayingLabel)).getText().toString());
        assertEquals(FeedConstants.DEFAULT_HOST_NAME + "/il_chicago_police2", service.getCurrentFeed().getUrl());
    }

    @Test
    public void refreshStoresTheServedFeedsAndDropsOnesNoLongerServed() throws Exception {
        FeedManager feedManager = app.getFeedManager();
        assertEquals(8, feedManager.getPopularFeeds().size());
        assertEquals("New York City Police", feedManager.getPopularFeeds().get(0).getName());
        assertEquals(List.of("Chicago Police", "Cook County Sheriff"), names(feedManager.getFeedsWithStateId("17")));

        // Serves the smaller feeds file and lets twelve hours pass on the main looper so the
        // refresh runs. It then settles that work and restores the default data so later tests see
        // it.
        FeedServer.start().setFeedsFile(Paths.get("src/test/resources/fewer_feeds.xml"));
        shadowOf(getMainLooper()).idleFor(Duration.ofHours(12));
        Device.settle();
        FeedServer.start();

        assertEquals(List.of("Chicago Police"), names(feedManager.getFeedsWithStateId("17")));
        assertEquals(List.of("Chicago Police"), names(feedManager.getPopularFeeds()));
        assertEquals(1, feedManager.getCountries().size());
    }

    @Test
    public void lowMemoryUnloadsTheCachesAndTheNextUseReloadsThem() {
        app.onLowMemory();
        assertTrue(app.getFeedManager().getPopularFeeds().isEmpty());

        Device.settle();
        assertEquals(8, app.getFeedManager().getPopularFeeds().size());
    }
}
