package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * Forwards a successful item result to the outer class. onError keeps only some failures.
 */
final class Audioplayer_1600407797_13fcdbb552_DownloadCallback implements ItemRequest.ItemCallback {
	final Audioplayer_1600407797_13fcdbb552 outer;
	
	final AudioItem item;

	Audioplayer_1600407797_13fcdbb552_DownloadCallback(Audioplayer_1600407797_13fcdbb552 arg0, AudioItem item) {
		this.outer = arg0;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult result) {
		this.outer.displayFailedDownload(this.item, result);
	}
	
	@Override
	public final void onError(String error, int responseCode) {
		// Only codes -3 and -1 record the message in errorMessage. Any other code is dropped with no
		// effect.
		if(responseCode == -3 || responseCode == -1) {
			this.outer.errorMessage = error;
		}
	}

}
