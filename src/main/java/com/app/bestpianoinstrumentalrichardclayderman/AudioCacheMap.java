/*
 * Tracks each URL's download state (status, size, progress, file path, and a flag saying a file
 * exists) in an access-ordered LinkedHashMap capped at a capacity, and stores it as a JSON array.
 * Setters create missing entries through item(), so writing to a new key also adds it and may
 * evict the least recently used entry once the cap is passed. Reads, writes, save and mergeFrom
 * lock on the map instance. load builds a map with the service's capacity and fills it from the
 * JSON that save wrote.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Least-recently-used map from a track's URL to its CacheItem, with at most the given number of
 * entries. Evicting an entry deletes its file and tells the cache event listener; status changes
 * go to the status listener. Saved to and loaded from a private app file as JSON.
 */
class AudioCacheMap {
    /**
     * Called after a file delete was attempted for an evicted entry; success is the result of
     * File.delete.
     */
    interface CacheEventListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0, any entry added is dropped again at once, because a size of 1 already
     * exceeds the cap.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Volatile, and read once into a local before use, so a listener set from another thread is
     * seen and the null check stays valid.
     */
    volatile CacheEventListener cacheEventListener;
    volatile StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, CacheEventListener cacheEventListener) {
        this.cacheEventListener = cacheEventListener;
        // The true flag sets access order: get and put move an entry to the tail, so the head is
        // always the least recently used entry.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: with capacity 3, putting a fourth distinct key makes size 4 > 3, so the
                // least recently accessed entry is removed.
                if (size() <= capacity) return false;
                CacheItem item = eldest.getValue();
                CacheEventListener listener = AudioCacheMap.this.cacheEventListener;
                // Only entries flagged as having a non-empty path get a delete; the entry is
                // removed whether or not the delete succeeds.
                if (item.flag && item.path.length() > 0) {
                    boolean deleted = new File(item.path).delete();
                    if (listener != null) listener.onFileDeleted(eldest.getKey(), item.path, deleted);
                }
                return true;
            }
        };
    }

    /** The entry for key, created when missing. */
    private CacheItem item(String key) {
        // Not synchronized itself; callers hold the lock, or own a map not yet shared, as load
        // does. A put here can trigger an eviction.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * A missing key yields CacheItem.empty() without adding an entry; a hit counts as access and
     * moves the entry to the tail.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The status is written under the lock, but the listener runs after the lock is released, so
     * it does not hold this map's monitor.
     */
    void setStatus(String key, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    /**
     * Size and status are set in separate locked steps, so another thread can briefly see the new
     * size with the old status.
     */
    void setStatusAndSize(String key, int size, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            item(key).size = size;
        }
        setStatus(key, status);
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    synchronized void setFilePath(String key, String path) {
        item(key).path = path;
    }

    /**
     * Uses the same test as eviction: the flag is set and the path is non-empty.
     */
    synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag && item.path.length() > 0;
    }

    synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    /**
     * Linear scan in access order that returns the first key whose path equals filePath, or ""
     * when none does; iterating does not reorder the map.
     */
    synchronized String getFileKey(String filePath) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.equals(filePath)) return entry.getKey();
        }
        return "";
    }

    /**
     * The cache lives in AudioCache under the shared public Music directory; nothing here creates
     * that directory.
     */
    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    /** A new file name in the cache directory that keeps the key's extension. */
    String generatePath(String key) {
        // Example: key "a/b/song.mp3" gives name "song.mp3", whose dot at index 4 keeps ".mp3", so
        // the result is the directory plus a random UUID plus ".mp3". A key without a slash is
        // used whole, and a name without a dot gets no extension.
        String name = key.substring(key.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return new File(getDirectory(), UUID.randomUUID() + (dot >= 0 ? name.substring(dot) : "")).getPath();
    }

    /** Takes over every entry of other; its entries win over this map's. */
    void mergeFrom(AudioCacheMap other) {
        // Other is copied under its own lock, which is released before this map's lock is taken,
        // so the two locks are never held together; putAll can evict past the capacity, deleting
        // flagged files.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Entries are written in iteration order (least recently used first), and load re-adds them in
     * that order, so the access order survives a round trip.
     */
    synchronized void save(Context context, String filename) throws IOException {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            JSONArray entries = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                entries.put(new JSONObject().put("key", entry.getKey()).put("path", item.path).put("flag", item.flag)
                        .put("size", item.size).put("progress", item.progress).put("status", item.status.name()));
            }
            // MODE_PRIVATE replaces any earlier contents of the file with the UTF-8 bytes of the
            // array.
            out.write(entries.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            // JSON failures are wrapped, so callers handle a single exception type.
            throw new IOException(e);
        }
    }

    /** Throws FileNotFoundException when the file is missing, IOException when it is unreadable. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[4096];
            // Copies 4 KB chunks until read stops returning a positive count.
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        }
        // No event listener is set, so if the file holds more entries than the capacity, the
        // oldest are evicted while loading and their flagged files are deleted without any report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try {
            JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = map.item(entry.getString("key"));
                item.path = entry.getString("path");
                item.flag = entry.getBoolean("flag");
                item.size = entry.getInt("size");
                item.progress = entry.getInt("progress");
                // valueOf throws IllegalArgumentException for an unknown status name; it is
                // wrapped below as IOException, together with missing or mistyped fields.
                item.status = CacheItem.CacheItemStatus.valueOf(entry.getString("status"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
