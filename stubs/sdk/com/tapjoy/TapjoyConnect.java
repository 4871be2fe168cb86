/*
 * Stand-in for the Tapjoy offer-wall SDK, which cannot be had here. Tapjoy pays the credits that
 * unlock the trial, so this stand-in answers 0 points and no featured app; only a test's own call
 * to setTapPoints or setFeaturedApp gives other answers. The offer wall and the featured app ad
 * are only logged.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
    private static final String TAG = "TapjoyConnect";
    private static TapjoyConnect instance;

    private int tapPoints;
    private TapjoyFeaturedAppObject featuredApp;

    /**
     * Each request connects anew, with no points and no featured app.
     */
    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        instance = new TapjoyConnect();
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void getTapPoints(TapjoyNotifier notifier) {
        notifier.getUpdatePoints("points", tapPoints);
    }

    public void getFeaturedApp(TapjoyFeaturedAppNotifier notifier) {
        if (featuredApp == null) {
            notifier.getFeaturedAppResponseFailed("No featured app");
        } else {
            notifier.getFeaturedAppResponse(featuredApp);
        }
    }

    public void showOffers() {
        Log.d(TAG, "show offers");
    }

    public void showFeaturedAppFullScreenAd() {
        Log.d(TAG, "show featured app");
    }

    /** For tests only. */
    public void setTapPoints(int tapPoints) {
        this.tapPoints = tapPoints;
    }

    /** For tests only. */
    public void setFeaturedApp(TapjoyFeaturedAppObject featuredApp) {
        this.featuredApp = featuredApp;
    }
}
