package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * Fallback used when no track info is fetched. Only title and location, taken from the item, are
 * filled in.
 */
final class Audioplayer_1600407779_3c64296c2f$18
	implements Runnable
{
	final Audioplayer_1600407779_3c64296c2f this$0;
	final AudioItem item;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.cancelTrackInfoTimeout();
		this$0.configureCancelButton();
		// Every info field is reset so the dialog never shows values left over from an earlier
		// item.
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoUrl = item.url;
		this$0.play();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audioplayer_1600407779_3c64296c2f$18(Audioplayer_1600407779_3c64296c2f audioplayer_1600407779_3c64296c2f, AudioItem audioitem)
	{
		this$0 = audioplayer_1600407779_3c64296c2f;
		item = audioitem;
	}
}
