package com.app.bestpianoinstrumentalrichardclayderman;

import android.os.Handler;
import android.os.Looper;

/**
 * Asks the bound AudioCacheService to download one item and follows its status through the
 * service's status listener. A failure goes to onError first (-1 download error, -2 cancelled,
 * -3 not started, e.g. offline); every outcome then goes to onResult, on the main thread.
 */
class ItemRequest implements StatusListener {
    interface ItemCallback {
        void onResult(ItemResult result);

        void onError(String message, int code);
    }

    private final AudioCacheService service;
    private final AudioItem item;
    private final ItemCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    ItemRequest(AudioCacheService service, AudioItem item, ItemCallback callback) {
        this.service = service;
        this.item = item;
        this.callback = callback;
    }

    void start() {
        service.setStatusListener(this);
        if (!service.requestDownload(item.url)) {
            finish(service.getString(R.string.download_not_started), -3);
        }
    }

    @Override
    public void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
        if (!item.url.equals(key)) return;
        switch (status) {
            case READY:
            case DOWNLOADED:
                finish(null, 0);
                break;
            case ERROR:
                finish(service.getString(R.string.download_failed), -1);
                break;
            case CANCELLED:
                finish(service.getString(R.string.download_failed), -2);
                break;
            default:
                break;
        }
    }

    private void finish(final String message, final int code) {
        service.setStatusListener(null);
        handler.post(() -> {
            if (message != null) callback.onError(message, code);
            callback.onResult(new ItemResult(message == null, service.getFilePath(item.url)));
        });
    }
}
