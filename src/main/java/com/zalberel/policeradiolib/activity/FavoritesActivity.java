/*
 * Lists the user's favorite feeds with the date each was added, plays a feed on tap, and offers
 * listen and delete through a long-press context menu. Unlike the directory screens, it loads
 * synchronously from the feed manager on every start, so favorites changed elsewhere show up on
 * return. After a delete it reloads the whole list.
 */
package com.zalberel.policeradiolib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.accessor.FeedManager;
import com.zalberel.policeradiolib.helper.FlurryUtil;
import com.zalberel.policeradiolib.helper.TwoLineListAdapter;
import com.zalberel.policeradiolib.model.Feed;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class FavoritesActivity extends BaseMiniPlayerListActivity
{
    private TwoLineListAdapter<Feed> feedAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Uses the short date style in the default locale; declared final so the anonymous adapter
        // can use it.
        final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        feedAdapter = new TwoLineListAdapter<Feed>(this)
        {
            @Override
            public void bindData(Feed item, ViewHolder viewHolder)
            {
                viewHolder.titleView.setText(item.getName());
                // A favorite with no stored date gets an empty subtitle; otherwise the short date
                // is formatted into favorites_date_added.
                String subtitle = "";
                Date dateAdded = item.getDateAddedToFavorites();
                if (dateAdded != null)
                {
                    String dateAddedText = dateFormat.format(dateAdded);
                    subtitle = FavoritesActivity.this.getString(R.string.favorites_date_added, dateAddedText);
                }
                viewHolder.subtitleView.setText(subtitle);
            }
        };

        setListAdapter(feedAdapter);

        // ListActivity shows the android.R.id.empty view when the adapter has no items, so this
        // text appears when there are no favorites; the layout must contain that view.
        TextView emptyTextView = (TextView)findViewById(android.R.id.empty);
        emptyTextView.setText(R.string.favorites_empty);

        // Long-pressing a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        FeedManager feedManager = ((PoliceRadioApplication)getApplication()).getFeedManager();
        // Queried on the UI thread at each start, replacing the adapter's items.
        List<Feed> feeds = feedManager.getFavoriteFeeds();
        feedAdapter.setItems(feeds);

        FlurryUtil.logScreen("Favorites");
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        Feed feed = feedAdapter.getItem(position);
        playFavoriteFeed(feed);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.favorites_context_menu, menu);

        // set context menu title to selected item name
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The menu header uses the text of the pressed row's R.id.title view; if the row has no
        // such view, the menu shows without a title.
        TextView titleTextView = (TextView)info.targetView.findViewById(R.id.title);
        if (titleTextView != null)
        {
            menu.setHeaderTitle(titleTextView.getText());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        boolean handled = false;

        int itemId = item.getItemId();
        if (itemId == R.id.listenFavorite)
        {
            // info.position is the long-pressed row's index in the adapter.
            Feed feedToPlay = feedAdapter.getItem(info.position);
            playFavoriteFeed(feedToPlay);
            handled = true;
        }
        else if (itemId == R.id.deleteFavorite)
        {
            FeedManager feedManager = ((PoliceRadioApplication)getApplication()).getFeedManager();
            Feed feedToDelete = feedAdapter.getItem(info.position);
            // Removal goes through the feed manager first; the adapter is then refilled from it,
            // so the list reflects what was stored.
            feedManager.removeFavoriteFeed(feedToDelete);

            // refresh list
            refresh();

            handled = true;
        }
        else
        {
            // Menu items not handled here go to the default implementation.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    private void playFavoriteFeed(Feed feed)
    {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra(PlayerActivity.EXTRA_FEED, feed);
        startActivity(intent);
    }

    private void refresh()
    {
        FeedManager feedManager = ((PoliceRadioApplication)getApplication()).getFeedManager();
        feedAdapter.setItems(feedManager.getFavoriteFeeds());
    }
}
