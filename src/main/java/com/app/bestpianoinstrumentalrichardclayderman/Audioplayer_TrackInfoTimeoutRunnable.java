/*
 * Dismisses the player's dialog 3 and shows a long toast with the unable-to-get-track-info
 * message, using the player as the toast's context.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

import android.widget.Toast;

final class Audioplayer_TrackInfoTimeoutRunnable implements Runnable {
        
        final   Audioplayer player;

    

    Audioplayer_TrackInfoTimeoutRunnable(Audioplayer audioplayer) {

        player = audioplayer;
    } // Audioplayer_TrackInfoTimeoutRunnable




    @Override
    public final void run() {

        player.removeDialog(3);

        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    } // run
}
