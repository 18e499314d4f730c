package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * A player screen whose callbacks are its own classes.
 */
public class Audioplayer_1600407797_13fcdbb552 extends Audioplayer {

    @Override
    ItemRequest.ItemCallback createDownloadCallback(AudioItem item) {
        return new Audioplayer_1600407797_13fcdbb552$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1600407797_13fcdbb552$17(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1600407797_13fcdbb552$18(this, item);
    }

    @Override
    Runnable createTrackInfoTimeoutRunnable() {
        return new Audioplayer_1600407797_13fcdbb552$19(this);
    }
}
