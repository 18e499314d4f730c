/*
 * Reports on the player it was built with that track info could not be obtained, and uses that
 * player as the Context for the toast.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

import android.widget.Toast;

final class Audioplayer_1600407779_3c64296c2f_TrackInfoTimeoutRunnable
	implements Runnable
{
	final Audioplayer_1600407779_3c64296c2f player;

	@Override
	public final void run()
	{
		player.removeDialog(3);
		// Dialog 3 is removed first, then a long toast is shown.
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audioplayer_1600407779_3c64296c2f_TrackInfoTimeoutRunnable(Audioplayer_1600407779_3c64296c2f audioplayer_1600407779_3c64296c2f)
	{
		player = audioplayer_1600407779_3c64296c2f;
	}
}
