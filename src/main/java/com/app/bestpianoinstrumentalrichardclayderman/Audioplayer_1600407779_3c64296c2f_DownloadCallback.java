/*
 * Passes the outcome of an item request for one AudioItem to the player. For error codes -3 and -1
 * the message is stored in errorMessage and other codes are ignored, while a result goes to
 * displayFailedDownload along with the item.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

final class Audioplayer_1600407779_3c64296c2f_DownloadCallback
	implements ItemRequest.ItemCallback
{
	final Audioplayer_1600407779_3c64296c2f player;
	final AudioItem item;

	@Override
	public final void onError(String message, int code)
	{
		if(code == -3 || code == -1)
			player.errorMessage = message;
	}

	@Override
	public final void onResult(ItemResult itemresult)
	{
		player.displayFailedDownload(item, itemresult);
	}

	Audioplayer_1600407779_3c64296c2f_DownloadCallback(Audioplayer_1600407779_3c64296c2f audioplayer_1600407779_3c64296c2f, AudioItem audioitem)
	{
		player = audioplayer_1600407779_3c64296c2f;
		item = audioitem;
	}
}
