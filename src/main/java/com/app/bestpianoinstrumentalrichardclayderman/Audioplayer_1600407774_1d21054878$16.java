package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * Item callback bound to one activity instance and the item it was created for.
 */
final class Audioplayer_1600407774_1d21054878$16 implements ItemRequest.ItemCallback
{
    final Audioplayer_1600407774_1d21054878 this$0;
    final AudioItem val$item;

    Audioplayer_1600407774_1d21054878$16(Audioplayer_1600407774_1d21054878 audioplayer, AudioItem audioitem)
    {
        this.this$0 = audioplayer;
        this.val$item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only these two error codes keep their message.
        if (i == -3 || i == -1)
            this$0.errorMessage = s;
    }

    @Override
    public final void onResult(ItemResult itemresult)
    {
        this$0.displayFailedDownload(val$item, itemresult);
    }
}
