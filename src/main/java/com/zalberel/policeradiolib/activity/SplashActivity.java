package com.zalberel.policeradiolib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.accessor.LicenseManager;
import com.zalberel.policeradiolib.helper.FlurryUtil;
import com.tapjoy.TapjoyConnect;

/**
 * Activity used to display an initial splash screen to the user while the application loads.
 */
public class SplashActivity extends Activity {

    // amount of time to display the splash screen
    private static final int SPLASH_DELAY_MILLIS = 4500;

    // display handler and runnable that closes the splash screen
    private Handler handler;
    /**
     * The runnable is created once, so onDestroy can remove the same instance that was posted.
     */
    private Runnable finishRunnable;

    // flag indicating we have an active task in our handler
    private boolean showing;

    // instance of the license manager
    private LicenseManager licenseManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // we don't want a title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);

        // create a runnable we can use to transition to the home screen
        handler = new Handler();
        finishRunnable = createFinishRunnable();

        // check for tapjoy credits
        PoliceRadioApplication application = (PoliceRadioApplication) getApplication();
        TapjoyConnect tapjoyConnect = application.getTapjoyConnect(this);
        licenseManager = application.getLicenseManager();
        // The Tapjoy credit check starts here, at launch, before the home screen appears.
        licenseManager.checkForCredits(tapjoyConnect);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // showing is true while a posted runnable may still be pending. Removing it stops
        // HomeActivity from launching after this screen is destroyed.
        if (showing) {
            // cancel the finisher
            handler.removeCallbacks(finishRunnable);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        licenseManager.onStartActivity(this);
        FlurryUtil.startSession(this);

        // after a small delay displaying the splash screen, transition
        showing = true;
        // The home screen opens 4500 ms after the screen last started; a post left from an earlier
        // start is dropped so that it opens once.
        handler.removeCallbacks(finishRunnable);
        handler.postDelayed(finishRunnable, SPLASH_DELAY_MILLIS);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryUtil.endSession(this);
        licenseManager.onStopActivity(this);
    }

    /**
     * Creates and returns a new runnable that can be used to display the main home screen.
     *
     * @return created runnable
     */
    private Runnable createFinishRunnable() {
        return new Runnable() {
            public void run() {
                Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                startActivity(intent);

                // close the splash screen with a fade transition
                finish();
                // The transition must be set right after startActivity and finish to apply to this
                // switch.
                overridePendingTransition(R.anim.main_fade_in, R.anim.splash_fade_out);

                // showing is cleared so onDestroy knows nothing is left to cancel.
                showing = false;
            }
        };
    }
}
