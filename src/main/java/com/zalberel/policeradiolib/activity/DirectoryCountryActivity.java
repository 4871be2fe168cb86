/*
 * Top level of the directory: lists countries with a flag, name and scanner count, and opens the
 * state list for a tapped country. The parent's onStart triggers refreshItemsAsync, which queries
 * the feed manager on a background thread and hands the result to the adapter on the UI thread. A
 * failed query leaves whatever the list already shows.
 */
package com.zalberel.policeradiolib.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.accessor.FeedManager;
import com.zalberel.policeradiolib.helper.BaseCollectionAdapter;
import com.zalberel.policeradiolib.helper.FlurryUtil;
import com.zalberel.policeradiolib.model.Country;

import java.util.List;

public class DirectoryCountryActivity extends BaseDirectoryActivity
{
    private static final String TAG = "DirectoryCountryActivity";

    private CountryAdapter countryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The adapter is set here in onCreate because the parent's onStart reads it to decide
        // whether to show the loading toast.
        countryAdapter = new CountryAdapter(this);
        setListAdapter(countryAdapter);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // This runs after super.onStart, so the screen is logged once the session start and the
        // refresh have been kicked off.
        FlurryUtil.logScreen("Country Directory");
    }

    @Override
    protected void refreshItemsAsync()
    {
        AsyncTask<Void, Void, List<Country>> task = new AsyncTask<Void, Void, List<Country>>()
        {
            @Override
            protected List<Country> doInBackground(Void... params)
            {
                // Stays null if the query throws, which onPostExecute treats as nothing to show.
                List<Country> countries = null;

                try
                {
                    FeedManager feedManager = ((PoliceRadioApplication)getApplication()).getFeedManager();
                    countries = feedManager.getCountries();
                }
                catch (Exception e)
                {
                    Log.w(TAG, "Failed to load feed countries", e);
                }

                return countries;
            }

            @Override
            protected void onPostExecute(List<Country> countries)
            {
                // A null result keeps the current items instead of clearing the list;
                // onPostExecute runs on the UI thread, so touching the adapter here is allowed.
                if (countries != null)
                {
                    countryAdapter.setItems(countries);
                }
            }
        };

        task.execute();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // position indexes the adapter's current items, the same list getView draws from.
        Country country = countryAdapter.getItem(position);

        // navigate to the state activity, passing it the country id to filter by
        Intent stateIntent = new Intent(this, DirectoryStateActivity.class);
        // The state screen reads this back with getStringExtra and uses it to filter its query.
        stateIntent.putExtra(DirectoryStateActivity.EXTRA_COUNTRY_ID, country.getId());
        startActivity(stateIntent);
    }

    /**
     * Binds Country items into country_list_item rows, recycling rows through a ViewHolder kept in
     * each view's tag.
     */
    private static class CountryAdapter extends BaseCollectionAdapter<Country>
    {
        private LayoutInflater inflater;
        private Context context;

        public CountryAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            // A null convertView means there is no recycled row, so one is inflated and its child
            // views are looked up once and cached in the tag; recycled rows reuse that holder.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.country_list_item, null);

                viewHolder = new ViewHolder();
                viewHolder.flagIcon = (ImageView)convertView.findViewById(R.id.flagIcon);
                viewHolder.countryName = (TextView)convertView.findViewById(R.id.countryName);
                viewHolder.scannerCount = (TextView)convertView.findViewById(R.id.scannerCount);

                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            // Populate view
            Country country = getItem(position);

            Resources resources = inflater.getContext().getResources();
            // The flag bitmap is decoded from resources every time a row is bound, whether the row
            // is new or recycled.
            Bitmap flagImage = BitmapFactory.decodeResource(resources, country.getIconResourceId());
            viewHolder.flagIcon.setImageBitmap(flagImage);

            viewHolder.countryName.setText(country.getName());

            // The feed count fills the placeholder in the available_scanners string, so a country
            // with 12 feeds is shown with 12 in that text.
            String availableScanners = context.getString(R.string.available_scanners, country.getFeedCount());
            viewHolder.scannerCount.setText(availableScanners);

            return convertView;
        }

        static class ViewHolder
        {
            ImageView flagIcon;
            TextView countryName;
            TextView scannerCount;
        }
    }
}
