/*
 * Tracks whether a trial build stays locked, and unlocks it when the user writes a review or earns
 * enough Tapjoy points. The constructor starts locked for a trial and checks a stored key in
 * SharedPreferences. Only if it is still locked does it fetch a remote Properties config in the
 * background, which overrides the price, credits required, unlock option, dialog strictness and
 * timeouts. Activity start and stop calls keep a count of visible activities. When the count
 * reaches zero while locked, a delayed runnable marks the app as backgrounded, and coming back to
 * the foreground rechecks points. Unlocking clears the lock, writes the key, cancels any pending
 * background runnable and broadcasts a license change.
 */
package com.zalberel.policeradiolib.accessor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.helper.FlurryUtil;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Class to manage app licensing.  Trial apps start locked and have various restrictions.
 */
public class LicenseManager {

  private static final String TAG = "LicenseManager";
  
  /**
   * Keys read from the downloaded config. Numeric values that are absent or unparsable keep their
   * current values, while absent boolean values read as false.
   */
  private static final String PROP_PAID_APP_PRICE= "PaidAppPrice";
  private static final String PROP_UNLOCK_CREDITS_REQUIRED = "UnlockCreditsRequired";
  private static final String PROP_UFO_WRITE_REVIEW = "UFORate";
  private static final String PROP_UFO_DOWNLOAD_APP = "UFOTapjoy";
  private static final String PROP_TAPJOY_FEATURED_APP = "TapjoyFeaturedApp";
  private static final String PROP_UPGRADE_STRICT = "UpgradeStrict";
  private static final String PROP_UPGRADE_INITIAL_TIMEOUT = "UpgradeInitialTimeout";
  private static final String PROP_UPGRADE_NEXT_TIMEOUT = "UpgradeNextTimeout";
  
  /**
   * Passed to the application's purchase tracking URL lookup to say which unlock path was used.
   */
  private static final String SKU_RATEME = "RATEME";
  private static final String SKU_TAPJOY = "TAPJOY";
  
  /**
   * SharedPreferences file and key that hold the hash written on unlock.
   */
  private static final String PREFERENCES_FILE_NAME="LDATA";
  private static final String PREF_LICENSE_KEY="UID";
  
  private static final double DEFAULT_PAID_APP_PRICE = 4.99;
  private static final int DEFAULT_CREDITS_REQUIRED = 1;
  /**
   * One and five minutes in milliseconds; the config overrides them with values given in seconds.
   */
  private static final long DEFAULT_TIMEOUT_INITIAL_MS = 60000;
  private static final long DEFAULT_TIMEOUT_SUBSEQUENT_MS = 300000;
  
  /**
   * Grace period after the last activity stops, so a stop followed by another activity's start
   * within two seconds does not count as going to the background.
   */
  private static final int BACKGROUND_DELAY_MS = 2000;
  
  public static final String BROADCAST_ENTERED_BACKGROUND = "com.zalberel.policeradiolib.ENTERED_BACKGROUND";
  public static final String BROADCAST_APP_LICENSE_CHANGED = "com.zalberel.policeradiolib.APP_STATUS_CHANGED";
  
  public static enum UnlockFreeOption {
    NONE, WRITE_REVIEW, DOWNLOAD_APP, DOWNLOAD_FEATURED_APP;
    
    /**
     * Maps 1, 2 and 3 to the matching constants, which also equal their ordinals; 0, negatives and
     * anything above 3 give NONE.
     */
    public static UnlockFreeOption get(int ordinal) {
      UnlockFreeOption result;
      switch (ordinal) {
        case 1: result = WRITE_REVIEW; break;
        case 2: result = DOWNLOAD_APP; break;
        case 3: result = DOWNLOAD_FEATURED_APP; break;
        default: result = NONE; break;
      }
      return result;
    }
  }
  
  private double paidAppPrice = DEFAULT_PAID_APP_PRICE;
  /**
   * Starts as the application's trial flag and is cleared only by loadPrefs finding a valid key or
   * by unlockApp; the three isX restriction methods all return it.
   */
  private boolean locked;
  /**
   * Set by unlockApp and stays true until clearUnlockConfirmationRequired is called.
   */
  private boolean unlockConfirmationRequired;
  
  private int creditsRequired = DEFAULT_CREDITS_REQUIRED;
  private int creditsAvailable;
  private boolean strictUpgradeDialog;
  private UnlockFreeOption unlockFreeOption = UnlockFreeOption.NONE;
  private long initialTimeoutMillis = DEFAULT_TIMEOUT_INITIAL_MS;
  private long subsequentTimeoutMillis = DEFAULT_TIMEOUT_SUBSEQUENT_MS;
  
  /**
   * Incremented on each activity start and decremented on each stop, so the two calls must come in
   * matched pairs for zero to mean nothing is visible.
   */
  private int activeActivityCount;
  private boolean inBackground;
  /**
   * Created in the constructor, so its runnables run on the constructing thread's looper; both the
   * background runnable and the unlock after a Tapjoy callback go through it.
   */
  private Handler handler;
  private PoliceRadioApplication application;
  
  /**
   * Any 2xx status is parsed as a Properties body, e.g. 200 gives 200/100 = 2. A 304 gives 3, so
   * it is logged and null is returned, and a null result is ignored by onPostExecute.
   */
  private ResponseHandler<Properties> configResponseHandler = new ResponseHandler<Properties>() {
    @Override
    public Properties handleResponse(HttpResponse response) {
      Properties result = null;
      try {
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode / 100 == 2) {
          HttpEntity entity = response.getEntity();
          InputStream is = entity.getContent();
          Properties props = new Properties();
          props.load(is);
          result = props;
        } else {
          Log.w(TAG, "Bad HTTP status code: " + statusCode);
        }
      } catch (Exception e) {
        Log.w(TAG, "Failed to process config file", e);
      }
      return result;
    }
  };
  
  /**
   * Constructor
   */
  public LicenseManager(PoliceRadioApplication application) {
    this.locked = application.isTrialVersion();
    this.application = application;
    this.handler = new Handler();
    
    // loadPrefs can clear locked, so the config is fetched only if no valid key was stored;
    // non-trial builds skip both steps.
    if (locked) {
      loadPrefs();
      if (locked) {
        loadConfigAsync();
      }
    }
  }
  
  /**
   * Called when any activity has started.
   */
  public void onStartActivity(Activity activity) {
    activeActivityCount++;
    
    // Only while locked: cancelling the pending runnable here is what makes the two-second grace
    // period work.
    if (isBackgroundPlaybackRestricted()) {
      handler.removeCallbacks(enteredBackgroundRunnable);
      
      if (inBackground) {
        // We have been in the background but are coming back into the foreground.
        // See if the user earned enough credits to unlock
        inBackground = false;
        checkForCredits(application.getTapjoyConnect(activity));
      }
    }
  }
  
  /**
   * Called when any activity has stopped.
   */
  public void onStopActivity(Activity activity) {    
    activeActivityCount--;
    
    // Schedules the runnable only on the stop that brings the count to zero; a later
    // onStartActivity removes it before it runs.
    if (activeActivityCount == 0 && isBackgroundPlaybackRestricted()) {
      // Setup a runnable to fire after a minimum amount of time if the user
      // is still in the background.
      handler.postDelayed(enteredBackgroundRunnable, BACKGROUND_DELAY_MS);
    }
  }
  
  public double getPaidAppPrice() {
    return paidAppPrice;
  }
  
  public boolean isUnlockConfirmationRequired() {
    return unlockConfirmationRequired;
  }
  
  public void clearUnlockConfirmationRequired() {
    unlockConfirmationRequired = false;
  }
  
  /**
   * Whether or not the trial app is locked.  It can be unlocked if the user
   * rates the app or earns enough Tapjoy credits.
   * @return true if the app is locked until the user unlocks it, false otherwise.
   */
  public boolean isLocked() {
    return locked;
  }  

  /**
   * Whether or not to respect minimum or extended playback times.  Affects both timed playback
   * and auto skip silence.
   * @return true to respect initial and subsequent timeouts, false to disable both.
   */
  public boolean isPlaybackTimeLimited() {
    return locked;
  }
  
  /**
   * Whether or not to stop background playback when the app is backgrounded for 
   * a reasonable amount of time.
   * @return true to stop background playback, false to allow background playback to continue.
   */
  public boolean isBackgroundPlaybackRestricted() {
    return locked;
  }
  
  public long getInitialTimeoutMillis() {
    return initialTimeoutMillis;
  }
  
  public long getSubsequentTimeoutMillis() {
    return subsequentTimeoutMillis;
  }
  
  public boolean isStrictUpgradeDialog() {
    return strictUpgradeDialog;
  }
  
  public UnlockFreeOption getUnlockFreeOption() {
    return unlockFreeOption;
  }
  
  /**
   * Unlocks only when the config chose WRITE_REVIEW. Otherwise it returns false and changes
   * nothing. Tracking runs on its own thread and is not awaited.
   */
  public boolean unlockByRating() {
    boolean result = false;
    
    if (getUnlockFreeOption() == UnlockFreeOption.WRITE_REVIEW) {
      // Track purchase and unlock app
      trackPurchase(SKU_RATEME);
      unlockApp();
      result = true;
    }
    return result;
  }
  
  public int getCreditsAvailable() {
    return creditsAvailable;
  }
  
  public int getCreditsRequired() {
    return creditsRequired;
  }
  
  /**
   * Check if the user has earned enough Tap credits to unlock the app.
   */
  public void checkForCredits(TapjoyConnect tapjoyConnect) {
    // While unlocked no Tapjoy request is made; each call creates a fresh notifier.
    if (locked) {
      TapjoyNotifier notifier = new TapjoyNotifier() {
        @Override
        public void getUpdatePoints(String currencyName, int pointTotal) {
          // The point total is stored even when short. For example, with 1 credit required, a
          // total of 0 leaves the app locked, while a total of 3 tracks the purchase and posts
          // unlockApp to the handler thread.
          creditsAvailable = pointTotal;
          if (creditsAvailable >= creditsRequired) {
            // Track purchase and unlock app
            trackPurchase(SKU_TAPJOY);
            FlurryUtil.log("Upgrade: Tapjoy to Unlock Completed");
            
            handler.post(new Runnable() {
              @Override
              public void run() {
                unlockApp();
              }
            });
          }
        }
        
        @Override
        public void getUpdatePointsFailed(String error) {
          Log.w(TAG, "Failed to get Tap points: " + error);
        }
      };
      
      tapjoyConnect.getTapPoints(notifier);
    }
  }
  
  /**
   * Unlock the trial version
   */
  private void unlockApp() {
    // Persisting the key lets the next constructor's loadPrefs start unlocked. Removing the
    // runnable keeps a pending background broadcast from firing after the unlock.
    locked = false;
    unlockConfirmationRequired = true;
    storeLicenseKey();
    handler.removeCallbacks(enteredBackgroundRunnable);
    application.sendBroadcast(new Intent(BROADCAST_APP_LICENSE_CHANGED));
  }
  
  /**
   * See if we've been unlocked by checking the stored license key.
   */
  private void loadPrefs()
  {
    // Mode 0 is private. A missing key gives null, which verifyLicenseKey rejects, so the app
    // stays locked.
    SharedPreferences prefs = application.getSharedPreferences(PREFERENCES_FILE_NAME,0); 
    String licenseKey = prefs.getString(PREF_LICENSE_KEY, null);
    if (verifyLicenseKey(licenseKey)) {
      // We have already unlocked
      locked=false;
    }
  }
  
  /**
   * Write a "license" to our SharedPreferences to mark us as unlocked.
   */
  private void storeLicenseKey() {
    SharedPreferences prefs = application.getSharedPreferences(PREFERENCES_FILE_NAME,0);
    SharedPreferences.Editor ed = prefs.edit();
    
    ed.putString(PREF_LICENSE_KEY,buildLicenseKey());
    ed.commit();
  }
  
  private boolean verifyLicenseKey(String licenseKey) {
    boolean result = false;
    if (licenseKey != null) {
      // The key is rebuilt from the current ids on every check, so if either id changes, the
      // stored value no longer matches and the app is locked again.
      result = licenseKey.equals(buildLicenseKey());
    }
    return result;
  }
  
  private String buildLicenseKey() {
    // Joins the two ids with no separator before hashing.
    return md5hash(application.getDeviceId_2() + application.getInstallId());
  }
  
  private String md5hash(String input) {
    String result = null;
    
    try {
      // getBytes uses the platform default charset. Each digest byte is masked to 0 to 255 and
      // left-padded to two hex digits: -1 becomes 255 and then "ff", and 10 becomes "a" and then
      // "0a". The result is 32 lowercase hex characters, or null if hashing throws.
      MessageDigest m = MessageDigest.getInstance("MD5"); 
      m.update(input.getBytes());
      byte[] digest = m.digest();
      StringBuffer hexString = new StringBuffer();
      for (int i=0; i<digest.length; i++) {
        String h = Integer.toHexString(0xFF & digest[i]);
        while (h.length()<2) {
          h = "0"+h;
        }
        hexString.append(h);
      }
      result = hexString.toString();
    } catch (Exception e) {
      Log.w(TAG, "Failed to create MD5 hash", e);
    }
    
    return result;
  }
  
  /**
   * Track the purchase of the given SKU by requesting the purchase tracking URL
   * in the background.
   */
  private void trackPurchase(final String sku) {
    // Do this in a thread
    new Thread() {
      // Fire-and-forget GET: the response is ignored and failures are only logged, so unlocking
      // never depends on it.
      public void run() {
        try {
          HttpGet m = new HttpGet(application.getPurchaseTrackingURL(sku));
          DefaultHttpClient client = new DefaultHttpClient();
          client.execute(m);
        } catch (Exception e) {
          Log.w(TAG, "Failed to track purchase for SKU " + sku, e);
        }
      }
    }.start();
  }
  
  /**
   * Runs on the handler two seconds after the last stop. The inBackground flag it sets is what
   * makes the next onStartActivity recheck points.
   */
  private Runnable enteredBackgroundRunnable = new Runnable() {
    @Override
    public void run() {
      // Set our background flag and let other classes know we've entered the background
      inBackground = true;
      application.sendBroadcast(new Intent(BROADCAST_ENTERED_BACKGROUND));
    }
  };
  
  private void loadConfigAsync() {
    // The download runs in doInBackground and parsing runs in onPostExecute on the main thread, so
    // config fields change there. Any failure yields null and leaves every default in place.
    AsyncTask<Void,Void,Properties> task = new AsyncTask<Void,Void,Properties>() {
      @Override
      protected Properties doInBackground(Void... params) {
        return loadConfigProperties();
      }
      
      @Override
      protected void onPostExecute(Properties result) {
        if (result != null) {
          parseConfigProperties(result);
        }
      }
    };
    task.execute();
  }
  
  /**
   * Each parser reads its own keys and fails on its own, so one bad value does not stop the
   * others.
   */
  private void parseConfigProperties(Properties props) {
    parsePaidAppPrice(props);
    parseCreditsRequired(props);
    parseUpgradeDialogOptions(props);
    parseUpgradeTimeouts(props);
  }
  
  private void parsePaidAppPrice(Properties props) {
    // Defaulting to an empty string makes an absent key fail parsing and keep the current price;
    // "2.99" gives 2.99.
    String propValue = props.getProperty(PROP_PAID_APP_PRICE, "");
    try {
      paidAppPrice = Double.parseDouble(propValue);
    } catch (Exception e) {
      Log.w(TAG, "Bad value for paid app price: [" + propValue + "]");
    }
  }
  
  private void parseCreditsRequired(Properties props) {
    String propValue = props.getProperty(PROP_UNLOCK_CREDITS_REQUIRED, "");
    try {
      // A value of 0 or below means any point total, even 0, satisfies the check in
      // checkForCredits.
      creditsRequired = Integer.parseInt(propValue);
    } catch (Exception e) {
      Log.w(TAG, "Bad value for credits required: [" + propValue + "]");
    }
  }
  
  private void parseUpgradeDialogOptions(Properties props) {
    // Boolean.valueOf is true only for "true" in any case. The review option wins over download,
    // and the featured flag is read only when download is on. For example, UFORate=no,
    // UFOTapjoy=true and TapjoyFeaturedApp=TRUE give DOWNLOAD_FEATURED_APP.
    if (Boolean.valueOf(props.getProperty(PROP_UFO_WRITE_REVIEW))) {
      unlockFreeOption = UnlockFreeOption.WRITE_REVIEW;
    } else if (Boolean.valueOf(props.getProperty(PROP_UFO_DOWNLOAD_APP))) {
      if (Boolean.valueOf(props.getProperty(PROP_TAPJOY_FEATURED_APP))) {
        unlockFreeOption = UnlockFreeOption.DOWNLOAD_FEATURED_APP;
      } else {
        unlockFreeOption = UnlockFreeOption.DOWNLOAD_APP;
      }
    } else {
      unlockFreeOption = UnlockFreeOption.NONE;
    }
    
    // An absent or non-"true" value turns strict mode off.
    strictUpgradeDialog = Boolean.valueOf(props.getProperty(PROP_UPGRADE_STRICT));
  }
  
  private void parseUpgradeTimeouts(Properties props) {
    String propValue = props.getProperty(PROP_UPGRADE_INITIAL_TIMEOUT);
    // Absent keys are skipped without logging. Values are seconds, so "90" becomes 90000 ms.
    if (propValue != null) {
      try {
        long seconds = Long.parseLong(propValue);
        initialTimeoutMillis = seconds * 1000;
      } catch (Exception e) {
        Log.w(TAG, "Bad value for initial timeout: [" + propValue + "]");
      }
    }
    
    propValue = props.getProperty(PROP_UPGRADE_NEXT_TIMEOUT);
    if (propValue != null) {
      try {
        long seconds = Long.parseLong(propValue);
        subsequentTimeoutMillis = seconds * 1000;
      } catch (Exception e) {
        Log.w(TAG, "Bad value for subsequent timeout: [" + propValue + "]");
      }
    }
  }
  
  private Properties loadConfigProperties() {
    Properties result = null;

    try {
      String configURL = application.getConfigURL();
      Log.v(TAG, "Config URL = " + configURL);
      HttpGet m = new HttpGet(configURL);
      DefaultHttpClient client = new DefaultHttpClient();
      // The handler returns null for non-2xx or unreadable bodies, and connection errors are
      // caught below, so callers only ever see Properties or null.
      result = client.execute(m, configResponseHandler);
    } catch (Exception e) {
      Log.w(TAG, "Failed to download config file", e);
    }
        
    return result;
  }
}
