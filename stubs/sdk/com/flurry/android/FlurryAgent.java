/*
 * Stand-in for the Flurry analytics SDK, which cannot be had here. It only logs the calls the app
 * makes; nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void setUserId(String userId) {
        Log.d(TAG, "user " + userId);
    }

    public static void onStartSession(Context context, String appId) {
        Log.d(TAG, "start session " + appId);
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "end session");
    }

    public static void onEvent(String event) {
        Log.d(TAG, "event " + event);
    }
}
