/*
 * Handles the result of an item request for one audio item: error statuses -3 and -1 keep their
 * message on the activity, and any result is handed with the item to displayFailedDownload.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

final class AudioItemDownloadCallback implements ItemRequest.ItemCallback
{
    final Audioplayer_1600407806_59969fb6bb activity;
    final AudioItem item;

    AudioItemDownloadCallback(final Audioplayer_1600407806_59969fb6bb activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String message, int status)
    {
        // Remember the message only for statuses -3 and -1.
        if (status == -3
            || status == -1)
        {
            activity.errorMessage = message;
        }
    }

    @Override
    public final void onResult(ItemResult result)
    {
        activity.displayFailedDownload(item, result);
    }
}
