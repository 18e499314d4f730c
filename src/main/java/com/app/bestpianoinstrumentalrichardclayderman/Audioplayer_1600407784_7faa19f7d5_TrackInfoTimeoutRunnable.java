/*
 * Holds only its owning screen, which acts both as the host of dialog 3 and as the Context for the
 * failure toast.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audioplayer_1600407784_7faa19f7d5_TrackInfoTimeoutRunnable implements Runnable {
    final Audioplayer_1600407784_7faa19f7d5 owner;

    Audioplayer_1600407784_7faa19f7d5_TrackInfoTimeoutRunnable(Audioplayer_1600407784_7faa19f7d5 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The text comes from the unable_to_get_track_info string resource.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
