package com.app.bestpianoinstrumentalrichardclayderman;

import android.widget.Toast;

final class Audioplayer_1600407779_3c64296c2f$19
	implements Runnable
{
	final Audioplayer_1600407779_3c64296c2f this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dialog 3 is removed first, then a long toast is shown (1 is Toast.LENGTH_LONG).
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audioplayer_1600407779_3c64296c2f$19(Audioplayer_1600407779_3c64296c2f audioplayer_1600407779_3c64296c2f)
	{
		this$0 = audioplayer_1600407779_3c64296c2f;
	}
}
