/*
 * Overrides the four callback factories of Audioplayer. Each call returns a new object bound to
 * this screen, and all but the timeout runnable also carry the given item, so each answer is
 * handled with the item it was requested for.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * A player screen whose callbacks are its own classes.
 */
public class Audioplayer_1600407784_7faa19f7d5 extends Audioplayer {

    @Override
    ItemRequest.ItemCallback createDownloadCallback(AudioItem item) {
        return new Audioplayer_1600407784_7faa19f7d5_DownloadCallback(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoLoadedCallback(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new TrackInfoFallbackRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoTimeoutRunnable() {
        return new Audioplayer_1600407784_7faa19f7d5_TrackInfoTimeoutRunnable(this);
    }
}
