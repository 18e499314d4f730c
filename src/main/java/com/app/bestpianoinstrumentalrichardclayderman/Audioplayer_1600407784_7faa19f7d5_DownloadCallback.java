/*
 * Passes a download request's outcome to the owning player: a result goes to its failed-download
 * display for the captured item, and the error message is kept only when the code is -3 or -1.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

final class Audioplayer_1600407784_7faa19f7d5_DownloadCallback implements ItemRequest.ItemCallback {
    final Audioplayer_1600407784_7faa19f7d5 owner;
    final AudioItem item;

    Audioplayer_1600407784_7faa19f7d5_DownloadCallback(Audioplayer_1600407784_7faa19f7d5 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ItemResult result) {
        this.owner.displayFailedDownload(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        if ((code == -3) || (code == -1))
            this.owner.errorMessage = message;
    }
}
