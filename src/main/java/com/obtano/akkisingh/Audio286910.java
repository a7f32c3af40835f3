/*
 * Shows an audio playlist with play, pause, seek, shuffle and repeat controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist is
 * either built in place from resource arrays or loaded, expanded and saved by the
 * Audio286910_PlaylistManager service. That service's results come back as local broadcasts to
 * PlaylistManagerReceiver, which syncs the playlist into the audio service and hands it to a
 * PlaylistAdapter. Playback commands go out as intents through startService. Playback state comes
 * back through AudioServiceReceiver, and seekUpdater polls the position once a second while audio
 * plays. Services are bound and receivers registered in onStart and released in onStop. Shuffle
 * and repeat choices persist in SharedPreferences.
 */
package com.obtano.akkisingh;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every control button, and it also receives row clicks
 * and context-menu creation from PlaylistAdapter, which refreshPlaylistView builds with this
 * activity passed as context and as both listeners.
 */
public class Audio286910 extends AndromoActivity implements View.OnClickListener,PlaylistAdapter.ItemClickListener,PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it about this activity with
     * the key "material".
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrors the text last passed to setTrackTitle, even when no title view was found. It is
     * saved in instance state, and several callers compare it with the no_track string to decide
     * whether the shown title may be replaced.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * -1 means not yet resolved. The resolved id supplies the fallback share text when no track
     * title is available.
     */
    int listeningTextId = -1;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters it and sets it back to null, so repeated
     * starts never register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set by the service connections from the binder's reference. The cache service field is left
     * in place on disconnect and the audio service field is cleared only in onDestroy, so a
     * non-null value does not prove the connection is live.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * True while the track-info dialog is meant to be visible. It is saved across recreation,
     * together with the trackInfo fields below, so that onPrepareDialog can rebuild the dialog's
     * content.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched for dialog 3. It is parcelled into instance state,
     * so a fetch interrupted by recreation restarts when the dialog is prepared again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch. It is cancelled in onDestroy or when the progress dialog is
     * cancelled, and cleared once showTrackInfo receives a result.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared with a live stream's uri in isNewTrackUrl: when they are equal, no network fetch
     * starts and an empty result is shown. Being volatile, a write on any thread is seen by the
     * main thread.
     */
    volatile String lastFailedUrl;

    /**
     * True when the resource arrays describe a playlist that Playlist.isExpandable accepts. In
     * that case the playlist comes from the manager service, onStop saves it, and onRestart
     * reloads or re-expands it, instead of the playlist being built once from the arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track index is waiting, a service connection or a playlist refresh
     * starts track 0.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item; startRefreshAnimation and
     * stopRefreshAnimation act on it.
     */
    private MenuItem refreshMenuItem;
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A new task is created each time the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private Audio286910.PlaylistCacheSyncTask cacheSyncTask;
    private AudioCacheControl cacheControl; 

    /**
     * The pair carries one ringtone request across the asynchronous settings screen and permission
     * prompt. The request code is 1, 2 or 3 for ringtone, notification and alarm, and the position
     * is the list row. -1 in either field means no request is pending, and every outcome resets
     * both.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    // Tracks a few bits of state during Activity lifecycle
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
     * and saved in instance state so that a recreated menu keeps it.
     */
    private boolean needRefreshAction;

    // Used to prevent overlapping toast messages 
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both colors start at the same fixed value and are replaced by applyThemeColor, which
     * onCreate calls before any icon is tinted.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;

    // Used to identify whether service connections are active
    private boolean serviceBound = false;
    /**
     * Set before bindService, so a second onStart that runs before onServiceConnected does not
     * bind again. onStop unbinds when either flag is set, which also covers a bind still waiting
     * for its connection.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;

    // Flags for the context menu entries
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls the share action in the toolbar menu, while shareMenuEnabled controls the share
     * entry in each row's context menu.
     */
    private boolean shareMenuOption = true;

    /**
     * The phase of the blink: on each tick the time view is made visible when this is true and
     * invisible when it is false, and then the flag flips.
     */
    private boolean progressBlinkOn = false;
    /**
     * Created while the activity is constructed, so it posts to the main looper; metadata results
     * from background callbacks reach the UI through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed by
     * whichever of onServiceConnected or refreshPlaylistView first has both a playlist and a
     * service.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.service.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so it judges isPlayingThisPlaylist
            // against the activity's playlist as it stood before the connection.
            updatePlaybackControls();
            // A service already paused on this playlist restarts the blinking time display, which
            // would otherwise stay steady after recreation.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service gets this playlist with retries reset and auto-play off, so
                // handing it over does not start playback by itself.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {                            
                    // When both describe the same playlist, the activity adopts the service's
                    // instance and gives it to the adapter. The rows then show the service's
                    // current index and state, and later changes from either side touch one
                    // object.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // An explicit index from the intent wins over autoPlayPending. Both are cleared,
                // so a later reconnection does not play again; for example, a launch with
                // AutoPlayTrack 3 plays row 3 once.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are taken from the saved preferences, not from the service, so they match
            // what the menu marks as checked.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.service.get();
            cacheServiceBound = true;
            audioCacheService.setFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio286910_cache.dat");
            // bring the cache states of the tracks up to date
            cacheSyncTask = new PlaylistCacheSyncTask();
            // The task reads the activity's playlist and both services through this reference,
            // from its worker thread.
            cacheSyncTask.activity = Audio286910.this;
            cacheSyncTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache control depends on the cache service, so it is dropped with the connection.
            cacheControl = null;
        }
    };
    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // A tick that comes before the time view has been looked up changes nothing, not even
            // the blink phase.
            if (currentTimeView != null) {
                if (progressBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and time label, then posts itself again after
     * 1000 ms only while the service reports playing. The chain ends by itself on pause or stop,
     * and updatePlaybackControls starts a new one. A position of -1 is shown as "0:00".
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar runs the next update on the UI thread, so
                        // the view can be touched directly.
                        seekBar.postDelayed(Audio286910.this.seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio286910_activity_title);
    }
    /**
     * Returns "audio_event": "Audio" lowercased is "audio", and "_event" is appended. Callers in
     * this class discard the value.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        final MenuItem share = menu.findItem(R.id.share);
        if (shareMenuOption) {
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The item is remembered so that later refresh requests can expand and collapse its
            // action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu submenu;
        
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                menuItem = submenu.findItem(
                    getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ? 
                    R.id.shuffle_mode_off : 
                    R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = true;
        String contentText = "";
        switch (item.getItemId()) {
            case R.id.share:
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // A title equal to the no_track placeholder is treated as no title. For a
                    // title "X" and a shareable uri "u", the text is the listening_to string for
                    // "X", then a space, then "u".
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        contentText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (contentText.length() > 0) {
                            contentText += " ";
                        }
                        contentText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    contentText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (contentText.length() == 0) {
                    String siteName = ListeningText.getText(this, listeningTextId);
                    contentText = getString(R.string.listening_to, siteName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, contentText);
                startActivity(sendIntent);
                break;
            case R.id.refresh:
                // Records the list scroll position, then asks the manager to rebuild the playlist
                // from the resource arrays; expandPlaylist also starts the refresh animation.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(
                    Playlist.PlayOrder.SHUFFLE,
                    null);
                // The mode is applied here, but rc is set to false so that the item still goes on
                // to the superclass.
                rc = false;
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(
                    Playlist.PlayOrder.SEQUENTIAL,
                    null);
                rc = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes are applied only when a playlist exists; otherwise the superclass
                // receives the item.
                if (playlist != null) {
                    applyRepeatMode(
                        Playlist.RepeatMode.OFF, 
                        null);
                } else {
                    rc = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK, 
                        null);
                } else {
                    rc = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS, 
                        null);
                } else {
                    rc = false;
                }
                break;
            case R.id.stop:
                 if (audioService != null) {
                    // The stop action is delivered as a started-service intent to the service's
                    // own class.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                rc = false;
                break;
        }
        if (!rc) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio286910_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID the inflated root keeps the id from its own layout instead of one
            // assigned by the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate(); 
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The row count may change when a playlist arrives, but fixed size tells the RecyclerView
        // that its own size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks listeningTextId as not yet resolved.
        if (listeningTextId == -1) {
            listeningTextId = ListeningText.getDefaultResource(this);
        }
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // restoringTrackInfo becomes true when the dialog was showing or a fetch was pending.
            // That choice sets the playlist's maximum age: a plain launch loads with
            // DateUtils.DAY_IN_MILLIS (86,400,000 ms), while a restore of track info passes 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown right away, before the service is bound to supply a fresh
            // one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading, an expandable playlist is loaded from
        // "Audio286910_playlist.json", and any other playlist is built in place from the resource
        // arrays. When a load is already running, for example after recreation, no second load
        // starts and its broadcast delivers the result. Expandability is then recomputed only on a
        // fresh launch, and the refresh animation resumes if an expansion is running.
        if (!Audio286910_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                this, 
                R.array.Audio286910_track_types,
                R.array.Audio286910_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long expiryTimeMillis = 0L;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    expiryTimeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(expiryTimeMillis);
            } else {
                // Create playlist locally from static arrays.
                Playlist.Builder builder = new Playlist.Builder(this);
                // expandPlaylist builds its playlist under this same name.
                builder.name = "Audio286910/playlist_772292_702461_286910";
                builder = builder.addTracks(
                    this,
                    R.array.Audio286910_track_files,
                    R.array.Audio286910_track_titles,
                    R.array.Audio286910_track_descriptions,
                    R.array.Audio286910_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The new playlist takes its play order and repeat mode from the saved
                // preferences, so a local build keeps the user's last choices.
                builder.playOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // The service is not bound yet, so this only attaches the adapter and restores the
                // scroll position; auto-play waits for onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this, 
                    R.array.Audio286910_track_types,
                    R.array.Audio286910_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio286910_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // The display rotation at creation time is kept in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColor take the toolbar theme's text color.
        applyThemeColor(-1);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void onPause() {
        // Stores the list scroll position and current track whenever the activity leaves the
        // foreground, and clears retainingInstance.
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent(
                "com.obtano.akkisingh.audio.action.START", 
                null, 
                this, 
                AudioService.class);
            startIntent.putExtra("com.obtano.akkisingh.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obtano.akkisingh.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obtano.akkisingh.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obtano.akkisingh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obtano.akkisingh.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obtano.akkisingh.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obtano.akkisingh.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obtano.akkisingh.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obtano.akkisingh.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obtano.akkisingh.Audio286910.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obtano.akkisingh.Audio286910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obtano.akkisingh.Audio286910.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obtano.akkisingh.Audio286910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obtano.akkisingh.Audio286910.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackControls();
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio286910_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = null;
        // Unbinding also covers a bind that was requested but has not connected yet.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Both views are dropped, and setTrackTitle and updatePlaybackControls look them up again
        // on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }    
    @Override 
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.prepareInterstitial();
            PlaylistStatus status = Audio286910_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        // The blink timer runs on the main looper and would hold on to the destroyed activity.
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        super.onDestroy();
    }    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by
        // requestWriteSettingsWithPermission. If writing is now allowed and a request is still
        // pending, it continues to the storage-permission step; otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(foregroundColor);
    }
    @Override 
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // pendingPosition holds the list position, not a sound type. The sound type comes from
        // the request code instead.
        switch (requestCode) {
            // Request codes 1, 2 and 3 are the sound types that applySoundWithPermission used when
            // asking for storage permission. Only a grant continues to setSoundForItem, and both
            // pending fields are cleared whatever the outcome.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }
    @Override
    public final void onItemClick(int position) {
        // A negative position, such as one from a row no longer bound, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && isPhoneDevice()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.trackType.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // The chain for each sound type is: system settings permission, then storage
                    // permission, then SetRingtoneService. The request code carries the type
                    // through every step.
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsWithPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsWithPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsWithPermission(3, position);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    String contentText;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            contentText = buildNowPlayingText(audioItem);
                            if (contentText.length() == 0) {
                                String siteName = ListeningText.getText(this, listeningTextId);
                                contentText = getString(R.string.listening_to, siteName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, contentText);
                        } else {
                            contentText = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, contentText, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        contentText = getString(R.string.error_no_playlist);
                        Toast.makeText(this, contentText, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent(
                            "com.obtano.akkisingh.audio.action.PLAY", 
                            null, 
                            this, 
                            AudioService.class);
                        intent.putExtra("com.obtano.akkisingh.extra.TRACK_INDEX", position);
                        intent.putExtra("com.obtano.akkisingh.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.obtano.akkisingh.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra(
                            "com.obtano.akkisingh.extra.PLAYLIST_MANAGER_PREFIX", 
                            Audio286910_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.obtano.akkisingh.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio286910_PlaylistManager.createLoadIntent(
                            this, "Audio286910_playlist.json");
                        // With flags 0, getService returns any existing matching PendingIntent
                        // with its old extras. A fresh request code from IdGenerator.next() keeps
                        // each one distinct.
                        PendingIntent loadPendingIntent = PendingIntent.getService(
                            this, 
                            IdGenerator.next(),
                            loadIntent,
                            0);
                        intent.putExtra("com.obtano.akkisingh.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent autoplayPendingIntent = PendingIntent.getService(
                            this, 
                            requestId, 
                            intent, 
                            0);
                        if (autoplayPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayPendingIntent);
                            } else {
                                Context appContext = getApplicationContext();
                                Intent downloadIntent = new Intent(
                                    "com.obtano.akkisingh.AudioCache.action.DOWNLOAD",
                                    null,
                                    appContext,
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.obtano.akkisingh.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.obtano.akkisingh.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obtano.akkisingh.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Context appContext = getApplicationContext();
                        Intent downloadIntent = new Intent(
                            "com.obtano.akkisingh.AudioCache.action.DOWNLOAD",
                            null,
                            appContext,
                            AudioCacheService.class);
                        downloadIntent.putExtra("com.obtano.akkisingh.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.obtano.akkisingh.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop apply only when the service is playing this playlist and the row
                // is the current one. The service is told not to auto-start first.
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), 
                        null, 
                        this, 
                        audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(), 
                        null, 
                        this, 
                        audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            case 18:
                // Restart the track from the beginning
                if (audioService != null && playlist != null) {
                    // The seek applies only when the service is on this playlist at this row; the
                    // cached progress is zeroed whenever a cache service exists. The rows are
                    // repainted afterwards so the progress shown resets.
                    boolean updatePlayer = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getCacheKey(position), 0);
                        }
                        updatePlayer = true;
                    } else if (audioCacheService != null) {
                        // Reset progress in the cache data only
                        audioCacheService.setProgress(playlist.getCacheKey(position), 0);
                        updatePlayer = true;
                    }
                    if (updatePlayer) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Context appContext = getApplicationContext();
                        // With no cache service bound, the delete request is delivered as a DELETE
                        // intent to the cache service.
                        Intent deleteIntent = new Intent(
                            "com.obtano.akkisingh.AudioCache.action.DELETE",
                            null,
                            appContext,
                            AudioCacheService.class);
                        deleteIntent.putExtra("com.obtano.akkisingh.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups that break out without acting still report the item as handled. Only an id of -1
        // or an unknown group reaches the superclass.
        return true;
    }
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent startIntent = new Intent(
                    audioService.getPlayAction(), 
                    null, 
                    this, 
                    audioService.getClass());
                startIntent.putExtra(
                    "com.obtano.akkisingh.extra.TRACK_INDEX", 
                    playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.obtano.akkisingh.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                    audioService.getPauseAction(), 
                    null, 
                    this, 
                    audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                    audioService.getStopAction(), 
                    null, 
                    this, 
                    audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is on another playlist, prev and next only move this playlist's
            // cursor and repaint the rows; nothing plays.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(
                    audioService.getPreviousAction(), 
                    null, 
                    this, 
                    audioService.getClass());
                startService(prevIntent);
            } else {
                String contentText = "";
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    contentText = getString(R.string.error_no_playlist);
                    Toast.makeText(this, contentText, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(
                    audioService.getNextAction(), 
                    null, 
                    this, 
                    audioService.getClass());
                startService(nextIntent);
            } else {
                String contentText = "";
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    contentText = getString(R.string.error_no_playlist);
                    Toast.makeText(this, contentText, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Turns shuffle on and off
            Playlist.PlayOrder order = getShuffleMode();
            if (order == Playlist.PlayOrder.SEQUENTIAL) {
                applyShuffleMode(
                    Playlist.PlayOrder.SHUFFLE, 
                    getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(
                    Playlist.PlayOrder.SEQUENTIAL, 
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles through the three repeat modes
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    applyRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK, 
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS, 
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(
                        Playlist.RepeatMode.OFF, 
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // ==========================
    // Methods
    // ==========================

    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, attrId));
                activeIconColor = themeColor;
            }
        } else {
            activeIconColor = themeColor;
        }
        inactiveIconColor = activeIconColor;
        int attrColorId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attrColorId != 0) {
            inactiveIconColor = ThemeUtils.getDimmedTextColor(ThemeUtils.obtainStyle(this, attrColorId), activeIconColor);
        }

        // Assign active / inactive colors to player UI elements
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }
    }
    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value; every caller in this class passes one of the three constants.
     */
    private String getSoundTypeName(int soundType) {
        String typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }
    /**
     * Example: title "Song", album "A", artist "B", empty year gives "Song (A, B)". A direct link
     * adds " " and the uri. Without a title only the uri is used, or "" when it is null or empty.
     * The year is taken from item.year.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String labelText = item.title;
            if (labelText != null && labelText.length() > 0) {
                String albumText = item.album;
                String artistText = item.artist;
                String yearText = item.year;
                boolean hasAlbumText = albumText != null && albumText.length() > 0;
                boolean hasArtistText = artistText != null && artistText.length() > 0;
                boolean hasYearText = yearText != null && yearText.length() > 0;
                if (hasAlbumText || hasArtistText || hasYearText) {
                    labelText += " (";
                    if (hasAlbumText) {
                        labelText += albumText;
                        if (hasArtistText) {
                            labelText += ", " + artistText;
                        }
                        if (hasYearText) {
                            labelText += ", " + yearText;
                        }
                    } else if (hasArtistText) {
                        labelText += artistText;
                        if (hasYearText) {
                            labelText += ", " + yearText;
                        }
                    } else if (hasYearText) {
                        labelText += yearText;
                    }
                    labelText += ")";
                }
                itemText = labelText;
                if (item.isShareable()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            } else {
                itemText = item.uri;
                if (itemText == null || itemText.length() <= 0) {
                    itemText = "";
                }
            }
        }
        // The result is always passed through the listening_to format, so a null item still gives
        // that line with an empty text.
        return getString(R.string.listening_to, itemText);
    }
    private boolean isPhoneDevice() {
        // Assumes a phone when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
        // phone. This gates the ringtone entry and the ringtone setting.
        boolean rc = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (TelephonyManager.PHONE_TYPE_NONE == tm.getPhoneType()) {
                rc = false;
            }
        }
        return rc;
    }
    private boolean canWriteSettings() {
        // From API 23 the user must grant system-settings writing separately, which
        // Settings.System.canWrite reports; on earlier versions the manifest permission is enough,
        // so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    private boolean isPlayingThisPlaylist() {
        // Checks only that the bound service holds a playlist that isSamePlaylist accepts. It does
        // not check whether audio is playing, so a paused or stopped service on this playlist also
        // counts.
        return (audioService != null && 
            playlist != null && 
            playlist.isSamePlaylist(audioService.getPlaylist())); 
    }
    private SharedPreferences getAppPreferences() {
        // This file is shared by name, unlike getPreferences, which the list scroll position uses
        // and which is private to the activity.
        String preferencesName = "com.obtano.akkisingh.AudioActivity";
        return getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }
    private Playlist.RepeatMode getRepeatMode() {
        // Reads "REPEAT_MODE", with OFF as the default, and valueOf throws for a stored string
        // that names no constant. The fallbacks to the playlist, then the service, then OFF apply
        // only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = null;
        final String repeatModeKey = "REPEAT_MODE";
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                preferences.getString(repeatModeKey, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the active
        // color, and ALL_TRACKS the plain repeat icon in the active color.
        int color;
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    private Playlist.PlayOrder getShuffleMode() {
        // The same lookup as getRepeatMode, under "PLAYLIST_MODE" with SEQUENTIAL as the default.
        Playlist.PlayOrder shuffleMode = null;
        final String playlistModeKey = "PLAYLIST_MODE";
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.PlayOrder.valueOf(
                preferences.getString(playlistModeKey, Playlist.PlayOrder.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.playOrder;
            }
            if (audioService != null) {
                return audioService.getPlayOrder();
            }
            shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
        }
        return shuffleMode;
    }
    private void updateShuffleIcon(Playlist.PlayOrder order) {
        // SHUFFLE keeps whatever drawable the button has and only tints it active; SEQUENTIAL
        // restores the shuffle icon and tints it inactive.
        int color;
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (order) {
                case SEQUENTIAL: 
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Checks each precondition in turn and shows a toast for the first one that fails: external
     * storage mounted, a playlist, a valid index, not a live stream, and no ringtone on a device
     * without telephony. When all pass, SetRingtoneService receives the item, the playlist folder
     * and the type, and its reply arrives through SetRingtoneReceiver.
     */
    private void setSoundForItem(int position, int soundType) {
        AudioItem item;
        String message;
        Intent intent;
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(
                            this, 
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && 
                               soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this, 
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obtano.akkisingh.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obtano.akkisingh.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obtano.akkisingh.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this, 
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
        }
    }
    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Pause is shown only when audio is playing and the service is on this playlist; when both
        // buttons exist, exactly one of them is visible.
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private void stopTrackBlink() {
        // Leaves the time visible after the blinking stops, whichever phase it stopped in. Nothing
        // happens if the time view has not been looked up yet.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private void loadPlaylist(long expiryRemainingMillis) {
        // Asks the manager to read the saved JSON file, accepting it only within the given age.
        // The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
        // expandPlaylist.
        Intent intent = new Intent(
            "com.obtano.akkisingh.Audio286910.PlaylistManager.action.LOAD",
            null, 
            this, 
            Audio286910_PlaylistManager.class);
        intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.FILENAME", "Audio286910_playlist.json");
        intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryRemainingMillis);
        startService(intent);
    }
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.obtano.akkisingh.Audio286910.PlaylistManager.action.SAVE",
            null, 
            this, 
            Audio286910_PlaylistManager.class);
        intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.FILENAME", "Audio286910_playlist.json");
        // The playlist goes to the manager through its static setter, not through the intent, and
        // it is set before the service is started.
        Audio286910_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    private void startRefreshAnimation() {
        // If the menu item does not exist yet, the request is kept in startProgressWhenReady, and
        // onCreateOptionsMenu starts the animation once the item is created.
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    private void expandPlaylist() {
        // Gives the manager an empty playlist with this activity's name, modes and owner, plus the
        // resource array ids from which to fill it. SAVE_AFTER_EXPANDING asks the manager to write
        // the file as well. The result returns as PLAYLIST_EXPANDED, whose handler stops the
        // animation started here.
        Intent intent = new Intent(
            "com.obtano.akkisingh.Audio286910.PlaylistManager.action.EXPAND",
            null, 
            getApplicationContext(), 
            Audio286910_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio286910/playlist_772292_702461_286910";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio286910_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
            "com.obtano.akkisingh.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio286910_track_files);
        intent.putExtra(
            "com.obtano.akkisingh.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio286910_track_titles);
        intent.putExtra(
            "com.obtano.akkisingh.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio286910_track_descriptions);
        intent.putExtra(
            "com.obtano.akkisingh.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio286910_track_types);
        intent.putExtra(
            "com.obtano.akkisingh.PlaylistManager.extra.FILENAME",
            "Audio286910_playlist.json");
        intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    private void updatePlaybackControls() {
        // The seek bar is looked up on every call because onStop drops it. With the service on
        // this playlist, the controls show its duration, position and title, the poller restarts
        // if audio is playing, and a drag seeks the service. Otherwise the controls reset to
        // "0:00" with the no_track title and the rows are repainted.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            int position = 0;
            int duration = 0;
            String timeText = "";
            seekBar.setEnabled(true);            
            if (audioService.isPrepared()) {
                duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The service's title replaces the shown one only when no title view is cached, no
                // text is stored, or the placeholder is shown, so an error message already on
                // screen is kept.
                if (trackTitleView == null ||
                    statusText == null || 
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                duration = audioService.getDuration();
                if (duration != -1) {
                    timeText = TimeFormatter.format(duration);
                } else {
                    timeText = "0:00";
                }
                setTotalTimeText(timeText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        String timeText = "";
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(position);
                            }
                            timeText = TimeFormatter.format(position);
                            setCurrentTimeText(timeText);
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }              
                });
            updatePlayPauseVisibility(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTrackBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    private void setTrackTitle(String title) {
        // statusText is stored even when no title view exists yet, so onSaveInstanceState can
        // still save the text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Applies the mode to the service, the local playlist, the icon and the preferences.
        // commit writes to disk before returning, so the next getRepeatMode reads the new value.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    private void applyShuffleMode(Playlist.PlayOrder order, String toastMessage) {
        // The local playlist is reordered first; the service's playlist is reordered only if
        // isIdentical says it differs, so one shared order is not shuffled twice.
        if (playlist != null) {
            playlist.playOrder = order;
            if (order == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.playOrder = order;
            if (order == Playlist.PlayOrder.SHUFFLE) {
                boolean cueShuffle = true;
                if (playlist != null) {
                    // The service's playlist is shuffled only when it is not isIdentical to ours. A
                    // playlist that isIdentical to ours was already shuffled through playlist above and
                    // is not shuffled a second time.
                    cueShuffle = !currentPlaylist.isIdentical(playlist);
                }
                if (cueShuffle) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(order);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    private void showToast(String toastMessage) {
        // One Toast is reused, so a new message replaces the shown one instead of queueing behind
        // it.
        if (toastMessage == null || toastMessage.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(toastMessage);
            toast.show();
        }
    }
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    private void applySoundWithPermission(int requestCode, int position) {
        // If storage permission is missing, a rationale dialog asks first when the system suggests
        // one; otherwise the request goes out directly. The permission request code is the sound
        // code 1 to 3, so onRequestPermissionsResult can recover the type. With permission already
        // granted, the sound is set at once and the pending request is cleared.
        pendingRequestCode = requestCode; // 1 ringtone, 2 notification sound, 3 alarm sound
        pendingPosition = position; // corresponds to item position in list
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio286910.this, 
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(
                    this, 
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                    requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setSoundForItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundForItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }
    private void requestWriteSettingsWithPermission(int requestCode, int position) {
        // OK opens the system screen where the user can allow settings writing for this package,
        // with result code 50 so that onActivityResult resumes the request; Cancel, back or
        // outside clear the pending request.
        pendingRequestCode = requestCode; // 1 ringtone, 2 notification sound, 3 alarm sound
        pendingPosition = position; // corresponds to item position in list
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    Intent intent;
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.obtano.akkisingh"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            });
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                dialog = progressDialog;
                break;    
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView tv = null;
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Content is filled only while the dialog is meant to be visible and its view
                // exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break; 
                }
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });   
                        }                         
                    }
                }
                break; 
            case 3:
                // Live streams are fetched only when their uri differs from lastFailedUrl.
                // Otherwise the dialog opens with an empty result. Assets are read through a file
                // descriptor, and all other items by uri.
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (isNewTrackUrl(item.uri)) {
                            pendingTrackInfoItem = item;
                            Audio286910StreamInfoListener onlineCallback = new Audio286910StreamInfoListener(this, item);
                            HtmlTrackInfoFetcher streamInfoTask = new HtmlTrackInfoFetcher(onlineCallback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener callback = new Audio286910TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            FileMetadataTask infoTask = new FileMetadataTask(callback);
                            trackInfoTask = infoTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                // A non-empty folder is joined in front of the asset name, so
                                // folder "audio" with uri "a.mp3" opens "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(uri);
                                infoTask.execute(new AssetFileDescriptor[] {descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio286910BlankTrackInfo(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask remoteInfoTask = new StreamMetadataTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] {item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio286910TrackInfoFailure(this));
                }
                break;
        }
    }
    /**
     * True only for a non-null uri that differs from lastFailedUrl. This method does not store
     * anything.
     */
    private boolean isNewTrackUrl(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // May be called from the fetch callbacks; the fetch state is cleared at once and all UI
        // work is posted to the main thread. A null or empty result gives just the item title.
        // Otherwise the stream title follows after two line separators, and the status, listener
        // counts and bitrate fill the stream section. Artist, album and year are cleared, the
        // description comes from the item, and the dialog reopens scrolled to the top.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        String trackString = "";
                        String trackInfo = "";
                        String lineSeparator = "";
                        removeDialog(3);
                        if (result == null || result == DownloadResult.empty()) {
                            trackString = item.title;
                            trackInfo = "";
                        } else {
                            lineSeparator = System.getProperty("line.separator");
                            if (result.getStreamTitle().length() > 0) {
                                // With the separator "\n", title "Radio" and stream title "Song"
                                // give "Radio\n\nSong".
                                trackString = item.title + lineSeparator + lineSeparator + result.getStreamTitle();
                            } else {
                                trackString = item.title;
                            }
                            int id;
                            // Any non-zero status counts as online.
                            if (result.status != 0) {
                                id = R.string.metadata_status_online;
                            } else {
                                id = R.string.metadata_status_offline;
                            }
                            trackInfo = getString(id) + lineSeparator;
                            trackInfo += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator;
                            trackInfo += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator;
                            trackInfo += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator;
                            trackInfo += getString(R.string.metadata_bitrate, result.bitrate);
                        }
                        trackInfoTitle = trackString;                            
                        trackInfoShoutcast = trackInfo;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewTrackUrl(item.uri);
                    }
                });
        }
    }
    private void savePlaybackPosition() {
        // Saves the list scroll position rather than the playback time: the first fully visible
        // row, or 0 when none is fully visible. The player state name and current track index go
        // into the activity's private preferences as well, and refreshPlaylistView restores the
        // scroll position from "listIndex".
        if (layoutManager != null) {
            SharedPreferences preferences;
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name()); 
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    private void refreshPlaylistView() {
        // Builds the adapter on the first call and afterwards only swaps its playlist, then
        // scrolls to the saved row. Once both a playlist and the service exist, a waiting
        // auto-play request is settled here.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this, 
                    this, 
                    playlist, 
                    R.layout.audio_list_row_audio286910));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            boolean autoPlay = false;
            // A requested track is played only if the service is stopped, or if it is
            // paused on a different playlist. A service paused on this same playlist is left
            // paused. The index is consumed either way.
            if (autoPlayTrackIndex >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                autoPlay = audioService.isStopped();
                if (!autoPlay) {
                    if (audioService.isPaused()) {
                        if (!isSame) {
                            autoPlay = true;
                        }
                    }
                }
                if (autoPlay) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                autoPlay = audioService.isStopped();
                if (!autoPlay) {
                    if (audioService.isPaused()) {
                        if (!isSame) {
                            autoPlay = true;
                        }
                    }
                }
                if (autoPlay) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }
    private void playTrack(int position) {
        // The local index moves even when nothing can play. The item comes from the adapter, so
        // with no adapter attached the service is not told to play.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            // The service receives this playlist with retries reset and auto-play off before the
            // play intent names the row, so the index refers to the list the service now holds.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            playIntent.putExtra("com.obtano.akkisingh.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached title view lets the service's title replace the shown one in
            // updatePlaybackControls.
            trackTitleView = null;
            // If the service is no longer bound, the play intent is also used to rebind, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
        } 
    }
    // Brings a freshly loaded playlist in line with the one held by the audio service
    private void syncWithServicePlaylist(Playlist updatedPlaylist) {
        // A service without a playlist simply takes the new one. A service on an unrelated
        // playlist is left alone. For the same playlist, the current row is carried over when the
        // service's index still points at its current item. Otherwise that item is searched for in
        // the new list, first by item and then by uri. For example, if the service's index is -1
        // and its current item sits at row 6 of the new list, row 6 becomes current. The player
        // state is then copied across before the hand-over.
        if (audioService != null && updatedPlaylist != null) {
            Playlist sourcePlaylist = audioService.getPlaylist();
            if (sourcePlaylist != null) {
                Playlist.validate();
                if (!sourcePlaylist.matches(playlist)) {
                    if (!sourcePlaylist.isSamePlaylist(updatedPlaylist)) {
                        return;
                    }
                    int currentIndex = sourcePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(sourcePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = updatedPlaylist.indexOfItem(item);
                            if (currentIndex == -1) {
                                currentIndex = updatedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (updatedPlaylist.isValidIndex(currentIndex)) {
                        updatedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                updatedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(updatedPlaylist);
            audioService.retryCount = 0;
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Shows the service's message, short for success and long for an error.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.obtano.akkisingh.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.obtano.akkisingh.SetRingtoneService.MESSAGE"), Toast.LENGTH_SHORT).show();
            } else if ("com.obtano.akkisingh.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.obtano.akkisingh.SetRingtoneService.MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String stringExtra;
            int position;
            AudioService.PlaybackState state;
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.obtano.akkisingh.broadcast.STATE_CHANGED".equals(action)) {
                stringExtra = intent.getStringExtra("com.obtano.akkisingh.extra.STATE");
                intent.getIntExtra("com.obtano.akkisingh.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for null or
                // any other string.
                state = AudioService.PlaybackState.valueOf(stringExtra);
                switch (state) {
                    case Playing:
                        // Playing runs a full refresh, which also restarts the once-a-second
                        // position poller.
                        updatePlaybackControls();
                        updatePlayPauseVisibility(true);
                        stopTrackBlink();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopTrackBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopTrackBlink();
                        // A stopped service clears the title, unless the placeholder is already
                        // shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obtano.akkisingh.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    position = intent.getIntExtra("com.obtano.akkisingh.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.obtano.akkisingh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                stringExtra = intent.getStringExtra("com.obtano.akkisingh.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. A text that arrives while the service is
                // stopped and a real title is shown blanks the title instead of showing the text.
                if (stringExtra != null && stringExtra.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                } else {
                    stringExtra = getString(R.string.no_track);
                }
                setTrackTitle(stringExtra);
            } else if (!"com.obtano.akkisingh.broadcast.TRACK_CHANGED".equals(action) &&
                       "com.obtano.akkisingh.broadcast.ERROR".equals(action)) {
                stringExtra = intent.getStringExtra("com.obtano.akkisingh.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    setTrackTitle(stringExtra);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // a track's download state changed, which its row shows
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String stringExtra;
            String action = intent.getAction();
            boolean isSame = true;
            if ("com.obtano.akkisingh.Audio286910.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSame is computed before the playlist field is replaced, so it compares the
                // service with the old playlist. It is true only when a service exists and holds
                // either no playlist or that same one.
                isSame = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist loadedPlaylist = Audio286910_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written back at once; the expanded case skips this
                    // because SAVE_AFTER_EXPANDING already asked the manager to save.
                    savePlaylist();
                    if (isSame) {
                        // isSame is true only when audioService is non-null, so the service can be
                        // used here without another check.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackControls();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused &&
                                progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.obtano.akkisingh.Audio286910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.obtano.akkisingh.Audio286910.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isSame = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist loadedPlaylist = Audio286910_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.obtano.akkisingh.Audio286910.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                       "com.obtano.akkisingh.Audio286910.PlaylistManager.broadcast.ERROR".equals(action)) {
                stringExtra = intent.getStringExtra("com.obtano.akkisingh.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }        
    }
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Set by the connection before execute; doInBackground reads this activity's fields and
         * calls both services from a worker thread.
         */
        Audio286910 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean repaint = false;
            boolean isCurrentItem = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean keepFiles = CachePreferences.isCacheEnabled();
                boolean allowDownloads = CachePreferences.isAutoDownloadEnabled();
                AudioItem playlistItem = null;
                String playlistUri = null;
                AudioItem audioServiceItem = null;
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isSamePlaylist) {
                        audioServiceItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, its item is AudioItem.empty(),
                        // so isCurrentItem compares against that.
                        audioServiceItem = AudioItem.empty();
                    }
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            playlistUri = playlistItem.uri;                            
                            isCurrentItem = playlistItem.isSameAs(audioServiceItem);
                            if (activity.audioCacheService.isTracked(playlistUri)) {
                                CacheItem playlistItemDetails = activity.audioCacheService.getItem(playlistUri);
                                if (playlistItemDetails.downloaded) {
                                    // A downloaded flag is cleared when caching is off or the file
                                    // is gone; for example, with caching off it is cleared even
                                    // though the file still exists.
                                    if (!keepFiles || 
                                        !(activity.audioCacheService != null && 
                                        playlistItemDetails.fileName != null &&
                                        playlistItemDetails.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(playlistUri)).exists())) {
                                        activity.audioCacheService.setDownloaded(playlistUri, false);
                                        repaint = true;
                                    }
                                } else if (playlistItemDetails.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    // A DOWNLOADED status without the flag gains the flag when
                                    // caching is on and the file exists; otherwise the status
                                    // drops to NONE.
                                    if (keepFiles && 
                                        (activity.audioCacheService != null && 
                                        playlistItemDetails.fileName != null &&
                                        playlistItemDetails.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(playlistUri)).exists())) {
                                        activity.audioCacheService.setDownloaded(playlistUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    repaint = true;
                                }
                                CacheItem.CacheItemStatus cacheStatus = playlistItemDetails.status;
                                if (allowDownloads && cacheStatus == CacheItem.CacheItemStatus.QUEUED) {
                                    if (playlistItem.isRemote()) {
                                        if (!playlistItem.trackType.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(playlistItem.uri);
                                        }
                                    }
                                } else if (cacheStatus == CacheItem.CacheItemStatus.PLAYING ||
                                          cacheStatus == CacheItem.CacheItemStatus.STREAMING) {
                                    // Only the service's current item on this playlist may keep a
                                    // PLAYING or STREAMING status; every other row is set to
                                    // STOPPED.
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(playlistUri, CacheItem.CacheItemStatus.STOPPED);
                                        repaint = true;
                                    }
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while audio plays, PAUSED while paused. Neither repaints anything in
                            // any other state.
                            if (isSamePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(playlistUri, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistUri, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    repaint = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(playlistUri, CacheItem.CacheItemStatus.PAUSED);
                                    repaint = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the download flags are reconciled, since no
                    // item can be current.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            playlistUri = playlistItem.uri;
                            if (activity.audioCacheService.isTracked(playlistUri)) {
                                CacheItem playlistItemDetails = activity.audioCacheService.getItem(playlistUri);
                                if (playlistItemDetails.downloaded) {
                                    if (!keepFiles||
                                        !(activity.audioCacheService != null && 
                                          playlistItemDetails.fileName != null &&
                                          playlistItemDetails.fileName.length() > 0 &&
                                          new File(activity.audioCacheService.getFilePath(playlistUri)).exists())) {
                                        activity.audioCacheService.setDownloaded(playlistUri, false);
                                        repaint = true;
                                    }
                                } else if (playlistItemDetails.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (keepFiles && 
                                        (activity.audioCacheService != null && 
                                        playlistItemDetails.fileName != null &&
                                        playlistItemDetails.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(playlistUri)).exists())) {
                                        activity.audioCacheService.setDownloaded(playlistUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    repaint = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(repaint);
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean resultObj = (Boolean)result;
            // A task cancelled in onStop skips the repaint, even if its loop finished before the
            // cancel.
            if (!isCancelled()) {
                if (resultObj.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
