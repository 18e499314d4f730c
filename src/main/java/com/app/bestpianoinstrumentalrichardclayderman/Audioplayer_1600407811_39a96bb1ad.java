/*
 * Gives Audioplayer a new callback object on each call: a download callback, a track-info callback
 * and a fallback runnable, each bound to this screen and the item, plus a timeout runnable bound
 * only to the screen.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * A player screen whose callbacks are its own classes.
 */
public class Audioplayer_1600407811_39a96bb1ad extends Audioplayer {

    @Override
    ItemRequest.ItemCallback createDownloadCallback(AudioItem item) {
        return new ItemDownloadCallback(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoLoadCallback(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new ShowTrackRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoTimeoutRunnable() {
        return new TrackInfoErrorRunnable(this);
    }
}
