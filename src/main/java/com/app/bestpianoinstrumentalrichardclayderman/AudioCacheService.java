/*
 * Keeps one active AudioCacheMap, the current cache, that maps remote keys to local file paths,
 * and drives separate loader, saver, downloader and updater services whose local broadcasts it
 * turns into its own AudioCache broadcasts. A download starts in download(), which marks the key
 * QUEUED, counts it in activeDownloads, shows the foreground notification and starts
 * FileDownloader. FileDownloaderReceiver then moves the item through DOWNLOADING, DOWNLOADED,
 * CANCELLED or ERROR; when the last counted download ends, the cache is saved if it changed and
 * the notification is dropped. Loads and saves record their file in loadingFile or savingFile,
 * which lets duplicate starts be skipped and results for other files be ignored. The static
 * cacheMaps registry holds maps by cache file name, and lastChangeTime against lastSaveTime
 * decides whether a save is due.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the instance either through the ServiceBinder returned by onBind and its public
 * methods, or through intents whose action onStartCommand dispatches. Both paths work on the same
 * current cache field.
 */
public class AudioCacheService extends Service implements CacheEventSource {
    /**
     * Static, so registered maps outlive any one service instance. It is created on the first
     * registerCacheMap call and stays null until then, which is why every reader checks it for
     * null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate. Every broadcast this class sends and every receiver it registers goes
     * through this manager, so the traffic stays inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once and then reused, so the content text set by a progress update stays on the
     * builder until the next download or progress event replaces it.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the cache file whose save is running, or "" when none is. startSaver refuses a
     * second save of the same name, and the saver receiver accepts results only for this name.
     */
    private String savingFile;
    /**
     * Name of the cache file whose normal load is running, or "" when none is. Merge-and-delete
     * loads never set it.
     */
    private String loadingFile;
    /**
     * Both are wall-clock milliseconds. A status change, a finished load or a merge moves
     * lastChangeTime forward; only a SAVED result for savingFile moves lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * When the running save started; its SAVED result stamps lastSaveTime with it.
     */
    private long saveStartTime;
    /**
     * Keys this service is waiting on. It is null rather than empty whenever nothing is pending,
     * because every removal drops the set once it empties, so each use must check for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised by one on each showForegroundNotification call and lowered when a counted download
     * ends. It is clamped at zero, and reaching zero saves the cache if needed and leaves the
     * foreground state.
     */
    private int activeDownloads;

    /**
     * Attached to every map this service adopts. A deletion reported by the map becomes either a
     * DELETED broadcast or an ERROR broadcast that carries the unable_to_delete_file text with the
     * path.
     */
    private AudioCacheMap.CacheEventListener cacheEventListener = new AudioCacheMap.CacheEventListener() {
        @Override public final void onFileDeleted(String key, String path, boolean success) {
            if (success) broadcastDeleted(key, path);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created when the instance is constructed, before onCreate runs. onCreate then attaches
     * cacheListener, because the constructor receives only the event listener.
     */
    private AudioCacheMap cache = new AudioCacheMap(CACHE_CAPACITY, cacheEventListener);
    /**
     * Set by setStatusListener and read by cacheListener. Passing null detaches the client.
     */
    private StatusListener clientListener;
    /**
     * Every status change stamps lastChangeTime, which makes hasUnsavedChanges true until a save
     * started after it reports SAVED. clientListener is read once into a local so a concurrent
     * reset to null between the check and the call cannot throw.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override public final void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.app.bestpianoinstrumentalrichardclayderman.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name string and the key travels in
            // EXTRA_FILE.
            intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
            intent.putExtra(AudioCacheService.EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);

            StatusListener listener = clientListener;
            if (listener != null) listener.onStatusChanged(key, status);
        }
    };

    private String currentFileName = "";
    private String pendingLoadFileName = "";
    
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Each call counts one more active download, even though every call reuses the same
     * notification id. startForeground with that id replaces the notification that is showing, so
     * the count tracks started downloads rather than visible notifications.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns CACHE_CAPACITY, which is 1024, the same capacity passed to every AudioCacheMap this
     * service creates.
     */
    static int getCacheCapacity() {
        return CACHE_CAPACITY;
    }

    /**
     * Implements CacheEventSource. Only one client listener is kept, so each call replaces the
     * previous one.
     */
    @Override public void setStatusListener(StatusListener listener) {
        clientListener = listener;
    }

    /**
     * Handles the three possible save results. Each is accepted only when its filename matches
     * savingFile. After an accepted result savingFile is cleared, and a load deferred in
     * pendingLoadFileName is started. Only SAVED moves lastSaveTime, so after CANCELLED or ERROR
     * the changes still count as unsaved and a later saveCacheIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.app.bestpianoinstrumentalrichardclayderman.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A result for any other name, such as a save that finished after this service
                // started a different one, is dropped without effect.
                if (filename != null && filename.equals(savingFile)) {
                    // Stamped with the save's start, so a status change made while it ran stays
                    // unsaved.
                    lastSaveTime = saveStartTime;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheService.ACTION_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // Cleared before any deferred load starts, so a later save of the same file is
                    // no longer refused by startSaver.
                    savingFile = "";
                    // startLoader already clears pendingLoadFileName when it starts that same
                    // name. Clearing it again afterwards also covers the case where startLoader
                    // returned early because that file was already loading.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.app.bestpianoinstrumentalrichardclayderman.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.app.bestpianoinstrumentalrichardclayderman.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * An empty name is ignored. A null map removes the entry, because ConcurrentHashMap refuses
     * null values. A second registration under the same name replaces the first map.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheMaps == null) return;
        if (cacheMap != null) cacheMaps.put(filename, cacheMap);
        else cacheMaps.remove(filename);
    }

    /**
     * Returns null for an empty name, when nothing has been registered yet, or when the name has
     * no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) return null;
        return cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Handles two kinds of loads. Normal loads are started by startLoader for the current file.
     * Merge-and-delete loads are started by mergeAndDeleteFile for other files and are marked with
     * EXTRA_MERGE_AND_DELETE. Only normal loads are matched against loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.app.bestpianoinstrumentalrichardclayderman.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false);
                    // A merge is stamped as a change and reported as LOADED only when
                    // mergeCacheFile found a registered map for the name. loadingFile is left
                    // alone because merge loads never set it.
                    if (mergeAndDelete) {
                        if (mergeCacheFile(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFileName)) {
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFileName))
                            pendingLoadFileName = "";
                        // The merged result counts as unsaved, so the next saveCacheIfChanged
                        // writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                    else if (filename.equals(loadingFile))
                        loadingFile = "";
                }
            }
            else if ("com.app.bestpianoinstrumentalrichardclayderman.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.app.bestpianoinstrumentalrichardclayderman.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                    EXTRA_MERGE_AND_DELETE, false);
                // A merge source that does not exist is recorded in preferences, so
                // mergeAndDeleteFile will not ask for it again.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.app.bestpianoinstrumentalrichardclayderman.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                    EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are not reported. A normal load error is reported only
                // when it matches loadingFile.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Writes the flag notfound_<filename> = true into the private AudioCacheService preferences.
     * apply() writes asynchronously, but the in-memory preferences already hold the flag when
     * mergeAndDeleteFile reads it. It is static so any Context can record the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Handles downloader events. An event counts when its cache filename extra equals
     * currentFileName or when the current cache already tracks the key. Only DOWNLOADED also
     * handles the other case, by passing the result to AudioCacheUpdater for the file it belongs
     * to.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(
                "com.app.bestpianoinstrumentalrichardclayderman.extra.AUDIO_CACHE_FILENAME");
            // Computed once, so every action branch compares against the current file as it stood
            // when the event arrived.
            boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);
            // Marks the item DOWNLOADING and records the key as pending, so the final result can
            // later be matched through isPendingDownload.
            if ("com.app.bestpianoinstrumentalrichardclayderman.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || cache.isTracked(from)) {
                        String to = intent.
                            getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(from, CacheItem.CacheItemStatus.DOWNLOADING);
                        addPendingDownload(from);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(AudioCacheService.ACTION_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
                        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.app.bestpianoinstrumentalrichardclayderman.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || cache.isTracked(from)) {
                        String to = intent.
                            getStringExtra(EXTRA_TO_PATH);
                        // The flag is set to true here and set back to false after deletion in
                        // deleteCachedFile. The status then moves to DOWNLOADED.
                        cache.setFlag(from, true);
                        cache.setStatus(from, CacheItem.CacheItemStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // Fires the PendingIntent that the downloader passed back.
                        // CanceledException is swallowed, so a cancelled target does not stop the
                        // bookkeeping below.
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // Computed before the key is removed, because removing it first would make
                        // isPendingDownload return false and the count would not drop.
                        boolean decrementCount = isCurrentFile || isPendingDownload(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(from, to);
                        // Example: with two downloads running, the first DOWNLOADED lowers the
                        // count to 1 and nothing else happens. The second lowers it to 0, which
                        // saves if lastChangeTime is newer than lastSaveTime and then calls
                        // stopForeground(true), which also removes the notification.
                        if (decrementCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads that belong to another cache file are recorded through the updater.
                    if (!isCurrentFile) {
                        String to = intent.
                            getStringExtra(EXTRA_TO_PATH);
                        if (fileName != null && !fileName.isEmpty() && from != null && !from.isEmpty()
                                && to != null && !to.isEmpty()) {
                            // startForegroundService is used because the updater runs as a
                            // foreground service. All of the downloader's extras, including the
                            // autoplay ones, are copied first, and then the filename, key and path
                            // are set explicitly.
                            Intent updaterIntent = new Intent(ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.app.bestpianoinstrumentalrichardclayderman.extra.AUDIO_CACHE_FILENAME",
                                fileName);
                            updaterIntent.putExtra("com.app.bestpianoinstrumentalrichardclayderman.extra.KEY", from);
                            updaterIntent.putExtra("com.app.bestpianoinstrumentalrichardclayderman.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.app.bestpianoinstrumentalrichardclayderman.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || cache.isTracked(from)) {
                        long bytesRead = intent.getLongExtra("com.app.bestpianoinstrumentalrichardclayderman.extra.PROGRESS_BYTES",
                            0);
                        long contentLength = intent.getLongExtra("com.app.bestpianoinstrumentalrichardclayderman.extra.TOTAL_BYTES",
                            0);
                        String to = intent.
                            getStringExtra(EXTRA_TO_PATH);
                        String fileTitle = "";
                        // Example: a target path ending in /cache/track.mp3 shows as track.mp3.
                        if (to != null) fileTitle = lastPathSegment(to);
                        Notification notification = getNotificationBuilder()
                            .setContentText(fileTitle)
                            .setProgress((int)contentLength, (int)bytesRead, false)
                            .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.app.bestpianoinstrumentalrichardclayderman.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || cache.isTracked(from)) {
                        cache.setStatus(from, CacheItem.CacheItemStatus.CANCELLED);
                        if (isCurrentFile || isPendingDownload(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.app.bestpianoinstrumentalrichardclayderman.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || cache.isTracked(from)) {
                        cache.setStatus(from, CacheItem.CacheItemStatus.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_FILE, message);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else
                            broadcastError();
                        if (isCurrentFile || isPendingDownload(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
               }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads that belong to another cache
     * file. SAVED always fires autoplay and broadcasts DOWNLOADED, but the count drops only when
     * the key is pending. CANCELLED and ERROR only release a pending key and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.app.bestpianoinstrumentalrichardclayderman.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.app.bestpianoinstrumentalrichardclayderman.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.app.bestpianoinstrumentalrichardclayderman.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                            EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.app.bestpianoinstrumentalrichardclayderman.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.app.bestpianoinstrumentalrichardclayderman.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.app.bestpianoinstrumentalrichardclayderman.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.app.bestpianoinstrumentalrichardclayderman.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * When a map is registered under the name, it gets this service's listeners and becomes
     * current. With transfer=true, the old cache's entries are merged into it first. When no map
     * is registered, a fresh empty map is registered and a load is started. In that case the old
     * entries are not carried over even when transfer is true.
     */
    private void switchCache(String cacheFileName, boolean transfer) {
        AudioCacheMap cacheMap = getCacheMap(cacheFileName);
        if (cacheMap == null) {
            cache = new AudioCacheMap(CACHE_CAPACITY, cacheEventListener);
            cache.statusListener = cacheListener;
            registerCacheMap(cacheFileName, cache);
            // When LOADED arrives for this name and the name is still current, the loader receiver
            // calls switchCache again. This time it takes the map registered under the name and
            // merges in what this temporary map collected.
            startLoader(cacheFileName);
        } else {
            cacheMap.cacheEventListener = cacheEventListener;
            cacheMap.statusListener = cacheListener;
            if (transfer && cache != null && cacheMap != cache) {
                cacheMap.mergeFrom(cache);
            }
            cache = cacheMap;
        }
        // Set last in both branches. The load started above runs asynchronously, so its LOADED
        // result still finds this name in currentFileName.
        currentFileName = cacheFileName;
    }

    /**
     * Works only for a name other than the current file that has a registered map. The current
     * cache's entries are merged into that loaded map, which becomes the current cache and is
     * registered under currentFileName. The source file is then deleted, marked not found, and
     * dropped from the registry. Returns true only when this merge happened.
     */
    private boolean mergeCacheFile(final String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap cacheMap = getCacheMap(fileName);
            if (cacheMap != null) {
                if (cacheMap != null) {
                    cacheMap.cacheEventListener = cacheEventListener;
                    cacheMap.statusListener = cacheListener;
                    if (cacheMap != cache && cache != null)
                        cacheMap.mergeFrom(cache);
                    cache = cacheMap;
                    registerCacheMap(currentFileName, cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The deletion runs as a task whose result is ignored.
                File file = getFileStreamPath(fileName);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override public final void onComplete(boolean success) {
                        }}).execute(path);
                }
                // Marked before the deletion finishes, so even a failed deletion is never merged
                // again through mergeAndDeleteFile.
                markNotFound(this, fileName);
                registerCacheMap(fileName, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the current cache under currentFileName only when a change is newer than the last
     * completed save. startSaver ignores the call when no file is current.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Carries the same key and path extras as the DOWNLOADED broadcast, so clients can handle both
     * the same way.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change at 1000 ms, then a save started at 1200 ms reports SAVED, so lastSaveTime
     * becomes 1200 and this returns false. A status change at 1300 makes it true again.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built on the audio_cache channel that onCreate creates on Android O and later. Ongoing and
     * setOnlyAlertOnce keep progress updates from alerting again each time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the text after the last '/'. A backslash is used only when the string has no '/'.
     * For example, "a/b\c" gives "b\c", a name without separators comes back unchanged, and null
     * gives "".
     */
    private static String lastPathSegment(String pathName) {
        if (pathName == null) return "";
        int index = pathName.lastIndexOf('/');
        if (index < 0) index = pathName.lastIndexOf('\\');
        if (index >= 0) pathName = pathName.substring(index + 1);
        return pathName;
    }

    /**
     * Saves the current cache under the given name whether or not it changed. startSaver still
     * drops the call when the name is empty or a save of that name is running.
     */
    private void saveCache(String pendingPlayFileName) {
        startSaver(pendingPlayFileName, cache);
    }

    /**
     * ArraySet is created lazily and keeps one entry per key, so recording the same key twice
     * leaves one entry.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Every broadcast helper adds CATEGORY_DEFAULT, which the receivers' filters in this file also
     * require.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the key and the deleted path in the same extras that DOWNLOADED uses.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the downloader error branch, the message travels in EXTRA_ERROR_MESSAGE and
     * EXTRA_FILE carries the key.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this instance.
     */
    @Override public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up broadcasting and the notification channel, makes sure the current cache is a real
     * map with cacheListener attached, and registers the four result receivers. Each receiver is
     * registered only while its field is still null.
     */
    @Override public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. This channel is low importance,
        // hidden on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null cache or the shared EMPTY_CACHE constant is replaced by a new map, so the
        // listener attached below goes on a map this instance created.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(CACHE_CAPACITY, cacheEventListener);
        }
        cache.statusListener = cacheListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.app.bestpianoinstrumentalrichardclayderman.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.app.bestpianoinstrumentalrichardclayderman.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.app.bestpianoinstrumentalrichardclayderman.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.app.bestpianoinstrumentalrichardclayderman.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.app.bestpianoinstrumentalrichardclayderman.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.app.bestpianoinstrumentalrichardclayderman.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.app.bestpianoinstrumentalrichardclayderman.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.app.bestpianoinstrumentalrichardclayderman.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Reset when the receiver is registered, so a marker left from an earlier instance
                // cannot block a save.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.app.bestpianoinstrumentalrichardclayderman.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.app.bestpianoinstrumentalrichardclayderman.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.app.bestpianoinstrumentalrichardclayderman.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.app.bestpianoinstrumentalrichardclayderman.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.app.bestpianoinstrumentalrichardclayderman.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.app.bestpianoinstrumentalrichardclayderman.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.app.bestpianoinstrumentalrichardclayderman.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Receivers are unregistered first so late results cannot reach this instance. The final save
     * registers the map in the static registry, which outlives the service. Listeners are then
     * detached so no registered map keeps a reference to the destroyed service.
     */
    @Override public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the saver receiver is gone, so the SAVED result of this last save is never
        // seen by this instance.
        saveCacheIfChanged();
        if (cacheMaps != null) {
            for (AudioCacheMap cacheMap : cacheMaps.values()) {
                cacheMap.statusListener = null;
                cacheMap.cacheEventListener = null;
            }
        }
        if (cache != null) {
            cache.statusListener = null;
            cache.cacheEventListener = null;
        }
        // With cache null, the public accessors return their empty defaults and the item setters
        // do nothing.
        cache = null;

        super.onDestroy();
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind, which is not overridden here, when a client
     * binds again.
     */
    @Override public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only start the service. START_NOT_STICKY
     * means the system does not recreate the service after killing it unless new intents are
     * pending.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // With no filename extra, the save targets the current file. When no file is current
            // either, startSaver receives an empty name and does nothing.
            String pendingPlayFileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((pendingPlayFileName == null || pendingPlayFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                pendingPlayFileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Example: ONLY_IF_CHANGED true with lastChangeTime 500 and lastSaveTime 800 skips the
            // save. Without the extra, the save runs regardless.
            if (!onlyIfChanged || hasUnsavedChanges()) saveCache(pendingPlayFileName);
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            // Same fallback to the current file. startLoader ignores an empty name or a file that
            // is already loading.
            String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((loadFileName == null || loadFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                loadFileName = currentFileName;
            startLoader(loadFileName);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // Unpacks the request for download(), whose boolean result is not used on this path.
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(from, overwrite, autoPlay, pendingIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            // The result is ignored here, so a refused deletion, for example while offline, sends
            // nothing back.
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(from);
        }

        return START_NOT_STICKY;
    }

    /**
     * This and the setters below act on whichever map is current at the time of the call, and do
     * nothing after onDestroy has cleared it.
     */
    public final void setItemProgress(String key, int progress) {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    public final void setItemStatusAndSize(String key, int size, CacheItem.CacheItemStatus status) {
        if (cache != null)
            cache.setStatusAndSize(key, size, status);
    }

    public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cache != null)
            cache.setFlag(key, flag);
    }

    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * The map is registered under the filename before the saver starts, because the saver intent
     * carries only that name. A save of a name already being saved is dropped rather than queued.
     * saveStartTime is taken just before the start, so any change stamped after it stays unsaved.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMap == null) return;
        if (filename.equals(savingFile)) return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCacheMap(filename, cacheMap);
        saverIntent.putExtra(EXTRA_FILENAME, filename);
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Loads run through startService, while saves use startForegroundService. A second load of the
     * name already in loadingFile is dropped. Clearing a matching pendingLoadFileName keeps the
     * saver receiver from starting the same load again.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(loadingFile)) return;
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra(EXTRA_FILENAME, filename);
        loadingFile = filename;
        startService(loaderIntent);
        if (filename.equals(pendingLoadFileName))
            pendingLoadFileName = "";
    }

    /**
     * Returns true at once for a key already pending, without touching the notification; only a
     * download that starts shows it. A recorded file that still exists on disk is reported as
     * ALREADY_IN_CACHE instead of downloaded. Returns false when offline or for an empty key.
     */
    public final boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent intent) {
        if (isPendingDownload(key)) return true;

        if (cache == null || key == null || key.length() <= 0) return false;
        // Without overwrite, a key with a recorded path is reported only when that file still
        // exists. If the recorded file is gone, execution falls through and the key downloads
        // again.
        if (!overwrite && cache.hasFile(key)) {
            String path = cache.getFilePath(key);
            if (new File(path).exists()) {
                cache.setStatus(key, CacheItem.CacheItemStatus.READY);
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }
        // The online check comes before the notification, so an offline request neither counts as
        // active nor shows anything.
        if (NetworkChecker.isOnline()) {
            Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
            showForegroundNotification(notification);
            cache.setStatus(key, CacheItem.CacheItemStatus.QUEUED);
            // mkdirs makes sure the target directory exists before the downloader writes. The
            // generated path is stored in the cache and then read back, so the downloader gets the
            // same path the cache records.
            File cacheDirectory = new File(cache.getDirectory());
            cacheDirectory.mkdirs();
            String cachePath = cache.generatePath(key);
            cache.setFilePath(key, cachePath);
            Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
            downloadIntent.putExtra(EXTRA_FROM_URI, key);
            downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(key));
            downloadIntent.putExtra("com.app.bestpianoinstrumentalrichardclayderman.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
            // The current file name travels with the request. When the result comes back,
            // FileDownloaderReceiver uses it to tell whether the download still belongs to the
            // current cache or must go through the updater.
            downloadIntent.putExtra("com.app.bestpianoinstrumentalrichardclayderman.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloadIntent.putExtra("com.app.bestpianoinstrumentalrichardclayderman.extra.TIMESTAMP", System.currentTimeMillis());
            if (intent != null) {
                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, intent);
            }
            // The downloader is always told not to overwrite. The caller's overwrite only bypasses
            // the already-in-cache check above.
            downloadIntent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.app.bestpianoinstrumentalrichardclayderman.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);
            startService(downloadIntent);
            // Recorded as pending only after the downloader is started. A repeat call for this key
            // then returns true at the top without starting another download.
            addPendingDownload(key);
            return true;
        }
        return false;
    }

    /**
     * Shorthand for a plain download without overwrite, autoplay or PendingIntent.
     */
    public final boolean requestDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item sends a CANCEL request to FileDownloader. The outcome
     * comes back as a CANCELLED broadcast handled by FileDownloaderReceiver. Items in any other
     * status are left alone.
     */
    public final void cancelDownload(String key) {
        if (cache == null || key == null || key.length() <= 0) return;
        CacheItem.CacheItemStatus status = cache.getStatus(key);
        if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.app.bestpianoinstrumentalrichardclayderman.FileDownloader.action.CANCEL", null, getApplicationContext(),
                FileDownloader.class);
            cancelIntent.putExtra(EXTRA_FROM_URI, key);
            cancelIntent.putExtra("com.app.bestpianoinstrumentalrichardclayderman.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.app.bestpianoinstrumentalrichardclayderman.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(cancelIntent);
        }
    }

    /**
     * Returns false without a cache, for an empty key, when offline, or when the key has no
     * recorded file. Otherwise it returns true before the deletion finishes, including when the
     * path is empty and nothing is done. The map is captured, so the callback updates the map that
     * held the file even if the current cache changes meanwhile.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache == null || key == null || key.length() <= 0) return false;
        if (!NetworkChecker.isOnline()) return false;
        if (!cache.hasFile(key)) return false;
        final String path = cache.getFilePath(key);
        final AudioCacheMap cacheMap = cache;
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override public final void onComplete(boolean success) {
                        if (success) {
                            cacheMap.setFlag(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                }}).execute(path);
            } else {
                cache.setFlag(key, false);
                cache.setStatus(key, CacheItem.CacheItemStatus.READY);
            }
        }
        return true;
    }

    /**
     * This and the lookups below return empty defaults while cache is null, meaning after
     * onDestroy.
     */
    public final CacheItem getCacheItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    /**
     * True when the current cache tracks the key, whether or not its file was downloaded.
     */
    public final boolean isAvailable(String key) {
        return cache != null ? cache.isTracked(key) : false;
    }

    public final boolean isFileCached(String key) {
        return cache != null ? cache.hasFile(key) : false;
    }

    public final String getFilePath(String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    public final String getFileKey(String filePath) {
        return cache != null ? cache.getFileKey(filePath) : "";
    }

    /**
     * Null-safe because pendingDownloads is null whenever nothing is pending.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Starts a merge-and-delete load of another cache file, unless preferences mark it not found
     * or it is the current file. The loader's LOADED result then goes to mergeCacheFile.
     * loadingFile is not set, so repeated calls each start a load.
     */
    public final void mergeAndDeleteFile(String filename) {
        if (filename.length() <= 0) return;
        boolean found = true;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                found = !prefs.getBoolean("notfound_" + filename, false);
        }
        if (found && !filename.equals(currentFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, filename);
            loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(loaderIntent);
        }
    }

    /**
     * An empty name is ignored and the current name returns at once. With a current file, the
     * cache is registered and saved under the old name, and then switchCache runs without
     * transfer, so the new file starts from its own entries. With no current file, switchCache
     * runs with transfer, so entries collected before any file was chosen move to the new file.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName))
                    return;
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerCacheMap(currentFileName, cache);
                    saveCache(currentFileName);
                } else {   
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    public static final String ACTION_START =
        "com.app.bestpianoinstrumentalrichardclayderman.AudioCache.action.START";
    /**
     * The same string that cacheListener sets as its action when it broadcasts a status change.
     */
    public static final String ACTION_STATUS_CHANGE =
        "com.app.bestpianoinstrumentalrichardclayderman.AudioCache.broadcast.STATUS_CHANGE";

    // Load the mapping of remote URLs to local file paths.  If a filename is given in the intent,
    // load the specified file, otherwise load the file associated with the currently selected
    // media path.
    public static final String ACTION_LOAD_CACHE =
        "com.app.bestpianoinstrumentalrichardclayderman.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_LOADED =
        "com.app.bestpianoinstrumentalrichardclayderman.AudioCache.broadcast.LOADED";
    
    // Save the mapping of remote URLs to local file paths.  If a filename is given in the intent,
    // write to the specified file, otherwise write to the file associated with the currently
    // selected media path.
    public static final String ACTION_SAVE_CACHE =
        "com.app.bestpianoinstrumentalrichardclayderman.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SAVED =
        "com.app.bestpianoinstrumentalrichardclayderman.AudioCache.broadcast.SAVED";

    /**
     * Action of the AudioCacheUpdater intent that FileDownloaderReceiver starts for downloads of a
     * cache file that is not current.
     */
    public static final String ACTION_SET_DOWNLOADED =
        "com.app.bestpianoinstrumentalrichardclayderman.AudioCacheUpdater.action.SET_DOWNLOADED";
    
    /**
     * Accepted by onStartCommand, but the branch for it does nothing.
     */
    public static final String ACTION_SET_ITEM =
        "com.app.bestpianoinstrumentalrichardclayderman.AudioCache.action.SET_ITEM";
    
    // Submit a download request for the given URL.  Set "overwrite" parameter to true if an
    // existing file should be overwritten with the newly downloaded version.  If download or
    // another error occurs, the ERROR broadcast will be sent.
    public static final String ACTION_DOWNLOAD = 
        "com.app.bestpianoinstrumentalrichardclayderman.AudioCache.action.DOWNLOAD";

    /**
     * Handled by onStartCommand through deleteCachedFile. On success the service answers with
     * ACTION_DELETED.
     */
    public static final String ACTION_DELETE =
        "com.app.bestpianoinstrumentalrichardclayderman.AudioCache.action.DELETE";
    public static final String ACTION_DELETED =
        "com.app.bestpianoinstrumentalrichardclayderman.AudioCache.broadcast.DELETED";

    // Error broadcast is sent when our cache could not be loaded or saved or a download error
    // occurred.
    public static final String ACTION_ERROR = 
        "com.app.bestpianoinstrumentalrichardclayderman.AudioCache.broadcast.ERROR";
    
    public static final String ACTION_CANCELLED = 
        "com.app.bestpianoinstrumentalrichardclayderman.AudioCache.broadcast.CANCELLED";

    // When given a URL that is already present on the local file system, this broadcast is sent
    // immediately.
    public static final String ACTION_ALREADY_IN_CACHE = 
        "com.app.bestpianoinstrumentalrichardclayderman.AudioCache.broadcast.ALREADY_IN_CACHE";
    
    public static final String ACTION_DOWNLOADING = 
        "com.app.bestpianoinstrumentalrichardclayderman.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = 
        "com.app.bestpianoinstrumentalrichardclayderman.AudioCache.broadcast.DOWNLOADED";
    
    public static final String EXTRA_FROM_URI = "com.app.bestpianoinstrumentalrichardclayderman.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.app.bestpianoinstrumentalrichardclayderman.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.app.bestpianoinstrumentalrichardclayderman.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.app.bestpianoinstrumentalrichardclayderman.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.app.bestpianoinstrumentalrichardclayderman.extra.OVERWRITE";

    public static final String EXTRA_STATUS = "com.app.bestpianoinstrumentalrichardclayderman.extra.STATUS";
    public static final String EXTRA_FILE = "com.app.bestpianoinstrumentalrichardclayderman.extra.FILE";
    public static final String EXTRA_FILENAME = "com.app.bestpianoinstrumentalrichardclayderman.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.app.bestpianoinstrumentalrichardclayderman.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.app.bestpianoinstrumentalrichardclayderman.extra.ONLY_IF_CHANGED";

    public static final String EXTRA_ERROR_MESSAGE = "com.app.bestpianoinstrumentalrichardclayderman.extra.ERROR_MESSAGE";

    /**
     * A compile-time constant, so the field initializer that builds the first cache can use it
     * even though it is declared at the end of the class.
     */
    private static final int CACHE_CAPACITY = 1024;
}
