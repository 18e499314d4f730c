/*
 * Handles the result of a track-info lookup for one item. It closes dialog 3, stops the timeout,
 * fills the outer info fields, starts playback, configures the cancel button and then shows dialog
 * 2.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

final class Audioplayer_1600407797_13fcdbb552_TrackInfoCallback implements
		TrackInfoCallback {
	final Audioplayer_1600407797_13fcdbb552 outer;
	
	final AudioItem item;

	Audioplayer_1600407797_13fcdbb552_TrackInfoCallback(Audioplayer_1600407797_13fcdbb552 arg0, AudioItem item) {
		this.outer = arg0;
		
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.cancelTrackInfoTimeout();
		this.outer.infoTitle = item.title;
		// A null result blanks artist, album and genre. The comment is blank either way, and the
		// title and url always come from the item.
		if(trackInfo != null) {
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
			this.outer.infoGenre = trackInfo.genre;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
		}
		this.outer.infoComment = "";
		this.outer.infoUrl = item.url;
		this.outer.play();
		this.outer.showingTrackInfo = true;
		this.outer.configureCancelButton();
		this.outer.showDialog(2);
	}
}
