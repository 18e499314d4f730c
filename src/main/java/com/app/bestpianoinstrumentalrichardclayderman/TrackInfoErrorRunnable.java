/*
 * Reports a track-info failure on the player activity: it removes dialog 3, then shows a long
 * toast with the unable_to_get_track_info string.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1600407811_39a96bb1ad outer;

    TrackInfoErrorRunnable(Audioplayer_1600407811_39a96bb1ad activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
