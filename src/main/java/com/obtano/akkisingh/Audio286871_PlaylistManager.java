/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every request first writes a PlaylistStatus to
 * SharedPreferences, so the static helpers such as readStatus can check progress from other
 * components. Loaded or expanded playlists go into the static currentPlaylist, which ACTION_EXPAND
 * and ACTION_SAVE read, so those need an earlier load or a setCurrentPlaylist call. Cancel intents
 * are caught in onStartCommand on the main thread; it sets the cancelled flag and cancels the
 * active loader or builder, and the worker checks these once its work returns.
 */
package com.obtano.akkisingh;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio286871_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "com.obtano.akkisingh.Audio286871.PlaylistManager.";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  protected static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  protected static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  protected static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  protected static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  protected static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String EXTRA_FILENAME = "com.obtano.akkisingh.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "com.obtano.akkisingh.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.obtano.akkisingh.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obtano.akkisingh.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obtano.akkisingh.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.obtano.akkisingh.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = "com.obtano.akkisingh.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obtano.akkisingh.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "com.obtano.akkisingh.PlaylistManager.extra.STATUS";
  private static final String STATUS_PREF_NAME = "com.obtano.akkisingh.Audio286871.PlaylistManager";
  private static final String STATUS_PREF_KEY = "STATUS";
  /**
   * Equals 86,400,000 ms, one day. It is the max age used when a load intent carries no
   * EXTRA_MAX_AGE_MILLISECS.
   */
  public static final long MIN_RELOAD_AGE_MILLISECS = 24*60*60*1000;
  
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * The loader, expander, status and cancelled fields are volatile because the worker thread
   * writes them and onStartCommand and onDestroy read them on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.Builder expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  /**
   * Static, so it outlives any one service instance and is shared with callers of
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Audio286871_PlaylistManager() {
    super("Audio286871_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist accept the file whatever its age, so a load started this way
   * never ends as STALE.
   */
  static Intent createLoadIntent(Context context,String filename) {
    Intent intent = new Intent(ACTION_LOAD,null,context,Audio286871_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME,filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
    return intent;
  }
  
  /**
   * Returns a playlist only when the load was neither cancelled nor failed and the file age is
   * within maxAgeMillis. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING,
   * or it leaves the status unchanged when the loader was cancelled or failed without throwing.
   * Example: with maxAgeMillis 86,400,000 and a file modified two days before the start, the age
   * is 172,800,000, so the status becomes STALE. A negative age, meaning a modification time after
   * the start, is also STALE unless maxAgeMillis <= 0.
   */
  private Playlist loadPlaylist(String filename,long maxAgeMillis) {
    Playlist result = null;
    // Kept in the field so that onStartCommand can cancel the loader while load is still running.
    loader = new Playlist.PlaylistLoader();
    
    if (loader != null) {
      try {
        long startLoadTimeMillis = System.currentTimeMillis();
        loader.load(this,filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          long fileAgeMillis = startLoadTimeMillis - loader.lastModified;
          if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
            result = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(result);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return result;
  }

  /**
   * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if the
   * stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF_NAME,MODE_PRIVATE);  
    
    if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
      result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY,PlaylistStatus.UNKNOWN.name())); 
    }

    return result;
  }
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }//getActionPrefix
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist=playlist;
  }
  
  /**
   * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
   * broadcast. A successful save returns early, so the code after the try block runs only on
   * failure.
   */
  private void savePlaylist(Playlist playlist,String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The field now holds a saving loader. onDestroy leaves it running while the status is
      // SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
  
      if (loader == null) {
        return;
      }
      try {
        loader.save(this,filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename,null);
  }

  /**
   * commit writes synchronously, so the new status is visible to readStatus as soon as this
   * returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(STATUS_PREF_NAME,MODE_PRIVATE);  

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString(STATUS_PREF_KEY,newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Carries the current status name so receivers can tell which operation failed. Filename and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String filename,String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS,status.name());

    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME,filename);
    }

    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
    }

    broadcastManager.sendBroadcast(broadcastIntent);
  }


  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Like the two helpers below, it reads the persisted status rather than this instance's field,
   * so it works from any ContextWrapper.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }//isExpanding//
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }//isLoadingOrExpanding

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }//isSavingOrExpanding


  
  
  @Override public void onCreate() {
    super.onCreate();  
    // Every broadcast in this class goes through this manager, so it must exist before
    // onHandleIntent runs.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * The loader is forced to CANCELLED only when no save is in progress. The builder is cancelled
   * if it is running or done.
   */
  @Override public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }//if
    }//if status
    
    if (expander != null && (expander.isRunning() || expander.isDone())) {
      expander.cancel();
    }
    
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        String filename;
        long maxAgeMillis;  
        Playlist newPlaylist;
        // LOADING is set before the filename is checked, so isLoadingOrExpanding is true for the
        // whole request.
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,MIN_RELOAD_AGE_MILLISECS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename,null);
        } else {
          newPlaylist = loadPlaylist(filename,maxAgeMillis);
          // Cancellation wins over the result: even a playlist that did load is reported as
          // CANCELLED_LOADING.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename,null);
          } else if (newPlaylist != null) {
            broadcastPlaylistLoaded(newPlaylist,filename);
          } else {
            // Reached for stale, missing or unreadable files, and for a failed load. Receivers
            // read the reason from EXTRA_STATUS.
            broadcastActionIntent(ACTION_PLAYLIST_NOT_LOADED,filename);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion builds on whatever playlist was last loaded, expanded or set. With none, it
        // fails at once.
        Playlist oldPlaylist = currentPlaylist;

        if (oldPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,null);
        } else {
          String playlistId;
          Playlist newPlaylist = null;  
          int filesArrayId = 0;
          int titlesArrayId = 0;
          int descriptionsArrayId = 0;
          int trackTypesArrayId = 0;
          String filename;
          boolean saveAfterExpanding = false;
          Resources res;
          String[] filesArray;
          String[] titlesArray;
          String[] descriptionsArray;
          String[] trackTypesArray;

          playlistId = oldPlaylist.id;

          filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID,filesArrayId);
          titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID,titlesArrayId);
          descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,descriptionsArrayId);
          trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,trackTypesArrayId);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // True only when the extra is true and the filename is not the empty string. A null
          // filename passes this check, but savePlaylist then rejects it with ERROR_SAVING.
          saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,saveAfterExpanding);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,playlistId);
            return;
          } else if (oldPlaylist != null) {
            res = getResources();

            if (res != null) {
              // Stored in the field so that onStartCommand and onDestroy can cancel the build.
              expander = new Playlist.Builder(oldPlaylist.id,oldPlaylist.name);

              if (expander != null) {
                filesArray = res.getStringArray(filesArrayId);
                titlesArray = res.getStringArray(titlesArrayId);
                descriptionsArray = res.getStringArray(descriptionsArrayId);
                trackTypesArray = res.getStringArray(trackTypesArrayId);
                expander.baseUrl = oldPlaylist.baseUrl;
                expander.description = oldPlaylist.description;
                // The new playlist keeps the old id, name, baseUrl and description, and takes its
                // tracks from the four resource arrays.
                newPlaylist = expander.withTracks(filesArray,titlesArray,descriptionsArray,trackTypesArray).build();
              }
            }
          }
          if ((expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,playlistId);
          } else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the old playlist. The broadcast below also replaces
            // currentPlaylist with the new one.
            AudioService.onPlaylistExpanded(oldPlaylist);
            broadcastActionIntent(ACTION_PLAYLIST_EXPANDED,null,newPlaylist);
            
            if (saveAfterExpanding) {
              // Runs after the broadcast, so a saving failure still follows a successful EXPANDED
              // broadcast.
              savePlaylist(newPlaylist,filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null,playlistId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        String filename;
        setStatus(PlaylistStatus.SAVING);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves the static currentPlaylist. If nothing was loaded or set, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist,filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }//onHandleIntent

  /**
   * A null playlist sends nothing at all, not even an error.
   */
  private void broadcastPlaylistLoaded(Playlist playlist,String filename) {
    if (playlist != null) {
      broadcastActionIntent(ACTION_PLAYLIST_LOADED,filename,playlist);
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect right away
   * instead of waiting behind the running request. The cancel intent is still passed to super,
   * where onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent,int flags,int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        /* Immediately set the state to cancelled */
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }//if
      if (expander != null) {
        expander.cancel();
      }//if
      stopSelf();
    }

    return super.onStartCommand(intent,flags,startId);
  }
  
  /**
   * Always includes the status and the filename, even when the filename is null.
   */
  private void broadcastActionIntent(String actionName,String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(actionName);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS,status.name());
    broadcastIntent.putExtra(EXTRA_FILENAME,filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }//broadcastActionIntent

  /**
   * Also replaces currentPlaylist, and sends no status extra. The playlist must be non-null
   * because its id is read.
   */
  private void broadcastActionIntent(String actionName,String filename,Playlist playlist) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(actionName);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = playlist;
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME,filename);
    }
    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
    broadcastManager.sendBroadcast(broadcastIntent);
  }//broadcastActionIntent
  
}
