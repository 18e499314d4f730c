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
        Audioplayer_1600407811_39a96bb1ad.access$5300(outer);
        outer.trackTitle = audioItem.title;
        // A null trackInfo still shows dialog 2. Artist, album and genre are cleared to empty
        // strings so values from a previous track do not remain.
        if(trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }

        // The comment is always cleared, and the description always comes from the audio item, not
        // from trackInfo.
        outer.trackComment = "";
        outer.trackDescription = audioItem.description;
        Audioplayer_1600407811_39a96bb1ad.access$5100(outer);
        outer.trackInfoShown = true;
        Audioplayer_1600407811_39a96bb1ad.access$5500(outer);
        outer.showDialog(2);
    }
}
