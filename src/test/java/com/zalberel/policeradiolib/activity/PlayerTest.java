/*
 * Checks the player screen together with the radio service behind it. openPlayer builds the screen
 * for a feed and drains the main looper so the start work posted during setup runs. The tests
 * cover what the screen shows while live, stopping and restarting through buffering, and the
 * volume slider tied to the music stream. They also cover a stream that fails to start and the
 * menu's favorite, share and home items. A ShadowMediaPlayer create listener collects each player
 * so the newest one can be made to fail.
 */
package com.zalberel.policeradiolib.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalberel.policeradiolib.R;
import com.zalberel.policeradiolib.RunningApp;
import com.zalberel.policeradiolib.host.Device;
import com.zalberel.policeradiolib.model.Feed;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class PlayerTest extends RunningApp {
    /**
     * Public and static so other tests can open a player for a feed; idling the looper lets the
     * queued playback start before the screen is returned.
     */
    public static PlayerActivity openPlayer(Feed feed) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra(PlayerActivity.EXTRA_FEED, feed);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return player;
    }

    private static String text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void playsAFeedThroughTheServiceToLiveAndStopsIt() {
        Feed feed = app.getFeedManager().getPopularFeeds().get(0);
        PlayerActivity player = openPlayer(feed);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        assertEquals("New York City Police", text(player, R.id.feedName));
        assertEquals("Public Safety", text(player, R.id.genre));
        assertEquals("850 listeners", text(player, R.id.listeners));
        assertEquals("32 kbps", text(player, R.id.soundQuality));
        // The clock shows two-digit hours, minutes and seconds followed by a single token such as
        // a day-period marker.
        assertTrue(text(player, R.id.clock).matches("\\d\\d:\\d\\d:\\d\\d \\S+"));
        assertEquals("live", text(player, R.id.streamStatus));
        // The service must be playing the same feed and must post one notification while it plays.
        assertTrue(service.isPlaying());
        assertEquals(feed, service.getCurrentFeed());
        assertEquals(1, shadowOf(notifications).size());

        // The toggle stops playback, which clears the status and removes the notification.
        player.findViewById(R.id.togglePlayButton).performClick();
        assertEquals("", text(player, R.id.streamStatus));
        assertFalse(service.isPlaying());
        assertEquals(0, shadowOf(notifications).size());

        // Pressing again restarts playback, showing buffering with the loading ball until
        // PREPARATION_MILLIS pass on the main looper.
        player.findViewById(R.id.togglePlayButton).performClick();
        assertEquals("buffering", text(player, R.id.streamStatus));
        assertEquals(View.VISIBLE, player.findViewById(R.id.loadingBall).getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Device.PREPARATION_MILLIS));
        assertEquals("live", text(player, R.id.streamStatus));
        assertEquals(View.INVISIBLE, player.findViewById(R.id.loadingBall).getVisibility());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = player.findViewById(R.id.volumeSlider);
        // The slider spans the music stream's volume range, and moving it writes straight through
        // to the stream.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), volume.getProgress());
        volume.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void showsFeedUnavailableWhenTheStreamFailsToStart() {
        // Index 7 is the Cook County feed, which has 1 listener.
        Feed feed = app.getFeedManager().getPopularFeeds().get(7);
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));

        PlayerActivity player = openPlayer(feed);
        // Stop and then start, so the newest recorded player is the one buffering.
        player.findViewById(R.id.togglePlayButton).performClick();
        player.findViewById(R.id.togglePlayButton).performClick();
        assertEquals("buffering", text(player, R.id.streamStatus));
        // Failing that newest player makes playback fail before it has started.
        players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

        // A count of one reads as "1 listener" here, while list rows keep the plural.
        assertEquals("1 listener", text(player, R.id.listeners));
        assertEquals(app.getString(R.string.feed_unavailable_title), alertTitle());
        assertEquals("", text(player, R.id.streamStatus));
    }

    @Test
    public void menuAddsTheFeedToFavoritesSharesItAndGoesHome() {
        Feed feed = app.getFeedManager().getPopularFeeds().get(1);
        PlayerActivity player = openPlayer(feed);

        shadowOf(player).clickMenuItem(R.id.addFavorite);
        List<Feed> favorites = app.getFeedManager().getFavoriteFeeds();
        assertEquals(List.of(feed), favorites);

        shadowOf(player).clickMenuItem(R.id.shareStation);
        Intent chooser = shadowOf(player).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text must carry the feed's stream URL.
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("http://relay.radioreference.com/ca_lapd"));

        shadowOf(player).clickMenuItem(R.id.goHome);
        assertEquals(HomeActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }
}
