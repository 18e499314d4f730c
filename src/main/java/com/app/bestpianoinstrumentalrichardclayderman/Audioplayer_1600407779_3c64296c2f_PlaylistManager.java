/*
 * Runs playlist load, save and expand requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast. Callers start it with action intents: LOAD reads a
 * stored playlist, SAVE writes the shared static playlist, and EXPAND builds a new playlist from
 * string-array resources and can then save it. Every step records a status both in a field and in
 * private preferences, so the static helpers can read progress without a service instance. A
 * CANCEL intent is acted on at once when it arrives, by flagging and cancelling the active loader
 * and expander.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600407779_3c64296c2f_PlaylistManager extends IntentService
{
    /**
     * Request actions handled in onHandleIntent; CANCEL is also checked in onStartCommand, before
     * it would wait behind queued work.
     */
    private static final String ACTION_LOAD = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407779_3c64296c2f.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407779_3c64296c2f.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407779_3c64296c2f.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407779_3c64296c2f.PlaylistManager.action.CANCEL";

    private static final String ACTION_PREFIX = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407779_3c64296c2f.PlaylistManager.";
    
    /**
     * Result actions, sent only through the local broadcast manager with the default category;
     * errors carry the status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Name of the preferences file that holds the current status.
    private static final String PREFS_NAME = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407779_3c64296c2f.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.";
    
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Default max age in milliseconds a stored playlist may have before it counts as stale.
    private static final long MAX_AGE_MILLISECS_DEFAULT = 1000 /*millisecs in sec*/ * 60 /*secs in min*/ * 60 /*mins in hr*/ * 24 /*hrs in day*/;

    /**
     * Set in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives this service instance; SAVE and EXPAND read it, and successful load
     * and expand broadcasts replace it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status;

    // Loader used both for loading and for saving.
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Kept in a field so onStartCommand and onDestroy can cancel an expansion while it runs on the
     * worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent on the main thread and read by the worker; nothing in this class
     * resets it, so it stays set for this instance.
     */
    private volatile boolean cancelled;

    public Audioplayer_1600407779_3c64296c2f_PlaylistManager()
    {
        // The name passed to IntentService labels its worker thread.
        super("Audioplayer_1600407779_3c64296c2f_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent. Intents without the max-age extra fall back to the one-day default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String storeFilename)
    {
        Intent rval = new Intent(ACTION_LOAD,
                                    null,
                                    context,
                                    Audioplayer_1600407779_3c64296c2f_PlaylistManager.class);
        rval.putExtra(EXTRA_FILENAME, storeFilename);
        // With 0 the check in loadPlaylist is skipped, so a stored playlist of any age loads.
        rval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check.

        return rval;
    }
    
    /**
     * Returns the playlist only when the loader finished and its data is fresh enough; otherwise
     * returns null. Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING. A cancelled or failed
     * loader leaves the status as it was, so the caller's LOADING remains.
     */
    private Playlist loadPlaylist(String storeFilename, long maxAgeMillis)
    {
        Playlist rval = null;
        
        this.playlistStore = new Playlist.PlaylistLoader();
        if (null == this.playlistStore) {
            return rval;
        }

        PlaylistStatus loadStatus;
        try {
            long now = System.currentTimeMillis();
            this.playlistStore.load(this, storeFilename);
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                // Cancelled or failed, so just return rval (null) without changing the status.
            } else {
                // Age is measured from the time taken before load started. Example: with a limit
                // of 86,400,000 ms and data stored 172,800,000 ms ago, the age exceeds the limit,
                // so the data counts as STALE. A negative age, from a timestamp in the future, is
                // also treated as stale.
                long ageMillis = now - playlistStore.timestamp;
                if (0 < maxAgeMillis && (0 > ageMillis || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE); // Timestamp indicates data is stale, don't load and return null.
                } else {
                    rval = this.playlistStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before the caller sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(rval);
                }
            }
            return rval;
        } catch (FileNotFoundException e) {
            loadStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            loadStatus = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(loadStatus);

        return rval;
    }
    
    /**
     * Reads the status from preferences rather than a field, so any component with a context can
     * query it. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus rval = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (null != prefs && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            rval = PlaylistStatus.valueOf(statusString);
        }
        
        return rval;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that later SAVE and EXPAND requests operate on.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
        Audioplayer_1600407779_3c64296c2f_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    
    /**
     * Writes the playlist through a new loader. A null playlist, or a null or empty filename, ends
     * with ERROR_SAVING and an error broadcast; otherwise the status goes from SAVING to SAVED, or
     * to ERROR_SAVING if an IOException occurs.
     */
    private void savePlaylist(Playlist playlist, String storeFilename)
    {
        if (null == playlist || null == storeFilename || "".equals(storeFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(storeFilename, null);
            
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        this.playlistStore = new Playlist.PlaylistLoader(playlist);
        if (null == this.playlistStore) {
            return;
        }
        
        try {
            this.playlistStore.save(this, storeFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(storeFilename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(storeFilename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String storeFilename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, storeFilename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String prefKey, PlaylistStatus value)
    {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null == prefs) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (null != editor) {
            editor.putString(prefKey, value.name());
            editor.commit();
        }
    }

    /**
     * Puts the current status into the intent, so callers must call setStatus before this to
     * report the right error.
     */
    private void broadcastError(String filename, String id)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != id) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These checks use only the stored status, so they reflect the last state this service
     * recorded.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left to finish; other still-active loaders and expanders are cancelled
     * before the service is torn down.
     */
    @Override
    public void onDestroy()
    {
        // Cancel a loader that is still active, unless a save is in progress.
        if (this.status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it can hold up other
     * requests to the same IntentService, but it does not hold up anything else. When all requests
     * have been handled, the IntentService stops itself, so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}. This may be null if the service has
     *               previously terminated and been restarted with the Intent that was used.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent, as on a restart, is ignored.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                String storeFilename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);

                if (null == storeFilename || "".equals(storeFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(storeFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(storeFilename, maxAgeMillis);
                    // Cancellation is checked after loading because a CANCEL can arrive while load
                    // runs; it takes priority over any result.
                    if (cancelled || (null != playlistStore && playlistStore.isCancelled()) || (null != this.expander && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(storeFilename, null);
                        return;
                    } else if (null != playlist) {
                        broadcastPlaylistLoaded(playlist, storeFilename);
                    } else {
                        // Reached for stale, missing and error cases, and when the loader failed
                        // without throwing; the status sent then is LOADING.
                        broadcastPlaylistNotLoaded(storeFilename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String storeFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist, not anything carried in the intent.
                savePlaylist(loadedPlaylist, storeFilename);                
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = loadedPlaylist;
                String playlistId = null;
                
                if (null != playlist) {
                    Playlist sourcePlaylist = playlist;
                    playlistId = playlist.id;
                    // Missing resource IDs default to 0 and are passed to getStringArray as they
                    // are.
                    int listResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String storeFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is skipped only for an empty filename. A null filename still reads
                    // the flag, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(storeFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (null != playlist) {
                            Resources res = this.getResources();
                            if (null != res) {
                                // The expander takes id, name, description, author and image from
                                // the current playlist, so the built playlist keeps that identity
                                // with the resource tracks added.
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                                if (null != this.expander) {
                                    String[] files = res.getStringArray(listResID);
                                    String[] titles = res.getStringArray(titlesResID);
                                    String[] descriptions = res.getStringArray(descriptionsResID);
                                    String[] types = res.getStringArray(typesResID);

                                    this.expander.description = playlist.description;
                                    this.expander.author = playlist.author;
                                    this.expander.image = playlist.image;

                                    playlist = this.expander.addTracks(files, titles, descriptions, types).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        }
                    }
                    
                    // Checked after build, because a CANCEL can cancel the expander during
                    // addTracks.
                    if (null != this.expander && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (null != playlist) {
                        // Order: record EXPANDED, notify AudioService, broadcast (which replaces
                        // the static playlist), then optionally save the expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, storeFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);                        
                    }
                } else {
                    // EXPAND needs a loaded playlist; without one, the error has neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);                    
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        if (null == playlist) {
            return;
        }
        
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A successful load also becomes the shared playlist used by SAVE and EXPAND.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and a failed load apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (null == playlist) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the loaded one, so a later SAVE writes the expanded
        // version.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    // A cancel request is acted on here, before it is queued behind the running work.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, so a CANCEL reaches the current loader
        // and expander while the worker is still busy.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != playlistStore) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (null != this.expander) {
                    this.expander.cancel();
                }

                // Asks the service to stop once this cancel has been handled.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still queued for onHandleIntent, which does nothing
        // further for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
