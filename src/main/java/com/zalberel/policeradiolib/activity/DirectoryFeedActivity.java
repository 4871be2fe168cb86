/*
 * Third directory level: lists the feeds of one state, with each feed's listener count, and opens
 * the player for a tapped feed. The state comes from the launching intent. Loading follows the
 * same pattern as the other directory screens: a background query, where a null result keeps the
 * current list.
 */
package com.zalberel.policeradiolib.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.accessor.FeedManager;
import com.zalberel.policeradiolib.helper.FlurryUtil;
import com.zalberel.policeradiolib.helper.TwoLineListAdapter;
import com.zalberel.policeradiolib.model.Feed;

import java.util.List;

public class DirectoryFeedActivity extends BaseDirectoryActivity
{
    private static final String TAG = "DirectoryFeedActivity";

    /**
     * Intent extra key the state list uses to pass the chosen state's ID.
     */
    public static final String EXTRA_STATE_ID = "StateId";

    private String stateId;
    private TwoLineListAdapter<Feed> feedAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Each row shows the feed name as its title and, as its subtitle, the listener count
        // formatted into the listenerCount string.
        feedAdapter = new TwoLineListAdapter<Feed>(this)
        {
            @Override
            public void bindData(Feed item, ViewHolder viewHolder)
            {
                viewHolder.titleView.setText(item.getName());
                String listeners = DirectoryFeedActivity.this.getString(R.string.listenerCount, item.getListeners());
                viewHolder.subtitleView.setText(listeners);
            }
        };

        setListAdapter(feedAdapter);

        // Read in onCreate so it is set before the parent's onStart starts the background load; if
        // the extra is missing it is null and is passed to the query as is.
        stateId = getIntent().getStringExtra(EXTRA_STATE_ID);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        FlurryUtil.logScreen("Feed Directory");
    }

    @Override
    protected void refreshItemsAsync()
    {
        AsyncTask<Void, Void, List<Feed>> task = new AsyncTask<Void, Void, List<Feed>>()
        {
            @Override
            protected List<Feed> doInBackground(Void... params)
            {
                List<Feed> feeds = null;

                try
                {
                    FeedManager feedManager = ((PoliceRadioApplication)getApplication()).getFeedManager();
                    feeds = feedManager.getFeedsWithStateId(stateId);
                }
                catch (Exception e)
                {
                    // On failure feeds stays null and the list keeps its previous contents.
                    Log.w(TAG, "Failed to load feeds from state ID " + stateId, e);
                }

                return feeds;
            }

            @Override
            protected void onPostExecute(List<Feed> feeds)
            {
                if (feeds != null)
                {
                    feedAdapter.setItems(feeds);
                }
            }
        };

        task.execute();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        Feed feed = feedAdapter.getItem(position);

        // The Feed object itself goes into the intent, so it must be Parcelable or Serializable
        // for putExtra to accept it.
        Intent intent = new Intent(this, PlayerActivity.class);
        // PlayerActivity receives the feed under EXTRA_FEED, the same key FavoritesActivity uses.
        intent.putExtra(PlayerActivity.EXTRA_FEED, feed);
        startActivity(intent);
    }
}
