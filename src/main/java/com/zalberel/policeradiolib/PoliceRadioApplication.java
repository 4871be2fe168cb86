package com.zalberel.policeradiolib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalberel.policeradiolib.accessor.FeedManager;
import com.zalberel.policeradiolib.accessor.LicenseManager;
import com.zalberel.policeradiolib.helper.FlurryUtil;
import com.zalberel.policeradiolib.helper.RatingHelper;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyHardwareUtil;

import java.util.UUID;

/**
 * This abstract base class provides access to several information providers and helper classes that rely on device-specific data. Concrete
 * subclasses supply the platform- and edition-specific values.
 */
public abstract class PoliceRadioApplication extends Application {
   public static final String BROADCAST_PREFIX = "com.zalberel.policeradiolib.";
   private static final String TAG = "PoliceRadioApplication";
   /**
    * Renaming this file or the key below makes every existing install generate a fresh UUID.
    * Devices that fall back to it would then report a different device ID.
    */
   private static final String INSTALL_PREFERENCES = "install_data";
   private static final String PREF_INSTALL_ID = "INSTALL_ID";

   private LicenseManager licenseManager;
   private FeedManager feedManager;
   private RatingHelper ratingHelper;
   private String deviceId;
   private boolean tapjoyInitialized;

   @Override
   public void onCreate() {
      super.onCreate();

      // initialize the device ID
      initDeviceId();

      // initialize Flurry
      FlurryUtil.setAppId(getFlurryAppId());

      // initialize the stuff we'll need throughout the app
      feedManager = new FeedManager(this);
      ratingHelper = new RatingHelper(this);
      licenseManager = new LicenseManager(this);

      // set the user's ID for Flurry
      try {
         // initDeviceId() has already run, so this passes a non-null ID: the telephony ID, the
         // serial, or the install ID.
         FlurryUtil.setDeviceId(getDeviceId_2());
      } catch (Exception e) {
         Log.w(TAG, "Unable to load the installation ID", e);
      }
   }

   /**
    * Unload the feed caches on low memory. They are reloaded on the next call to {@link #getFeedManager()}.
    */
   @Override
   public void onLowMemory() {
      super.onLowMemory();
      // The feed manager is kept and only emptied. getFeedManager() reloads it on demand.
      feedManager.unload();
      Log.i(TAG, "Unloaded feed caches");
   }

   /**
    * Get the application's {@link FeedManager} instance.
    *
    * @return the {@link FeedManager} instance
    */
   public FeedManager getFeedManager() {
      // try to reload the feeds if we get here and they're not loaded
      if (!feedManager.isLoaded()) {
         // Callers must go through this getter rather than the field, or they may see unloaded
         // caches after onLowMemory().
         feedManager.load();
         Log.i(TAG, "Reloaded feed caches");
      }
      return feedManager;
   }

   /**
    * Get the device-specific {@link RatingHelper}.
    *
    * @return the {@link RatingHelper} instance
    */
   public RatingHelper getRatingHelper() {
      return ratingHelper;
   }

   /**
    * Get the device-specific {@link LicenseManager}.
    *
    * @return the {@link LicenseManager} instance
    */
   public LicenseManager getLicenseManager() {
      return licenseManager;
   }

   /**
    * Get the Tapjoy instance. Tapjoy is initialized with the given context on the first call.
    *
    * @return the {@link TapjoyConnect} instance
    */
   public TapjoyConnect getTapjoyConnect(Context activityContext) {

      // initialize Tapjoy on the first call to this method
      if (!tapjoyInitialized) {
         // Only the context from the first call is used. Later contexts are ignored.
         TapjoyConnect.requestTapjoyConnect(activityContext, getTapjoyAppId(), getTapjoySecretKey());
         // Set after the request, so if requestTapjoyConnect throws, the next call tries again.
         tapjoyInitialized = true;
      }

      return TapjoyConnect.getTapjoyConnectInstance();
   }

   /**
    * Get the URL used to load the configuration.
    *
    * @return the URL used to load the configuration
    */
   public String getConfigURL() {
      String configUrlTemplate = getConfigURLTemplate();
      // The template takes the encoded device ID first and the version code second. For example,
      // an ID of "a b" with version 12 fills in "a%20b" and 12.
      String configURL = String.format(configUrlTemplate, Uri.encode(getDeviceId_2()), getAppVersionCode());
      return configURL;
   }

   /**
    * Get the URL used to send purchase events to the server.
    *
    * @param item the name of the purchased item.
    * @return the transaction URL
    */
   public String getPurchaseTrackingURL(String item) {
      String purchaseTrackingURLTemplate = getPurchaseTrackingURLTemplate();
      // Arguments are positional: encoded device ID, version code, then encoded item name. The
      // template must consume them in that order.
      String purchaseTrackingURL = String.format(purchaseTrackingURLTemplate, Uri.encode(getDeviceId_2()), getAppVersionCode(), Uri.encode(item));
      return purchaseTrackingURL;
   }

   /**
    * Get the version code of this application.
    *
    * @return the version code, or 0 if it cannot be retrieved
    */
   public int getAppVersionCode() {
      int appVersion;
      try {
         PackageManager manager = getPackageManager();
         PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
         appVersion = info.versionCode;
      } catch (Exception e) {
         Log.w(TAG, "Failed to retrieve app version code", e);
         // 0 stands for "unknown" in the config and purchase URLs rather than failing them.
         appVersion = 0;
      }
      return appVersion;
   }

   /**
    * Get the device ID. The device ID is, in order of preference:
    * <ol>
    * <li>the telephony device ID, for devices that have one</li>
    * <li>the hardware serial number on API level 9+</li>
    * <li>A UUID stored in the preferences</li>
    * </ol>
    *
    * @return the device ID
    */
   public String getDeviceId_2() {
      return deviceId;
   }

   /**
    * Get the install ID of the application. The install ID is not a device-specific identifier. It is a UUID that is generated once when the app is
    * first started, and retrieved from the app's preferences every time afterwards. It will not be the same if you uninstall and reinstall the
    * application.
    *
    * @return the install ID
    */
   public String getInstallId() {
      SharedPreferences preferences = getSharedPreferences(INSTALL_PREFERENCES, MODE_PRIVATE);
      String installId = preferences.getString(PREF_INSTALL_ID, null);

      // if there's no UUID, generate one and save it to the preferences
      if (installId == null) {
         installId = UUID.randomUUID().toString();
         SharedPreferences.Editor editor = preferences.edit();
         editor.putString(PREF_INSTALL_ID, installId);
         // commit() writes synchronously, so a later call in the same process reads this UUID
         // instead of generating another.
         editor.commit();
      }

      return installId;
   }

   /**
    * Initialize the device ID.
    */
   private void initDeviceId() {

      // first try the telephony device ID for devices that have one
      try {
         TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
         if (manager != null) {
            deviceId = manager.getDeviceId();
         }

         // on API level 9+, fall back to the hardware serial number
         if (deviceId == null && Integer.parseInt(Build.VERSION.SDK) >= 9) {
            // Only reached when telephony gave no ID. Build.VERSION.SDK is a string, so a value
            // that won't parse throws into the catch below and falls through to the install ID.
            deviceId = new TapjoyHardwareUtil().getSerial();
         }

      } catch (Exception e) {
         // Any failure here, such as a refused telephony lookup, leaves deviceId as it stood and
         // defers to the install-ID fallback.
         Log.w(TAG, "Failed to get device ID", e);
      }

      // if we get here and still don't have an ID, use the app's install ID
      if (deviceId == null) {
         // getInstallId() never returns null, so deviceId is always set once this method returns.
         deviceId = getInstallId();
      }
   }

   /**
    * Get the URL template for the configuration URL.
    *
    * @return the URL template for the configuration URL
    */
   public abstract String getConfigURLTemplate();

   /**
    * Get the URL template for the purchase tracking URL.
    *
    * @return the URL template for the purchase tracking URL
    */
   public abstract String getPurchaseTrackingURLTemplate();

   /**
    * Get the flurry app ID.
    *
    * @return the flurry app ID
    */
   public abstract String getFlurryAppId();

   /**
    * Get the Tapjoy app ID.
    *
    * @return the Tapjoy app ID
    */
   public abstract String getTapjoyAppId();

   /**
    * Get the Tapjoy secret key.
    *
    * @return the Tapjoy secret key
    */
   public abstract String getTapjoySecretKey();

   /**
    * Get the package name of the paid version of the app.
    *
    * @return the package name of the paid version of the app
    */
   public abstract String getPaidVersionPackageName();

   /**
    * Determines whether the version is the trial version of the app.
    *
    * @return <code>true</code> if this is the trial version, otherwise <code>false</code>.
    */
   public abstract boolean isTrialVersion();
}
