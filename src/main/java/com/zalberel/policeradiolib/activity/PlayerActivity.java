package com.zalberel.policeradiolib.activity;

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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.accessor.FeedManager;
import com.zalberel.policeradiolib.accessor.LicenseManager;
import com.zalberel.policeradiolib.helper.EmailHelper;
import com.zalberel.policeradiolib.helper.FlurryUtil;
import com.zalberel.policeradiolib.media.RadioService;
import com.zalberel.policeradiolib.media.RadioServiceListener;
import com.zalberel.policeradiolib.model.Feed;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Application player screen used to play radio streams.
 */
public class PlayerActivity extends Activity implements RadioServiceListener {

    /**
     * Simple tag used to identify the logs from this class.
     */
    private static final String TAG = "PlayerActivity";

    /**
     * The name of the intent extra that contains the serialized {@link Feed} we want to play.  This
     * should be included in every {@link Intent} used to show this {@link Activity}.
     */
    public static final String EXTRA_FEED = "Feed";

    // dialog id tokens
    private static final int DIALOG_FEED_UNAVAILABLE = 0;
    /**
     * Dialog ids must stay distinct, because showDialog creates and caches one dialog per id.
     */
    private static final int DIALOG_UNLOCKED = 5001;

    /**
     * Maximum number of characters to display for a feed name before having to scale down the
     * label to fit it onto the screen.
     */
    private static final int FEED_NAME_VISIBLE_CHAR_COUNT = 45;

    // service connection used to bind to the radio service
    private ServiceConnection serviceConnection;

    // reference to the radio service we'll be controlling
    private RadioService radioService;

    // system volume adjuster
    private AudioManager audioManager;

    // button that toggles the media playback
    private ImageButton togglePlayButton;

    // slider that adjusts the system volume
    private SeekBar volumeSlider;

    // flags indicating we're showing a play button instead of a stop button
    private boolean showingPlayButton;

    // broadcast receiver that listens for unlock success
    private BroadcastReceiver licenseChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This receiver is only registered between onResume and onPause, so the unlock
            // confirmation only appears while this screen is in the foreground.
            showUnlockDialogIfRequired();
        }
    };

    // handler, animation, labels, and references used to identify the current streaming status
    private Handler handler;
    private Animation loadingStatusAnimation;
    private View loadingStatusBall;
    private TextView streamStatusView;

    // the current radio feed we're streaming
    private Feed currentFeed;

    // label used to display the current time
    private TextView clockView;

    // reference to the task used to update the current time
    private Runnable updateClockTask;

    // flag indicating this activity is showing or not
    private boolean showingActivity;

    // flag indicating prompt should appear when this activity resumes
    private boolean promptUpgrade;

    // flag indicating this activity is the active one
    private boolean activityActive;

    // references to the current licensed mode
    private LicenseManager licenseManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // we don't want a title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set screen content
        setContentView(R.layout.player);

        // get the license manager
        PoliceRadioApplication application = (PoliceRadioApplication) getApplication();
        // onStart, onResume and the license receiver all call licenseManager, so it must be
        // assigned here before any of them can run.
        licenseManager = application.getLicenseManager();

        // get the specific feed to play
        prepareCurrentFeed();

        // get reference to the text view under the play button that shows our current status
        streamStatusView = (TextView) findViewById(R.id.streamStatus);

        // this screen doesn't have a notion of "music volume", let's always adjust that stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // capture the screen volume slider and listen for changes in the slider's position
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        volumeSlider = (SeekBar) findViewById(R.id.volumeSlider);
        volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The progress maps straight to a volume index, because refreshVolumeSlider sets the
            // slider max to the stream's max. This also fires when refreshVolumeSlider sets the
            // progress, which writes back the volume just read. Flag 0 means no system volume
            // panel or sound.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });

        // capture the toggle play button
        togglePlayButton = (ImageButton) findViewById(R.id.togglePlayButton);

        // the button we revert to when nothing is playing
        loadingStatusBall = findViewById(R.id.loadingBall);
        // togglePlayButtonClicked reads this flag to choose between play and stop, so it must
        // match the icon the layout starts with.
        showingPlayButton = true;

        // prepare the animation we'll show when the stream is buffering
        loadingStatusAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_ball_rotation);

        // until the service connects, we can't invoke the play button
        togglePlayButton.setEnabled(false);

        // create our repeating task that updates a small label that shows the current time
        handler = new Handler();
        clockView = (TextView) findViewById(R.id.clock);
        // Some layouts have no clock. Then updateClockTask stays null, and onResume and onPause
        // skip the clock loop.
        if (clockView != null) {
            updateClockTask = new Runnable() {
                public void run() {
                    refreshClock();
                    // The task reposts itself every 250 ms, so the seconds label lags the real
                    // time by at most a quarter second. The loop only ends when onPause removes
                    // the callback.
                    handler.postDelayed(this, 250);
                }
            };
        }

        // attempt to bind/start the service in the background
        bindToRadioService();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // prepareCurrentFeed reads getIntent(), so without this the previous feed's extra would be
        // read again. This only refreshes the labels; playback of the new feed is not started
        // here.
        setIntent(intent);

        // get the specific feed to play
        prepareCurrentFeed();
    }

    @Override
    protected void onDestroy() {
        // This unbinds only. The service was also started with startService, so it keeps running
        // after this screen is gone.
        super.onDestroy();

        // unbind from our radio service
        unbindFromRadioService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        showingActivity = true;

        // notify flurry we've started a new session
        FlurryUtil.startSession(this);

        licenseManager.onStartActivity(this);

        // if we're connected to the service, update our player display
        if (radioService != null) {
            // radioService stays null until onServiceConnected runs. On first launch, that
            // callback does this setup instead.
            preparePlayerStatus();
        }

        // sync our local volume control with the media stream volume
        refreshVolumeSlider();

        FlurryUtil.logScreen("Player");
    }

    @Override
    public void onStop() {
        super.onStop();
        showingActivity = false;

        // notify flurry we've ended the current session
        FlurryUtil.endSession(this);

        licenseManager.onStopActivity(this);

        // if we're connected to the service, stop listening for player status
        if (radioService != null) {
            // The listener is added again by preparePlayerStatus on the next onStart, so playback
            // callbacks only arrive while the screen is visible.
            radioService.removeRadioServiceListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityActive = true;

        if (updateClockTask != null) {
            // This starts the clock loop at once. It is paired with removeCallbacks in onPause, so
            // only one loop is ever queued.
            handler.post(updateClockTask);
        }

        // This is set when the trial time expired while this screen was not in the foreground.
        if (promptUpgrade) {
            showUpgradeDialog();
        }

        // A confirmation may have become pending while paused, when the receiver was unregistered,
        // so it is checked here before listening again.
        showUnlockDialogIfRequired();

        // register a broadcast receiver to listen for changes in license status and use it to
        // prompt whenever something occurs
        registerReceiver(licenseChangedReceiver,
                new IntentFilter("com.zalberel.policeradiolib.APP_STATUS_CHANGED"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityActive = false;

        if (updateClockTask != null) {
            handler.removeCallbacks(updateClockTask);
        }

        // unregister our broadcast receiver
        unregisterReceiver(licenseChangedReceiver);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_FEED_UNAVAILABLE:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.feed_unavailable_title)
                        .setMessage(R.string.feed_unavailable_message)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                break;

            case DIALOG_UNLOCKED:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.app_unlocked_title)
                        .setMessage(R.string.app_unlocked_message)
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                break;

            default:
                // Only the two ids above can be passed to showDialog.
                dialog = null;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.player_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        if (item.getItemId() == R.id.addFavorite) {
            // add the current feed as a favorite and flag it
            PoliceRadioApplication application = (PoliceRadioApplication) getApplication();
            FeedManager feedManager = application.getFeedManager();
            feedManager.addFavoriteFeed(currentFeed);
            FlurryUtil.logAction("Added favorite feed");
            handled = true;
        }
        else if (item.getItemId() == R.id.shareStation) {
            // email the current feed
            shareStationByEmail();
            FlurryUtil.logAction("Shared feed by email");
            handled = true;
        }
        else if (item.getItemId() == R.id.goHome) {
            // send the user to the home screen
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            handled = true;
        }
        else {
            // Unknown items fall through to the default handling.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Send an HTML email containing a link to share the current station.
     */
    private void shareStationByEmail() {
        String subject = getString(R.string.share_station_subject);
        // The feed URL is substituted into the share message format string.
        String content = getString(R.string.share_station_message, currentFeed.getUrl());

        EmailHelper helper = new EmailHelper(this);
        helper.sendHtml(null, subject, content, "Share Station");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume refresh below is posted rather than called directly, so it runs after this
        // key event has been fully handled and reads the adjusted volume.
        boolean result = super.onKeyDown(keyCode, event);

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // pressing volume up/down has just affected the media stream volume, sync it with our
            // on-screen controls
            Handler handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                    refreshVolumeSlider();
                }
            });
        }

        return result;
    }

    /**
     * Perform the binding to the radio service so we can command it to play the feed.
     */
    private void bindToRadioService() {
        Intent intent = new Intent(this, RadioService.class);
        serviceConnection = new ServiceConnection() {
            // The binder is cast to RadioService.RadioBinder, so the service must be bound
            // in-process.
            public void onServiceConnected(ComponentName className, IBinder service) {
                // once we've connected to the service, send the command to play
                radioService = ((RadioService.RadioBinder) service).getService();

                // we're now able to stream
                togglePlayButton.setEnabled(true);

                // if we're already active, we'll need to stream immediately
                if (showingActivity) {
                    // The feed only starts automatically if the connection arrives while visible.
                    // If it arrives after onStop, the next onStart only shows the status and does
                    // not play.
                    radioService.playFeed(currentFeed);
                    preparePlayerStatus();
                }
            }

            public void onServiceDisconnected(ComponentName className) {
                // disconnected, drop our reference to the service
                radioService = null;
            }
        };

        // explicitly start the service, this will spawn a new instance of the service if
        // required
        Context applicationContext = getApplicationContext();
        // bindService is called with flags 0, which does not create the service, so the service
        // must be started first or no connection ever arrives. Both calls use the application
        // context so the binding is not tied to this activity's context.
        applicationContext.startService(intent);

        // bind to the service so we can manage it from the UI thread
        if (!applicationContext.bindService(intent, serviceConnection, 0)) {
            // If binding fails, onServiceConnected never runs and the play button stays disabled.
            Log.w(TAG, "Failed to bind to radio service");
        }
    }

    /**
     * Unbind from the radio service so we won't receive status data any longer.
     */
    private void unbindFromRadioService() {
        // Unbinding must use the same context that bound, or the framework rejects it as not
        // registered.
        getApplicationContext().unbindService(serviceConnection);
    }

    /**
     * Show a message that confirms the application has been unlocked (if required).
     */
    private void showUnlockDialogIfRequired() {
        if (licenseManager.isUnlockConfirmationRequired()) {
            showDialog(DIALOG_UNLOCKED);
            // The flag is cleared after showing, so the confirmation appears once per unlock.
            licenseManager.clearUnlockConfirmationRequired();
        }
    }

    /**
     * Extract the radio feed specified in the intent used to show this activity.
     */
    private void prepareCurrentFeed() {
        // Every intent must carry EXTRA_FEED. Without it, currentFeed is null and the getName call
        // below throws.
        currentFeed = (Feed) getIntent().getSerializableExtra(EXTRA_FEED);

        // set the name
        TextView feedNameView = (TextView) findViewById(R.id.feedName);
        String feedName = currentFeed.getName();
        int feedNameLength = feedName.length();
        if (feedNameLength > FEED_NAME_VISIBLE_CHAR_COUNT) {
            // For example, a 60-character name gives 45 / 60 = 0.75 horizontal scale.
            float scaleXPercentage = (float) FEED_NAME_VISIBLE_CHAR_COUNT / (float) feedNameLength;
            feedNameView.setTextScaleX(scaleXPercentage);
        }
        else {
            // The scale is reset because onNewIntent reuses this view, and a shorter name would
            // otherwise keep the old shrink.
            feedNameView.setTextScaleX(1F);
        }
        feedNameView.setText(feedName);

        // set the genre
        TextView genreView = (TextView) findViewById(R.id.genre);
        genreView.setText(currentFeed.getGenre());

        // set the listener count
        TextView listenersView = (TextView) findViewById(R.id.listeners);
        String listenerCount = currentFeed.getListeners();
        // The count is a string, and only exactly "1" gets the singular wording.
        if ("1".equals(listenerCount)) {
            listenersView.setText(R.string.one_listener);
        }
        else {
            listenersView.setText(getString(R.string.multiple_listeners, listenerCount));
        }

        // set the sound quality
        TextView soundQualityView = (TextView) findViewById(R.id.soundQuality);
        soundQualityView.setText(getString(R.string.sound_quality_kbps, currentFeed.getBitrate()));
    }

    /**
     * Prepare the player display for a new feed that may or may not be actively playing.
     */
    private void preparePlayerStatus() {
        // register for player status
        radioService.addRadioServiceListener(this);

        // configure our display based on the state of the current stream
        if (radioService.isPlaying()) {
            // Playing is checked before buffering, so a stream reporting both shows as live.
            configureAsPlaying();
            return;
        }

        if (radioService.isBuffering()) {
            configureAsBuffering();
            return;
        }

        configureAsIdle();
    }

    /**
     * Handle a click on the play button.
     *
     * @param target button that was clicked
     */
    public void togglePlayButtonClicked(@SuppressWarnings("unused") View target) {
        // radioService is non-null here because the button stays disabled until the service
        // connects. The UI switches first, so buffering shows at once, and onPlaybackStart later
        // marks it live.
        if (showingPlayButton) {
            // indicate we're buffering the stream
            configureAsBuffering();

            // start the feed
            radioService.playFeed(currentFeed);
        }
        else {
            // we're no longer buffering
            configureAsIdle();

            // stop the current feed
            radioService.stopCurrentFeed();
        }
    }

    /**
     * Take the system's current audio settings and synchronize them with on-screen controls
     */
    private void refreshVolumeSlider() {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The max is set before the progress, so the progress is not clamped against the previous
        // max.
        volumeSlider.setMax(maxVolume);
        volumeSlider.setProgress(currentVolume);
    }

    /**
     * Set the clock text to the current time.
     */
    private void refreshClock() {
        // 12-hour time with seconds and AM/PM, for example "03:07:09 PM".
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss a");
        String currentTime = formatter.format(new Date());
        clockView.setText(currentTime);
    }

    public void onPlaybackStart() {
        configureAsPlaying();
    }

    public void onPlaybackError() {
        configureAsIdle();
        showDialog(DIALOG_FEED_UNAVAILABLE);
    }

    public void onPlaybackComplete() {
        configureAsIdle();
    }

    public void onPlaybackTimeExpired() {
        configureAsIdle();
        // If the screen is not active, the prompt is deferred to onResume through promptUpgrade.
        if (activityActive) {
            showUpgradeDialog();
        }
        else {
            promptUpgrade = true;
        }
    }

    /**
     * Display a dialog that prompts the user to upgrade to a full copy.
     */
    private void showUpgradeDialog() {
        boolean forceUpgrade = licenseManager.isStrictUpgradeDialog();
        Intent intent = new Intent(this, UpgradeDialogActivity.class);
        // With the strict dialog, the back button is disabled on the upgrade screen.
        intent.putExtra("EnableBackButton", !forceUpgrade);
        startActivity(intent);
        // The flag is cleared so onResume does not open the upgrade screen again.
        promptUpgrade = false;
    }

    /**
     * Configure the player as playing.
     */
    private void configureAsPlaying() {
        streamStatusView.setText(R.string.player_status_live);
        stopLoadingBall();
        configureForStopButton();
    }

    /**
     * Configure the player as buffering.
     */
    private void configureAsBuffering() {
        streamStatusView.setText(R.string.player_status_buffering);
        startLoadingBall();
        configureForStopButton();
    }

    /**
     * Configure the player as idle.
     */
    private void configureAsIdle() {
        streamStatusView.setText("");
        stopLoadingBall();
        configureForPlayButton();
    }

    /**
     * Configure the player to display the play button.
     */
    private void configureForPlayButton() {
        togglePlayButton.setImageResource(R.drawable.button_play);
        // showingPlayButton must always match the icon shown, since clicks branch on it.
        showingPlayButton = true;
    }

    /**
     * Configure the player to display the stop button.
     */
    private void configureForStopButton() {
        togglePlayButton.setImageResource(R.drawable.button_stop);
        showingPlayButton = false;
    }

    /**
     * Start the loading ball animation.
     */
    private void startLoadingBall() {
        loadingStatusBall.setVisibility(View.VISIBLE);
        // The animation is reset so the rotation restarts from the beginning on every buffering
        // phase.
        loadingStatusAnimation.reset();
        loadingStatusBall.startAnimation(loadingStatusAnimation);
    }

    /**
     * Stop and hide the loading ball animation.
     */
    private void stopLoadingBall() {
        loadingStatusBall.clearAnimation();
        // INVISIBLE rather than GONE keeps the ball's layout space, so the surrounding views do
        // not shift.
        loadingStatusBall.setVisibility(View.INVISIBLE);
    }
}
