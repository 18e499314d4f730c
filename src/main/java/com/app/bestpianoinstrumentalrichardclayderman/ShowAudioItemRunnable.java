/*
 * Runs on the activity to present one item with only its title and description: it closes dialog
 * 3, cancels the info timeout, clears artist, album, genre and comment, starts playback, and opens
 * dialog 2.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * Shows the track info dialog for an item without any fetched details.
 */
final class ShowAudioItemRunnable implements Runnable
{
    final Audioplayer_1600407806_59969fb6bb activity;
    final AudioItem item;

    ShowAudioItemRunnable(final Audioplayer_1600407806_59969fb6bb activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.cancelTrackInfoTimeout();
        // The cancel button is configured before the fields are filled here, whereas the
        // fetched-info path configures it just before opening the dialog.
        activity.configureCancelButton();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.play();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
