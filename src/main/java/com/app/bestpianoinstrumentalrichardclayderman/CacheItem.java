package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * One entry of an AudioCacheMap: where the key's file lies, whether it is there, and how its
 * download stands.
 */
class CacheItem {
    enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    /** True while the file at path holds the downloaded key. */
    boolean flag;
    int size;
    int progress;
    CacheItemStatus status = CacheItemStatus.READY;

    static CacheItem empty() {
        return new CacheItem();
    }
}
