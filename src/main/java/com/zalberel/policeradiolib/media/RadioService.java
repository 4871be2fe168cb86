/*
 * Plays one radio feed at a time inside a bound Android service that owns a single RadioStreamer
 * and forwards its events to weakly held RadioServiceListener objects. Callers bind, then call
 * playFeed or playCurrentFeed. The streamer reports back through onStreamerPlay, onStreamerError
 * and onStreamerCompletion, which update playbackStarted, notify listeners and show or cancel the
 * ongoing notification. The chosen feed is kept in currentFeed and saved to shared preferences so
 * that onCreate can restore it. A phone state listener pauses playback during calls, and a handler
 * timer and a background broadcast receiver stop playback when the license manager restricts it.
 */
package com.zalberel.policeradiolib.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.accessor.LicenseManager;
import com.zalberel.policeradiolib.activity.HomeActivity;
import com.zalberel.policeradiolib.activity.PlayerActivity;
import com.zalberel.policeradiolib.model.Feed;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Implements a background service to control stream playback. Integrates with {@link PhoneStateListener} to gracefully stop/save/resume
 * playback when phone calls occur.
 * <p />
 * A status bar notification is shown while the stream is playing.
 * <p />
 * Unbinding will only terminate the service if not playing.
 */
public class RadioService extends Service implements RadioStreamer.Delegate {

    private static final String TAG = "RadioService";
    /**
     * Used by both notify and cancel, so cancelNotification removes exactly the notification that
     * showNotification posted.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Preference keys for the "last_played_feed" file; storeLastPlayedFeed and loadLastPlayedFeed
     * must use the same keys for a feed to round-trip.
     */
    private static final String KEY_FEED_ID = "id";
    private static final String KEY_FEED_STATUS = "status";
    private static final String KEY_FEED_LISTENERS = "listeners";
    private static final String KEY_FEED_NAME = "name";
    private static final String KEY_FEED_GENRE = "genre";
    private static final String KEY_FEED_BITRATE = "bitrate";
    private static final String KEY_FEED_MOUNT = "mount";
    private static final String KEY_FEED_URL = "url";

    private Handler handler;

    private LicenseManager licenseManager;

    /**
     * Used as a weak set, since the values are always null: a listener that is garbage collected
     * drops out without being removed. The map is wrapped as synchronized, so each loop over
     * keySet holds the map's lock.
     */
    private Map<RadioServiceListener, Void> listenerMap;
    private NotificationManager notificationManager;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;

    private RadioStreamer radioStreamer;
    private Feed currentFeed;

    /**
     * True from onStreamerPlay until the next stop; onStreamerError reads it to choose between a
     * silent retry and reporting an error.
     */
    private boolean playbackStarted;
    /**
     * Set by stopPlaybackRunnable and not reset anywhere in this class, so after the first expiry
     * every later session uses the subsequent timeout instead of the initial one.
     */
    private boolean timeLimitExpired;
    /**
     * Read by the error and completion callbacks, which only stop the service when no client is
     * bound.
     */
    private boolean bound;

    public class RadioBinder extends Binder {
        public RadioService getService() {
            return RadioService.this;
        }
    }

    public RadioService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {

        bound = true;

        return new RadioBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {

        bound = false;

        // Unbinding ends the service only when nothing is playing, so a stream keeps going after
        // the last activity unbinds.
        stopSelfIfIdle();

        return false;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        PoliceRadioApplication application = (PoliceRadioApplication) getApplication();
        licenseManager = application.getLicenseManager();

        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(enteredBackgroundReceiver, new IntentFilter("com.zalberel.policeradiolib.ENTERED_BACKGROUND"));

        handler = new Handler();

        // use the file caching streamer from Gingerbread up to (but not including) Ice Cream Sandwich
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            FileCachingRadioStreamer fileCachingRadioStreamer = new FileCachingRadioStreamer(this);
            fileCachingRadioStreamer.removeAllCacheFiles();
            radioStreamer = fileCachingRadioStreamer;
        } else {
            radioStreamer = new DefaultRadioStreamer();
        }

        // Routes the streamer's play, error and completion events to this service's callbacks.
        radioStreamer.setDelegate(this);

        listenerMap = Collections.synchronizedMap(new WeakHashMap<RadioServiceListener, Void>());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {

            // Set only if something was playing or buffering when the call began, so the idle
            // state that follows a call which interrupted nothing does not start playback. If the
            // phone rings and is then answered, the second event finds playback already stopped
            // and the flag stays true.
            private boolean resumeAfterCall;

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (isPlaying() || isBuffering()) {
                            stopAndRelease();
                            resumeAfterCall = true;
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (resumeAfterCall) {
                            resumeAfterCall = false;
                            playCurrentFeed();
                        }
                        break;
                    default:
                        // do nothing
                        break;
                }
            }
        };
        // Must be matched by LISTEN_NONE in onDestroy.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Restores the feed without playing it; playCurrentFeed can then resume it, and
        // playFeedIfNoCurrentFeedSet does nothing because a feed is already set.
        currentFeed = loadLastPlayedFeed();

        Log.i(TAG, "Service created");
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        unregisterReceiver(enteredBackgroundReceiver);

        stopAndRelease();

        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        Log.i(TAG, "Service destroyed");
    }

    public boolean isPlaying() {
        return radioStreamer.isPlaying();
    }

    public boolean isBuffering() {
        return radioStreamer.isBuffering();
    }

    public synchronized Feed getCurrentFeed() {
        return currentFeed;
    }

    /**
     * If the feed equals the current one, it is started only when idle, so asking for the playing
     * feed again does not restart it. A different feed becomes current, is saved, and always
     * starts.
     */
    public synchronized void playFeed(Feed feed) {

        boolean play;

        if (currentFeed != null && currentFeed.equals(feed)) {
            play = !isPlaying() && !isBuffering();
        } else {
            currentFeed = feed;
            storeLastPlayedFeed(feed);
            play = true;
        }

        if (play) {
            playCurrentFeed();
        }
    }

    public synchronized void playCurrentFeed() {

        if (currentFeed == null) {
            Log.w(TAG, "Unable to play because current feed is not set");
            return;
        }

        // Stops any existing stream first so that only one plays at a time.
        if (isPlaying() || isBuffering()) {
            stopAndRelease();
        }

        // Drops a pending time-limit stop from the previous session; onStreamerPlay posts a fresh
        // one once the new stream actually starts.
        handler.removeCallbacks(stopPlaybackRunnable);
        playbackStarted = false;

        // fall back to 128 if the feed's bitrate can't be parsed
        int bitrate = 128;
        try {
            // For example, "64" gives 64, while an empty or unparseable bitrate throws and leaves
            // 128.
            bitrate = Integer.parseInt(currentFeed.getBitrate());
        } catch (Exception e) {
            // do nothing
        }

        try {
            radioStreamer.playURL(currentFeed.getUrl(), bitrate);
        } catch (Exception e) {

            Log.e(TAG, "Failed to set up radio streamer", e);

            // A failure to start the streamer is reported to listeners at once and is not retried.
            synchronized (listenerMap) {

                for (RadioServiceListener listener : listenerMap.keySet()) {
                    listener.onPlaybackError();
                }

            }
        }

    }

    public synchronized void playFeedIfNoCurrentFeedSet(Feed feed) {

        if (currentFeed == null) {
            playFeed(feed);
        }
    }

    public synchronized void stopCurrentFeed() {
        stopAndRelease();
    }

    public void addRadioServiceListener(RadioServiceListener listener) {
        listenerMap.put(listener, null);
    }

    public void removeRadioServiceListener(RadioServiceListener listener) {
        listenerMap.remove(listener);
    }

    @Override
    public synchronized void onStreamerPlay() {

        playbackStarted = true;

        synchronized (listenerMap) {

            for (RadioServiceListener listener : listenerMap.keySet()) {
                listener.onPlaybackStart();
            }

        }

        showNotification();

        // The timer starts only when audio begins. The first session waits
        // getInitialTimeoutMillis; after an expiry, each later session waits
        // getSubsequentTimeoutMillis.
        if (licenseManager.isPlaybackTimeLimited()) {

            long timeoutMillis;
            if (timeLimitExpired) {

                timeoutMillis = licenseManager.getSubsequentTimeoutMillis();

            } else {

                timeoutMillis = licenseManager.getInitialTimeoutMillis();

            }

            handler.postDelayed(stopPlaybackRunnable, timeoutMillis);
        }
    }

    @Override
    public synchronized void onStreamerError() {

        // errors after playback has started are retried automatically instead of being reported
        boolean retry = playbackStarted;
        // The flag is cleared before stopping, so a failure during the retry below, before
        // onStreamerPlay runs again, is reported rather than retried again.
        playbackStarted = false;

        // For example, an error before any audio is reported to listeners and may stop an unbound
        // service, while an error mid-stream stops and restarts playCurrentFeed silently.
        if (!retry) {

            synchronized (listenerMap) {

                for (RadioServiceListener listener : listenerMap.keySet()) {
                    listener.onPlaybackError();
                }

            }

        }

        stopAndRelease();

        if (retry) {

            Log.d(TAG, "Handled media player error, automatically retrying playback");
            playCurrentFeed();

        } else if (!bound) {
            stopSelfIfIdle();
        }

    }

    @Override
    public synchronized void onStreamerCompletion() {

        // An ended stream is not retried; listeners are told, then the streamer is released.
        playbackStarted = false;

        synchronized (listenerMap) {

            for (RadioServiceListener listener : listenerMap.keySet()) {
                listener.onPlaybackComplete();
            }

        }

        stopAndRelease();

        if (!bound) {
            stopSelfIfIdle();
        }
    }

    /**
     * The shared stop path: release the streamer, clear the started flag and remove the
     * notification.
     */
    private synchronized void stopAndRelease() {
        radioStreamer.stopAndRelease();
        playbackStarted = false;

        cancelNotification();
    }

    private synchronized void showNotification() {

        int icon = R.drawable.icon;
        CharSequence tickerText = currentFeed.getName();
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
        // Ongoing and not clearable, so the notification stays until cancelNotification runs.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        Context context = getApplicationContext();
        CharSequence contentTitle = getString(R.string.app_name);
        CharSequence contentText = tickerText;

        Intent notificationIntent = null;

        if (currentFeed != null) {
            notificationIntent = new Intent(this, PlayerActivity.class);
            notificationIntent.putExtra(PlayerActivity.EXTRA_FEED, currentFeed);
        } else {
            notificationIntent = new Intent(this, HomeActivity.class);
        }

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the extra always carries the
        // feed that is current now.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private synchronized void cancelNotification() {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Returns null when no feed id has been stored; any other missing field comes back as an empty
     * string.
     */
    private synchronized Feed loadLastPlayedFeed() {

        SharedPreferences prefs = getSharedPreferences("last_played_feed", MODE_PRIVATE);

        Feed feed = null;

        String storedFeedId = prefs.getString(KEY_FEED_ID, null);
        if (storedFeedId != null) {

            feed = new Feed();
            feed.setRadioReferenceId(prefs.getString(KEY_FEED_ID, ""));
            feed.setRadioReferenceStatus(prefs.getString(KEY_FEED_STATUS, ""));
            feed.setListeners(prefs.getString(KEY_FEED_LISTENERS, ""));
            feed.setName(prefs.getString(KEY_FEED_NAME, ""));
            feed.setGenre(prefs.getString(KEY_FEED_GENRE, ""));
            feed.setBitrate(prefs.getString(KEY_FEED_BITRATE, ""));
            feed.setMountPoint(prefs.getString(KEY_FEED_MOUNT, ""));
            feed.setUrl(prefs.getString(KEY_FEED_URL, ""));
        }

        return feed;
    }

    private synchronized void storeLastPlayedFeed(Feed feed) {

        SharedPreferences prefs = getSharedPreferences("last_played_feed", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(KEY_FEED_ID, feed.getRadioReferenceId());
        editor.putString(KEY_FEED_STATUS, feed.getRadioReferenceStatus());
        editor.putString(KEY_FEED_LISTENERS, feed.getListeners());
        editor.putString(KEY_FEED_NAME, feed.getName());
        editor.putString(KEY_FEED_GENRE, feed.getGenre());
        editor.putString(KEY_FEED_BITRATE, feed.getBitrate());
        editor.putString(KEY_FEED_MOUNT, feed.getMountPoint());
        editor.putString(KEY_FEED_URL, feed.getUrl());

        // commit writes synchronously before returning.
        editor.commit();
    }

    /**
     * Stops the service only when the streamer does not report playing.
     */
    private synchronized void stopSelfIfIdle() {
        if (!isPlaying()) {
            stopSelf();
        }
    }

    /**
     * Rechecks the license when it fires, so a limit lifted in the meantime leaves playback
     * running. Otherwise it stops the feed, marks the limit as expired and tells each listener.
     */
    private Runnable stopPlaybackRunnable = new Runnable() {

        @Override
        public void run() {

            if (licenseManager.isPlaybackTimeLimited()) {

                stopCurrentFeed();
                timeLimitExpired = true;

                synchronized (listenerMap) {

                    for (RadioServiceListener listener : listenerMap.keySet()) {
                        listener.onPlaybackTimeExpired();
                    }

                }
            }
        }
    };

    /**
     * Stops the current feed when the app broadcasts that it entered the background, but only if
     * the license restricts background playback.
     */
    private BroadcastReceiver enteredBackgroundReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (licenseManager.isBackgroundPlaybackRestricted()) {
                stopCurrentFeed();
            }
        }
    };
}
