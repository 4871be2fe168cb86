/*
 * Decides when to ask the user to rate the app, and opens the app's store listing. The launch
 * count, first launch date, version code and the rated and declined flags are held in fields. The
 * constructor loads them from a private SharedPreferences file, and every change is written
 * straight back through saveSettings. promptOnThisLaunch counts one launch per call and answers
 * yes once the current version reaches the threshold without being rated or declined. The two
 * setters record the user's answer, and a change of version code resets the count and both flags.
 */
package com.zalberel.policeradiolib.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;

import java.util.Date;

public class RatingHelper {
	private static final String TAG = "RatingHelper";

	private static final String PREFERENCES_FILE_NAME = "rating_preferences";

	private static final String PREF_FIRST_LAUNCH_DATE = "FIRST_LAUNCH_DATE";
	private static final String PREF_LAUNCH_COUNT = "LAUNCH_COUNT";
	private static final String PREF_CURRENT_VERSION = "CURRENT_VERSION";
	private static final String PREF_RATED_CURRENT_VERSION = "RATED_CURRENT_VERSION";
	private static final String PREF_DECLINED_TO_RATE = "DECLINED_TO_RATE";

	private static final String MARKET_BASE_URL = "market://details?id=";

	// Modify these values to alter the conditions under which the rating prompt
	// will show up...

	private static final int LAUNCHES_UNTIL_PROMPT = 3;

	private Context appContext;
	private Date firstLaunchDate;
	private int launchCount;
	private int currentVersion;
	private boolean ratedCurrentVersion;
	private boolean declinedToRate;

	public RatingHelper(Context context) {
		this.appContext = context;
		loadSettings();
	}

	public boolean startMarketActivity(Context context) {
		boolean success = false;

		try {
			String urlStr = MARKET_BASE_URL + appContext.getPackageName();

			Uri uri = Uri.parse(urlStr);
			Intent startMarket = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(startMarket);
			success = true;
		} catch (Exception e) {
			Log.w(TAG, "Failed to start market activity", e);
		}

		return success;
	}

	/**
	 * Counts this launch before testing it, so on a fresh version the calls give counts 1, 2 and
	 * 3, and the third call returns true if neither flag is set.
	 */
	public boolean promptOnThisLaunch() {
		incrementLaunchCount();
		return launchCount >= LAUNCHES_UNTIL_PROMPT && !declinedToRate
				&& !ratedCurrentVersion;
	}

	public void setRatedCurrentVersion(boolean rated) {
		ratedCurrentVersion = rated;
		saveSettings();
	}

	public void setDeclinedToRate(boolean declined) {
		declinedToRate = declined;
		saveSettings();
	}

	public void incrementLaunchCount() {
		// Stays -1 if the version code can't be read; that -1 is then saved and adopted on later
		// calls.
		int newVersion = -1;

		try {
			PackageInfo packageInfo = appContext.getPackageManager()
					.getPackageInfo(appContext.getPackageName(), 0);
			newVersion = packageInfo.versionCode;
		} catch (Exception e) {
			Log.w(TAG, "Failed to retrieve version code", e);
		}

		// Adopt the retrieved version if the stored one is unknown...
		if (currentVersion == -1) {
			currentVersion = newVersion;
		}

		// With no saved settings, currentVersion holds its default of 0, so the first call takes
		// the else branch and starts the count at 1.
		if (currentVersion == newVersion) {
			if (firstLaunchDate == null) {
				firstLaunchDate = new Date();
			}
			++launchCount;
		} else {
			currentVersion = newVersion;
			firstLaunchDate = new Date();
			// This is a first launch of a new version...
			launchCount = 1;
			ratedCurrentVersion = false;
			declinedToRate = false;
		}

		saveSettings();
	}

	private void loadSettings() {
		SharedPreferences prefs = appContext.getSharedPreferences(
				PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

		// Only try to load the settings if they've already been
		// saved before...
		if (prefs.contains(PREF_CURRENT_VERSION)) {
			// -1 is the marker saveSettings writes for a null date.
			long firstLaunchDateLong = prefs.getLong(PREF_FIRST_LAUNCH_DATE, -1);
			if (firstLaunchDateLong != -1) {
				firstLaunchDate = new Date(firstLaunchDateLong);
			}
			launchCount = prefs.getInt(PREF_LAUNCH_COUNT, 0);
			currentVersion = prefs.getInt(PREF_CURRENT_VERSION, 0);
			ratedCurrentVersion = prefs
					.getBoolean(PREF_RATED_CURRENT_VERSION, false);
			declinedToRate = prefs.getBoolean(PREF_DECLINED_TO_RATE, false);
		}
	}

	private void saveSettings() {
		SharedPreferences prefs = appContext.getSharedPreferences(
				PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		long firstLaunchDateTime = -1;
		if (firstLaunchDate != null) {
			firstLaunchDateTime = firstLaunchDate.getTime();
		}

		editor.putLong(PREF_FIRST_LAUNCH_DATE, firstLaunchDateTime);
		editor.putInt(PREF_LAUNCH_COUNT, launchCount);
		editor.putInt(PREF_CURRENT_VERSION, currentVersion);
		editor.putBoolean(PREF_RATED_CURRENT_VERSION, ratedCurrentVersion);
		editor.putBoolean(PREF_DECLINED_TO_RATE, declinedToRate);
		// commit writes synchronously, so the values are stored before this returns.
		editor.commit();
	}
}
