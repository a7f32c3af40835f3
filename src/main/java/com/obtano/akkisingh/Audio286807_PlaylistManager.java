/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static helpers such as
 * isLoading can answer from any component without a reference to the service. A playlist that
 * loads or expands successfully is kept in a static field, which later expand and save requests
 * read, so an expand or save needs an earlier load. Cancel intents are caught in onStartCommand on
 * the main thread; they set flags and cancel the active loader or builder, and the worker checks
 * these after its work returns.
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
 * An {@link IntentService} subclass for managing playlists in a background
 * thread.
 *
 */
public class Audio286807_PlaylistManager extends IntentService {
    /**
     * Common prefix of every action and broadcast string below; the extra keys use a different
     * prefix and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.obtano.akkisingh.Audio286807.PlaylistManager.";
    }

    // Actions
    public static final String ACTION_CANCEL = "com.obtano.akkisingh.Audio286807.PlaylistManager.action.CANCEL";
    
    /**
     * Private, so outside callers start a load only through createLoadIntent.
     */
    private static final String ACTION_LOAD = "com.obtano.akkisingh.Audio286807.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.obtano.akkisingh.Audio286807.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.obtano.akkisingh.Audio286807.PlaylistManager.action.SAVE";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = "com.obtano.akkisingh.Audio286807.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obtano.akkisingh.Audio286807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.obtano.akkisingh.Audio286807.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.obtano.akkisingh.Audio286807.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    public static final String BROADCAST_ERROR = "com.obtano.akkisingh.Audio286807.PlaylistManager.broadcast.ERROR";

    // Extras
    private static final String EXTRA_FILENAME = "com.obtano.akkisingh.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; a positive value marks an
     * older file as STALE.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obtano.akkisingh.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_FILES_RES_ID = "com.obtano.akkisingh.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.obtano.akkisingh.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obtano.akkisingh.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obtano.akkisingh.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obtano.akkisingh.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    public static final String EXTRA_PLAYLIST_ID = "com.obtano.akkisingh.PlaylistManager.extra.PLAYLIST_ID";
    
    public static final String EXTRA_STATUS = "com.obtano.akkisingh.PlaylistManager.extra.STATUS";
    
    /**
     * Name of the private preferences file that holds the persisted status under STATUS_PREF.
     */
    private static final String PREFS_NAME = "com.obtano.akkisingh.Audio286807.PlaylistManager";
    
    private static final String STATUS_PREF = "STATUS";
    
    
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status written by setStatus; broadcasts read their EXTRA_STATUS
     * from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
     * cancelled while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.Builder expander;
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives one service instance, and other classes in the package can
	 * reach it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

    public Audio286807_PlaylistManager() {
        super("Audio286807_PlaylistManager");
    }
    
    static Intent createLoadIntent(Context context, String playlistFilename) {
    	Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio286807_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		// Zero disables the age check, so a load from this intent accepts a file of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
    }
    
    /**
     * Returns null on cancel, failure, staleness or an I/O error. On cancel or failure it returns
     * without changing the status, so the status the caller set stays in place.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {
    	Playlist playlist = null;
    	
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
		        // The time is taken before the file is read, so the age is measured from when the
		        // load began.
		        long now = System.currentTimeMillis();
		        
		        loader.load(this, playlistFilename);
		        
		        // A cancelled loader also makes onHandleIntent treat the load as cancelled.
		        if (loader.isCancelled() == true || loader.isFailed() == true) {
        			return null;
		        }
		        
		        // Example: with maxAge at one day (86,400,000 ms) and a file changed 25 hours
		        // earlier, age is 90,000,000, which exceeds maxAge and gives STALE. A negative
		        // age, meaning a timestamp later than now, is also treated as STALE.
		        long age = now - loader.lastModified;
    			if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
    				setStatus(PlaylistStatus.STALE);
					return null;
    			}
    			
    			playlist = loader.toPlaylist(this);
    			
                // FRESH is set before AudioService is told, so anything that queries the status
                // during that callback already sees the load as complete.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
		        return playlist;
				        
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
	 * Returns UNKNOWN when nothing has been stored yet. Otherwise the stored name is mapped back
	 * to the enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPref != null) {
			if (sharedPref.contains(STATUS_PREF)) {
				String pref = sharedPref.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(pref);
			}
		}
		
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * EXPANDING also counts as loading, because an expand builds a new playlist from resources.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper); 
		return status == PlaylistStatus.EXPANDING;
    }
    
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper); 
		// EXPANDING also counts as saving, because an expand may end by saving to a file.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While SAVING, the loader is left alone, so a save that is underway is not marked
    	// cancelled when the service is destroyed.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isLoading() || loader.isSaving())) {
	    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    	}
    	}
    	
		if (expander != null && (expander.isRunning() || expander.isDone())) {
			expander.cancel();
		}
    	
    	super.onDestroy();
    	
    }
    
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
        	errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // The sending code puts the filename and playlist id in only when they are non-null, so
        // receivers must expect either one to be missing.
        broadcastManager.sendBroadcast(errorIntent);		
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);
    	
    	// A new loader wrapping the playlist replaces any loader left from an earlier load, so a
    	// later cancel reaches this save.
    	loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
    		return;
        }

        try {
    			loader.save(this, filename);
    			
	    		setStatus(PlaylistStatus.SAVED);

	            Intent savedIntent = new Intent();
	            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            savedIntent.putExtra(EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(savedIntent);
	        	return;
        	} catch (IOException e) {
				e.printStackTrace();
			}

    		// Reached only when save throws, since the success path returns above.
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    }
    
    /**
     * commit() writes synchronously, so the stored status is updated before any broadcast this
     * worker sends next.
     */
    private void setStatus(PlaylistStatus statusIn) {
    	status = statusIn;
    	
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPref != null) {
        	SharedPreferences.Editor edit = sharedPref.edit();
        	if (edit != null) {
        		edit.putString(STATUS_PREF, statusIn.name());
        		edit.commit();
        	}
        }
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
	    		// LOADING is stored before the filename is checked, so even a rejected request
	    		// briefly shows as loading to isLoading.
	    		setStatus(PlaylistStatus.LOADING);
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// When the extra is absent, the age limit defaults to one day; intents from
	    		// createLoadIntent always carry 0 instead.
	    		long maxAgesMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	    		if (filename == null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    		return;
	    		}
	    		
	    		Playlist playlist = loadPlaylist(filename, maxAgesMilliseconds);
		    	// A load counts as cancelled if the service flag, the loader or the builder from
		    	// an earlier expand reports it. Any of these sends an error broadcast with
		    	// CANCELLED_LOADING instead of a loaded or not-loaded result.
		    	if (cancelled == false && 
		    			(loader == null || loader.isCancelled() == false) &&
		                (expander == null || expander.isCancelled() == false)) {
		    		if (playlist == null) {
			            Intent notLoadedIntent = new Intent();
			            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // The status tells receivers why nothing was loaded, for example STALE,
			            // NOT_FOUND or ERROR_LOADING.
			            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
			            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			            broadcastManager.sendBroadcast(notLoadedIntent);
		    			
		    			return;
		    		} else if (playlist != null) {
			            Intent loadedIntent = new Intent();
			            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // The static field is set before the broadcast goes out, so receivers that
			            // call getCurrentPlaylist get the new playlist.
			            currentPlaylist = playlist;
			            loadedIntent.putExtra(EXTRA_FILENAME, filename);
			            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            broadcastManager.sendBroadcast(loadedIntent);
			    		return;
			    	}	    	
		    	} else {
		    		// cancelled
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
		    		return;
		    	}
			} else if (ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		Playlist currentPlaylist = Audio286807_PlaylistManager.currentPlaylist;
	    		if (currentPlaylist == null) {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
		    		return;
	    		}
	    		String playlistId = currentPlaylist.id;
	    		
	    		// The four resource ids default to 0 when absent, and each is passed to
	    		// getStringArray, so callers must supply all four.
	    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // A null filename passes this empty check; savePlaylist then rejects it with
	            // ERROR_SAVING after the expand has succeeded.
	            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
	    		
		    	if (cancelled) {
		    		// cancelled
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, currentPlaylist.id);
		    		return;
		    	} else if (currentPlaylist != null) {
		    		Resources resources = getResources();
		    		if (resources != null) {
		    			expander = new Playlist.Builder(
		    				currentPlaylist.id,
		    				currentPlaylist.name);
		    	        if (expander != null) {
		    	    		String[] trackFiles = resources.getStringArray(filesResId);
		    	    		String[] trackTitles = resources.getStringArray(titlesResId);
		    	    		String[] trackDescriptions = resources.getStringArray(descriptionsResId);
		    	    		String[] trackTypes = resources.getStringArray(trackTypesResId);
		    	    		
		    	    		// The builder starts from the current playlist's fields and track list
		    	    		// before withTracks receives the four resource arrays.
		    	    		Playlist.Builder builder = expander;
		    	    		builder.baseUrl = currentPlaylist.baseUrl;
		    	    		builder.thumbnailUrl = currentPlaylist.thumbnailUrl;
		    	    		builder.description = currentPlaylist.description;
		    	    		builder.tracks = currentPlaylist.tracks;
		    	    		
		    	    		playlist = builder
		    					.withTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
		    					.build();
		    	        }
		    		}
		    	}
		    	
		    	// The builder may have been cancelled from onStartCommand while it was building;
		    	// that result is dropped and reported as CANCELLED_EXPANDING.
		    	if (expander != null) {
			    	if (expander.isCancelled()) {
			    		// cancelled
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);
			    		return;
			    	}
		    	}
		    	
	    		if (playlist != null) {
		    		setStatus(PlaylistStatus.EXPANDED);
		    		// AudioService receives the playlist from before the expand, because the
		    		// static field is replaced only in the block below.
		    		AudioService.onPlaylistExpanded(currentPlaylist);
			    	if (playlist != null) {
			            Intent expandedIntent = new Intent();
			            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            Audio286807_PlaylistManager.currentPlaylist = playlist;
			            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            broadcastManager.sendBroadcast(expandedIntent);
			    	}
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
		    		return;
	    		}
	    		
	    		// Saving runs only after EXPANDED has been stored and broadcast, so receivers hear
	    		// of the expand before the save finishes.
	    		if (saveAfterExpanding) {
	                savePlaylist(playlist, filename);
	    		}
			} else if (ACTION_SAVE.equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Saves whatever playlist the last successful load or expand left in the static
	            // field; if there is none, savePlaylist reports ERROR_SAVING.
	            Playlist playlistToSave	= currentPlaylist;
	            
	            savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
			final String action = intent.getAction();
			// IntentService runs intents one after another on its worker, so a cancel that waited
			// in the queue would never reach a running job; handling it here, on the main thread
			// before queuing, lets it take effect at once.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
		    	// stopSelf leads to onDestroy, which cancels the loader and builder again when
		    	// their state calls for it.
		    	stopSelf();
			}
    	}
    	// The cancel intent is still passed on and queued, where onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

}
