/*
 * An IntentService that loads a playlist from a file, expands the current playlist with tracks
 * from four string-array resources, and saves it back. It reports each outcome as a local
 * broadcast whose action starts with ACTION_BASE. The static currentPlaylist holds the result, and
 * AudioService is told about loads and expansions. Every request sets the status before it
 * broadcasts, because broadcastError and the not-loaded broadcast read that field. Cancel intents
 * are handled in onStartCommand on the main thread. There they flag the loader and builder, which
 * onHandleIntent checks once its work returns.
 */
package com.obtano.akkisingh;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the worker thread. The status is also
 * written to shared preferences so the static queries below can read it without a service
 * instance.
 */
public class Audio286910_PlaylistManager extends IntentService {
	
	/**
	 * Set in onCreate. Every result goes out through it, so broadcasts stay inside the app's
	 * process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because the main thread reads it in onDestroy while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives each service instance. It is replaced only after a successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy set its state to CANCELLED from the main
	 * thread while the worker thread uses it. Each load and each save replaces it with a new
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Created anew for each expansion and left in place afterwards. The main thread cancels it
	 * through onStartCommand and onDestroy.
	 */
	private volatile Playlist.Builder playlistBuilder;
	/**
	 * Set by a cancel intent and not reset anywhere in this class. A later load or expand handled
	 * by the same instance therefore also ends as cancelled.
	 */
	private volatile boolean cancelRequested;

	private static final String ACTION_BASE = "com.obtano.akkisingh.Audio286910.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String EXTRA_BASE = "com.obtano.akkisingh.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =  EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =  EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	
	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	
	/**
	 * Preferences file holding the status under KEY_STATUS, written by setStatus and read by
	 * readStatus.
	 */
	private static final String SHARED_PREFERENCES = "com.obtano.akkisingh.Audio286910.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works from any context. The answer
	 * is the last status written, even after the service instance has gone.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * EXPANDING appears in both this check and isLoading, so during an expansion both return true.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component makes only this service receive the intent.
		Intent i = new Intent(ACTION_LOAD, null, context, Audio286910_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra the
		// default is 24 hours.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	public Audio286910_PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super("Audio286910_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * While saving, the loader is left alone so the write can finish. The builder is cancelled in
	 * any state.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isLoading()  ||  playlistStore.isSaving()) {
					// Cancelling means setting the loader's state directly. onHandleIntent and
					// loadPlaylist look at isCancelled only after load returns.
					playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isRunning()  ||  playlistBuilder.isDone()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued. A cancel therefore takes
    	// effect while an earlier request is still running on the worker thread, instead of
    	// waiting behind it.
    	if (intent != null) {
    	    String action = intent.getAction();
    	    if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the builder and, unless
				// saving, the loader.
				this.stopSelf();
    	    }
    	}
		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if (intent != null) {
		    final String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
	    	    setStatus(PlaylistStatus.LOADING);
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
		    		// A null or empty filename fails at once with ERROR_LOADING, and no loader is
		    		// created.
		    		if (filename == null  ||  "".equals(filename)) {
			    	    setStatus(PlaylistStatus.ERROR_LOADING);
		    			broadcastError(filename, null);
		    		} else {
		    			// Cancellation is checked only after the load returns, so a cancelled
		    			// request reports CANCELLED_LOADING even if a playlist was read.
		    			playlist = loadPlaylist(filename, maxAgeMillis);
		    			boolean proceed =  true;
		    			if (cancelRequested) {
		    				proceed = false;
		    			} else if (playlistStore != null) {
		    				if (playlistStore.isCancelled()) {
		    					proceed = false;
		    				}
		    			}
		    			// playlistBuilder is not cleared after an expansion, so a cancelled
		    			// builder from an earlier expansion also marks this load as cancelled.
		    			if ((playlistBuilder != null)  &&  (playlistBuilder.isCancelled())) {
		    				proceed = false;
		    			}
		    			if (!proceed) {
			    			setStatus(PlaylistStatus.CANCELLED_LOADING);
			    			broadcastError(filename, null);
		    			} else if (playlist != null) {
		    				if (playlist != null) {
		    					Intent i = new Intent();
		    					i.setAction(BROADCAST_PLAYLIST_LOADED);
		    			        i.addCategory(Intent.CATEGORY_DEFAULT);
		    			        // currentPlaylist changes only on this branch of a load. A
		    			        // not-loaded result keeps the previous playlist.
		    			        currentPlaylist = playlist;
		    					i.putExtra(EXTRA_FILENAME, filename);
		    					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    					localBroadcastManager.sendBroadcast(i);
		    				}
		    			} else {
		    				Intent i = new Intent();
		    				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
							// receivers can tell why nothing loaded.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(i);
		    			}
		    		}
		    } else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	// Expansion works on whatever load or earlier expansion left in currentPlaylist.
		    	// If there is none, it ends in ERROR_EXPANDING with no playlist id in the
		    	// broadcast.
		    	playlist = currentPlaylist;
	    		if (playlist == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    		} else {
	    			// Keeps the unexpanded playlist for onPlaylistExpanded, because playlist is
	    			// replaced by the built result or by null.
	    			Playlist sourcePlaylist = playlist;
	    			String playlistId = playlist.id;
	    			// Callers must supply all four ids. 0 is never a valid resource id, and
	    			// getStringArray throws Resources.NotFoundException for it.
	    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		String filename = intent.getStringExtra(EXTRA_FILENAME);
		    		// An empty filename turns off saving. A null filename passes here, but
		    		// savePlaylist then reports ERROR_SAVING.
		    		boolean saveAfterwards = (!"".equals(filename)  &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	    			// A cancel already requested returns before any resources are read, reporting
	    			// the original playlist's id.
	    			if (cancelRequested) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlist.id);
	    				playlist = null;
	    				return;
	    			} else if (playlist == null) {
	    				playlist = null;
	    			} else {
		    			Resources res = this.getResources();
		    			if (res == null) {
		    				playlist = null;
		    			} else {
		    				// The builder takes the id and name; description and thumbnailUrl are
		    				// copied onto it just below.
		    				playlistBuilder = new Playlist.Builder(playlist.id, playlist.name);
		    				if (playlistBuilder == null) {
		    					playlist = null;
		    				} else {
		    					String[] files = res.getStringArray(filesResId);
		    					String[] titles = res.getStringArray(titlesResId);
		    					String[] descriptions = res.getStringArray(descriptionsResId);
		    					String[] trackTypes = res.getStringArray(trackTypesResId);
		    					playlistBuilder.description = playlist.description;
		    					playlistBuilder.thumbnailUrl = playlist.thumbnailUrl;
		    					// Passes the four arrays to withTracks in this order: files,
		    					// titles, descriptions, track types.
		    					playlist = playlistBuilder.withTracks(files, titles, descriptions, trackTypes).build();
		    				}
		    			}
	    			}
	    			// The main thread may cancel the builder while withTracks or build runs, so
	    			// this is checked after building.
	    			boolean proceed = true;
	    			// Only a builder cancelled during this expansion can set proceed to false
	    			// here, because a new builder was made above.
	    			if (playlistBuilder != null) {
	    				if (playlistBuilder.isCancelled()) {
	    					proceed = false;
	    				}
	    			}
	    			if (!proceed) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
	    			} else if (playlist == null) {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	    			} else {
		    			// Status goes to EXPANDED before the broadcast, so any receiver that calls
		    			// readStatus sees it.
		    			setStatus(PlaylistStatus.EXPANDED);
		    			// Called with the unexpanded playlist, before currentPlaylist is replaced
		    			// below.
		    			AudioService.onPlaylistExpanded(sourcePlaylist);
	    				if (playlist != null) {
	    					Intent i = new Intent();
	    					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    			        i.addCategory(Intent.CATEGORY_DEFAULT);
	    			        currentPlaylist = playlist;
	    					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    					localBroadcastManager.sendBroadcast(i);
	    				}
		    			if (saveAfterwards) {
		    				// Status then goes from EXPANDED to SAVING and on to SAVED or
		    				// ERROR_SAVING.
		    				savePlaylist(playlist, filename);
		    			}
	    			}
		    	}
		    } else if (ACTION_SAVE.equals(action)) {
    		    // Set here and again inside savePlaylist. A null currentPlaylist or filename ends
    		    // in ERROR_SAVING.
    		    setStatus(PlaylistStatus.SAVING);
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		savePlaylist(currentPlaylist, filename);
		    } else if (ACTION_CANCEL.equals(action)) {
		    	// Cancellation is handled in onStartCommand.
		    }
		}
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
	 * or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// A new loader for each request; this is the object that cancel requests flag.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before load so the age is measured from the start of the request.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// If the loader reports cancellation or failure, the status stays LOADING and null
				// is returned, so AudioService is not told.
				if (!playlistStore.isCancelled()  &&  !playlistStore.isFailed()) {
					long age = now - playlistStore.lastModified;
					// A max age of 0 or below accepts a file of any age.
					if (maxAgeMillis > 0L) {
						// A negative age means the timestamp is in the future, and it counts as
						// stale. With the 24-hour default, a file saved 25 hours ago has age
						// 90000000 ms and is rejected.
						if (age < 0L  ||  age > maxAgeMillis) {
			    			setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = playlistStore.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// This runs before onHandleIntent checks for cancellation, so AudioService is
					// told even about loads later reported as cancelled.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
	    		// A missing file sets NOT_FOUND instead of an error status. onHandleIntent then
	    		// sends PLAYLIST_NOT_LOADED carrying NOT_FOUND, unless the load was cancelled.
	    		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Other read failures set ERROR_LOADING. onHandleIntent also reports these through
				// PLAYLIST_NOT_LOADED, not the error broadcast.
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING. The new loader replaces
	 * playlistStore, so the SAVING check in onDestroy leaves it running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	boolean ok = true;
		if (playlist == null) {
			ok = false;
		} else if (filename == null) {
			ok = false;
		} else if ("".equals(filename)) {
			ok = false;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist so it can be written. Because it replaces
			// playlistStore, a cancel during the write flags this loader.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				ok = false;
			}
		}
		if (ok) {
			try {
				// SAVED and the broadcast are sent only if save returns without an IOException.
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
		        i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(i);
			} catch (IOException e) {
				e.printStackTrace();
				// An IOException takes the same failure path as bad input, ending in ERROR_SAVING
				// and an error broadcast.
				ok = false;
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/*
	 * Saves status to shared preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcasts read it. commit writes synchronously, so
		// readStatus sees the change at once.
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/*
	 * Retrieves status from shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN if nothing has been stored yet. valueOf throws for a stored name that is not a
		// constant, so renaming a constant breaks saved values.
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		// The file is opened in MODE_PRIVATE, the same mode setStatus uses, so the static readers
		// see the service's writes.
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(KEY_STATUS)) {
				readStatus = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return readStatus;
	}
	
	/*
	 * Broadcasts why a playlist operation failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Reports the current status, so callers must set it first. The filename and playlistId extras
		// are added only when not null.
		Intent i = new Intent();
		// Receivers tell the failure apart by the EXTRA_STATUS value, for example ERROR_EXPANDING
		// or CANCELLED_LOADING.
		i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(i);
	}
}
