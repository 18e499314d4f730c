/*
 * Posted by selectTrack after TRACK_INFO_TIMEOUT_MILLIS unless a callback cancels it first; it
 * closes the progress dialog and shows a toast, and does not start playback.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

import android.widget.Toast;

/**
 * Fallback when track info cannot be fetched.
 */
final class Audioplayer_1600407774_1d21054878_TrackInfoTimeoutRunnable
    implements Runnable
{

    final Audioplayer_1600407774_1d21054878 player;

    Audioplayer_1600407774_1d21054878_TrackInfoTimeoutRunnable(Audioplayer_1600407774_1d21054878 audioplayer)
    {
        this.player = audioplayer;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
