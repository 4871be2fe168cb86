/*
 * Sets up the trial edition by overriding the base application's hooks: format templates for the
 * config and purchase-tracking URLs, analytics and Tapjoy keys, the paid edition's package name,
 * and a trial flag fixed at true.
 */
package com.zalberel.policeradiolib;

/**
 * The trial edition of the app. It starts locked; see {@link com.zalberel.policeradiolib.accessor.LicenseManager}.
 */
public class PoliceRadioTrialApplication extends PoliceRadioApplication {

   @Override
   public String getConfigURLTemplate() {
      return "http://scanner-app.example/config?deviceId=%s&version=%d";
   }

   @Override
   public String getPurchaseTrackingURLTemplate() {
      // Filled with a device id string, an integer version and the purchased item.
      return "http://scanner-app.example/purchase?deviceId=%s&version=%d&item=%s";
   }

   @Override
   public String getFlurryAppId() {
      return "YOUR_FLURRY_APP_ID";
   }

   @Override
   public String getTapjoyAppId() {
      return "YOUR_TAPJOY_APP_ID";
   }

   @Override
   public String getTapjoySecretKey() {
      return "YOUR_TAPJOY_SECRET_KEY";
   }

   @Override
   public String getPaidVersionPackageName() {
      return "com.zalberel.policeradio";
   }

   @Override
   public boolean isTrialVersion() {
      return true;
   }
}
