package com.zalberel.policeradiolib.media;

import java.io.IOException;

/**
 * Defines an object that can play a streaming media connection.
 */
public interface RadioStreamer {

    /**
     * Callbacks through which a streamer reports its state. RadioService retries after an error
     * that follows onStreamerPlay and reports an error that comes before it.
     */
    public static interface Delegate {
        public void onStreamerPlay();
        public void onStreamerError();
        public void onStreamerCompletion();
    }

    /**
     * RadioService sets itself as delegate once, right after creating the streamer.
     */
    void setDelegate(Delegate delegate);

    /**
     * Obtains the media stream from the specified URL and plays it.
     *
     * @param url the URL of the streaming media.
     * @param bitrate the bitrate of the stream.
     * @throws IOException if a network or decoding error occurs.
     */
    void playURL(String url, int bitrate) throws IOException;

    /**
     * Immediately stops playback and releases any associated resources.
     */
    void stopAndRelease();

    /**
     * Whether or not the stream is currently playing.
     */
    boolean isPlaying();

    /**
     * Whether or not the stream is currently buffering.
     */
    boolean isBuffering();
}
