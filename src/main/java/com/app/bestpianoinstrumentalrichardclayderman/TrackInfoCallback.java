package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * Receives a track's tags on the main thread.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
