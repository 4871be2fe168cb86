/*
 * Plays a stream by letting a StreamDownloader save it into a series of buffer files, then playing
 * each file in a fresh MediaPlayer. playURL starts a downloader sized for about ten seconds of
 * audio. streamFileReady swaps in a player for each delivered file. When that player finishes,
 * onCompletion asks the downloader for the next file and marks buffering again. The delegate hears
 * of playback start once per playURL, and of errors and completion from either the downloader or
 * the player.
 */
package com.zalberel.policeradiolib.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.zalberel.policeradiolib.util.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class FileCachingRadioStreamer implements RadioStreamer,
		StreamDownloader.Listener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String TAG = "FileCachingRadioStreamer";

	private static final int MINIMUM_BUFFER_SECONDS = 10;

	private MediaPlayer mediaPlayer;
	private Context context;
	private StreamDownloader streamDownloader;
	private boolean buffering;
	/**
	 * True from playURL until the first onPrepared, so onStreamerPlay fires once even though each
	 * later file is prepared too.
	 */
	private boolean notifyPlaybackStarted;
	private Delegate delegate;

	public FileCachingRadioStreamer(Context context) {
		this.context = context;
	}

	@Override
	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Deletes leftover buffer files in the app files directory, matched by the downloader's prefix
	 * and suffix.
	 */
	public void removeAllCacheFiles() {
		File dataDir = context.getFilesDir();
		File[] cacheFiles = dataDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(StreamDownloader.BUFFER_FILE_PREFIX)
						&& filename.endsWith(StreamDownloader.BUFFER_FILE_SUFFIX);
			}
		});

		for (File file : cacheFiles) {
			file.delete();
		}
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
	public synchronized void playURL(String url, int bitrateKbps)
			throws IOException {
		stopAndRelease();

		buffering = true;
		notifyPlaybackStarted = true;

		// 125 bytes per kilobit (1000 / 8); at 32 kbps this gives 32 * 10 * 125 = 40000 bytes, ten
		// seconds of audio.
		long minimumBufferSize = bitrateKbps * MINIMUM_BUFFER_SECONDS * 125;

		streamDownloader = new StreamDownloader(context, url, minimumBufferSize);
		streamDownloader.setListener(this);
		// Marks that a file is wanted, as onCompletion does again for each later file.
		streamDownloader.setWaitingForFile(true);
		streamDownloader.start();
	}

	@Override
	public synchronized void stopAndRelease() {
		if (streamDownloader != null) {
			// Cleared before cancel so the cancelled downloader no longer holds this instance as
			// its listener.
			streamDownloader.setListener(null);
			streamDownloader.cancel();
			streamDownloader = null;
		}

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
	public synchronized void streamFileReady(File streamFile) {
		FileInputStream streamInput = null;

		try {
			streamInput = new FileInputStream(streamFile);

			if (mediaPlayer != null) {
				// Each delivered file gets a new player; the one that just finished is stopped and
				// released.
				stopAndRelease(mediaPlayer);
			}

			mediaPlayer = createMediaPlayer();
			// MediaPlayer lets the caller close a descriptor once setDataSource returns, so the
			// finally block can close the stream and delete the file while preparation goes on.
			mediaPlayer.setDataSource(streamInput.getFD());
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.prepareAsync();
		} catch (Exception ex) {
			Log.w(TAG, "Error creating media player for new stream file", ex);
			delegate.onStreamerError();
		} finally {
			StreamUtil.close(streamInput);
			// Runs even when setup failed, so a failed file is discarded, not kept in the files
			// directory.
			streamFile.delete();
		}
	}

	@Override
	public synchronized void streamError() {
		delegate.onStreamerError();
	}

	@Override
	public synchronized void streamCompleted() {
		// Only the downloader reports the end of the whole stream; a player finishing one file is
		// handled in onCompletion.
		delegate.onStreamerCompletion();
	}

	@Override
	public synchronized void onPrepared(MediaPlayer mp) {
		if (mediaPlayer != null && mp == mediaPlayer) {
			buffering = false;
			mediaPlayer.start();

			if (notifyPlaybackStarted) {
				delegate.onStreamerPlay();
				notifyPlaybackStarted = false;
			}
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

		return handled;
	}

	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		if (mediaPlayer != null && mp == mediaPlayer) {
			// The end of one buffer file is not the end of the stream, so the downloader is asked
			// for the next file and buffering holds until that file's player is prepared.
			streamDownloader.setWaitingForFile(true);
			buffering = true;
		}
	}
}
