/*
 * Receives track info for one item and opens the info dialog: it removes dialog 3, cancels the
 * info timeout, fills the activity's info fields, starts playback, marks info as showing and shows
 * dialog 2.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audioplayer_1600407811_39a96bb1ad outer;
    final AudioItem audioItem;

    TrackInfoLoadCallback(Audioplayer_1600407811_39a96bb1ad activity, AudioItem item) {
        outer = activity;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.cancelTrackInfoTimeout();
        outer.infoTitle = audioItem.title;
        // A null trackInfo blanks artist, album and genre instead of failing; the comment is
        // always blank, and title and description always come from the item.
        if(trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }

        outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        outer.play();
        outer.showingTrackInfo = true;
        outer.configureCancelButton();
        outer.showDialog(2);
    }
}
