/*
 * Relays the outcome of an item request for one item to the player: results go to
 * displayFailedDownload, and some errors leave their message on the player.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

final class Audioplayer_DownloadCallback implements ItemRequest.ItemCallback {
        
        final   Audioplayer player;

        final   AudioItem         item;
    

    Audioplayer_DownloadCallback(Audioplayer audioplayer, AudioItem audioitem) {

        player = audioplayer;

        item  = audioitem;
    } // Audioplayer_DownloadCallback




    @Override
    public final void onResult(ItemResult a_oResult) {

        player.displayFailedDownload(item, a_oResult);
    } // onResult

    @Override
    public final void onError(String a_sMessage, int a_iErrorCode) {

        // Only codes -3 and -1 store their message; any other code is ignored and errorMessage
        // keeps its old value.
        if ((a_iErrorCode == -3)    ||
            (a_iErrorCode == -1)       ) {

            player.errorMessage = a_sMessage;
        }
    } // onError
}
