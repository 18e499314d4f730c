package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * A cache that reports its entries' status changes to one client listener.
 */
interface CacheEventSource {
    void setStatusListener(StatusListener listener);
}
