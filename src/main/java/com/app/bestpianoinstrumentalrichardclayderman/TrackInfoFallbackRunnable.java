package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * Same display as TrackInfoLoadedCallback with no info: only title and path are filled. Unlike
 * there, configureCancelButton runs before the info fields are set.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1600407784_7faa19f7d5 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audioplayer_1600407784_7faa19f7d5 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.cancelTrackInfoTimeout();
        this.owner.configureCancelButton();
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoUrl = this.item.url;
        this.owner.play();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
