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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts use this prefix. It is NAME plus a trailing dot, so edit both
     * together.
     */
    private static final String PREFIX       = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407784_7faa19f7d5.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the status, so readStatus can read it from
     * any context without a running service.
     */
    private static final String NAME         = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407784_7faa19f7d5.PlaylistManager";
    /**
     * Extras use a different prefix from actions and broadcasts, and receivers must read them with
     * these exact keys.
     */
    private static final String EXTRA_PREFIX = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.";

    private static final String ACTION_LOAD   = PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME         = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISEC = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID     = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID    = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRS_RES_ID    = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS           = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID      = EXTRA_PREFIX + "PLAYLIST_ID";

    static final String BROADCAST_PLAYLIST_LOADED     = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED   = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR               = PREFIX + "broadcast.ERROR";

    /**
     * The only key in the NAME file. Its value is a PlaylistStatus constant name, written by
     * storeStatus and parsed by readStatus.
     */
    private static final String STATE_KEY                     = "STATUS";

    /**
     * Static so the static getter and setter reach it without an instance. It also outlives the
     * service, which IntentService stops once its queue is empty.
     */
    private static Playlist m_oPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read these fields.
     */
    private volatile Playlist.PlaylistExpander     m_oExpander;
    private volatile Playlist.PlaylistLoader m_oPlaylistFile;

    /**
     * Set by a cancel intent and never reset in this class, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean   m_bCancelled;

    private          LocalBroadcastManager m_oLBManager;
    /**
     * In-memory copy of the last status set. The broadcasts read this field, while the static
     * checks read the persisted copy.
     */
    private volatile PlaylistStatus m_eStatus = PlaylistStatus.UNKNOWN;

    /**
      * Creates the service with the name of its worker thread.
      */
    public PlaylistManager() {

        super("Audioplayer_1600407784_7faa19f7d5_PlaylistManager");
    }

    /**
      * Starting point for returning the PlaylistManager status (including UNKNOWN) (static access)
      *
      * SYNC: static access
      *
      * @param a_oContextWrapper   Context used to read the stored status
      * @return  Stored status of the PlaylistManager
      */
    static PlaylistStatus readStatus(ContextWrapper a_oContextWrapper) {

        PlaylistStatus    eStatus = PlaylistStatus.UNKNOWN;
        String      sStatus;
        SharedPreferences oPref;

        // Same file and mode as storeStatus. Without a stored entry the result stays UNKNOWN.
        oPref = a_oContextWrapper.getSharedPreferences(NAME, MODE_PRIVATE);

        if (null != oPref) {

            if (oPref.contains(STATE_KEY)) {

                // The stored string must be a PlaylistStatus constant name. valueOf throws
                // IllegalArgumentException for any other string, such as one left behind after a
                // constant is renamed.
                sStatus = oPref.getString(STATE_KEY, PlaylistStatus.UNKNOWN.name());

                eStatus = PlaylistStatus.valueOf(sStatus);
            }
        }

        return eStatus;
    } // readStatus

    /**
      * Getter for the action prefix
      *
      * @return Prefix which is used in the names of actions and broadcasts.
      */
    public static String getActionPrefix() {

        return PREFIX;
    } // getActionPrefix

    /**
      * Setter for the current playlist
      *
      * @param  a_oPlaylist  Current playlist
      */
    static void setCurrentPlaylist(Playlist a_oPlaylist) {

        m_oPlaylist = a_oPlaylist;
    } // setCurrentPlaylist

    /**
     * Starting point for creating a playlist-load-intent (static access)
     *
     * SYNC: static access
     *
     * @param a_oContext   Context for the intent
     * @param a_sFileName  Filename from where to load the playlist
     * @return  Built and wired intent (without a max age check)
     */
    static Intent createLoadIntent(Context a_oContext, String a_sFileName) {

        Intent oIntent;

        oIntent = new Intent(ACTION_LOAD, null,
                             a_oContext, PlaylistManager.class
                    );

        oIntent.putExtra(EXTRA_FILENAME, a_sFileName);
        // A value of 0 turns the age check in loadPlaylist off. Without this extra, onHandleIntent
        // falls back to 24 hours.
        oIntent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L /* millisec */);

        return oIntent;
    } // createLoadIntent

    /**
      * Loads the playlist with given filename
      *
      * SYNC: instance
      *
      * @param a_sFileName   Filename from where to load the playlist
      * @param a_lMaxAgeMillisec   Max age of the playlist file (in milliseconds)
      * @return Playlist if loaded or null otherwise
      */
    private Playlist loadPlaylist(String a_sFileName, long a_lMaxAgeMillisec) {

        Playlist    oPlaylist = null;
        long        lCurrTimeMillisec,
                    lPlaylistAgeMillisec;

        // Assigned to the field before loading so a cancel intent on the main thread can mark this
        // file as cancelled mid-load.
        m_oPlaylistFile = new Playlist.PlaylistLoader();

        try {

            if (null != m_oPlaylistFile) {

                // Taken before load, so the time spent loading does not count toward the
                // playlist's age.
                lCurrTimeMillisec = System.currentTimeMillis();

                m_oPlaylistFile.load(this, a_sFileName);

                if (m_oPlaylistFile.isCancelled() || m_oPlaylistFile.hasFailed()) {

                    // Cancelled or failed: the status is left unchanged
                }
                else {

                    lPlaylistAgeMillisec = lCurrTimeMillisec;
                    lPlaylistAgeMillisec -= m_oPlaylistFile.timestamp;

                    // A limit of 0 or less disables the check. A negative age means a creation
                    // time in the future and is treated as stale. Example: now 100,000,000 minus
                    // created 10,000,000 gives an age of 90,000,000, which is over 86,400,000, so
                    // STALE.
                    if ((0 < a_lMaxAgeMillisec)                    &&
                        ((0 > lPlaylistAgeMillisec)                ||
                         (a_lMaxAgeMillisec < lPlaylistAgeMillisec)   ) ) {

                        // Playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {

                        // This is the only path that returns a playlist. Every other path returns
                        // null, and the caller reports that with the status set here.
                        oPlaylist = m_oPlaylistFile.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(oPlaylist);
                    }
                }
            }
        }
        catch (FileNotFoundException e) {

            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // give NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {

            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return oPlaylist;
    } // loadPlaylist

    /**
      * Checks whether the playlist is expanding (static access)
      *
      * SYNC: static access
      *
      * @param a_oPlaylistManagerWrapper  Context used to read the stored status
      * @see #isLoadingOrExpanding
      * @see #isSavingOrExpanding
      * @return  True if the playlist is expanding or false otherwise
      */
    static boolean isExpanding(ContextWrapper a_oPlaylistManagerWrapper) {

        return (PlaylistStatus.EXPANDING == readStatus(a_oPlaylistManagerWrapper));
    } // isExpanding

    /**
      * Checks whether the playlist is loading or expanding (static access)
      *
      * SYNC: static access
      *
      * @param a_oPlaylistManagerWrapper  Context used to read the stored status
      * @see #isExpanding
      * @see #isSavingOrExpanding
      * @return  True if the playlist is loading or expanding, false otherwise
      */
    static boolean isLoadingOrExpanding(ContextWrapper a_oPlaylistManagerWrapper) {

        PlaylistStatus eStatus = readStatus(a_oPlaylistManagerWrapper);

        return ((PlaylistStatus.LOADING   == eStatus) ||
                 (PlaylistStatus.EXPANDING == eStatus)   );
    } // isLoadingOrExpanding

    /**
      * Checks whether the playlist is saving or expanding (static access)
      *
      * SYNC: static access
      *
      * @param a_oPlaylistManagerWrapper  Context used to read the stored status
      * @see #isExpanding
      * @see #isLoadingOrExpanding
      * @return  True if the playlist is saving or expanding and false otherwise
      */
    static boolean isSavingOrExpanding(ContextWrapper a_oPlaylistManagerWrapper) {

        PlaylistStatus eStatus = readStatus(a_oPlaylistManagerWrapper);

        return ((PlaylistStatus.SAVING    == eStatus) ||
                 (PlaylistStatus.EXPANDING == eStatus)   );
    } // isSavingOrExpanding

    /**
     * Setter for the status (also persistent)
     *
     * SYNC: instance access
     * @see #storeStatus
     *
     * @param a_eStatus  Status to be set
     */
    private void setStatus(PlaylistStatus a_eStatus) {

        // The field is set before the stored copy, so a broadcast built right after this call
        // carries the new status.
        m_eStatus = a_eStatus;
        storeStatus(STATE_KEY, a_eStatus);
    } // setStatus

    /**
      * Broadcasts the intent with action BROADCAST_PLAYLIST_SAVED
      *
      * @see #EXTRA_FILENAME
      * @param  a_sFilename    Filename of saved file
      */
    private void broadcastSaved(String a_sFilename) {

        Intent oResult = new Intent();

        oResult.setAction(BROADCAST_PLAYLIST_SAVED);
        oResult.addCategory(Intent.CATEGORY_DEFAULT);
        oResult.putExtra(EXTRA_FILENAME, a_sFilename);

        // m_oLBManager is assigned in onCreate, so this and the other broadcasts must only run
        // after the service is created.
        m_oLBManager.sendBroadcast(oResult);
    } // broadcastSaved

    /**
     * Broadcasts the intent with the action BROADCAST_ERROR
     *
     * @param  a_sFilename    Filename of file which caused the error or null if there's none
     * @param  a_sPlaylistID  Playlist-ID of playlist which caused the error or null if there's none
     */
    private void broadcastError(String a_sFilename, String a_sPlaylistID) {

        Intent oResult = new Intent();

        oResult.setAction(BROADCAST_ERROR);
        oResult.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries m_eStatus at the time of the call, so setStatus must come before broadcastError.
        oResult.putExtra(EXTRA_STATUS, m_eStatus.name());

        // Absent values are left out rather than put as null extras.
        if (null != a_sFilename) {

            oResult.putExtra(EXTRA_FILENAME, a_sFilename);
        }

        if (null != a_sPlaylistID) {

            oResult.putExtra(EXTRA_PLAYLIST_ID, a_sPlaylistID);
        }

        m_oLBManager.sendBroadcast(oResult);
    } // broadcastError

    /**
     * Getter for the currently loaded/expanded playlist (static access)
     *
     * SYNC: static access
     *
     * @return Current playlist or null
     */
    static Playlist getCurrentPlaylist() {

        return m_oPlaylist;
    } // getCurrentPlaylist

    /**
      * Saves the current playlist with given filename
      *
      * SYNC: instance methods
      *
      * @param a_oPlaylist   Playlist which is to be saved
      * @param a_sFileName   Filename where to save the playlist
      */
    private void savePlaylist(Playlist a_oPlaylist, String a_sFileName) {

        // Null or empty arguments fail at once with ERROR_SAVING and an error broadcast, and
        // nothing is written.
        if ((null == a_oPlaylist)           ||
              (null == a_sFileName)           ||
              ("".equals(a_sFileName))           ) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(a_sFileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Held in the field so a cancel intent or onDestroy can reach the file while it saves.
        m_oPlaylistFile = new Playlist.PlaylistLoader(a_oPlaylist);

        if (null == m_oPlaylistFile) {

            return;
        }

        try {

            m_oPlaylistFile.save(this, a_sFileName);

            // SAVED is stored before the broadcast, so a receiver calling readStatus sees it.
            setStatus(PlaylistStatus.SAVED);

            broadcastSaved(a_sFileName);
        }
        catch (IOException e) {

            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(a_sFileName, null);

            return;
        }
    } // savePlaylist

    /**
     * Stores the status persistently
     *
     * SYNC: instance access
     *
     * @param a_sKey       Key (part) of the state to modify
     * @param a_eNewState  New state to persistently store
     */
    private void storeStatus(String a_sKey, PlaylistStatus a_eNewState) {

        SharedPreferences.Editor oEditor;
        SharedPreferences        oPref;

        oPref = getSharedPreferences(NAME, MODE_PRIVATE);

        if (null != oPref) {

            oEditor = oPref.edit();

            if (null != oEditor) {

                oEditor.putString(a_sKey, a_eNewState.name());
                // commit writes synchronously, so readStatus sees the new status as soon as
                // setStatus returns.
                oEditor.commit();
            }
        }
    } // storeStatus

    /**
      * {@inheritDoc}
      */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get local-broadcast-manager
        m_oLBManager = LocalBroadcastManager.getInstance(this);
    } // onCreate

    /**
      * {@inheritDoc}
      */
    @Override
    public int onStartCommand(Intent a_oIntent, int a_iFlags, int a_iStartId) {

        String sAction;

        if (null != a_oIntent) {

            sAction = a_oIntent.getAction();

            // onStartCommand runs on the main thread before the intent is queued. This is the only
            // path by which a cancel reaches work already running on the worker thread.
            if (ACTION_CANCEL.equals(sAction)) {

                m_bCancelled = true;

                // Cancel a running load or save
                if (null != m_oPlaylistFile) {

                    // Marks the file in place. loadPlaylist and onHandleIntent read isCancelled
                    // afterwards.
                    m_oPlaylistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                // Same for the expander
                if (null != m_oExpander) {

                    m_oExpander.cancel();
                }

                // The cancel intent is still passed on below, so it is also queued and reaches the
                // ACTION_CANCEL branch of onHandleIntent, which does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(a_oIntent, a_iFlags, a_iStartId);
    } // onStartCommand

    /**
      * {@inheritDoc}
      */
    @Override
    protected void onHandleIntent(Intent a_oIntent) {

        if (null != a_oIntent) {

            final String sAction = a_oIntent.getAction();

            if (ACTION_LOAD.equals(sAction)) {

                // LOADING is stored before validation, so isLoadingOrExpanding reports true while
                // the request runs.
                setStatus(PlaylistStatus.LOADING);

                final String sFilename        = a_oIntent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a 24-hour limit of 86,400,000 ms. createLoadIntent always
                // puts 0, which disables the check.
                final long   lMaxPlaylistAge  = a_oIntent.getLongExtra  (EXTRA_MAX_AGE_MILLISEC, 86400000 /* 24h*60m*60s*1000ms */);

                Playlist oPlaylist;

                if ((null == sFilename)    ||
                        ("".equals(sFilename))    ) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sFilename, null);
                    return;
                }

                oPlaylist = loadPlaylist(sFilename, lMaxPlaylistAge);
                // Any cancel flag discards a loaded playlist, reports CANCELLED_LOADING and leaves
                // m_oPlaylist unchanged.
                if (   m_bCancelled
                        || ((null != m_oPlaylistFile) && (m_oPlaylistFile.isCancelled()))
                        || ((null != m_oExpander) && (m_oExpander.isCancelled()))) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(sFilename, null);
                }
                else if (null != oPlaylist) {

                    if (null != oPlaylist) {

                        Intent oResult = new Intent();

                        oResult.setAction(BROADCAST_PLAYLIST_LOADED);
                        oResult.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static current playlist is replaced only after a successful,
                        // uncancelled load.
                        m_oPlaylist = oPlaylist;
                        oResult.putExtra(EXTRA_FILENAME, sFilename);
                        oResult.putExtra(EXTRA_PLAYLIST_ID, m_oPlaylist.id);

                        m_oLBManager.sendBroadcast(oResult);
                    }
                }
                else {

                    // Covers NOT_FOUND, STALE, ERROR_LOADING, and a failed read that left LOADING.
                    // Receivers tell them apart by the status extra.
                    Intent oResult = new Intent();

                    oResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    oResult.addCategory(Intent.CATEGORY_DEFAULT);
                    oResult.putExtra(EXTRA_STATUS, m_eStatus.name());
                    oResult.putExtra(EXTRA_FILENAME, sFilename);

                    m_oLBManager.sendBroadcast(oResult);
                }
            }
            else if (ACTION_EXPAND.equals(sAction)) {

                // Expands the playlist loaded or set earlier. With none, the request fails with
                // ERROR_EXPANDING.
                final Playlist oTemplate = m_oPlaylist;
                final String   sID;
                final int      iFilesResId,
                               iTitlesResId,
                               iDescrResId,
                               iTrackTypeResId;
                final String   sFilename;
                final boolean  bSave;

                final Resources       oResources;
                final   String[]         saFiles,
                                         saTitles,
                                         saDescr,
                                         saTrackTypes;

                Playlist oNewPlaylist;

                    setStatus(PlaylistStatus.EXPANDING);

                    if (null == oTemplate) {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);

                        return;
                    }

                    sID             = oTemplate.id;
                    // All four ids must name string-array resources. getStringArray throws
                    // Resources.NotFoundException for the default 0.
                    iFilesResId     = a_oIntent.getIntExtra(EXTRA_FILES_RES_ID   , 0 /* None */);
                    iTitlesResId    = a_oIntent.getIntExtra(EXTRA_TITLES_RES_ID  , 0 /* None */);
                    iDescrResId     = a_oIntent.getIntExtra(EXTRA_DESCRS_RES_ID  , 0 /* None */);
                    iTrackTypeResId = a_oIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0 /* None */);
                    sFilename       = a_oIntent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off whatever the flag says. A null name does
                    // not, and savePlaylist then rejects it with ERROR_SAVING.
                    bSave           = (("".equals(sFilename)) ? false
                                                              : a_oIntent
                                                              .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING
                                                                            , false
                                                                              )
                                      );

                    oNewPlaylist = null;

                    // Cancelled before expanding?
                    if (m_bCancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oTemplate.id);
                        return;
                    }
                    else if (null != oTemplate) {

                        oResources = getResources();

                        if (null != oResources) {

                            m_oExpander = new Playlist.PlaylistExpander(oTemplate.id,
                                                   oTemplate.name
                                                  );
                            if (null != m_oExpander) {

                                saFiles      = oResources.getStringArray(iFilesResId);
                                saTitles     = oResources.getStringArray(iTitlesResId);
                                saDescr      = oResources.getStringArray(iDescrResId);
                                saTrackTypes = oResources.getStringArray(iTrackTypeResId);

                                // Copies the template's details so the expanded playlist
                                // keeps them.
                                m_oExpander.description = oTemplate.description;
                                m_oExpander.author = oTemplate.author;
                                m_oExpander.image = oTemplate.image;
                                oNewPlaylist = m_oExpander.addTracks(saFiles,
                                                               saTitles,
                                                               saDescr,
                                                               saTrackTypes
                                                              ).build();
                            }
                        }
                    }

                    // A cancel during expansion discards the result even though expand returned.
                    if ((null != m_oExpander) && (m_oExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sID);
                    }
                    else if (null != oNewPlaylist) {

                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(oNewPlaylist);

                        if (null != oNewPlaylist) {

                            Intent oResult = new Intent();

                            oResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            oResult.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the template as the current playlist,
                            // and the broadcast carries its id.
                            m_oPlaylist = oNewPlaylist;
                            oResult.putExtra(EXTRA_PLAYLIST_ID, m_oPlaylist.id);

                            m_oLBManager.sendBroadcast(oResult);
                        }

                        // The save runs after the expanded broadcast on the same worker thread, so
                        // the next queued intent waits for it.
                        if (bSave) {

                            savePlaylist(oNewPlaylist, sFilename);
                        }
                    }
                    else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sID);
                    }
            }
            else if (ACTION_SAVE.equals(sAction)) {

                String sFilename;
                
                setStatus(PlaylistStatus.SAVING);

                sFilename = a_oIntent.getStringExtra(EXTRA_FILENAME);
                // Saves the static m_oPlaylist, that is, whatever was last loaded, expanded or
                // set. If it is null, the result is ERROR_SAVING.
                savePlaylist(m_oPlaylist, sFilename);
            }
            else if (ACTION_CANCEL.equals(sAction)) {

                // Cancelling is handled in onStartCommand
            }
        }
    } // onHandleIntent

    /**
      * {@inheritDoc}
      */
    @Override
    public void onDestroy() {

        // Cancel a running load of the playlist file unless it is being saved
        if (   (PlaylistStatus.SAVING   != m_eStatus)
              && (null             != m_oPlaylistFile)
              && ((m_oPlaylistFile.isPending()) || (m_oPlaylistFile.isRunning()))) {

            // Skipped while the status is SAVING, so a save in progress is left to finish.
            m_oPlaylistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Ditto for the expander
        if (   (null != m_oExpander)
              && ((m_oExpander.isPending()) || (m_oExpander.isRunning()))) {

            // Only an expander that is started or expanding is cancelled, and a finished one is
            // left alone.
            m_oExpander.cancel();
        }

        super.onDestroy();
    } // onDestroy
 } // PlaylistManager
