/*
 * Shows the upgrade screen, which offers to buy the paid app or, depending on the license
 * manager's free-unlock option, to unlock it for free by rating the app, by installing apps from
 * the Tapjoy offer wall, or by installing a Tapjoy featured app. onCreate picks the layout from
 * that option. For the featured-app option it also starts an asynchronous request, whose callbacks
 * set hasFeaturedApp before a tap on the free button reads it. Button taps either open the store,
 * show managed dialogs built in onCreateDialog, or close the screen. A license-status broadcast
 * received between onResume and onPause also closes it.
 */
package com.zalberel.policeradiolib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.accessor.LicenseManager;
import com.zalberel.policeradiolib.helper.FlurryUtil;
import com.zalberel.policeradiolib.helper.RatingHelper;
import com.tapjoy.TapjoyFeaturedAppNotifier;
import com.tapjoy.TapjoyFeaturedAppObject;

import java.util.Locale;

/**
 * Dialog that allows the user to upgrade to the full version.
 */
public class UpgradeDialogActivity extends Activity implements TapjoyFeaturedAppNotifier {

   private static final String TAG = "UpgradeDialogActivity";

   /**
    * Intent extra read in onCreate, defaulting to true when absent; false hides the later button
    * and makes back presses do nothing.
    */
   public static final String EXTRA_ENABLE_BACK_BUTTON = "EnableBackButton";

   /**
    * Ids passed to showDialog and matched in onCreateDialog, so the three must stay distinct.
    */
   private static final int DIALOG_RATE_TO_UNLOCK = 1;
   private static final int DIALOG_DOWNLOAD_APP_TO_UNLOCK = 2;
   private static final int DIALOG_FEATURED_APP_TO_UNLOCK = 3;

   /**
    * Prefix joined to the paid package name in onUpgradeBuyClick to build the URI for a view
    * intent.
    */
   private static final String MARKET_BASE_URL = "market://details?id=";

   private LicenseManager licenseManager;
   private boolean enableBackButton;
   /**
    * Written only by the featured-app callbacks and false until a successful response arrives, so
    * an early tap on the free option falls back to the offer wall.
    */
   private boolean hasFeaturedApp;

   /**
    * Registered only while resumed, so a license change while this screen is visible closes it.
    */
   private BroadcastReceiver licenseChangedReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         finish();
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Must come before setContentView, because Android rejects window features requested after
      // the content is set.
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      licenseManager = ((PoliceRadioApplication) getApplication()).getLicenseManager();
      enableBackButton = getIntent().getBooleanExtra(EXTRA_ENABLE_BACK_BUTTON, true);

      boolean showBuyPrompt;

      // The three named free options all get the two-choice layout; any other option gets the
      // buy-only layout.
      switch (licenseManager.getUnlockFreeOption()) {
         case WRITE_REVIEW:
            showBuyPrompt = true;
            FlurryUtil.log("Upgrade: Prompt Buy or Rate");
            break;
         case DOWNLOAD_FEATURED_APP:
            PoliceRadioApplication app = (PoliceRadioApplication) getApplication();
            // Passes this activity as the notifier; the answer arrives later through
            // getFeaturedAppResponse or getFeaturedAppResponseFailed.
            app.getTapjoyConnect(this).getFeaturedApp(this);
            showBuyPrompt = true;
            FlurryUtil.log("Upgrade: Prompt Buy or Tapjoy Featured");
            break;
         case DOWNLOAD_APP:
            showBuyPrompt = true;
            FlurryUtil.log("Upgrade: Prompt Buy or Tapjoy");
            break;
         default:
            showBuyPrompt = false;
            FlurryUtil.log("Upgrade: Prompt Buy");
            break;
      }

      if (showBuyPrompt) {
         setContentView(R.layout.upgrade_options_dialog);

         Button buyButton = (Button) findViewById(R.id.buyButton);
         double paidAppPrice = licenseManager.getPaidAppPrice();
         // The price goes into the label only when it is positive and the default locale equals US
         // English exactly; for example, en_GB or a price of 0 both get the plain label.
         if (paidAppPrice > 0 && Locale.US.equals(Locale.getDefault())) {
            buyButton.setText(getString(R.string.upgrade_buy_button_with_price, paidAppPrice));
         } else {
            buyButton.setText(R.string.upgrade_buy_button);
         }
      } else {
         setContentView(R.layout.upgrade_dialog);
      }

      if (!enableBackButton) {
         // Both layouts must contain upgradeLaterButton, since the lookup is used without a null
         // check; INVISIBLE keeps its space so the other buttons don't move.
         findViewById(R.id.upgradeLaterButton).setVisibility(View.INVISIBLE);
      }
   }

   @Override
   protected void onStart() {
      super.onStart();
      // Mirrored in onStop in reverse order, so the analytics session and license tracking bracket
      // the visible period.
      licenseManager.onStartActivity(this);
      FlurryUtil.startSession(this);
   }

   @Override
   protected void onStop() {
      super.onStop();
      FlurryUtil.endSession(this);
      licenseManager.onStopActivity(this);
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Paired with the unregister in onPause; unregistering a receiver that was never registered
      // throws, so the two must stay symmetric.
      registerReceiver(
            licenseChangedReceiver,
            new IntentFilter("com.zalberel.policeradiolib.APP_STATUS_CHANGED")
      );
   }

   @Override
   protected void onPause() {
      super.onPause();
      unregisterReceiver(licenseChangedReceiver);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case DIALOG_RATE_TO_UNLOCK: {
            dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.upgrade_rating_dialog_title)
                  .setMessage(R.string.upgrade_rating_dialog_message)
                  .setPositiveButton(R.string.upgrade_dialog_yes_button, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        rateAppOnMarket();
                     }
                  })
                  .setNegativeButton(R.string.upgrade_dialog_no_button, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        // Cancelling only closes the dialog, leaving this screen open for another
                        // choice.
                        dialog.cancel();
                     }
                  })
                  .create();
            break;
         }
         case DIALOG_DOWNLOAD_APP_TO_UNLOCK: {
            dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.upgrade_download_app_dialog_title)
                  .setMessage(R.string.upgrade_download_app_dialog_message)
                  .setPositiveButton(R.string.upgrade_dialog_yes_button, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        showAppOffers();
                     }
                  })
                  .setNegativeButton(R.string.upgrade_dialog_no_button, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                     }
                  })
                  .create();
            break;
         }
         case DIALOG_FEATURED_APP_TO_UNLOCK: {
            dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.upgrade_featured_app_dialog_title)
                  .setMessage(R.string.upgrade_featured_app_dialog_message)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        showFeaturedApp();
                     }
                  })
                  .create();
            break;
         }
         default:
            dialog = null;
      }
      return dialog;
   }

   @Override
   public void onBackPressed() {
      // only go back if that option is enabled
      if (enableBackButton) {
         super.onBackPressed();
      }
   }

   /**
    * Public with a View parameter so a layout onClick attribute can reach it; any failure to start
    * the store, such as no app handling the URI, is logged and the screen stays open.
    */
   public void onUpgradeBuyClick(View target) {
      FlurryUtil.log("Upgrade: Buy Option");
      try {
         PoliceRadioApplication app = (PoliceRadioApplication) getApplication();
         String marketUrl = MARKET_BASE_URL + app.getPaidVersionPackageName();
         Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
         startActivity(intent);
      } catch (Exception ex) {
         // not much we can do here
         Log.w(TAG, "Failed to start market activity", ex);
      }
   }

   public void onUpgradeFreeClick(View target) {
      // Re-reads the option instead of reusing the value seen in onCreate.
      switch (licenseManager.getUnlockFreeOption()) {
         case WRITE_REVIEW:
            FlurryUtil.log("Upgrade: Rate to Unlock Dialog");
            showDialog(DIALOG_RATE_TO_UNLOCK);
            break;
         case DOWNLOAD_FEATURED_APP:
            // Without a known featured app, the code logs and falls through into the DOWNLOAD_APP
            // case, which shows the offer-wall dialog instead.
            if (hasFeaturedApp) {
               FlurryUtil.log("Upgrade: Tapjoy Featured to Unlock Dialog");
               showDialog(DIALOG_FEATURED_APP_TO_UNLOCK);
               break;
            }
            FlurryUtil.log("Upgrade: Tapjoy Featured App Unavailable");
            // no featured app, fall back to the offer wall
         case DOWNLOAD_APP:
            FlurryUtil.log("Upgrade: Tapjoy to Unlock Dialog");
            showDialog(DIALOG_DOWNLOAD_APP_TO_UNLOCK);
            break;
         // Options with no free path do nothing.
         default:
            break;
      }
   }

   public void onUpgradeNoClick(View target) {
      FlurryUtil.log("Upgrade: Remind Me Later");
      finish();
   }

   private void rateAppOnMarket() {
      FlurryUtil.log("Upgrade: Rate to Unlock Option");
      RatingHelper ratingHelper = ((PoliceRadioApplication) getApplication()).getRatingHelper();
      // Unlocks, marks the version rated and closes only when the store activity actually started;
      // otherwise the dialog is gone but this screen stays.
      if (ratingHelper.startMarketActivity(this)) {
         licenseManager.unlockByRating();
         ratingHelper.setRatedCurrentVersion(true);
         finish();
      }
   }

   private void showAppOffers() {
      FlurryUtil.log("Upgrade: Tapjoy to Unlock Option");
      PoliceRadioApplication app = (PoliceRadioApplication) getApplication();
      app.getTapjoyConnect(this).showOffers();
   }

   private void showFeaturedApp() {
      FlurryUtil.log("Upgrade: Tapjoy Featured to Unlock Option");
      PoliceRadioApplication app = (PoliceRadioApplication) getApplication();
      app.getTapjoyConnect(this).showFeaturedAppFullScreenAd();
   }

   @Override
   public void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredAppObject) {
      // A null response object counts as no featured app.
      hasFeaturedApp = (featuredAppObject != null);
   }

   @Override
   public void getFeaturedAppResponseFailed(String error) {
      hasFeaturedApp = false;
   }
}
