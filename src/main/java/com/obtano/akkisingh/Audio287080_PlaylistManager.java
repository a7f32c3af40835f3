/*
 * An IntentService that loads, saves and expands playlists on its worker thread in response to
 * action intents, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus twice: in a volatile field, and in private SharedPreferences under "STATUS".
 * Other components can therefore check progress through the static readStatus helpers without
 * binding to the service. The playlist that was last loaded or expanded is kept in a static field
 * shared with callers. Cancel intents are caught in onStartCommand, which sets a flag and cancels
 * the active loader or builder; onHandleIntent checks these after each long step.
 */
package com.obtano.akkisingh;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio287080_PlaylistManager extends IntentService
{
	/**
	 * Serves as the prefix for action and broadcast names and as the SharedPreferences file name;
	 * extras use a different prefix that is not built from it.
	 */
	private static final String CLASS_NAME = "com.obtano.akkisingh.Audio287080.PlaylistManager";
	
	private static final String ACTION_LOAD = CLASS_NAME + ".action.LOAD";
	private static final String ACTION_SAVE = CLASS_NAME + ".action.SAVE";
	private static final String ACTION_EXPAND = CLASS_NAME + ".action.EXPAND";
	private static final String ACTION_CANCEL = CLASS_NAME + ".action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.obtano.akkisingh.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.obtano.akkisingh.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obtano.akkisingh.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.obtano.akkisingh.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.obtano.akkisingh.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obtano.akkisingh.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obtano.akkisingh.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.obtano.akkisingh.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.obtano.akkisingh.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = CLASS_NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = CLASS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = CLASS_NAME + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = CLASS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = CLASS_NAME + ".broadcast.ERROR";
	
	// Default maximum age of a stored playlist: one day.
	private static final long PLAYLIST_MAX_AGE = 86400000L;
	
	/**
	 * Static, so it outlives any single service instance. The worker thread writes it after a
	 * successful LOAD or EXPAND, and setCurrentPlaylist writes it too; getCurrentPlaylist reads
	 * it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrors the value last written to preferences. broadcastError and the NOT_LOADED broadcast
	 * read it to report the cause.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand, on the main thread, reads it to cancel a read or write that
	 * the worker thread started.
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Nothing in this class resets it, so once a cancel arrives it holds for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile for the same reason as storage: the main thread cancels the builder while the
	 * worker thread runs it.
	 */
	private volatile Playlist.Builder expander;
	private LocalBroadcastManager broadcastManager;
	
	public Audio287080_PlaylistManager()
	{
		super("Audio287080_PlaylistManager");
	}
	
	/**
	 * A max age of 0 tells loadPlaylist to skip the age check. The one-day default therefore
	 * applies only to LOAD intents that carry no EXTRA_MAX_AGE.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio287080_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE, 0L);
		return result;
	}
	
	public static String getNamePrefix()
	{
		return CLASS_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads preferences rather than a live instance, so it works from any context, even after the
	 * service has stopped. It returns UNKNOWN when nothing is stored, and valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
		
		if (sharedPrefs != null)
		{
			// Must match the key that setStatus writes.
			final String STATUS_KEY = "STATUS";
			
			if (sharedPrefs.contains(STATUS_KEY))
				result = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Returns null when the file is stale, not found, unreadable, or the loader was cancelled or
	 * failed. In the cancelled case the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist result = null;
		
		// Assigned before load() so that a cancel arriving during the read can reach this loader
		// through onStartCommand.
		storage = new Playlist.PlaylistLoader();
		
		if (storage != null)
			try
			{
				// Taken before the read, so age is measured from when loading began.
				long currentTime = System.currentTimeMillis();
				
				storage.load(this, filename);
				
				if (!storage.isCancelled() && !storage.isFailed())
				{
					long age = currentTime - storage.lastModified;
					
					// With maxAge 86400000 and a file last modified 90000000 ms ago, age exceeds
					// the limit: the status becomes STALE and null is returned. A negative age,
					// meaning a timestamp in the future, is also treated as stale.
					if ((maxAgeMilliSecs > 0) && (age < 0 || age > maxAgeMilliSecs))
						setStatus(PlaylistStatus.STALE);
					else
					{
						result = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		
		return result;
	}
	
	private void savePlaylist(Playlist toSave, String filename)
	{
		// A null playlist or a null or empty filename falls through to the ERROR_SAVING tail
		// below.
		if (toSave != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(toSave);
			
			if (storage == null)
				return;
			
			try
			{
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				
				// Returning here means the error tail runs only for invalid input or an
				// IOException.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is always updated, even when preferences or the editor come back null.
		status = newStatus;
		
		SharedPreferences sharedPrefs = getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
		
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so the new status is on disk before any broadcast
				// that follows.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent toBroadcast = new Intent();
		toBroadcast.setAction(BROADCAST_ERROR);
		toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the status at send time, so every caller sets the failure status first.
		toBroadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			toBroadcast.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			toBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(toBroadcast);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is not marked cancelled; only loads, and saves begun outside the
		// SAVING status, are.
		if (status != PlaylistStatus.SAVING &&
				storage != null &&
				(storage.isLoading() || storage.isSaving()))
			storage.state = Playlist.PlaylistLoader.State.CANCELLED;
		
		if (expander != null && (expander.isRunning() || expander.isDone()))
			expander.cancel();
		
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
				// LOADING is written before the filename is validated, so isLoadingOrExpanding
				// reports true at once.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE, PLAYLIST_MAX_AGE);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist loaded = loadPlaylist(filename, maxAgeMilliSecs);
				
				// Checked after the load because a cancel can arrive while loadPlaylist runs. A
				// cancelled loader is treated as cancelled too.
				if (cancelled ||
						(storage != null && storage.isCancelled()) ||
						(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (loaded != null)
				{
					if (loaded != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before sending, so receivers that call getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = loaded;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
					// the loader reports failure without throwing.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static playlist once, so the rest of this branch works on one
				// instance.
				Playlist original = currentPlaylist;
				String playlistId = null;
				
				if (original == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				playlistId = original.id;
				
				// Each id defaults to 0 when absent and is passed to getStringArray, so it must
				// name a string-array resource.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Resources res = null;
				Playlist playlist = null;
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				}
				else if (original != null)
				{
					res = getResources();
					
					if (res != null)
					{
						// The builder inherits the original's id, name, base URL, thumbnail,
						// description and tracks before the resource arrays are added through
						// withTracks.
						expander = new Playlist.Builder(original.id, original.name);
						
						if (expander != null)
						{
							String[] filenames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							Playlist.Builder activeExpander = expander;
							activeExpander.baseUrl = original.baseUrl;
							activeExpander.thumbnailUrl = original.thumbnailUrl;
							activeExpander.description = original.description;
							activeExpander.tracks = original.tracks;
							
							playlist = activeExpander.withTracks(
									filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked after build() because a cancel can arrive while the builder runs.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the original playlist; currentPlaylist is then
					// replaced by the expanded one before the broadcast.
					AudioService.onPlaylistExpanded(original);
					
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					
					// Runs after the EXPANDED broadcast, so status moves from EXPANDED to SAVING,
					// then to SAVED or ERROR_SAVING, each with its own broadcast.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

				return;
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever the static playlist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
				// Cancelling is handled in onStartCommand.
				return;
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, while the worker may be busy with an earlier
	 * intent, so a cancel takes effect right away. The CANCEL intent is still passed to super and
	 * reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				
				if (storage != null)
					storage.state = Playlist.PlaylistLoader.State.CANCELLED;

				if (expander != null)
					expander.cancel();
				
				// Asks the service to stop, so onDestroy runs and cancels the loader or builder
				// again if needed.
				stopSelf();
			}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
