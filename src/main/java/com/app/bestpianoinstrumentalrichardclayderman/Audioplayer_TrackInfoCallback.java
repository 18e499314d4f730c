/*
 * Fills the player's info fields from a track-info reply for one item, then starts playback and
 * shows dialog 2; a null reply blanks artist, album and genre instead.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

final class Audioplayer_TrackInfoCallback implements TrackInfoCallback {
        
        final   Audioplayer player;

        final   AudioItem         item;
    

    Audioplayer_TrackInfoCallback(Audioplayer audioplayer, AudioItem audioitem) {

        player = audioplayer;

        item  = audioitem;
    } // Audioplayer_TrackInfoCallback




    @Override
    public final void onTrackInfo(TrackInfo a_oTrackInfo) {

        // Dialog 3 is dismissed and the timeout cancelled before any field is written.
        player.removeDialog(3);
        player.cancelTrackInfoTimeout();
        player.infoTitle = item.title;
        if (null != a_oTrackInfo) {

            player.infoArtist = a_oTrackInfo.artist;
            player.infoAlbum = a_oTrackInfo.album;
            player.infoGenre = a_oTrackInfo.genre;
        }
        else {

            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        // Comment is always empty, and title and URL always come from the item, never from the
        // reply.
        player.infoComment = "";
        player.infoUrl = item.url;

        player.play();

        player.showingTrackInfo = true;

        player.configureCancelButton();

        player.showDialog(2);
    } // onTrackInfo
}
