/*
 * Handles playlist requests sent as intents, one at a time on the IntentService worker thread:
 * LOAD reads a saved playlist through Playlist.PlaylistLoader, EXPAND builds a new playlist from
 * the current one plus tracks taken from string-array resources, and SAVE writes the current
 * playlist to a file. A successful load or expand is kept in the static currentPlaylist, which
 * later EXPAND and SAVE requests and other classes read. Every status change is stored both in a
 * field and in SharedPreferences, so readStatus and the is… helpers can poll it from any context,
 * and each outcome is reported by a local broadcast. CANCEL is acted on in onStartCommand, on the
 * main thread, by flagging the running loader or expander; onHandleIntent checks those flags after
 * its long step. EXPAND needs a playlist already loaded or set through setCurrentPlaylist.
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

public class Audioplayer_1600407806_59969fb6bb_PlaylistManager extends IntentService {

    /**
     * All action and broadcast names are built on this prefix, which getPrefix exposes to code
     * outside the class.
     */
    private static final String PREFIX = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407806_59969fb6bb.PlaylistManager.";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    // Extras use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_PREFIX = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Used only when a LOAD intent carries no max-age extra; 86,400,000 ms is 24 hours.
     * createLoadIntent always puts 0, which loadPlaylist treats as no age limit.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so the playlist outlives this service instance, which stops once its queue is empty
     * or on CANCEL, and stays available to the next request in the same process.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy read them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value passed to setStatus; the copy in SharedPreferences is what readStatus
     * returns.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand and read by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;

    public Audioplayer_1600407806_59969fb6bb_PlaylistManager() {
        super("Audioplayer_1600407806_59969fb6bb_PlaylistManager");
    }

    /**
     * Passing 0 as the max age means a saved playlist is returned however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1600407806_59969fb6bb_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Runs on the IntentService worker thread, so intents are handled strictly one after another
     * and a long load or expand delays any queued SAVE.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename ends the request at once: status becomes
                // ERROR_LOADING, and the error broadcast carries no filename extra when it was
                // null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null /* playlistId */);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading because a CANCEL can arrive on the main thread while load
                // runs; a cancel wins over any result, so a loaded playlist is dropped and
                // currentPlaylist keeps its old value.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( filename, null /* playlistId */ );
                    return;
                }
                // The NOT_LOADED broadcast carries the status loadPlaylist left, such as STALE,
                // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
                if (playlist == null) {
                    Intent response = new Intent();
                    response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra(EXTRA_STATUS, status.name());
                    response.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(response);
                    return;
                }

                if (playlist != null) {

                    Intent response = new Intent();
                    response.setAction(BROADCAST_PLAYLIST_LOADED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist replaces currentPlaylist only on success, and later
                    // EXPAND and SAVE requests start from it.
                    currentPlaylist = playlist;
                    response.putExtra(EXTRA_FILENAME, filename);
                    response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(response);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so the whole expansion works on one snapshot even
                // if setCurrentPlaylist runs meanwhile.
                final Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError(null /* filename */, null /* playlistId */);
                    return;
                }
                String playlistId = source.id;
                // A missing id extra becomes 0, which is not a valid resource id, so callers must
                // supply all four array ids for getStringArray to succeed.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int namesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the flag and a non-empty filename; a null filename
                // passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(newFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (cancelled) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError(null /* filename */, source.id);
                    return;
                } else if (source != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        // Kept in the field so a CANCEL handled in onStartCommand can call cancel
                        // on it; the new playlist keeps the source's id and name and copies its
                        // description, author and image.
                        expander = new Playlist.PlaylistExpander( source.id, source.name );
                        if ( expander != null ) {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(namesResId);
                            String[] descriptions = resources.getStringArray(descsResId);
                            String[] types = resources.getStringArray(typesResId);
                            expander.description = source.description;
                            expander.author = source.author;
                            expander.image = source.image;
                            playlist = expander.addTracks(fileNames, titles, descriptions, types).build();
                        }
                    }
                } else {
                    playlist = null;
                }
                // A cancel during addTracks or build is caught here before any result is reported,
                // and is reported as CANCELLED_EXPANDING with the source id.
                if (expander != null && expander.isCancelled()) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError(null /* filename */, playlistId);
                    return;
                }
                if (playlist == null) { // Error expanding
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError(null /* filename */, playlistId);
                } else { // Expanded
                    setStatus( PlaylistStatus.EXPANDED );
                    // AudioService is told about the expanded playlist before the EXPANDED
                    // broadcast goes out, and currentPlaylist is then replaced by it.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(response);
                    }
                    // The save starts only after the EXPANDED broadcast, so the stored status
                    // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, newFilename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) { // Save playlist with specified filename
                setStatus( PlaylistStatus.SAVING );
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing; already handled in onStartCommand()

            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * CANCEL takes effect while an earlier intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, while the expander
                    // has its own cancel method.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels a loader or expander that
                // is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any onStartCommand or onHandleIntent call that
        // sends a broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Do not interrupt the loader while it is saving
        if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) ) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed; the first
     * three set NOT_FOUND, ERROR_LOADING or STALE, while a cancelled or failed loader leaves the
     * status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before loading so CANCEL and onDestroy can reach the loader while
        // load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the playlist's age is measured from when the request
                // started, not from when reading ended.
                final long start = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = start - loader.timestamp;
                    // With maxAge 86400000, start 1000000000 and a timestamp of 900000000, age is
                    // 100000000, above the limit, so the result is STALE; a timestamp later than
                    // start gives a negative age and is stale too.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent checks for a
                    // cancel.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must come before the IOException one, as FileNotFoundException is a
                // subclass and Java rejects a handler that can never be reached.
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING; otherwise the
     * playlist is wrapped in a new loader stored in the field, and the SAVING status keeps
     * onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus( PlaylistStatus.SAVING );
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus( PlaylistStatus.SAVED );
                broadcastPlaylistSaved(filename);
                // Success returns here; both exception handlers fall through to the error status
                // and broadcast below.
                return;
            } catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
                // Fall through, set status to ERROR_SAVING...
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // Fall through, set status to ERROR_SAVING...
            }
        }

        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError(filename, null /* playlistId */);
    }

    /**
     * Reads the status from SharedPreferences, so any component can check it without binding, and
     * returns UNKNOWN when nothing is stored. setStatus stores enum names, which valueOf maps
     * back; any other string there would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            wrapper.getSharedPreferences( "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407806_59969fb6bb.PlaylistManager",
                android.content.Context.MODE_PRIVATE);
        if ( prefs != null && prefs.contains( "STATUS" ) ) {
            status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }
        return status;
    }

    /**
     * commit writes synchronously, so once setStatus returns, readStatus on another thread already
     * sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs =
            getSharedPreferences( "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407806_59969fb6bb.PlaylistManager",
                android.content.Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, so the field used in broadcasts and the stored copy
     * read by readStatus stay equal.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus( "STATUS", value );
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * The current status rides along so receivers can tell a cancel from an error; filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent response = new Intent();
        response.setAction(BROADCAST_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            response.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(response);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent response = new Intent();
        response.setAction(BROADCAST_PLAYLIST_SAVED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(response);
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE use without a LOAD first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, so they report the last value written even after the
     * service has stopped.
     */
    static boolean isExpanding( ContextWrapper wrapper ) {
        return readStatus( wrapper ) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper wrapper ) {
        final PlaylistStatus status = readStatus( wrapper );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper wrapper ) {
        final PlaylistStatus status = readStatus( wrapper );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
