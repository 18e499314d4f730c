/*
 * Receives fetched track details for one audio item and shows them. It closes dialog 3, cancels
 * the info timeout, fills the activity's info fields, starts playback and opens dialog 2.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

final class AudioItemTrackInfoCallback implements TrackInfoCallback
{
    final Audioplayer_1600407806_59969fb6bb activity;
    final AudioItem item;

    AudioItemTrackInfoCallback(final Audioplayer_1600407806_59969fb6bb activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        activity.removeDialog(3);
        activity.cancelTrackInfoTimeout();
        activity.infoTitle = item.title;
        // A null info leaves artist, album and genre as empty strings rather than null, so the
        // dialog gets text either way.
        if (info != null)
        {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoGenre = info.genre;
        }
        else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // The comment field is cleared on both paths, since no source for it is used here.
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.play();
        activity.showingTrackInfo = true;
        activity.configureCancelButton();
        activity.showDialog(2);
    }
}
