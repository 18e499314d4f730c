package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * Same steps as Audioplayer_TrackInfoCallback without track info: only title and URL come from the item, and
 * every other field is cleared.
 */
final class Audioplayer_NoTrackInfoRunnable implements Runnable {
        
        final   Audioplayer player;

        final   AudioItem         item;
    

    Audioplayer_NoTrackInfoRunnable(Audioplayer audioplayer, AudioItem audioitem) {

        player = audioplayer;

        item  = audioitem;
    } // Audioplayer_NoTrackInfoRunnable




    @Override
    public final void run() {

        player.removeDialog(3);
        player.cancelTrackInfoTimeout();
        player.configureCancelButton();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoUrl = item.url;

        player.play();

        player.showingTrackInfo = true;

        player.showDialog(2);
    } // run
}
