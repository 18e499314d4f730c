package com.app.bestpianoinstrumentalrichardclayderman;

import android.widget.Toast;

/**
 * Fallback when track info cannot be fetched.
 */
final class Audioplayer_1600407774_1d21054878$19
    implements Runnable
{

    final Audioplayer_1600407774_1d21054878 this$0;

    Audioplayer_1600407774_1d21054878$19(Audioplayer_1600407774_1d21054878 audioplayer)
    {
        this.this$0 = audioplayer;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
