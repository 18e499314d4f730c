/*
 * Fills the player's track-info fields when details for an item arrive. Title and URL come from
 * the item. Artist, album and genre come from the TrackInfo, or are blanked when it is null, and
 * the comment is always cleared. Dialog 3 and the timeout are cleared first, and dialog 2 is shown
 * last, after playback starts.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

final class Audioplayer_1600407779_3c64296c2f_TrackInfoCallback
	implements TrackInfoCallback
{
	final Audioplayer_1600407779_3c64296c2f player;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		player.removeDialog(3);
		player.cancelTrackInfoTimeout();
		player.infoTitle = item.title;
		if(trackinfo != null)
		{
			player.infoArtist = trackinfo.artist;
			player.infoAlbum = trackinfo.album;
			player.infoGenre = trackinfo.genre;
		} else
		{
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		player.infoComment = "";
		player.infoUrl = item.url;
		player.play();
		player.showingTrackInfo = true;
		player.configureCancelButton();
		player.showDialog(2);
	}

	Audioplayer_1600407779_3c64296c2f_TrackInfoCallback(Audioplayer_1600407779_3c64296c2f audioplayer_1600407779_3c64296c2f, AudioItem audioitem)
	{
		player = audioplayer_1600407779_3c64296c2f;
		item = audioitem;
	}
}
