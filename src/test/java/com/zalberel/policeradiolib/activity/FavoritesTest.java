/*
 * Checks the favorites list end to end. A feed is added through the player's menu and listed with
 * the date it was added. It can be opened by a tap or by a context item, and then deleted. A saved
 * favorite must still be there for a feed manager created afresh. setUp picks the second popular
 * feed, and the played and contextItem helpers imitate the two ways of opening a row.
 */
package com.zalberel.policeradiolib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.RunningApp;
import com.zalberel.policeradiolib.accessor.FeedManager;
import com.zalberel.policeradiolib.model.Feed;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class FavoritesTest extends RunningApp {
    private Feed feed;

    @Before
    public void setUp() {
        // Index 1 is the Los Angeles feed, as the favorite row asserted below shows.
        feed = app.getFeedManager().getPopularFeeds().get(1);
    }

    /**
     * A null item means a plain tap on row 0, and otherwise the context item is dispatched. Either
     * way the feed is read from the player intent the screen started.
     */
    private static Feed played(FavoritesActivity favorites, RoboMenuItem item) {
        if (item == null) {
            favorites.getListView().performItemClick(null, 0, 0);
        } else {
            favorites.onContextItemSelected(item);
        }
        Intent player = shadowOf(favorites).getNextStartedActivity();
        return (Feed) player.getSerializableExtra(PlayerActivity.EXTRA_FEED);
    }

    private static RoboMenuItem contextItem(FavoritesActivity favorites, int id) {
        // getMenuInfo is overridden to point at position 0, the only row, because the activity
        // takes the row from the item's menu info.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        };
    }

    @Test
    public void addedFromThePlayerListedWithTheDatePlayedAndDeleted() {
        FavoritesActivity empty = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        TextView emptyText = empty.findViewById(android.R.id.empty);
        assertEquals(app.getString(R.string.favorites_empty), emptyText.getText().toString());
        assertEquals(View.VISIBLE, emptyText.getVisibility());

        shadowOf(PlayerTest.openPlayer(feed)).clickMenuItem(R.id.addFavorite);
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        // The row's date uses the default locale's short date format, so it is built the same way
        // for today.
        String today = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date());
        assertEquals(List.of("Los Angeles Police | Added " + today), rows(favorites));

        assertEquals(feed, played(favorites, null));
        assertEquals(feed, played(favorites, contextItem(favorites, R.id.listenFavorite)));

        favorites.onContextItemSelected(contextItem(favorites, R.id.deleteFavorite));
        assertTrue(rows(favorites).isEmpty());
        assertTrue(app.getFeedManager().getFavoriteFeeds().isEmpty());
    }

    @Test
    public void favoritesAreKeptWhenTheAppIsCreatedAnew() {
        shadowOf(PlayerTest.openPlayer(feed)).clickMenuItem(R.id.addFavorite);

        // A new FeedManager reads the favorites back from storage instead of the app's manager.
        List<Feed> favorites = new FeedManager(app).getFavoriteFeeds();

        assertEquals(List.of(feed), favorites);
        // The date added must survive the reload as well as the feed itself.
        assertEquals(app.getFeedManager().getFavoriteFeeds().get(0).getDateAddedToFavorites(), favorites.get(0).getDateAddedToFavorites());
    }
}
