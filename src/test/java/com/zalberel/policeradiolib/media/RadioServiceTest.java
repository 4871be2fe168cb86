/*
 * Checks the radio service's recovery and restore behaviour. setUp records every media player
 * created and registers a listener that logs each callback as a word. It then plays the first
 * popular feed and advances past preparation, so every test starts with playback live and "start"
 * logged. The tests cover one retry after an error once playback had started, stopping for a
 * ringing call and resuming when it ends, and a newly created service restoring the last feed.
 */
package com.zalberel.policeradiolib.media;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;

import com.zalberel.policeradiolib.RunningApp;
import com.zalberel.policeradiolib.host.Device;
import com.zalberel.policeradiolib.model.Feed;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class RadioServiceTest extends RunningApp {
    /**
     * Shadows in creation order: index 0 is the first player and index 1 the one made for the
     * retry.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    private final List<String> events = new ArrayList<String>();
    private final RadioServiceListener listener = new RadioServiceListener() {
        public void onPlaybackStart() {
            events.add("start");
        }

        public void onPlaybackError() {
            events.add("error");
        }

        public void onPlaybackComplete() {
            events.add("complete");
        }

        public void onPlaybackTimeExpired() {
            events.add("expired");
        }
    };
    private Feed feed;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        service.addRadioServiceListener(listener);
        feed = app.getFeedManager().getPopularFeeds().get(0);
        service.playFeed(feed);
        // Advancing the main looper by PREPARATION_MILLIS completes preparation, which starts
        // playback.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Device.PREPARATION_MILLIS));
        assertTrue(service.isPlaying());
    }

    @Test
    public void retriesAnErrorAfterPlaybackStartedAndReportsOneBefore() {
        // An error after playback started is retried: the service buffers again, and no error
        // reaches the listener.
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertTrue(service.isBuffering());
        assertEquals(List.of("start"), events);

        // When the retry fails too, playback stops and the error is reported once.
        players.get(1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(service.isBuffering() || service.isPlaying());
        assertEquals(List.of("start", "error"), events);
    }

    @Test
    public void stopsForAPhoneCallAndResumesAfterIt() {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call stops playback; idling delivers the call-state change.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(getMainLooper()).idle();
        assertFalse(service.isBuffering() || service.isPlaying());

        // Returning to idle restarts the feed, which is playing again once preparation time has
        // passed.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Device.PREPARATION_MILLIS));
        assertTrue(service.isPlaying());
    }

    @Test
    public void restoresTheLastPlayedFeedWhenCreatedAgain() {
        // A newly created service must come back with the last played feed, equal to it and with
        // the same name and URL.
        RadioService restarted = Robolectric.buildService(RadioService.class).create().get();

        assertEquals(feed, restarted.getCurrentFeed());
        assertEquals(feed.getName(), restarted.getCurrentFeed().getName());
        assertEquals(feed.getUrl(), restarted.getCurrentFeed().getUrl());
    }
}
