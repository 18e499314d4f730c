/*
 * Reacts to a failed track info lookup by closing dialog 3 and showing a long toast saying the
 * track info could not be retrieved.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
    final Audioplayer_1600407806_59969fb6bb activity;

    TrackInfoFailedRunnable(final Audioplayer_1600407806_59969fb6bb activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
