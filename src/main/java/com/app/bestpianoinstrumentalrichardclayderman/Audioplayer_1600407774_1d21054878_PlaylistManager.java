/*
 * Runs playlist work in the background: loading from a file, expanding the saved playlist with
 * tracks from string-array resources, and saving it to a file, reporting each outcome by local
 * broadcast. Callers send ACTION_* intents, which onHandleIntent handles one at a time on the
 * IntentService worker thread. ACTION_CANCEL is handled at once in onStartCommand on the main
 * thread, which sets the volatile cancelled flag and cancels the current loader or expander. Each
 * step writes its PlaylistStatus to shared preferences, where the static getStatus helpers read
 * it. The static savedPlaylist links the steps: a successful load or expand stores it, and expand
 * and save read it.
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

public class Audioplayer_1600407774_1d21054878_PlaylistManager extends IntentService
{
	/**
	 * Also serves as the shared-preferences file name, so changing it changes every action string
	 * and starts a new preferences file in which an earlier stored status is no longer found.
	 */
	private static final String PKG_NAME = "com.app.bestpianoinstrumentalrichardclayderman.Audioplayer_1600407774_1d21054878.PlaylistManager";
	
	public static final String ACTION_LOAD = PKG_NAME + ".action.LOAD";
	public static final String ACTION_EXPAND = PKG_NAME + ".action.EXPAND";
	public static final String ACTION_SAVE = PKG_NAME + ".action.SAVE";
	public static final String ACTION_CANCEL = PKG_NAME + ".action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = PKG_NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PKG_NAME + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PKG_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PKG_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = PKG_NAME + ".broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Static so it outlives each service instance, which an IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist savedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides touch these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled; 
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	
	public Audioplayer_1600407774_1d21054878_PlaylistManager() 
	{
		super("Audioplayer_1600407774_1d21054878_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads a file of
	 * any age instead of getting the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600407774_1d21054878_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	/**
	 * Returns null on cancellation, loader failure, staleness, a missing file or an I/O error;
	 * only the last three set a status here, so after a plain failure the status stays LOADING as
	 * set by onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		// Kept in the field so a cancel in onStartCommand or onDestroy can reach the running load.
		loader = new Playlist.PlaylistLoader(); 
		if (loader == null)
			return null;

		try 
		{
			// Read before the load, so the time spent reading does not count toward the playlist's
			// age.
			long currentTimestamp = System.currentTimeMillis();

			loader.load(this, filename);

			if (loader.isCancelled() || loader.hasFailed())
			{
				return null;
			}

			long playlistAge = currentTimestamp - loader.timestamp;
	
			// A maxAge of 0 or less accepts any age.
			if (maxAge > 0)
			{
				// Example: with maxAge 86,400,000 (one day), a timestamp 90,000,000 ms old is
				// STALE; a timestamp ahead of the clock gives a negative age and is STALE too.
				if (playlistAge < 0 || playlistAge > maxAge)
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}

			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// pass the playlist to the audio service
			AudioService.onPlaylistLoaded(playlist);			
		} 
		catch (FileNotFoundException e) 
		{
			// FileNotFoundException is an IOException, so it has to be caught first to yield
			// NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when there are no preferences or no entry; a stored name that matches
	 * no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		if (sharedPref == null)
			return status;
			
		if (sharedPref.contains("STATUS")) 
			status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// Reads the persisted status, so it reports the last step written even when no service
		// instance is running.
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING ? true : false);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (
			status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING 
			);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Matches the start of every ACTION_ and BROADCAST_ string but not the EXTRA_ keys, which use
	 * a different prefix.
	 */
	static public String getActionPrefix()
	{
		return PKG_NAME + ".";
	}

	static void setSavedPlaylist(Playlist playlist)
	{
		savedPlaylist = playlist;
	}

	static Playlist getSavedPlaylist()
	{
		return savedPlaylist;
	}

	/**
	 * Keeps the in-memory field, which broadcasts read, in step with the persisted copy the static
	 * helpers read.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		saveStatus("STATUS", status);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Checked before any status change, so bad input goes straight to ERROR_SAVING with an
		// error broadcast.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null)
		{
			try 
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String name, PlaylistStatus value)
	{
		SharedPreferences sharedPref = getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		if (sharedPref == null)
			return;

		SharedPreferences.Editor editor = sharedPref.edit();
		if (editor == null)
			return;

		editor.putString(name, value.name());
		// commit writes synchronously, so the status is stored before the caller goes on to
		// broadcast.
		editor.commit();
	}

	/**
	 * Sends the current in-memory status, so callers must set the failing status first; filename
	 * and playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// Every broadcast goes through this instance, so the broadcast helpers only work after
		// onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Runs before the intent is queued, so a cancel takes effect while the worker is still
		// busy with an earlier intent.
		if (intent != null)
		{
			final String action = intent.getAction();
			 
			if (ACTION_CANCEL.equals(action)) 
			{
				// Only ever set to true, so later load intents in this instance end as
				// CANCELLED_LOADING, and so do expand intents that have a saved playlist.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;	
				if (expander != null)
					expander.cancel();	
				stopSelf();
			}
		}

		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() 
	{
		// A pending or running loader is marked cancelled unless status is SAVING, in which case
		// the save's loader is left untouched.
		if (status != PlaylistStatus.SAVING && 
			loader != null &&
			(loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;		
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning()))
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
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (24*60*60*1000 = 86,400,000 ms) applies only when the extra
				// is absent.
				long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = null;

				playlist = loadPlaylist(filename, maxPlaylistAge);

				// Checked after loading, so a cancel that arrives during the load wins even if a
				// playlist came back; an expander cancelled earlier in this instance also ends the
				// load this way.
				if (cancelled ||
					loader != null && loader.isCancelled() ||
					expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);					
						// Stored before the broadcast so that receivers can get it through
						// getSavedPlaylist.
						savedPlaylist = playlist;
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(resultIntent);
					}
				}
				else
				{
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
					// the loader failed without an exception.
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(resultIntent);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// The static field is read once, so the whole expansion works on one source.
				Playlist source = savedPlaylist;

				if (source != null)
				{				
					String playlistId = source.id;
					// 0 is the default for a missing extra; each id must name a string-array
					// resource for getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes the empty-string test; savePlaylist then rejects
					// it with ERROR_SAVING.
					boolean saveAfterExpanding = (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename) ? true : false);
					
					if (cancelled)
					{
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (source != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Held in the field so a cancel can reach it while addTracks and build
							// run.
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.description = source.description;
								currentExpander.author = source.author;
								currentExpander.image = source.image;
								playlist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
						
					// A cancel during addTracks or build is seen only after they return, and the
					// built result is dropped.
					if (expander != null && expander.isCancelled())
					{
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
	
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// pass the expanded playlist to the audio service
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);					
							savedPlaylist = playlist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(resultIntent);
						}						

						// Runs after the EXPANDED broadcast; the save result arrives later as
						// PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever savedPlaylist holds now, from the latest load, expand or
				// setSavedPlaylist call.
				savePlaylist(savedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
				// see onStartCommand
			}
		}
	}

}
