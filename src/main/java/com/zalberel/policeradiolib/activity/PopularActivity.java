package com.zalberel.policeradiolib.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.accessor.FeedManager;
import com.zalberel.policeradiolib.helper.FlurryUtil;
import com.zalberel.policeradiolib.helper.TwoLineListAdapter;
import com.zalberel.policeradiolib.model.Feed;

/**
 * List showing the most popular radio feeds that can be streamed.
 */
public class PopularActivity extends BaseMiniPlayerListActivity {

    // dialog id tokens
    private static final int DIALOG_REFRESHING_POPULAR_FEEDS = 0;

    // adapter used to populate the list view
    private TwoLineListAdapter<Feed> feedAdapter;

    // flag indicating we're waiting for the popular feeds to update
    private boolean waitingForFeeds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create our list adapter
        feedAdapter = new TwoLineListAdapter<Feed>(this) {
            // This is called for each row, to fill the title with the feed name and the subtitle
            // with the formatted listener count.
            @Override
            public void bindData(Feed item, ViewHolder holder) {
                // set name
                holder.titleView.setText(item.getName());

                // set the number of listeners
                String listenerCount = getString(R.string.listenerCount, item.getListeners());
                holder.subtitleView.setText(listenerCount);
            }
        };

        setListAdapter(feedAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered before the refresh check. A completion broadcast is delivered
        // on this thread after onStart returns, so it cannot be missed between the check and the
        // wait.
        registerReceiver(popularChangedReceiver,
                new IntentFilter(FeedManager.BROADCAST_POPULAR_FEEDS_CHANGED));

        // update our list with the current set of feeds
        PoliceRadioApplication application = (PoliceRadioApplication) getApplication();
        FeedManager feedManager = application.getFeedManager();
        if (feedManager.isRefreshingPopularFeeds()) {
            // we will need to wait for the list of feeds to be ready
            waitingForFeeds = true;
            // The list stays as it was until popularChangedReceiver fills it and dismisses this
            // dialog.
            showDialog(DIALOG_REFRESHING_POPULAR_FEEDS);
        }
        else {
            // our list is ready immediately
            waitingForFeeds = false;
            feedAdapter.setItems(feedManager.getPopularFeeds());
        }

        FlurryUtil.logScreen("Hot");
    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterReceiver(popularChangedReceiver);

        // The dialog is dismissed on stop, and the next onStart checks the refresh state again.
        if (waitingForFeeds) {
            stopWaitingForFeeds();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_REFRESHING_POPULAR_FEEDS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.popular_progress_message));
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Feed feed = feedAdapter.getItem(position);

        Intent intent = new Intent(this, PlayerActivity.class);
        // PlayerActivity requires this extra. It reads the feed back with getSerializableExtra.
        intent.putExtra(PlayerActivity.EXTRA_FEED, feed);
        startActivity(intent);
    }

    /**
     * Stop our wait-state because the popular feeds have been updated.  This includes dismissing
     * the status dialog.
     */
    private void stopWaitingForFeeds() {
        waitingForFeeds = false;
        // dismissDialog fails if the dialog was never shown. waitingForFeeds is only set to true
        // right before showDialog, which guards every call here.
        dismissDialog(DIALOG_REFRESHING_POPULAR_FEEDS);
    }

    /**
     * Broadcast receiver responsible for listening in the event the feed manager completes its
     * update of popular stations.
     */
    private BroadcastReceiver popularChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored when not waiting, because onStart already filled the list.
            if (waitingForFeeds) {
                // now that the popular feeds are ready, update our list and cancel our progress dialog
                PoliceRadioApplication application = (PoliceRadioApplication) getApplication();
                FeedManager feedManager = application.getFeedManager();
                feedAdapter.setItems(feedManager.getPopularFeeds());

                stopWaitingForFeeds();
            }
        }
    };
}
