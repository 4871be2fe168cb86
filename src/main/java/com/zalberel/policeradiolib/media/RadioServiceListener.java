package com.zalberel.policeradiolib.media;

/**
 * Callbacks run while the service holds its listener map lock. Listeners are held weakly, so
 * callers must keep a reference.
 */
public interface RadioServiceListener {

    /**
     * Called back when playback of a stream begins.
     */
    void onPlaybackStart();

    /**
     * Called back when an error occurs.
     */
    void onPlaybackError();

    /**
     * Called if the stream ends.
     */
    void onPlaybackComplete();

    /**
     * Called once the audio playback time has expired due to restrictions in a free license.
     */
    void onPlaybackTimeExpired();
}
