/*
 * Second directory level: shows the states of one country, each with its scanner count, and passes
 * a tapped state's ID on to the feed list. The country ID comes from the launching intent. The
 * parent's onStart starts refreshItemsAsync, which loads states off the UI thread and replaces the
 * adapter's items only when the query succeeds.
 */
package com.zalberel.policeradiolib.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.accessor.FeedManager;
import com.zalberel.policeradiolib.helper.BaseCollectionAdapter;
import com.zalberel.policeradiolib.helper.FlurryUtil;
import com.zalberel.policeradiolib.model.State;

import java.util.List;

public class DirectoryStateActivity extends BaseDirectoryActivity
{
    private static final String TAG = "DirectoryStateActivity";

    /**
     * Key under which the country list passes the chosen country's ID.
     */
    public static final String EXTRA_COUNTRY_ID = "CountryId";

    private String countryId;
    private StateAdapter stateAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        stateAdapter = new StateAdapter(this);
        // Set before onStart so the parent can check the adapter's count for the loading toast.
        setListAdapter(stateAdapter);

        // Must be read before the parent's onStart runs the query that uses it; a missing extra
        // leaves it null.
        countryId = getIntent().getStringExtra(EXTRA_COUNTRY_ID);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        FlurryUtil.logScreen("State Directory");
    }

    @Override
    protected void refreshItemsAsync()
    {
        AsyncTask<Void, Void, List<State>> task = new AsyncTask<Void, Void, List<State>>()
        {
            @Override
            protected List<State> doInBackground(Void... params)
            {
                // A null value tells onPostExecute that the query failed.
                List<State> states = null;

                try
                {
                    FeedManager feedManager = ((PoliceRadioApplication)getApplication()).getFeedManager();
                    states = feedManager.getStatesWithCountryId(countryId);
                }
                catch (Exception e)
                {
                    Log.w(TAG, "Failed to load feed states from country ID " + countryId, e);
                }

                return states;
            }

            @Override
            protected void onPostExecute(List<State> states)
            {
                // Only a successful result replaces the items; on failure the list keeps what it
                // showed before.
                if (states != null)
                {
                    stateAdapter.setItems(states);
                }
            }
        };

        task.execute();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        State state = stateAdapter.getItem(position);

        // navigate to the feed activity, passing it the state id to filter by
        Intent feedIntent = new Intent(this, DirectoryFeedActivity.class);
        // DirectoryFeedActivity reads this with getStringExtra and filters its feeds by it.
        feedIntent.putExtra(DirectoryFeedActivity.EXTRA_STATE_ID, state.getId());
        startActivity(feedIntent);
    }

    /**
     * Binds State items into state_list_item rows, caching each row's two text views in a
     * ViewHolder stored as the view's tag.
     */
    private static class StateAdapter extends BaseCollectionAdapter<State>
    {
        private LayoutInflater inflater;
        private Context context;

        public StateAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            // Views are inflated and cached only for a new row; a recycled convertView already
            // carries its holder in the tag.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.state_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.stateName = (TextView)convertView.findViewById(R.id.stateName);
                viewHolder.scannerCount = (TextView)convertView.findViewById(R.id.scannerCount);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            State state = getItem(position);
            viewHolder.stateName.setText(state.getName());
            // The state's feed count fills the available_scanners placeholder, so a state with 5
            // feeds shows that text with 5.
            String availableScanners = context.getString(R.string.available_scanners, state.getFeedCount());
            viewHolder.scannerCount.setText(availableScanners);

            return convertView;
        }

        static class ViewHolder
        {
            TextView stateName;
            TextView scannerCount;
        }
    }
}
