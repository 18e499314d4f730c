package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * How a download request ended: whether the file is in the cache, and where.
 */
class ItemResult {
    final boolean success;
    final String path;

    ItemResult(boolean success, String path) {
        this.success = success;
        this.path = path;
    }
}
