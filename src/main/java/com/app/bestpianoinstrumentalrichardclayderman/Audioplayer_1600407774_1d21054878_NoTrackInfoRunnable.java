/*
 * Posted by selectTrack for stream tracks: closes the progress dialog, cancels the timeout, blanks
 * the tag fields, starts playback, and shows the info dialog with the item's URL and description.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * Same result as the track-info callback with no track info: all fields blank except location and
 * description.
 */
final class Audioplayer_1600407774_1d21054878_NoTrackInfoRunnable
    implements Runnable
{

    final Audioplayer_1600407774_1d21054878 player;
    final AudioItem item;

    Audioplayer_1600407774_1d21054878_NoTrackInfoRunnable(Audioplayer_1600407774_1d21054878 audioplayer, AudioItem audioitem)
    {
        this.player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        // Cancelling here keeps the timeout's failure toast from appearing over the info dialog.
        player.cancelTrackInfoTimeout();
        player.configureCancelButton();
        player.infoUrl = item.url;
        player.infoTitle = "";
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        player.play();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
