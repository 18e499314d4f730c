package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * A player screen whose callbacks are its own classes.
 */
public class Audioplayer_1600407774_1d21054878 extends Audioplayer {

    @Override
    ItemRequest.ItemCallback createDownloadCallback(AudioItem item) {
        return new Audioplayer_1600407774_1d21054878$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1600407774_1d21054878$17(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1600407774_1d21054878$18(this, item);
    }

    @Override
    Runnable createTrackInfoTimeoutRunnable() {
        return new Audioplayer_1600407774_1d21054878$19(this);
    }
}
