/*
 * Gives a host activity the shared mini player, backed by the bound RadioService: a play/stop
 * button, a now-playing label, a loading animation, a home button and a tap-through to the full
 * player. The host forwards its lifecycle calls here, starting with onCreateActivity after its
 * content view is set, and routes its onCreateDialog here too. Binding is asynchronous, so
 * radioService stays null until onServiceConnected; that callback enables the button, may start
 * the default feed and subscribes to playback events. Those events switch the UI between playing,
 * buffering and idle, and an expired playback time opens the upgrade screen right away or at the
 * next resume.
 */
package com.zalberel.policeradiolib.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.accessor.LicenseManager;
import com.zalberel.policeradiolib.activity.HomeActivity;
import com.zalberel.policeradiolib.activity.PlayerActivity;
import com.zalberel.policeradiolib.activity.UpgradeDialogActivity;
import com.zalberel.policeradiolib.media.RadioService;
import com.zalberel.policeradiolib.media.RadioServiceListener;
import com.zalberel.policeradiolib.model.Feed;

/**
 * Helps an Activity interact with the {@link RadioService}.
 */
public class RadioActivityHelper implements RadioServiceListener {

   private static final String TAG = "RadioActivityHelper";

   /**
    * Shares the id space of the host's own dialogs through its onCreateDialog, so it must not
    * clash with ids the host uses.
    */
   private static final int DIALOG_UNLOCKED = 5001;

   // host activity
   private Activity activity;
   /**
    * True between onResumeActivity and onPauseActivity; decides whether service connection and
    * time-expiry events may touch the screen right away.
    */
   private boolean showingActivity;

   // status flags
   private boolean showingPlayButton;
   /**
    * Set when playback time expires while the host is not showing; the next onResumeActivity opens
    * the upgrade screen, and showUpgradeDialog clears the flag.
    */
   private boolean promptUpgrade;

   // services
   private RadioService radioService;
   private ServiceConnection serviceConnection;
   private LicenseManager licenseManager;

   // feed to play when idle
   private Feed defaultFeed;

   // home button
   private ImageButton homeButton;

   // ui elements
   private TextView feedTextView;
   private ImageButton togglePlayButton;
   private View loadingStatusBall;
   private Animation loadingStatusAnimation;

   /**
    * Registered only while resumed, so a license change is confirmed on screen only while the host
    * is visible.
    */
   private BroadcastReceiver licenseChangedReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         showUnlockDialogIfRequired();
      }
   };

   public RadioActivityHelper(Activity newActivity) {
      activity = newActivity;

      // get license manager
      PoliceRadioApplication app = (PoliceRadioApplication) activity.getApplication();
      licenseManager = app.getLicenseManager();
   }

   /**
    * Must run after the host's setContentView, because every lookup below reads views from that
    * layout; views the layout lacks stay null.
    */
   public void onCreateActivity() {
      // start and bind to the radio service
      bindToRadioService();

      // wire up the home button
      homeButton = (ImageButton) activity.findViewById(R.id.homeButton);
      if (homeButton != null) {
         homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent homeIntent = new Intent(activity, HomeActivity.class);
               homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               activity.startActivity(homeIntent);
            }
         });
      }

      // wire up the now playing label
      feedTextView = (TextView) activity.findViewById(R.id.nowPlayingLabel);

      // wire up the player button
      togglePlayButton = (ImageButton) activity.findViewById(R.id.togglePlayButton);
      if (togglePlayButton != null) {
         togglePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               togglePlayButtonClicked(v);
            }
         });
         // Stays disabled until onServiceConnected enables it, so a tap can't arrive before there
         // is a service to control.
         togglePlayButton.setEnabled(false);
      }

      // wire up the mini lcd display
      View lcdView = activity.findViewById(R.id.lcdMini);
      if (lcdView != null) {
         lcdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               navigateToFullPlayer();
            }
         });
      }

      // default play and status states
      showingPlayButton = true;

      // load the loading chasing ball animation
      loadingStatusBall = activity.findViewById(R.id.loadingBall);
      // Loaded once and reused; startLoadingBall resets it before each start.
      loadingStatusAnimation =
            AnimationUtils.loadAnimation(activity, R.anim.loading_ball_rotation);
   }

   public void onDestroyActivity() {
      unbindFromRadioService();
      // No other method may be called after this, since most of them dereference activity.
      activity = null; // prevent leaks
   }

   public void onStartActivity() {
      // Skips the listener when the service isn't connected yet; onServiceConnected adds it once
      // the binding arrives.
      licenseManager.onStartActivity(activity);
      
      // add listener, if connected to service
      if (radioService != null) {
         radioService.addRadioServiceListener(this);
      }
   }

   public void onStopActivity() {
      licenseManager.onStopActivity(activity);
      
      // remove listener, if connected to service
      if (radioService != null) {
         radioService.removeRadioServiceListener(this);
      }
   }

   public void onResumeActivity() {
      showingActivity = true;

      if (radioService != null) {
         // Refreshes only when already connected; otherwise onServiceConnected calls prepareView
         // when the binding arrives.
         prepareView();
      }

      // check for upgrade dialog
      if (promptUpgrade) {
         // Shows an upgrade prompt that was put off because playback time expired while the host
         // was hidden.
         showUpgradeDialog();
      }

      // check for unlock confirmation
      showUnlockDialogIfRequired();

      // watch for license changes
      activity.registerReceiver(
            licenseChangedReceiver,
            new IntentFilter("com.zalberel.policeradiolib.APP_STATUS_CHANGED")
      );
   }

   public void onPauseActivity() {
      showingActivity = false;
      // Must match the register in onResumeActivity; a pause without a prior resume would throw.
      activity.unregisterReceiver(licenseChangedReceiver);
   }

   /**
    * The host must call this from its own onCreateDialog; a null result tells it the id belongs to
    * the host.
    */
   public Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case DIALOG_UNLOCKED: {
            dialog = new AlertDialog.Builder(activity)
                  .setTitle(R.string.app_unlocked_title)
                  .setMessage(R.string.app_unlocked_message)
                  .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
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

   public void hideHomeButton() {
      if (homeButton != null) {
         homeButton.setVisibility(View.INVISIBLE);
      }
   }

   public void hideTogglePlayButton() {
      if (togglePlayButton != null) {
         togglePlayButton.setVisibility(View.INVISIBLE);
      }
   }

   public void setDefaultFeed(Feed defaultFeed) {
      this.defaultFeed = defaultFeed;
   }

   private void bindToRadioService() {
      // start/bind to service
      Intent serviceIntent = new Intent(activity, RadioService.class);
      serviceConnection = new ServiceConnection() {
         @Override
         public void onServiceConnected(ComponentName name, IBinder service) {
            // Runs on the main thread some time after bindService returns; until then radioService
            // is null and the toggle button stays disabled.
            RadioActivityHelper.this.radioService = ((RadioService.RadioBinder) service).getService();
            if (togglePlayButton != null) {
               togglePlayButton.setEnabled(true);
            }

            // The default feed starts only when the host is visible and the service has no current
            // feed, so opening a screen doesn't replace a feed already set.
            if (showingActivity) {
               // play the default feed if no feed is set yet
               if (defaultFeed != null) {
                  radioService.playFeedIfNoCurrentFeedSet(defaultFeed);
               }

               prepareView();
            }

            // Subscribes whether or not the host is visible; onStopActivity removes the listener
            // when the host stops.
            radioService.addRadioServiceListener(RadioActivityHelper.this);
         }

         @Override
         public void onServiceDisconnected(ComponentName name) {
            radioService = null;
         }
      };
      Context applicationContext = activity.getApplicationContext();
      // Starting the service before binding with flags 0 keeps it running after unbind, because a
      // started service lives until it is stopped, and bindService with flags 0 doesn't create the
      // service by itself. The application context is used so the binding doesn't hold the
      // activity.
      applicationContext.startService(serviceIntent);
      if (!applicationContext.bindService(serviceIntent, serviceConnection, 0)) {
         Log.w(TAG, "Failed to bind to radio service");
      }
   }

   private void unbindFromRadioService() {
      Context applicationContext = activity.getApplicationContext();
      // Uses the same application context as the bind, since unbinding through a different context
      // fails.
      applicationContext.unbindService(serviceConnection);
   }

   private void showUnlockDialogIfRequired() {
      // check unlock
      if (licenseManager.isUnlockConfirmationRequired()) {
         activity.showDialog(DIALOG_UNLOCKED);
         // Cleared right after showing, so each confirmation appears once even across several
         // resumes or broadcasts.
         licenseManager.clearUnlockConfirmationRequired();
      }
   }

   /**
    * Requires a connected service and both feedTextView and togglePlayButton, which are used
    * without null checks.
    */
   private void prepareView() {
      // update status ball
      if (radioService.isPlaying()) {
         configureAsPlaying();
      } else if (radioService.isBuffering()) {
         configureAsBuffering();
      } else {
         configureAsIdle();
      }

      // current feed
      Feed currentFeed = radioService.getCurrentFeed();
      // With no current feed the toggle button is hidden, since there is nothing to play.
      if (currentFeed == null) {
         feedTextView.setText(R.string.player_idle);
         togglePlayButton.setVisibility(View.INVISIBLE);
      } else {
         feedTextView.setText(currentFeed.getName());
         togglePlayButton.setVisibility(View.VISIBLE);
      }
   }

   private void navigateToFullPlayer() {
      if (radioService != null) {
         Feed serviceFeed = radioService.getCurrentFeed();
         if (serviceFeed != null) {
            Intent intent = new Intent(activity, PlayerActivity.class);
            intent.putExtra(PlayerActivity.EXTRA_FEED, serviceFeed);
            activity.startActivity(intent);
         }
      }
   }

   /**
    * Event handler for the toggle play button.
    */
   public void togglePlayButtonClicked(View target) {
      // showingPlayButton matches the icon on screen: a play icon means start, a stop icon means
      // stop. The UI switches at once, and onPlaybackStart later moves it from buffering to
      // playing.
      if (showingPlayButton) {
         configureAsBuffering();
         // With no service connected the icon still flips, but nothing plays.
         if (radioService != null) {
            radioService.playCurrentFeed();
         }
      } else {
         configureAsIdle();
         if (radioService != null) {
            radioService.stopCurrentFeed();
         }
      }
   }

   // radio service listener callbacks
   public void onPlaybackStart() {
      configureAsPlaying();
   }

   public void onPlaybackError() {
      configureAsIdle();
      Toast.makeText(activity, R.string.mini_player_error, 1000).show();
   }

   public void onPlaybackComplete() {
      configureAsIdle();
	}

   /**
    * For example, an expiry while another activity is in front sets promptUpgrade, and this
    * helper's next onResumeActivity opens the upgrade screen.
    */
   public void onPlaybackTimeExpired() {
      configureAsIdle();
      if (showingActivity) {
         showUpgradeDialog();
      } else {
         promptUpgrade = true;
      }
   }

   public void showUpgradeDialog() {
      // A strict upgrade dialog passes false, which disables back and hides the later button on
      // the upgrade screen.
      showUpgradeDialog(!licenseManager.isStrictUpgradeDialog());
   }

   public void showUpgradeDialog(boolean enableBackButton) {
      Intent upgradeIntent = new Intent(activity, UpgradeDialogActivity.class);
      upgradeIntent.putExtra(UpgradeDialogActivity.EXTRA_ENABLE_BACK_BUTTON, enableBackButton);
      activity.startActivity(upgradeIntent);
      // Cleared here so that showing the prompt directly also cancels any pending one.
      promptUpgrade = false;
   }

   /**
    * Playing shows the stop icon without the ball, buffering shows the stop icon with the spinning
    * ball, and idle shows the play icon without the ball.
    */
   private void configureAsPlaying() {
      stopLoadingBall();
      configureForStopButton();
	}

   private void configureAsBuffering() {
      startLoadingBall();
      configureForStopButton();
   }

   private void configureAsIdle() {
      stopLoadingBall();
      configureForPlayButton();
	}

   private void configureForPlayButton() {
      togglePlayButton.setImageResource(R.drawable.button_play_mini);
      showingPlayButton = true;
   }

   private void configureForStopButton() {
      togglePlayButton.setImageResource(R.drawable.button_stop_mini);
      showingPlayButton = false;
   }

   private void startLoadingBall() {
      loadingStatusBall.setVisibility(View.VISIBLE);
      // Resetting makes the rotation start from the beginning instead of continuing a finished
      // run.
      loadingStatusAnimation.reset();
      loadingStatusBall.startAnimation(loadingStatusAnimation);
   }

   private void stopLoadingBall() {
      loadingStatusBall.clearAnimation();
      // INVISIBLE keeps the ball's space, so hiding it doesn't shift the layout.
      loadingStatusBall.setVisibility(View.INVISIBLE);
   }
}
