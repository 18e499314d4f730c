/*
 * Forwards an item request's outcome to the player activity: a result goes to
 * displayFailedDownload with the item, and an error stores its message in errorMessage only for
 * codes -3 and -1.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

final class ItemDownloadCallback implements ItemRequest.ItemCallback {
    final Audioplayer_1600407811_39a96bb1ad outer;
    final AudioItem audioItem;

    ItemDownloadCallback(Audioplayer_1600407811_39a96bb1ad activity, AudioItem item) {
        outer = activity;
        audioItem = item;
    }

    @Override
    public final void onResult(final ItemResult result) {
        outer.displayFailedDownload(audioItem, result);
    }

    @Override
    public final void onError(final String errorMsg, final int code) {
        if (code == -3 || code == -1) {
             outer.errorMessage = errorMsg;
        }
    }
}
