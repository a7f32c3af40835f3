/*
 * Plays one track at a time from the shared static playlist, with a fresh MediaPlayer for each
 * track. Commands arrive as start intents in onStartCommand, and MediaPlayer callbacks drive the
 * rest: prepared leads to Playing, completion advances the playlist, and errors retry remote
 * tracks up to MAX_RETRIES. Every state change goes through setState, which copies the state into
 * the playlist and broadcasts the state and the now-playing text. The static instance and
 * currentPlaylist let playlist managers reach the running service, and onPlaylistLoaded defers its
 * work to the main thread through the handler.
 */
package com.obtano.akkisingh;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Screens bind to it to read its state and
 * start it with the play, pause, stop, previous and next actions; it reports what it does with
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; isPrepared counts only Playing and
     * Paused.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_START = "com.obtano.akkisingh.audio.action.START";
    static final String ACTION_PLAY = "com.obtano.akkisingh.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.obtano.akkisingh.audio.action.PAUSE";
    static final String ACTION_STOP = "com.obtano.akkisingh.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.obtano.akkisingh.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.obtano.akkisingh.audio.action.NEXT";

    static final String BROADCAST_STATE_CHANGED = "com.obtano.akkisingh.broadcast.STATE_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.obtano.akkisingh.broadcast.TRACK_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.obtano.akkisingh.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.obtano.akkisingh.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = "com.obtano.akkisingh.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "com.obtano.akkisingh.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.obtano.akkisingh.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.obtano.akkisingh.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.obtano.akkisingh.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.obtano.akkisingh.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.obtano.akkisingh.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.obtano.akkisingh.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.obtano.akkisingh.extra.ERROR_MESSAGE";

    /** The cache file that the screens hand the cache service. */
    static final String CACHE_FILE = "audio_cache.dat";

    /** A remote track that fails is prepared again this many times before the error is shown. */
    private static final int MAX_RETRIES = 3;

    /** The playlist being played; it outlives the service so that the managers can hand it on. */
    static volatile Playlist currentPlaylist;
    /**
     * Set in onCreate and cleared in onDestroy only when it is still this service, so the static
     * hooks find the running service or null.
     */
    private static volatile AudioService instance;

    /** Failed attempts on the current track; a screen resets it for a fresh start. */
    public int retryCount;

    /**
     * Bound to the main looper, so posted work runs on the thread where the service's lifecycle
     * callbacks also run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True only for a remote track without a cached copy; false for assets and cached files.
     */
    private boolean streaming;

    /** Whether a track waits for its playlist to be loaded, to play as soon as it is. */
    private boolean autoPlay;
    private String pendingPlaylistId;
    /**
     * With pendingPlaylistId it names the track to start once that playlist arrives; -1 until a
     * play request sets it.
     */
    private int pendingTrackIndex = -1;

    /**
     * Hands the service the playlist to play.
     */
    public static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
        if (playlist != null && instance != null) {
            // The new playlist's playerState is copied from the running service, as setState does
            // on every later change.
            playlist.playerState = instance.state;
        }
    }

    /**
     * A playlist manager loaded a saved playlist. The service takes it when it has none, or when
     * a track waits for that very playlist, which then plays.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        final AudioService service = instance;
        // The id is checked here and again in the posted runnable, because pendingPlaylistId can
        // change on the main thread before the runnable runs, for example through
        // setAutoPlay(false).
        if (service != null && playlist.id.equals(service.pendingPlaylistId)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playlist.id.equals(service.pendingPlaylistId)) {
                        setPlaylist(playlist);
                        service.pendingPlaylistId = null;
                        if (service.autoPlay) {
                            // pendingTrackIndex indexes the newly set playlist; playTrack stops
                            // the service if that index has no item.
                            service.playTrack(service.pendingTrackIndex);
                        }
                    }
                }
            });
        } else if (currentPlaylist == null) {
            setPlaylist(playlist);
        }
    }

    /**
     * A playlist manager expanded a playlist anew. A stopped service lets go of the old one, so
     * that the screen hands it the expanded list.
     */
    public static void onPlaylistExpanded(Playlist oldPlaylist) {
        Playlist playing = currentPlaylist;
        AudioService service = instance;
        // The old list is dropped only when no service runs or it is stopped; while playing or
        // paused it stays. isSamePlaylist decides what counts as the same list.
        if (playing != null && playing.isSamePlaylist(oldPlaylist) && (service == null || service.isStopped())) {
            currentPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, ACTION_START or any other action matches no branch and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // When previous() or next() returns false, nothing is played.
            if (currentPlaylist != null && currentPlaylist.previous()) {
                playTrack(currentPlaylist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (currentPlaylist != null && currentPlaylist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(currentPlaylist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: a killed service is not recreated until a new start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void onPlay(Intent intent) {
        // Without TRACK_INDEX the playlist's current index is used, or 0 when there is no
        // playlist.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (currentPlaylist == null || !playlistId.equals(currentPlaylist.id))) {
            // The track's playlist is not here: its manager loads it, and it plays on arrival.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            autoPlay = true;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A canceled load intent drops the wait, while pendingTrackIndex and autoPlay
                    // keep their values; with no load intent the wait stays, and the track plays
                    // if onPlaylistLoaded later brings that id.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        // The screens move the shared playlist to the track before asking for it, so the track
        // being played is told by the item itself.
        if (currentPlaylist != null && player != null && AudioItem.areSame(currentPlaylist.getItem(index), currentItem)) {
            // For the same track, Paused resumes in place and Preparing or Playing ignore the
            // request; any other case starts the track over in playTrack.
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                return;
            }
            if (state != PlaybackState.Stopped) {
                return;
            }
        }
        playTrack(index);
    }

    /**
     * Starts the track at this index of the current playlist from its beginning.
     */
    private void playTrack(int index) {
        Playlist playlist = currentPlaylist;
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // No playlist, or an index with no item, stops playback rather than keeping the old track.
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is made, so two players never exist at
        // once.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "rock" and uri "a.mp3" open rock/a.mp3; a null or empty folder
                // opens a.mp3.
                AssetFileDescriptor asset = getAssets().openFd((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // The descriptor may be closed once setDataSource has returned.
                asset.close();
                streaming = false;
            } else {
                // A downloaded track plays from its cached file.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
                // Only the registry's map for CACHE_FILE is checked; a track cached under another
                // cache file plays from its URI.
                boolean cached = cacheMap != null && cacheMap.isCached(item.uri);
                player.setDataSource(cached ? cacheMap.getFilePath(item.uri) : item.uri);
                // A cached copy or a local, non-http URI is not counted as streaming.
                streaming = !cached && item.isRemote();
            }
            // The state and TRACK_CHANGED go out before prepareAsync, so listeners learn of the
            // new track while it loads.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure in setDataSource or in opening the asset takes the same retry path as a
            // player error, with MEDIA_ERROR_UNKNOWN.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Every prepared player starts at once; a pause during Preparing has no effect, since
        // pause acts only in Playing.
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A finished track clears the retry count, so the next track gets all MAX_RETRIES
        // attempts.
        retryCount = 0;
        // When next returns false the service stops.
        if (currentPlaylist != null && currentPlaylist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(currentPlaylist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * A remote track is tried again a few times; then the error is broadcast and playback stops.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AudioItem item = currentItem;
        // Example with MAX_RETRIES 3: a remote track is prepared again after its first, second and
        // third failures, and the fourth failure shows the error; assets and local files fail at
        // once.
        if (item != null && item.isRemote() && retryCount < MAX_RETRIES && currentPlaylist != null) {
            retryCount++;
            playTrack(currentPlaylist.getCurrentIndex());
            // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
            // for it.
            return true;
        }
        stop();
        // The message names the title, or the URI when the title is empty.
        String title = item != null ? (item.title.length() > 0 ? item.title : item.uri) : "";
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title)));
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Reports the position once the seek has landed.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getCurrentPosition()));
    }

    private void pause() {
        // Acts only in Playing, when a player exists; Preparing, Paused and Stopped are left
        // alone.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // stop always leaves player null and state Stopped, even when nothing was playing, and
        // still broadcasts.
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (currentPlaylist != null) {
            // Mirrors the state into the shared playlist's playerState.
            currentPlaylist.playerState = newState;
        }
        // PLAYER_TYPE is always 0 from this service.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
        // Sent on every state change; it is empty once Stopped, because getCurrentItem returns
        // null then.
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    private void broadcast(Intent intent) {
        // CATEGORY_DEFAULT is added to every broadcast, so receivers whose filters name that
        // category match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            // Turning autoplay off drops the waiting playlist id, so a later onPlaylistLoaded no
            // longer starts a track.
            pendingPlaylistId = null;
        }
    }

    public Playlist getPlaylist() {
        return currentPlaylist;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * A track is ready: playing or paused.
     */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * The current track is played from the network.
     */
    public boolean isStreaming() {
        // The flag can still be true after stop, but isStreaming then reports false.
        return streaming && state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        // A stopped service reports no item, even though currentItem still holds the last track.
        return state != PlaybackState.Stopped ? currentItem : null;
    }

    /**
     * The title of the track being played, or its address; empty when stopped.
     */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        return item.title.length() > 0 ? item.title : item.uri;
    }

    /** -1 until a track is prepared. */
    public int getDuration() {
        // Only Playing and Paused call into the player, so -1 covers Stopped and Preparing.
        return isPrepared() ? player.getDuration() : -1;
    }

    /** -1 until a track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // A seek before the track is prepared is dropped, not queued.
            player.seekTo(position);
        }
    }

    public Playlist.PlayOrder getPlayOrder() {
        // With no playlist, the order is SEQUENTIAL and the repeat mode OFF.
        return currentPlaylist != null ? currentPlaylist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (currentPlaylist != null) {
            // With no playlist the mode is not kept anywhere.
            currentPlaylist.repeatMode = mode;
        }
    }

    /**
     * The action getters let callers build start intents without naming the constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
