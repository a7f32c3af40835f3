/*
 * An IntentService that loads, expands and saves playlists on its worker thread in response to
 * LOAD, EXPAND, SAVE and CANCEL actions, and reports each outcome as a local broadcast. Each step
 * records a status both in a field and in private SharedPreferences, so the static query methods
 * can report progress to other components without a service instance. The static currentPlaylist
 * links the actions: LOAD and EXPAND replace it, while EXPAND and SAVE read it, so they need an
 * earlier LOAD or setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread,
 * where it flags the running loader or builder while the worker thread is still busy.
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

public class Audio298244_PlaylistManager extends IntentService {
    /**
     * Loader from the most recent load or save; volatile because onStartCommand and onDestroy set
     * its state to CANCELLED from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.Builder builder;
    /**
     * Set only by a CANCEL intent and never cleared in this instance; checked after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus; it supplies the STATUS extra of
     * broadcasts and guards the cancellation in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance and is shared by every action that reads it.
     */
    private static Playlist currentPlaylist;

    public Audio298244_PlaylistManager() {super("Audio298244_PlaylistManager");}

    /**
     * A maximum age of 0 turns the age check off, because loadPlaylist applies it only when the
     * value is positive; an intent without this extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context , Audio298244_PlaylistManager.class);
        intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist and sets FRESH on success, otherwise null with a status explaining why.
     * Example: with a limit of 86,400,000 ms and a file modified 25 hours ago, age is 90,000,000,
     * which exceeds the limit, so the result is STALE.
     */
    private Playlist loadPlaylist(String filename, long okayNewerThanMilliSecs) {
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
            try {
                // Taken before loading, so age is measured from the start of the load.
                long now = System.currentTimeMillis();
                fileHandler.load(this,filename);
                // A cancelled or failed load returns without a new status, so it stays LOADING and
                // a NOT_LOADED broadcast then carries LOADING.
                if (fileHandler.isCancelled()||fileHandler.isFailed()) return null;
                long age = now - fileHandler.lastModified;
                // a positive maximum age rejects files that are older, or dated in the future
                if (okayNewerThanMilliSecs > 0) {
                    if (age < 0 || age > okayNewerThanMilliSecs) {
                        newStatus = PlaylistStatus.STALE;
                        setStatus(newStatus);
                        return null;
                    }
                }
                Playlist playlist = fileHandler.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(newStatus);
        }
        return null;
    }

    /**
     * Reads the persisted status, which gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.obtano.akkisingh.Audio298244.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return readStatus;
    }
    /**
     * Shared prefix of every action and broadcast; for example the load action is this prefix
     * followed by "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.obtano.akkisingh.Audio298244."+"PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast; the filename extra is added only when it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if(fileHandler == null) {
                return;
            }
            try {
                fileHandler.save(this,filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.obtano.akkisingh.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * commit writes synchronously, so once this returns the static query methods can read the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.obtano.akkisingh.Audio298244.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so every caller sets the status before broadcasting.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(getActionPrefix()+"broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.obtano.akkisingh.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) i.putExtra("com.obtano.akkisingh.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) i.putExtra("com.obtano.akkisingh.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {return currentPlaylist;}
    /**
     * These helpers read the stored status rather than the field, so any context can call them
     * without a running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise an active load or save is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && fileHandler != null) {
            if (fileHandler.isLoading() || fileHandler.isSaving())
                fileHandler.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (builder != null) {
            if (builder.isRunning() || builder.isDone()) builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix()+"action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.obtano.akkisingh.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long okayNewerThanMilliSecs = intent.getLongExtra("com.obtano.akkisingh.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, okayNewerThanMilliSecs);
                    // Cancellation is checked even when a playlist came back, and it wins over a
                    // successful load.
                    if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra("com.obtano.akkisingh.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("com.obtano.akkisingh.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.obtano.akkisingh.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.obtano.akkisingh.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(i);
                    }
                    return;
                }
                // Reached when the filename extra is missing or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Expansion rebuilds currentPlaylist's tracks from four string-array resources whose
            // ids arrive as extras, each defaulting to 0.
            if ((getActionPrefix()+"action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean doSave = false;
                Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist != null) {
                    String inputPlaylistId = inputPlaylist.id;
                    int filesResId = intent.getIntExtra("com.obtano.akkisingh.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.obtano.akkisingh.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.obtano.akkisingh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.obtano.akkisingh.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.obtano.akkisingh.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so saving is then attempted and ends in
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.obtano.akkisingh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        doSave = true;
                    Playlist outputPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            builder = new Playlist.Builder(inputPlaylist.id, inputPlaylist.name);
                            if (builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypesStr = res.getStringArray(trackTypesResId);
                                builder.description = inputPlaylist.description;
                                builder.thumbnailUrl = inputPlaylist.thumbnailUrl;
                                // The expanded playlist keeps the input's id, name, description
                                // and artwork, with tracks from the four resource arrays.
                                outputPlaylist = builder.withTracks(files, titles, descriptions, trackTypesStr).build();
                            }
                        }
                    }
                    // A cancelled builder is reported as a cancellation even if it produced no
                    // playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                        return;
                    } else if (outputPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                        return;
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the input playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(inputPlaylist);
                        if (outputPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist means a later SAVE writes the expanded
                            // playlist.
                            currentPlaylist = outputPlaylist;
                            i.putExtra("com.obtano.akkisingh.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (doSave) {
                            savePlaylist(outputPlaylist, filename);
                            return;
                        }
                        return;
                    }
                }
                // Reached when there is no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Saves whatever currentPlaylist holds when the intent is handled, not when it was
            // sent.
            if ((getActionPrefix()+"action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.obtano.akkisingh.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
                return;
            }
            // The actual cancellation already happened in onStartCommand when this intent arrived.
            if ((getActionPrefix()+"action.CANCEL").equals(action)) {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (fileHandler != null)
                fileHandler.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (builder != null)
                builder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
