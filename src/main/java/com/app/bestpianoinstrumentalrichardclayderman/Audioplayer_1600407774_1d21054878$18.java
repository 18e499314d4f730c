package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * Same result as the track-info callback with no track info: all fields blank except location and
 * description.
 */
final class Audioplayer_1600407774_1d21054878$18
    implements Runnable
{

    final Audioplayer_1600407774_1d21054878 this$0;
    final AudioItem val$item;

    Audioplayer_1600407774_1d21054878$18(Audioplayer_1600407774_1d21054878 audioplayer, AudioItem audioitem)
    {
        this.this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.cancelTrackInfoTimeout();
        this$0.configureCancelButton();
        this$0.infoUrl = val$item.url;
        this$0.infoTitle = "";
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        this$0.play();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
