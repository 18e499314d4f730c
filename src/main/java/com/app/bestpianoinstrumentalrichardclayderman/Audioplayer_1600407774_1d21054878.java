/*
 * Supplies its own four callback classes to the Audioplayer flow; each one holds this instance so
 * it can set its info fields and call its methods.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * A player screen whose callbacks are its own classes.
 */
public class Audioplayer_1600407774_1d21054878 extends Audioplayer {

    @Override
    ItemRequest.ItemCallback createDownloadCallback(AudioItem item) {
        return new Audioplayer_1600407774_1d21054878_DownloadCallback(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1600407774_1d21054878_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1600407774_1d21054878_NoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoTimeoutRunnable() {
        return new Audioplayer_1600407774_1d21054878_TrackInfoTimeoutRunnable(this);
    }
}
