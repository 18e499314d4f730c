/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one queued intent at
 * a time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus in
 * the volatile field and also in private SharedPreferences, so static helpers such as getStatus
 * can answer from any component without a service instance. The loaded or expanded playlist is
 * kept in a static field shared with callers. An expand works on whatever that field holds, so it
 * needs a prior successful load or a setCurrentPlaylist call. Cancel intents are caught in
 * onStartCommand on the main thread, which sets the volatile flag and the loader or expander state
 * that the worker checks.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.app.bestpianoinstrumentalrichardclayderman.Playlist.PlaylistExpander;
import com.app.bestpianoinstrumentalrichardclayderman.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600407789_0985453069_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407789_0985453069.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407789_0985453069.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407789_0985453069.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407789_0985453069.PlaylistManager.action.CANCEL";
    
    /**
     * The action strings above and these broadcast strings all start with the value
     * getActionPrefix returns, so receivers can match them by prefix. The extra keys below use a
     * shorter prefix.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407789_0985453069.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407789_0985453069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407789_0985453069.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407789_0985453069.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407789_0985453069.PlaylistManager.broadcast.ERROR";
    
    private static final String EXTRA_FILENAME = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407789_0985453069.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
    
    /**
     * Static, so it outlives any one service instance. Load and expand replace it, while save and
     * expand read it.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent,
     * which reads these fields, runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once a cancel intent sets this flag it is never cleared for this instance, so later loads
     * and expands on the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save, so cancellation and onDestroy can reach it.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander builder;
    
    private LocalBroadcastManager broadcastManager;
    
    public Audioplayer_1600407789_0985453069_PlaylistManager() {
        super("Audioplayer_1600407789_0985453069_PlaylistManager");
    }

    /**
     * Reads the status last stored by setStatus and returns UNKNOWN when nothing has been stored
     * yet. A stored string that names no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
        if(settings != null) {
            if(settings.contains(PLAYLIST_MANAGER_STATUS)) {
                String statusString = settings.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        
        return status;
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    public static String getActionPrefix() {
        return "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407789_0985453069.PlaylistManager.";
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads. An
     * intent built without this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600407789_0985453069_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, so its state is left alone here.
        // A running or pending expander is cancelled in every case.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if(builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 24*60*60*1000 = 86,400,000 ms applies only when the extra is absent,
            // because createLoadIntent always sets 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            
            Playlist newCurrentPlaylist = null;
            // A null or empty name never reaches the loader and ends with ERROR_LOADING.
            if(filename != null && !"".equals(filename)) {
                newCurrentPlaylist = loadPlaylist(filename, maxAgeMillis);
            }else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            // Cancellation from any source discards even a successfully loaded playlist and
            // reports CANCELLED_LOADING. The sources are the flag, the loader, or an expander left
            // over from an earlier expand on this instance.
            if(!this.cancelled && ( this.loader == null || !this.loader.isCancelled() )
                && ( this.builder == null || !this.builder.isCancelled() ) ) {
                if(newCurrentPlaylist != null) {
                    if(newCurrentPlaylist != null) {
                        
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Replaced only on a successful, uncancelled load, so a failed load keeps
                        // the previous playlist.
                        currentPlaylist = newCurrentPlaylist;
                        
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newCurrentPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        
                    }
                }else {
                    // The status extra tells receivers why loading failed. It is STALE, NOT_FOUND
                    // or ERROR_LOADING as set in loadPlaylist, or still LOADING when the loader
                    // reported failure without throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        }else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            // A snapshot of the static field, so a concurrent setCurrentPlaylist does not change
            // the playlist being expanded.
            Playlist workingPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            
            String playlistId = null;
            
            if(workingPlaylist != null) {
                playlistId = workingPlaylist.id;
                
                // All four IDs are passed to getStringArray, so callers must supply real
                // string-array resources. An absent extra reads as 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Only an empty string turns saving off here. A null filename still leaves save
                // true, and savePlaylist then ends in ERROR_SAVING after the EXPANDED broadcast
                // has gone out.
                boolean save = !"".equals(saveFilename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                if(cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, workingPlaylist.id);
                    return;
                }else if(workingPlaylist != null){
                    
                    Resources res = getResources();
                    if(res != null) {
                        // Stored in the field before building so onStartCommand or onDestroy can
                        // cancel it mid-build. The expanded playlist keeps the id and name of the
                        // working one and copies its description, author and image.
                        builder = new PlaylistExpander(workingPlaylist.id, workingPlaylist.name);
                        if(builder != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            
                            builder.description = workingPlaylist.description;
                            builder.author = workingPlaylist.author;
                            builder.image = workingPlaylist.image;
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                }
                // Checked before the result, so any playlist built by a cancelled expander is
                // dropped and reported as CANCELLED_EXPANDING.
                if(builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }else if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told of the expanded playlist before currentPlaylist is
                    // replaced and the broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    if(expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        currentPlaylist = expandedPlaylist;
                        
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    
                    if(save) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                }else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist, the error broadcast carries neither a filename nor an
                // id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            
            // Saves whatever the static field holds. A null playlist ends in ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            
            savePlaylist(playlist, saveFilename);
        }else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
        
    }
    
    /**
     * Shared by ACTION_SAVE and by expand-with-save. It sets SAVING again because after an expand
     * the status is EXPANDED. The result is either SAVED with a saved broadcast, or ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Also stored in the field so cancellation can reach it. The local reference stays fixed
        // even if the field is replaced meanwhile.
        PlaylistLoader localLoader = loader = new PlaylistLoader(playlist);
        
        if(localLoader != null) {
            try {
                localLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                broadcastPlaylistSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Reads the status field, so callers must set the failing status first. The filename and id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Returns null on every failure. In that case the status is STALE, NOT_FOUND or ERROR_LOADING,
     * or it is left unchanged when the loader was cancelled or failed without throwing. On success
     * it sets FRESH and notifies AudioService before returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        
        loader = new PlaylistLoader();
        if(this.loader != null) {
            try {
                // Taken before loading, so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                
                loader.load(this, filename);
                
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age is 90,000,000 and the status becomes STALE. A timestamp after now
                    // gives a negative age and is also STALE. A max age of 0 or less skips the
                    // check.
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    
                    AudioService.onPlaylistLoaded(playlist);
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



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                if(loader != null)
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                if(builder != null)
                    builder.cancel();
                
                // Stopping the service also triggers onDestroy, which cancels any running or
                // pending expander.
                this.stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the field and the stored copy in step. The field feeds broadcasts, and the stored copy
     * feeds the static getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        saveStatus(PLAYLIST_MANAGER_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
        if(settings != null){
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right afterwards sees the
                // new value. All callers reach it from onHandleIntent on the worker thread.
                editor.commit();
            }
        }
    }
}
