package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * Same display as TrackInfoLoadedCallback with no info: only title and path are filled. Unlike
 * there, access$5500 runs before the info fields are set.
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
        Audioplayer_1600407784_7faa19f7d5.access$5300(this.owner);
        Audioplayer_1600407784_7faa19f7d5.access$5500(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoUrl = this.item.url;
        Audioplayer_1600407784_7faa19f7d5.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
