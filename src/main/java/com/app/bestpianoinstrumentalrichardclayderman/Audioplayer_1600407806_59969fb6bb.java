/*
 * Plugs four callback classes into Audioplayer through its factory methods. Every call builds a
 * fresh instance that holds this screen, and the download, track-info and no-info objects also
 * hold the item they were made for.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * A player screen whose callbacks are its own classes.
 */
public class Audioplayer_1600407806_59969fb6bb extends Audioplayer {

    @Override
    ItemRequest.ItemCallback createDownloadCallback(AudioItem item) {
        return new AudioItemDownloadCallback(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new AudioItemTrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new ShowAudioItemRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoTimeoutRunnable() {
        return new TrackInfoFailedRunnable(this);
    }
}
