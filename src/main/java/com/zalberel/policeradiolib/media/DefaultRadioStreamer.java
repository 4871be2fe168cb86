/*
 * Plays a stream URL straight through one MediaPlayer and reports play, error and completion to a
 * Delegate. playURL drops any previous player, prepares the new one asynchronously and marks
 * buffering, and onPrepared then starts playback. Each callback acts only on the player currently
 * held, so late events from a replaced player are ignored. Old players are stopped at once, and
 * their listeners are cleared and the player released on a background thread.
 */
package com.zalberel.policeradiolib.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class DefaultRadioStreamer implements RadioStreamer,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {
	private static final String TAG = "DefaultRadioStreamer";

	private MediaPlayer mediaPlayer;
	private boolean buffering;
	private Delegate delegate;

	@Override
	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public synchronized boolean isPlaying() {
		return (mediaPlayer != null && mediaPlayer.isPlaying());
	}

	@Override
	public synchronized boolean isBuffering() {
		return buffering;
	}

	@Override
	public void playURL(String url, int bitrateKbps) throws IOException {
		// The previous player is handed off for release before the field is replaced, so only one
		// player is held at a time.
		if (mediaPlayer != null) {
			stopAndRelease();
		}

		mediaPlayer = createMediaPlayer();
		mediaPlayer.setDataSource(url);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.prepareAsync();
		// buffering stays true until onPrepared, onError or onCompletion clears it for this
		// player.
		buffering = true;
	}

	@Override
	public synchronized void stopAndRelease() {
		stopAndRelease(mediaPlayer);
		mediaPlayer = null;
		buffering = false;
	}

	private void stopAndRelease(final MediaPlayer mp) {
		if (mp != null) {
			if (mp.isPlaying()) {
				try {
					mp.stop();
				} catch (Exception ex) {
					Log.w(TAG, "Failed to stop media player", ex);
				}
			}
			// Do the release in a separate thread so that errors
			// don't affect us otherwise...
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						releaseMediaPlayer(mp);
					} catch (Exception ex) {
						Log.w(TAG, "Failed to release media player", ex);
					}
				}
			}).start();
		}
	}

	private MediaPlayer createMediaPlayer() {
		MediaPlayer mp = new MediaPlayer();
		mp.setOnPreparedListener(this);
		mp.setOnErrorListener(this);
		mp.setOnCompletionListener(this);
		return mp;
	}

	private void releaseMediaPlayer(final MediaPlayer mp) {
		// We need to remove the media player as a listener since
		// this is being called on a new thread. Otherwise we can
		// get errors as they change state after the instance
		// has been assigned to something else.
		mp.setOnPreparedListener(null);
		mp.setOnErrorListener(null);
		mp.setOnCompletionListener(null);
		mp.release();
	}

	@Override
	public synchronized void onPrepared(MediaPlayer mp) {
		if (mediaPlayer != null && mp == mediaPlayer) {
			buffering = false;
			mediaPlayer.start();
			// delegate is called without a null check, so setDelegate must come before playback.
			delegate.onStreamerPlay();
		}
	}

	@Override
	public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
		boolean handled = false;

		if (mediaPlayer != null && mp == mediaPlayer) {
			Log.w(TAG, "Media player error: type " + what + ", extra code "
					+ extra);

			buffering = false;
			handled = true;
			delegate.onStreamerError();
		}

		// Returning false for a stale player lets MediaPlayer go on to onCompletion, which ignores
		// that player too.
		return handled;
	}

	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		if (mediaPlayer != null && mp == mediaPlayer) {
			buffering = false;
			delegate.onStreamerCompletion();
		}
	}
}
