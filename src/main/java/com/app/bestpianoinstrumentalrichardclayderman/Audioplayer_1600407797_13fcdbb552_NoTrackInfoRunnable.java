/*
 * Fills the outer activity's track-info fields for an item that has no track info: title and url
 * come from the item, while artist, album, genre and comment are blank. It first closes dialog 3
 * and stops the info timeout, then starts playback and shows dialog 2.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

final class Audioplayer_1600407797_13fcdbb552_NoTrackInfoRunnable implements Runnable {
	final Audioplayer_1600407797_13fcdbb552 outer;
	
	final AudioItem item;

	Audioplayer_1600407797_13fcdbb552_NoTrackInfoRunnable(Audioplayer_1600407797_13fcdbb552 arg0, AudioItem item) {
		this.outer = arg0;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.cancelTrackInfoTimeout();
		this.outer.configureCancelButton();
		this.outer.infoTitle = item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoUrl = item.url;
		this.outer.play();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}

}
