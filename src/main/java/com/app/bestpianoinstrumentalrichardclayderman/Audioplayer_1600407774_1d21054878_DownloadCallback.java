/*
 * Passes the outcome of an item request for one audio item back to the player that made it,
 * handing each result to the player's failed-download display together with that item.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

final class Audioplayer_1600407774_1d21054878_DownloadCallback implements ItemRequest.ItemCallback
{
    final Audioplayer_1600407774_1d21054878 player;
    /**
     * Kept so onResult can tell the player which item the result belongs to.
     */
    final AudioItem item;

    Audioplayer_1600407774_1d21054878_DownloadCallback(Audioplayer_1600407774_1d21054878 audioplayer, AudioItem audioitem)
    {
        this.player = audioplayer;
        this.item = audioitem;
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only these two error codes keep their message.
        if (code == -3 || code == -1)
            player.errorMessage = message;
    }

    @Override
    public final void onResult(ItemResult itemresult)
    {
        player.displayFailedDownload(item, itemresult);
    }
}
