/*
 * Home screen that routes taps on its menu buttons to the directory, popular, near-me, lingo,
 * favorites and info screens, and shows an upgrade button only while the license manager reports
 * the app as locked. onCreate caches the license manager and the button container, and may launch
 * the rating dialog. onStart sets the button's visibility and then listens for a status-change
 * broadcast so the button can change while the screen is visible; onStop removes that listener.
 * createHelper hands the helper a default feed: the first popular feed when any exist, otherwise a
 * built-in one.
 */
package com.zalberel.policeradiolib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.accessor.FeedManager;
import com.zalberel.policeradiolib.accessor.LicenseManager;
import com.zalberel.policeradiolib.helper.RatingHelper;
import com.zalberel.policeradiolib.model.Feed;

import java.util.List;

public class HomeActivity extends BaseMiniPlayerActivity
{
    private LicenseManager licenseManager;
    private View upgradeButtonContainer;

    /**
     * Re-evaluates the upgrade button whenever the status broadcast arrives. It is registered only
     * between onStart and onStop, so a change made while the screen is stopped is picked up by the
     * visibility check at the next onStart.
     */
    private BroadcastReceiver licenseChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            setUpgradeButtonVisibility();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getHelper().hideHomeButton();

        PoliceRadioApplication app = (PoliceRadioApplication) getApplication();
        
        // Show the rating prompt if needed
        RatingHelper ratingHelper = app.getRatingHelper();
        
        // Starts the rating dialog as a separate activity on top of the home screen, only when the
        // rating helper says this launch should prompt.
        if (ratingHelper.promptOnThisLaunch())
        {
            Intent ratingIntent = new Intent(this, RatingDialogActivity.class);
            startActivity(ratingIntent);
        }

        // Both fields must be assigned here, before onStart first calls
        // setUpgradeButtonVisibility, which dereferences both of them.
        licenseManager = app.getLicenseManager();
        upgradeButtonContainer = findViewById(R.id.upgradeButtonContainer);
        
        app.getTapjoyConnect(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        setUpgradeButtonVisibility();
        // Must stay paired with the unregisterReceiver call in onStop, because Android throws if
        // it is asked to unregister a receiver that is not registered.
        registerReceiver(licenseChangedReceiver, new IntentFilter("com.zalberel.policeradiolib.APP_STATUS_CHANGED"));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        unregisterReceiver(licenseChangedReceiver);
    }

    @Override
    protected void createHelper()
    {
        super.createHelper();

        List<Feed> hotFeeds;
        FeedManager feedManager = ((PoliceRadioApplication) getApplication()).getFeedManager();

        // A null feed manager and an empty popular list both fall through to buildDefaultFeed, so
        // the helper always receives a non-null default feed.
        if (feedManager != null)
        {
            hotFeeds = feedManager.getPopularFeeds();
        }
        else
        {
            hotFeeds = null;
        }

        Feed defaultFeed;

        if ((hotFeeds != null) && (hotFeeds.size() > 0))
        {
            defaultFeed = hotFeeds.get(0);
        }
        else
        {
            defaultFeed = buildDefaultFeed();
        }

        getHelper().setDefaultFeed(defaultFeed);
    }

    protected int getLayoutResourceId()
    {
        return R.layout.main;
    }

    public void onDirectoryClick(View target)
    {
        Intent intent = new Intent(this, DirectoryCountryActivity.class);
        startActivity(intent);
    }

    public void onPopularClick(View target)
    {
        Intent intent = new Intent(this, PopularActivity.class);
        startActivity(intent);
    }

    public void onNearMeClick(View target)
    {
        Intent intent = new Intent(this, NearMeActivity.class);
        startActivity(intent);
    }

    public void onLingoClick(View target)
    {
        Intent intent = new Intent(this, LingoCategoryActivity.class);
        startActivity(intent);
    }

    public void onFavoritesClick(View target)
    {
        Intent intent = new Intent(this, FavoritesActivity.class);
        startActivity(intent);
    }

    public void onInfoClick(View target)
    {
        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
    }

    public void onUpgradeClick(View target)
    {
        getHelper().showUpgradeDialog(true);
    }

    /**
     * Uses GONE rather than INVISIBLE, so the container takes no layout space once the app is
     * unlocked.
     */
    private void setUpgradeButtonVisibility()
    {
        if (licenseManager.isLocked())
        {
            upgradeButtonContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            upgradeButtonContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Fixed fallback feed for when no popular feeds are available. Its fields are set directly
     * from constant strings, with no lookup.
     */
    private Feed buildDefaultFeed()
    {
        Feed feed = new Feed();
        feed.setRadioReferenceId("763");
        feed.setRadioReferenceStatus("1");
        feed.setName("Chicago Police");
        feed.setListeners("301");
        feed.setGenre("Public Safety");
        feed.setBitrate("16");
        feed.setMountPoint("/il_chicago_police2");

        return feed;
    }
}
