package com.app.bestpianoinstrumentalrichardclayderman;

final class Audioplayer_1600407779_3c64296c2f$17
	implements TrackInfoCallback
{
	final Audioplayer_1600407779_3c64296c2f this$0;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown. A null trackinfo clears artist, album and
		// genre so values from an earlier item never show.
		this$0.removeDialog(3);
		this$0.cancelTrackInfoTimeout();
		this$0.infoTitle = item.title;
		if(trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoUrl = item.url;
		this$0.play();
		this$0.showingTrackInfo = true;
		this$0.configureCancelButton();
		this$0.showDialog(2);
	}

	Audioplayer_1600407779_3c64296c2f$17(Audioplayer_1600407779_3c64296c2f audioplayer_1600407779_3c64296c2f, AudioItem audioitem)
	{
		this$0 = audioplayer_1600407779_3c64296c2f;
		item = audioitem;
	}
}
