package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * Fills the info fields for the captured item and shows dialog 2.
 */
final class Audioplayer_1600407774_1d21054878$17 implements TrackInfoCallback
{
    final Audioplayer_1600407774_1d21054878 this$0;
    final AudioItem val$item;

    Audioplayer_1600407774_1d21054878$17(Audioplayer_1600407774_1d21054878 audioplayer, AudioItem audioitem)
    {
        this.this$0 = audioplayer;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.cancelTrackInfoTimeout();
        this$0.infoUrl = val$item.url;
        if (trackinfo != null)
        {
            this$0.infoTitle = trackinfo.title;
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
        } else
        {
            this$0.infoTitle = "";
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        this$0.play();
        // Set before showDialog so the dialog sees the info as loaded.
        this$0.showingTrackInfo = true;
        this$0.configureCancelButton();
        this$0.showDialog(2);
    }
}
