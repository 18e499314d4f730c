/*
 * Runs on the main thread with the tags read by selectTrack's worker: it swaps the progress dialog
 * for the info dialog, cancels the timeout, and starts playback.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * Fills the info fields for the captured item and shows dialog 2.
 */
final class Audioplayer_1600407774_1d21054878_TrackInfoCallback implements TrackInfoCallback
{
    final Audioplayer_1600407774_1d21054878 player;
    final AudioItem item;

    Audioplayer_1600407774_1d21054878_TrackInfoCallback(Audioplayer_1600407774_1d21054878 audioplayer, AudioItem audioitem)
    {
        this.player = audioplayer;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        player.removeDialog(3);
        player.cancelTrackInfoTimeout();
        player.infoUrl = item.url;
        // A null TrackInfo blanks title, artist and album; a non-null one is copied as is, and its
        // fields are null when a tag is missing.
        if (trackinfo != null)
        {
            player.infoTitle = trackinfo.title;
            player.infoArtist = trackinfo.artist;
            player.infoAlbum = trackinfo.album;
        } else
        {
            player.infoTitle = "";
            player.infoArtist = "";
            player.infoAlbum = "";
        }
        player.infoComment = "";
        player.infoDescription = item.description;
        // play() plays the activity's current item, not this callback's item.
        player.play();
        // Set before showDialog so the dialog sees the info as loaded.
        player.showingTrackInfo = true;
        player.configureCancelButton();
        player.showDialog(2);
    }
}
