/*
 * Thin static wrapper over FlurryAgent that stores the app id used for session starts and adds
 * fixed prefixes to screen and action events.
 */
package com.zalberel.policeradiolib.helper;

import android.content.Context;

import com.flurry.android.FlurryAgent;

/**
 * Utility class to simplify Flurry logging.
 */
public class FlurryUtil {

   /**
    * Must be called before startSession, which passes the stored id on; until then the id is null.
    */
   public static void setAppId(String newAppId) {
      flurryAppId = newAppId;
   }

   public static void setDeviceId(String deviceId) {
      FlurryAgent.setUserId(deviceId);
   }

   public static void startSession(Context activityContext) {
      FlurryAgent.onStartSession(activityContext, flurryAppId);
   }

   public static void endSession(Context activityContext) {
      FlurryAgent.onEndSession(activityContext);
   }

   public static void log(String text) {
      FlurryAgent.onEvent(text);
   }

   public static void logScreen(String screenName) {
      log("SCREEN: " + screenName);
   }

   /**
    * For example, logAction("Play") records the event "ACTION: Play".
    */
   public static void logAction(String actionName) {
      log("ACTION: " + actionName);
   }

   private static String flurryAppId;

}
