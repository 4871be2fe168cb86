/*
 * Finds feeds near the device's coarse location and lists them, opening the player for a tapped
 * feed. onStart first checks that the feed database is available. checkLocation then either reuses
 * a recent cached fix from an enabled provider or requests fresh updates, guarded by a timeout. A
 * fix from either path goes to changeLocation, which queries the feed manager on a background
 * thread and fills the list on the UI thread. The waitingForLocation flag is shared by the
 * listener, the timeout runnable and stopLocationUpdates, so a fresh fix and the timeout do not
 * both act. onStop cancels any pending request.
 */
package com.zalberel.policeradiolib.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.accessor.FeedManager;
import com.zalberel.policeradiolib.helper.FlurryUtil;
import com.zalberel.policeradiolib.helper.ThreeLineListAdapter;
import com.zalberel.policeradiolib.model.Feed;

import java.util.List;

public class NearMeActivity extends BaseMiniPlayerListActivity
{
    /**
     * The timeout is 30000 ms, which is 30 s to wait for a fresh fix. Cached fixes older than
     * 600000 ms, which is 10 minutes, are ignored.
     */
    private static final int LOCATION_UPDATE_TIMEOUT_MS = 30000;
    private static final int LOCATION_CACHE_EXPIRATION_MS = 10 * 60 * 1000; // 10 minutes
    private static final int DIALOG_FINDING_LOCATION = 0;
    private static final int DIALOG_LOCATION_UNAVAILABLE = 1;
    private static final int DIALOG_DATABASE_UNAVAILABLE = 2;
    private static final String TAG = "NearMeActivity";

    private ThreeLineListAdapter<Feed> feedAdapter;
    private Handler handler;
    private Runnable locationTimeoutRunnable;
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * True only while fresh updates have been requested and neither a fix nor the timeout has
     * arrived yet.
     */
    private boolean waitingForLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created on the UI thread in onCreate, so the posted timeout runnable also runs on the UI
        // thread and can show dialogs.
        handler = new Handler();

        feedAdapter = new ThreeLineListAdapter<Feed>(this)
        {
            @Override
            public void bindData(Feed feed, ViewHolder holder)
            {
                holder.titleView.setText(feed.getName());

                String scannerType = getString(R.string.scannerType, feed.getGenre());
                holder.subtitle1View.setText(scannerType);

                String listeners = getString(R.string.listenerCount, feed.getListeners());
                holder.subtitle2View.setText(listeners);
            }
        };

        setListAdapter(feedAdapter);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        locationListener = buildLocationListener();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        FeedManager feedManager = ((PoliceRadioApplication) getApplication()).getFeedManager();

        // Without the feed database, no location is requested and no lookup is made; the user only
        // sees the unavailable alert.
        if (feedManager.isFeedDatabaseAvailable())
        {
            checkLocation();
        }
        else
        {
            showDialog(DIALOG_DATABASE_UNAVAILABLE);
        }

        FlurryUtil.logScreen("Near Me");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Removes the listener and any pending timeout when the screen stops. The finding-location
        // dialog is dismissed only if a request was still outstanding.
        stopLocationUpdates(true);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per ID here and reused by later showDialog calls.
        // Unknown IDs fall back to the superclass.
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_FINDING_LOCATION:
            {
                ProgressDialog findingLocationDialog = new ProgressDialog(this);
                findingLocationDialog.setMessage(getString(R.string.location_progress_message));
                dialog = findingLocationDialog;
                break;
            }
            case DIALOG_LOCATION_UNAVAILABLE:
            {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.location_alert_title)
                        .setMessage(R.string.location_alert_message)
                        .setPositiveButton(R.string.ok_button,
                                new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }).create();

                break;
            }
            case DIALOG_DATABASE_UNAVAILABLE:
            {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.database_alert_title)
                        .setMessage(R.string.database_alert_message)
                        .setPositiveButton(R.string.ok_button,
                                new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }).create();

                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        Feed feed = feedAdapter.getItem(position);
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra(PlayerActivity.EXTRA_FEED, feed);
        startActivity(intent);
    }

    private void changeLocation(final Location location)
    {
        // The query runs in doInBackground, off the UI thread. onPostExecute runs on the UI
        // thread, where the adapter can be updated and the progress dialog dismissed.
        AsyncTask<Void, Void, List<Feed>> task = new AsyncTask<Void, Void, List<Feed>>()
        {
            @Override
            protected List<Feed> doInBackground(Void... params)
            {
                List<Feed> feedsNearMe = null;

                try
                {
                    FeedManager feedManager = ((PoliceRadioApplication) getApplication())
                            .getFeedManager();
                    feedsNearMe = feedManager.getFeedsNearMe(location.getLatitude(), location
                            .getLongitude());
                }
                catch (Exception e)
                {
                    // A failed lookup returns null. That leaves the current list contents
                    // unchanged, but the progress dialog is still dismissed.
                    Log.w(TAG, "Failed to load feeds near me", e);
                }

                return feedsNearMe;
            }

            @Override
            protected void onPostExecute(List<Feed> feeds)
            {
                if (feeds != null)
                {
                    feedAdapter.setItems(feeds);
                }
                dismissDialog(DIALOG_FINDING_LOCATION);
            }
        };

        task.execute();
    }

    private void checkLocation()
    {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);

        // Only enabled providers that can meet coarse accuracy are returned. An empty or null list
        // means no location can be obtained, so only the unavailable alert is shown.
        List<String> providers = locationManager.getProviders(criteria, true);

        if ((providers == null) || providers.isEmpty())
        {
            showDialog(DIALOG_LOCATION_UNAVAILABLE);
        }
        else
        {
            Location location = null;

            // Find the most accurate, unexpired location
            for (String provider : providers)
            {
                Location lastKnownLocation = locationManager.getLastKnownLocation(provider);

                if (lastKnownLocation != null)
                {
                    // A cached fix qualifies only if it is under 10 minutes old, and among those
                    // the smallest accuracy radius wins. For example, with a fix 2 minutes old at
                    // 50 m and one 12 minutes old at 20 m, the 2-minute fix is chosen because the
                    // other has expired.
                    if (((System.currentTimeMillis() - lastKnownLocation.getTime()) < LOCATION_CACHE_EXPIRATION_MS) &&
                        ((location == null) || (lastKnownLocation.getAccuracy() < location
                                .getAccuracy())))
                    {
                        location = lastKnownLocation;
                    }
                }
            }

            // Show the location retrieving dialog
            showDialog(DIALOG_FINDING_LOCATION);

            // With no usable cached fix, every enabled provider is asked for updates, and the
            // first fix from any of them is used.
            if (location == null)
            {
                waitingForLocation = true;

                for (String provider : providers)
                {
                    // The arguments ask for a minimum of 60000 ms between updates and a minimum of
                    // 0 m distance.
                    locationManager.requestLocationUpdates(provider, 60000, 0, locationListener);
                }

                // Runs after the timeout. If the screen is still waiting, it stops all updates,
                // dismisses the progress dialog and shows the unavailable alert instead.
                locationTimeoutRunnable = new Runnable()
                {
                    public void run()
                    {
                        if (waitingForLocation)
                        {
                            stopLocationUpdates(true);
                            showDialog(DIALOG_LOCATION_UNAVAILABLE);
                        }
                    }
                };

                handler.postDelayed(locationTimeoutRunnable, LOCATION_UPDATE_TIMEOUT_MS);
            }
            else
            {
                changeLocation(location);
            }
        }
    }

    /**
     * Can be called more than once. The flag check means the dialog is dismissed only by the call
     * that ends an outstanding wait.
     */
    private void stopLocationUpdates(boolean dismissFindingLocationDialog)
    {
        locationManager.removeUpdates(locationListener);
        handler.removeCallbacks(locationTimeoutRunnable);

        if (waitingForLocation)
        {
            waitingForLocation = false;

            if (dismissFindingLocationDialog)
            {
                dismissDialog(DIALOG_FINDING_LOCATION);
            }
        }
    }

    private LocationListener buildLocationListener()
    {
        return new LocationListener()
        {
            public void onLocationChanged(Location location)
            {
                // The flag is read before stopLocationUpdates clears it, so a fix that arrives
                // while waiting is passed on once. Passing false keeps the progress dialog up
                // until onPostExecute dismisses it after the query.
                boolean waiting = waitingForLocation;
                stopLocationUpdates(false);

                if (waiting)
                {
                    changeLocation(location);
                }
            }

            public void onProviderDisabled(String provider)
            {
                Log.i(TAG, "Location provider disabled: " + provider);
            }

            public void onProviderEnabled(String provider)
            {
                Log.i(TAG, "Location provider enabled: " + provider);
            }

            public void onStatusChanged(String provider, int status, Bundle extras)
            {
                Log.i(TAG, "Location provider status changed: " + provider + " (status=" + status
                        + ")");
            }
        };
    }
}
