/*
 * Sets up the player's track-info fields when no details exist for an item. Title and URL come
 * from the item and the other fields are blanked. It removes dialog 3, cancels the timeout and
 * starts playback, then shows dialog 2 only after the fields are set.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

final class Audioplayer_1600407779_3c64296c2f_NoTrackInfoRunnable
	implements Runnable
{
	final Audioplayer_1600407779_3c64296c2f player;
	final AudioItem item;

	@Override
	public final void run()
	{
		player.removeDialog(3);
		player.cancelTrackInfoTimeout();
		player.configureCancelButton();
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoUrl = item.url;
		player.play();
		player.showingTrackInfo = true;
		player.showDialog(2);
	}

	Audioplayer_1600407779_3c64296c2f_NoTrackInfoRunnable(Audioplayer_1600407779_3c64296c2f audioplayer_1600407779_3c64296c2f, AudioItem audioitem)
	{
		player = audioplayer_1600407779_3c64296c2f;
		item = audioitem;
	}
}
