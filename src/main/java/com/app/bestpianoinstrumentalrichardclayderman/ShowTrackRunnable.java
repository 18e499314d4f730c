package com.app.bestpianoinstrumentalrichardclayderman;

final class ShowTrackRunnable implements Runnable {
    final Audioplayer_1600407811_39a96bb1ad outer;
    final AudioItem audioItem;

    ShowTrackRunnable(Audioplayer_1600407811_39a96bb1ad activity, AudioItem item) {
        outer = activity;
        audioItem = item;
    }

    /**
     * Same dialog switch as TrackInfoLoadCallback but with no track info, so artist, album, genre
     * and comment are always blank. Here configureCancelButton runs before the fields are set.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.cancelTrackInfoTimeout();
        outer.configureCancelButton();
        outer.infoTitle = audioItem.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        outer.play();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
