/*
 * Fills the owner's info fields when track details arrive: it removes dialog 3, stops the timeout,
 * copies title and URL from the item, takes artist, album and genre from the info or blanks them
 * when it is null, starts playback, and configures the cancel button just before showing dialog 2.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audioplayer_1600407784_7faa19f7d5 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audioplayer_1600407784_7faa19f7d5 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        this.owner.cancelTrackInfoTimeout();
        this.owner.infoTitle = this.item.title;
        if (info != null) {
            this.owner.infoArtist = info.artist;
            this.owner.infoAlbum = info.album;
            this.owner.infoGenre = info.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoUrl = this.item.url;
        this.owner.play();
        this.owner.showingTrackInfo = true;
        this.owner.configureCancelButton();
        this.owner.showDialog(2);
    }
}
