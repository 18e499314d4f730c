package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * Told of each status change of a cache entry.
 */
interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
