/*
 * Background service that loads, expands and saves a playlist one request at a time on a worker
 * thread, and reports each outcome as a local broadcast. The playlist being worked on lives in a
 * static field shared across instances: LOAD fills it, EXPAND reads it, builds a larger playlist
 * from string-array resources and replaces it, and SAVE writes it to a file. Every status change
 * is kept in memory and committed to private shared preferences, so other components can poll it
 * through the static read helpers. CANCEL is acted on in onStartCommand on the main thread,
 * setting flags the worker checks after loading or expanding.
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

public class Audioplayer_1600407797_13fcdbb552_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names use this prefix, while extras use EXTRA_PREFIX, which lacks the
     * class segment; receivers must match each set exactly.
     */
    private static final String PREFIX = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407797_13fcdbb552.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.";
    /**
     * Private preferences file where the last status is stored under the LAST_STATUS key.
     */
    private static final String PREFS_NAME = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407797_13fcdbb552.PlaylistManager";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME =
                EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
                EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
                EXTRA_PREFIX + "extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED =
                PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_SAVED =
                PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
                EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
                PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String LAST_STATUS = "STATUS";

    /**
     * Exposes the action and broadcast prefix so other components can build or match these names.
     */
    public static String getActionPrefix()
    {
        return PREFIX;
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander are published here so the main thread can mark them cancelled while the
     * worker runs them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance; LOAD sets it, EXPAND reads and replaces it,
     * SAVE reads it, and setCurrentPlaylist can set it from outside.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1600407797_13fcdbb552_PlaylistManager()
    {
        super("Audioplayer_1600407797_13fcdbb552_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent aimed at this service class, carrying the file name.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600407797_13fcdbb552_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero skips the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast method uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Copies the volatile fields to locals so each check and the cancel act on the same
        // object.
        final Playlist.PlaylistLoader loader = this.loader;
        final Playlist.PlaylistExpander expander = this.expander;
        // A loader used while SAVING is left alone so destruction does not mark an in-progress
        // save cancelled; a pending or running load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isPending() || loader.isRunning())
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is committed first so isLoadingOrExpanding reports true for the whole
                // load.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing.
                final long maxAgeMilliSecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name fails at once with ERROR_LOADING; the error broadcast
                // carries the file name only if it is non-null.
                if (filename == null || "".equals(filename))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and
                    // returns null unless FRESH.
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after loading and wins even if a playlist came back;
                    // that playlist is then not stored or broadcast.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    if (loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast is sent, so a receiver
                            // can fetch the playlist with getCurrentPlaylist using the ID in the
                            // intent.
                            Audioplayer_1600407797_13fcdbb552_PlaylistManager.loadedPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // The status name tells receivers why nothing loaded. For example, with
                        // the one-day default and a file saved two days ago, it is STALE. It stays
                        // LOADING if the loader reported failure without throwing.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; without one
                // it ends with ERROR_EXPANDING and a broadcast with neither file name nor ID.
                final Playlist loadedPlaylist = Audioplayer_1600407797_13fcdbb552_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null)
                {
                    // Save in case we get cancelled, since we need the
                    // playlist ID to broadcast the cancellation back.
                    final String playlistID = loadedPlaylist.id;
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only with the flag set and a non-empty name; a null name
                    // passes here but savePlaylist turns it into ERROR_SAVING.
                    final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                            && !"".equals(filename);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion began returns without building
                    // anything.
                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else
                    if (loadedPlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before use so a CANCEL or onDestroy on the main
                            // thread can stop it during addTracks.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null)
                            {
                                final String[] fileNames = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] trackTypeNames = resources.getStringArray(trackTypesResID);

                                // The expanded playlist keeps the loaded playlist's ID, name,
                                // description, author and image; only the tracks come from the
                                // resource arrays.
                                expander.description = loadedPlaylist.description;
                                expander.author = loadedPlaylist.author;
                                expander.image = loadedPlaylist.image;

                                expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypeNames).build();
                            }
                        }
                    }
                    // The field is read again because a cancel during build takes precedence over
                    // any playlist it produced.
                    final Playlist.PlaylistExpander expander = this.expander;
                    if (expander != null && expander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else
                    if (expandedPlaylist != null)
                    {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the new playlist before the broadcast goes out and
                        // before any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            Audioplayer_1600407797_13fcdbb552_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            // savePlaylist moves the status to SAVING and then SAVED or
                            // ERROR_SAVING, so after a saved expansion the persisted status is not
                            // EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Writes whatever playlist the static field holds; a null playlist or a null or
                // empty name ends in ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audioplayer_1600407797_13fcdbb552_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /* Saved state helpers */

    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Reads the committed status, not the in-memory one, so it works from any component even when
     * the service is not running. It gives UNKNOWN when the key is absent, and Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final String statusKey = LAST_STATUS;
        final String sharedPrefsName = PREFS_NAME;
        final SharedPreferences preferences = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains(statusKey))
            {
                status = PlaylistStatus.valueOf(preferences.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * True while a load or an expansion is underway, going by the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expansion is underway, going by the persisted status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /* Instance helpers */

    private void updateStatus(PlaylistStatus status)
    {
        // Keeps the in-memory and stored status in step; each change is committed before the
        // caller continues.
        this.status = status;
        persistStatus(LAST_STATUS, status);
    }

    private void persistStatus(final String key, final PlaylistStatus status)
    {
        final String sharedPrefsName = PREFS_NAME;
        final SharedPreferences preferences = getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before any following broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name so receivers can tell the cause apart;
     * the file name and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the load succeeds and is fresh enough. Age is the time just
     * before loading minus the loader's timestamp. For example, with a max age of 86400000 and a
     * file stamped two hours earlier, the age is 7200000 and the result is FRESH. A timestamp in
     * the future gives a negative age, which counts as STALE unless max age is zero or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds)
    {
        Playlist loadedPlaylist = null;
        // Stored in the field so onStartCommand or onDestroy can mark it cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves the status unchanged and returns null.
                if (!loader.isCancelled()
                        && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    if (maxAgeMilliSeconds <= 0
                        || (age >= 0 && age <= maxAgeMilliSeconds))
                    {
                        loadedPlaylist = loader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Writes the playlist to the named file and reports SAVED or ERROR_SAVING by broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            updateStatus(PlaylistStatus.SAVING);
            // The loader wrapping the playlist is published like a load's, and onDestroy skips
            // cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    // SAVED is set only when save() returns without throwing.
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Announces a completed save with the file name as its only extra.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while the worker is still busy with an earlier request. The CANCEL intent is then
     * still queued by the superclass call, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Nothing in this class resets the flag, so later LOAD or EXPAND requests handled
                // by this instance report cancellation.
                cancelled = true;
                final Playlist.PlaylistLoader loader = this.loader;
                if (loader != null)
                {
                    // The state is set directly, so the load stops only where the loader checks
                    // it; loadPlaylist and onHandleIntent see it through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                final Playlist.PlaylistExpander expander = this.expander;
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stops the service after the flags are set; onDestroy then repeats the
                // cancellation on whatever is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
