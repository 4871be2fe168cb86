package com.zalberel.policeradiolib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.accessor.LicenseManager;
import com.zalberel.policeradiolib.helper.FlurryUtil;
import com.zalberel.policeradiolib.helper.RatingHelper;

/**
 * Activity that represents the dialog used to prompt the user to provide a market rating.
 */
public class RatingDialogActivity extends Activity {

    // rating helper used to launch the market screen to rate the app
    private RatingHelper ratingHelper;

    // instance of the license manager
    private LicenseManager licenseManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // we don't want a title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rating_dialog);

        // get the rating helper
        PoliceRadioApplication application = (PoliceRadioApplication) getApplication();
        ratingHelper = application.getRatingHelper();

        // get the license manager
        licenseManager = application.getLicenseManager();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This is paired with onStopActivity in onStop. Both calls must stay matched for the
        // license manager's activity tracking.
        licenseManager.onStartActivity(this);
        FlurryUtil.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryUtil.endSession(this);
        licenseManager.onStopActivity(this);
    }

    /**
     * Handler for the "Yes, Rate it" button.  Go to the market and finish the activity.
     *
     * @param target view that was tapped
     */
    public void onRateYesClick(@SuppressWarnings("unused") View target) {
        FlurryUtil.log("Appirator: Yes, rate it");

        // launch the market activity
        boolean launched = ratingHelper.startMarketActivity(this);
        // The version is only marked rated if the market screen actually launched, so a failed
        // launch leaves the prompt eligible.
        if (launched) {
            // note we've rated the current version
            ratingHelper.setRatedCurrentVersion(true);
        }

        // finish the activity
        finish();
    }

    /**
     * Handler for the "Remind me later" button.  Finish without doing anything.
     *
     * @param target view that was tapped
     */
    public void onRateLaterClick(@SuppressWarnings("unused") View target) {
        FlurryUtil.log("Appirator: Remind Me");
        // Nothing is recorded, so the prompt can appear again later.
        finish();
    }

    /**
     * Handler for the "No, thanks" button.  Record that the user declined and finish.
     *
     * @param target view that was tapped
     */
    public void onRateNoClick(@SuppressWarnings("unused") View target) {
        FlurryUtil.log("Appirator: No Thanks");

        // ensure we don't prompt again
        ratingHelper.setDeclinedToRate(true);

        // finish the activity
        finish();
    }
}
