/*
 * Supplies its own four callback classes to the Audioplayer flow; each one holds this instance so
 * it can set its info fields and call its methods.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * A player screen whose callbacks are its own classes.
 */
public class Audioplayer_1600407779_3c64296c2f extends Audioplayer {

    @Override
    ItemRequest.ItemCallback createDownloadCallback(AudioItem item) {
        return new Audioplayer_1600407779_3c64296c2f_DownloadCallback(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1600407779_3c64296c2f_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1600407779_3c64296c2f_NoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoTimeoutRunnable() {
        return new Audioplayer_1600407779_3c64296c2f_TrackInfoTimeoutRunnable(this);
    }
}
