/*
 * When run, closes dialog 3 on the outer screen and shows the unable_to_get_track_info string as a
 * long toast, with that screen as the Context.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

final class Audioplayer_1600407797_13fcdbb552_TrackInfoTimeoutRunnable implements Runnable {
	final Audioplayer_1600407797_13fcdbb552 outer;

	Audioplayer_1600407797_13fcdbb552_TrackInfoTimeoutRunnable(Audioplayer_1600407797_13fcdbb552 arg0) {
		this.outer = arg0;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		android.widget.Toast.makeText(this.outer, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}

}
