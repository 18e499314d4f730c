/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Every step goes through setStatus,
 * which keeps the status in a volatile field and also in private SharedPreferences, so other
 * components can poll it through readStatus and the static status checks without binding. A load
 * stores its result in the static loadedPlaylist, an expand reads that playlist, adds tracks from
 * string-array resources and replaces it, and a save writes whatever playlist is held there. A
 * cancel intent is caught in onStartCommand, ahead of the queue, and flags the running loader or
 * expander.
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

public class Audioplayer_1600407768_99e5384d7a_PlaylistManager extends IntentService {

    /**
     * Intent actions accepted by onHandleIntent; callers build an intent with one of these and the
     * matching extras, as createLoadIntent does for loads.
     */
    public static final String ACTION_LOAD = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407768_99e5384d7a.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407768_99e5384d7a.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407768_99e5384d7a.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407768_99e5384d7a.PlaylistManager.action.CANCEL";

    /**
     * Extra keys shared by request intents and result broadcasts: filename, playlist id and status
     * travel back out, while the resource ids, max age and save flag only travel in.
     */
    public static final String EXTRA_FILENAME = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.STATUS";

    /**
     * Actions of the broadcasts sent through broadcastManager; each carries CATEGORY_DEFAULT, and
     * receivers must register with LocalBroadcastManager to hear them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407768_99e5384d7a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407768_99e5384d7a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407768_99e5384d7a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407768_99e5384d7a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407768_99e5384d7a.PlaylistManager.broadcast.ERROR";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; applied only when a load intent omits
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Name of the private SharedPreferences file that holds the last status under the key STATUS,
     * so the status outlives this service instance.
     */
    private static final String STATUS_PERSISTER = "com.app.bestpianoinstrumentalrichardclayderman" + ".Audioplayer_1600407768_99e5384d7a.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Mirrors the persisted status; volatile because onStartCommand and onDestroy run on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent and never reset, so once set, each later load or expand handled
     * by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static so it survives between intents and service instances; a load or expand replaces it,
     * and an expand or save reads it.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1600407768_99e5384d7a_PlaylistManager() {
        super("Audioplayer_1600407768_99e5384d7a_PlaylistManager");
    }

    static Intent createLoadIntent(Context packageContext, String filename) {
        // A max age of 0 turns the age check in loadPlaylist off, so a playlist saved at any time
        // is accepted; omitting the extra would apply the one-day default instead.
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audioplayer_1600407768_99e5384d7a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without being cancelled or failing and,
     * for a positive max age, the saved timestamp is in range; then the status becomes FRESH and
     * AudioService is told. A missing file sets NOT_FOUND, other I/O errors ERROR_LOADING and a
     * too-old save STALE, while a cancelled or failed loader leaves the status unchanged; all of
     * these return null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the age.
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        //A positive max age rejects playlists saved too long ago or in the future.
                        long age = timestamp - loader.timestamp;
                        // With a max age of 86,400,000 and a save 3,600,000 ms old the playlist
                        // passes; a save 90,000,000 ms old, or one stamped ahead of now (negative
                        // age), is rejected. With a max age of 0 neither test runs.
                        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string is turned back with
     * valueOf, which throws IllegalArgumentException if it is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        final String defaultStr = PlaylistStatus.UNKNOWN.name();
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PERSISTER, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(STATUS)) {
            String statusStr = prefs.getString(STATUS, defaultStr);
            playlistStatus = PlaylistStatus.valueOf(statusStr);
        }
        return playlistStatus;
    }

    public static String keyPrefix() {
        // The preferences file name followed by a dot.
        return STATUS_PERSISTER + ".";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast; otherwise the playlist is wrapped in a loader and written, ending in SAVED plus a
     * saved broadcast, or in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader here means a later cancel or onDestroy acts on this save's loader;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Field first, then storage: broadcasts read the field, while readStatus and the static checks
     * read storage.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PERSISTER, Context.MODE_PRIVATE);
        if (null == prefs) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (null != editor) {
            editor.putString(key, status.name());
            // commit writes synchronously, so once setStatus returns, readStatus sees the new
            // value.
            editor.commit();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, so onHandleIntent depends on onCreate having
        // run first, which the service lifecycle ensures.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still running or pending is marked CANCELLED unless the status is SAVING, so a
        // write in progress is not flagged; a busy expander is cancelled too. onHandleIntent
        // checks these flags after loading or expanding and reports cancellation.
        if (null != loader && status != PlaylistStatus.SAVING) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (null != expander) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        // Each action sets its busy status first, so anyone polling readStatus sees LOADING,
        // EXPANDING or SAVING while the work runs.
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without this extra the one-day default applies; createLoadIntent always supplies 0.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);

            //Check for cancellation.
            if (cancelled || null != loader && loader.isCancelled() || null != expander && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            else if (null != loadedPlaylist) {
                //Broadcast playlist just loaded.
                if (null != loadedPlaylist) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist itself goes into the static slot rather than the intent;
                    // receivers get only its id and filename and fetch it with getLoadedPlaylist.
                    Audioplayer_1600407768_99e5384d7a_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            else {
                //Broadcast playlist was not loaded.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // EXTRA_STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
                // loader failed without throwing.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist already held in the static slot, from an earlier load or
            // from setLoadedPlaylist.
            Playlist loadedPlaylist = getLoadedPlaylist();
            if (null == loadedPlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = loadedPlaylist.id;

            // A missing resource id comes back as 0, which getStringArray cannot resolve, so a
            // caller must supply all four.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int namesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename with the flag set still reaches
            // savePlaylist, which reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else {
                Resources res = getResources();
                if (null != res) {
                    // The new expander starts from the loaded playlist's id and name and copies
                    // its author, description and image before the tracks from the four arrays are
                    // added.
                    expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                    if (null != expander) {
                        String[] files = res.getStringArray(filesResId);
                        String[] names = res.getStringArray(namesResId);
                        String[] descs = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.author = loadedPlaylist.author;
                        expander.description = loadedPlaylist.description;
                        expander.image = loadedPlaylist.image;
                        playlist = expander.addTracks(files, names, descs, trackTypes).build();
                    }
                }
            }

            //Check for cancellation.
            if (null != expander && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else if (null != playlist) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first, and the static slot is replaced before the broadcast
                // is sent, so receivers fetching the playlist get the expanded one.
                AudioService.onPlaylistExpanded(playlist);
                //Broadcast playlist just expanded.
                if (null != playlist) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audioplayer_1600407768_99e5384d7a_PlaylistManager.setLoadedPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            //Save if requested.
            if (saveAfterExpanding) {
                // Reached only after a successful expand, so it saves the expanded playlist under
                // the given filename.
                savePlaylist(playlist, filename);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the static slot holds, so saving with no prior load or expand fails
            // with ERROR_SAVING.
            Playlist playlist = getLoadedPlaylist();
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            //In case we actually get here handling an intent.
            //Normally it hits in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents behind the one being handled, so a cancel is acted on here,
        // on the main thread as it arrives, instead of waiting its turn.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy; the cancel intent is
            // still handed to super below.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * The status is read from the field at send time, so callers set the status before calling;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * These checks read only the persisted status, so they work without a running service and
     * report the last status written even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
