/*
 * Shows one audio playlist as a list with a playback bar and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads. The playlist is built at once
 * from resource arrays or, when those need expanding, loaded or expanded by the
 * Audio298244_PlaylistManager service, which returns it through a static holder plus a local
 * broadcast. Bindings and four local broadcast receivers are set up in onStart and released in
 * onStop. Shuffle and repeat modes live in shared preferences and are pushed to both the local and
 * the service playlist. A per-track context menu offers track info, sharing, cache actions and
 * setting system sounds.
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
 * Serves as its own click listener for the playback bar and as the item-click and context-menu
 * listener that PlaylistAdapter rows call back into. The positions those callbacks receive are
 * used directly as playlist indices, so the adapter order must match the playlist order.
 */
public class Audio298244 extends AndromoActivity
      implements View.OnClickListener,
      PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   /**
    * Name given to every playlist this activity builds, both the resource-built one in onCreate
    * and the template handed to the manager in expandPlaylist, so both paths produce playlists
    * with the same name.
    */
   private static final String PLAYLIST_PATH = "Audio298244/playlist_772292_702461_298244";
   /**
    * Sentinel -1 for unset indices, request codes, colours and positions. It is also compared
    * against values from elsewhere: the service's getCurrentPosition and getDuration, and
    * findFirstCompletelyVisibleItemPosition, whose "no position" result is also -1.
    */
   private static final int NOT_SPECIFIED = -1;
   /**
    * Per-activity cache file that the cache connection merges into the shared cache file and then
    * deletes.
    */
   private static final String CACHE_FILENAME = "Audio298244_cache.dat";
   /**
    * File name passed to the playlist manager for load, save and expand requests, and used for the
    * reload intent attached to play-after-caching.
    */
   private static final String PLAYLIST_FILENAME = "Audio298244_playlist.json";
   /**
    * Maximum age passed with load requests: 86400000 ms, which is 24 hours. onCreate passes 0
    * instead while a track-info dialog is showing or being fetched.
    */
   private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
   /**
    * Extra keys shared with AudioService and AudioCacheService intents. The receiving services
    * read them under these exact strings, so they must not change independently.
    */
   private static final String EXTRA_TRACK_INDEX = "com.obtano.akkisingh.extra.TRACK_INDEX";
   private static final String EXTRA_PLAYER_TYPE = "com.obtano.akkisingh.extra.PLAYER_TYPE";
   private static final String EXTRA_FROM_URI = "com.obtano.akkisingh.extra.FROM_URI";
   private static final String EXTRA_AUTOPLAY = "com.obtano.akkisingh.extra.AUTOPLAY";
   /**
    * Action sent to AudioCacheService to start a download when the service is not bound and its
    * methods cannot be called directly.
    */
   private static final String ACTION_CACHE_DOWNLOAD = "com.obtano.akkisingh.AudioCache.action.DOWNLOAD";
   private static final String EXTRA_PLAYLIST_FILENAME = "com.obtano.akkisingh.PlaylistManager.extra.FILENAME";
   /**
    * Broadcast actions the receivers below filter on. Each filter also adds CATEGORY_DEFAULT, so
    * senders must set that category for their broadcasts to match.
    */
   private static final String BROADCAST_STATE_CHANGED = "com.obtano.akkisingh.broadcast.STATE_CHANGED";
   private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
         "com.obtano.akkisingh.broadcast.NOW_PLAYING_TEXT_CHANGED";
   private static final String BROADCAST_POSITION_CHANGED = "com.obtano.akkisingh.broadcast.POSITION_CHANGED";
   private static final String BROADCAST_TRACK_CHANGED = "com.obtano.akkisingh.broadcast.TRACK_CHANGED";
   private static final String BROADCAST_ERROR = "com.obtano.akkisingh.broadcast.ERROR";
   private static final String BROADCAST_RINGTONE_SET = "com.obtano.akkisingh.SetRingtoneService.RINGTONE_SET";
   private static final String BROADCAST_RINGTONE_ERROR = "com.obtano.akkisingh.SetRingtoneService.ERROR";
   private static final String BROADCAST_PLAYLIST_LOADED =
         "com.obtano.akkisingh.Audio298244.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED =
         "com.obtano.akkisingh.Audio298244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED =
         "com.obtano.akkisingh.Audio298244.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_EXPANDED =
         "com.obtano.akkisingh.Audio298244.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_ERROR =
         "com.obtano.akkisingh.Audio298244.PlaylistManager.broadcast.ERROR";
   /**
    * Sound types sent to SetRingtoneService and mapped by getSoundTypeName. They differ from the
    * permission request codes below (ALARM is 4 while ALARM_PERMISSION_REQUEST is 3), so every
    * path translates a request code into a type explicitly.
    */
   private static final int RINGTONE = 1;
   private static final int NOTIFICATION = 2;
   private static final int ALARM = 4;
   /**
    * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
    */
   static final int SHOW_TRACK_INFO = 2;
   static final int PROGRESS_TRACK_INFO = 3;
   /**
    * Permission request codes for the three sound types. requestStorageForSound passes them to
    * requestPermissions, and onRequestPermissionsResult and onActivityResult switch on them.
    */
   private static final int RINGTONE_PERMISSION_REQUEST = 1;
   private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
   private static final int ALARM_PERMISSION_REQUEST = 3;
   /**
    * Request code for the system write-settings screen. onActivityResult continues the pending
    * sound request when it sees this code.
    */
   private static final int WRITE_SETTINGS_REQUEST = 50;
   /**
    * Bundle keys written in onSaveInstanceState and read back in onCreate.
    */
   private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
   private static final String LAST_BAD_HTML = "LastBad7Html";
   private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String STATUS_TEXT = "StatusText";
   private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
   private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
   private static boolean controlsVisible = true;
   /**
    * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
    */
   private static AndromoActivity.ParentReachability reachabilityChecker = new AndromoActivity.ParentReachability();
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Resource for the fallback share text used when there is nothing to describe. onCreate
    * resolves it from ListeningText when it is still unset.
    */
   int listeningTextId = NOT_SPECIFIED;
   private int toolbarColor;
   /**
    * Permission flow state: the request code (type) and the playlist position of the track to set
    * as a sound. They survive the trip to the write-settings screen and the permission dialog, and
    * every outcome resets both to NOT_SPECIFIED.
    */
   private int pendingRequestCode = NOT_SPECIFIED;
   private int pendingRequestArg = NOT_SPECIFIED;
   private PlayerMode playerMode = PlayerMode.STREAM;
   private Toast toast = null;
   private SeekBar seekBar;
   private int defaultIconTint = -536870913;
   private int inactiveIconTint = -536870913;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   /**
    * The playlist shown in the list. It is replaced by the service's instance when that is the
    * same playlist, and by the manager's result on loaded and expanded broadcasts.
    */
   private Playlist playlist;
   /**
    * bindRequested is set as soon as bindService is called and serviceBound once the connection
    * arrives. onStop unbinds when either is set, so a bind that has not yet connected is also
    * released.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   private AudioService audioService;
   /**
    * Set once the cache service connects, and cleared by onStop or a disconnect. onStart binds
    * again only when this is false.
    */
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private AudioCacheControl cacheSession;
   /**
    * Gates for the context menu entries and for the matching actions in onContextItemSelected.
    */
   private boolean ringtoneAllowed = true;
   private boolean notificationAllowed = true;
   private boolean alarmAllowed = true;
   private boolean shareAllowed = true;
   private boolean shareMenuEnabled = true;
   /**
    * Content and state of the track-info dialog. It is kept in fields so onPrepareDialog can
    * refill the view and onSaveInstanceState can carry it across recreation.
    */
   View trackInfoView;
   boolean trackInfoShowing;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * pendingItem is the track whose info is being fetched, and pendingTask is the running fetch.
    * Cancelling the progress dialog or destroying the activity cancels that fetch.
    */
   AudioItem pendingItem;
   MetadataTask pendingTask;
   /**
    * Written from fetch callbacks, which may run off the main thread, and read on the main thread
    * in isNewUrl.
    */
   volatile String lastFailedUrl;
   /**
    * True when the resource arrays need the playlist manager. It decides whether onStop auto-saves
    * and whether onRestart reloads or re-expands.
    */
   private boolean playlistExpandable;
   private boolean timeBlinkVisible = false;
   /**
    * Created while the activity is constructed, so it posts to the main looper. Fetch results and
    * dialog changes go through it to reach the UI thread.
    */
   private final Handler mainHandler = new Handler();
   private boolean retainingConfig;
   /**
    * Started when the cache service connects and cancelled in onStop.
    */
   private CacheSyncTask cacheSyncTask;
   private int displayRotation = NOT_SPECIFIED;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra. It is consumed by refreshList
    * or by the player connection, whichever first sees both a playlist and a service.
    */
   private int autoPlayTrackIndex = NOT_SPECIFIED;
   private boolean autoPlayPending;
   private LocalBroadcastManager broadcastManager;
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private AudioCacheServiceReceiver cacheReceiver;
   /**
    * refreshNeeded keeps the refresh action in the menu. progressPending records an animation
    * request made before the menu existed, so onCreateOptionsMenu can start it later.
    */
   private MenuItem refreshItem;
   private boolean refreshNeeded;
   private boolean progressPending;
   /**
    * Mirror of the title text. It is saved across recreation and compared against the no_track
    * placeholder to decide whether service text may replace it.
    */
   private String statusText;

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Sets up the playback bar, the list and any restored dialog state, then builds or requests the
    * playlist. When the manager service is already loading or expanding, onCreate starts no new
    * request and waits for that service's broadcast.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      //
      // Initialize support v4 Local Broadcast Manager
      broadcastManager = LocalBroadcastManager.getInstance(this);
      //
      // Set toolbar title
      setToolbarTitle(R.string.Audio298244_activity_title);
      //
      // Inflate the music controls stub
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      // With NO_ID as the inflated id, the inflated layout keeps the id its own root declares. If
      // inflation yields nothing, the stub is hidden so no empty space remains.
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(ViewStub.NO_ID);
         View v = stub.inflate();
         if (v == null) {
            stub.setVisibility(View.GONE);
         }
      }
      // Buttons are looked up only when not already cached; the same lazy pattern is used in
      // updatePlayPauseButtons.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      // Other control buttons
      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleIndicator =
            (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setOnClickListener(this);
      }
      ImageButton repeatIndicator =
            (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }
      //
      // Initialize the RecyclerView
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      // Set layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (listeningTextId == NOT_SPECIFIED) {
         listeningTextId = ListeningText.getDefaultResource(this);
      }
      //
      // Restore saved state
      boolean trackInfoPending;
      // A restored pendingItem means a fetch was in progress, so it counts as pending track info
      // even when the info dialog itself was not showing.
      if (savedInstanceState != null) {
         trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
         trackInfoShowing = trackInfoPending;
         lastFailedUrl = savedInstanceState.getString(LAST_BAD_HTML);
         pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
         if (pendingItem != null) {
            trackInfoPending = true;
         }
         trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

         statusText = savedInstanceState.getString(STATUS_TEXT);
         // The restored status text goes straight to the title view, so the bar shows the last
         // message before the service reconnects.
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);

         refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

         playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
      } else {
         trackInfoPending = false;
      }
      //
      // Load player state from the intent
      Intent intent = getIntent();
      if (intent != null) {
         autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", NOT_SPECIFIED);
         intent.getBooleanExtra("fromNotification", false);
      }
      // Nothing in this activity sets this flag back to true, so only the index from the intent
      // can start automatic playback.
      autoPlayPending = false;

      // If no manager operation is running, decide from the resource arrays whether the playlist
      // needs the manager or can be built here.
      if (!Audio298244_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable =
               Playlist.isExpandable(this, R.array.Audio298244_track_types, R.array.Audio298244_track_files);
         if (playlistExpandable) {
            // Need to load or expand playlist
            refreshNeeded = true;
            // A showing or pending track-info dialog forces a maximum age of 0; otherwise the
            // 24-hour limit applies. The result arrives later through PlaylistManagerReceiver.
            loadPlaylist(!trackInfoShowing && !trackInfoPending ? DEFAULT_MAX_AGE_MILLISECS : 0L);
         } else {
            // Build the playlist from resources and refresh the list immediately
            Playlist.Builder expander = new Playlist.Builder(this);
            expander.name = PLAYLIST_PATH;
            Playlist.Builder resourceExpander = expander.addTracks(this,
                  R.array.Audio298244_track_files, R.array.Audio298244_track_titles,
                  R.array.Audio298244_track_descriptions, R.array.Audio298244_track_types);
            resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceExpander.playOrder = getShuffleMode();
            resourceExpander.repeatMode = getRepeatMode();
            resourceExpander.ownerClassName = getClass().getName();
            playlist = resourceExpander.build();
            refreshList();
         }
      } else {
         // Need to complete playlist operation in progress
         if (savedInstanceState == null) {
            refreshNeeded = playlistExpandable =
                  Playlist.isExpandable(this, R.array.Audio298244_track_types, R.array.Audio298244_track_files);
         }
         // Resume the refresh spinner for an expansion that is still running.
         // startRefreshAnimation only records the request until the menu exists.
         if (Audio298244_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }
      // Hardware volume keys control the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      //
      // Remember the display rotation
      WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
      Display display = window.getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }
      // NOT_SPECIFIED makes applyThemeColors take the text colour from the toolbar theme.
      applyThemeColors(NOT_SPECIFIED);
   }

   /**
    * Tints the playback bar. Play, pause, prev, next, the title and both time texts get the
    * default tint, and the shuffle and repeat indicators start with the dimmed inactive tint. When
    * no colour is given and the theme has no toolbar style, defaultIconTint keeps its previous
    * value. The inactive tint is derived from whatever the default ends up being.
    */
   private void applyThemeColors(int textColor) {
      // Determine default icon tint
      if (textColor == NOT_SPECIFIED) {
         int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (resId != 0) {
            textColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, resId));
            defaultIconTint = textColor;
         }
      } else {
         defaultIconTint = textColor;
      }
      inactiveIconTint = defaultIconTint;
      int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (resId != 0) {
         inactiveIconTint = ThemeUtils.getDimmedTextColor(ThemeUtils.obtainStyle(this, resId), defaultIconTint);
      }

      // Set play/pause button tint
      ImageView imageButton = (ImageView) findViewById(R.id.play);
      if (imageButton != null) {
         imageButton.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
      }
      imageButton = (ImageView) findViewById(R.id.pause);
      if (imageButton != null) {
         imageButton.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(defaultIconTint);
      }
      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(defaultIconTint);
      }

      // Set prev/next button tint
      imageButton = (ImageView) findViewById(R.id.prev);
      if (imageButton != null) {
         imageButton.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
      }
      imageButton = (ImageView) findViewById(R.id.next);
      if (imageButton != null) {
         imageButton.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
      }

      // Set shuffle/repeat indicator tint
      imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imageButton != null) {
         imageButton.setColorFilter(inactiveIconTint, PorterDuff.Mode.SRC_IN);
      }
      imageButton = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageButton != null) {
         imageButton.setColorFilter(inactiveIconTint, PorterDuff.Mode.SRC_IN);
      }
      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(defaultIconTint);
      }
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * The controls bar takes the toolbar's swatch as its background when one is given. Icons and
    * texts are then re-tinted with the supplied text colour.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor) {
      // Music controls take the color of the Toolbar
      if (swatchColor != NOT_SPECIFIED) {
         toolbarColor = swatchColor;
         LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (linearLayout != null) {
            linearLayout.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(textColor);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Binds both services, registers the receivers and refreshes the bar. Each receiver is created
    * only while its field is null, and onStop nulls them again, so start and stop stay paired
    * without double registration.
    */
   @Override
   protected void onStart() {
      super.onStart();

      // Get player mode from prefs
      playerMode = PodcastPreferences.getPlayerMode(this);
      // Bind to audio service
      if (!serviceBound && !bindRequested) {
         bindRequested = true;
         Intent serviceIntent = new Intent("com.obtano.akkisingh.audio.action.START", null, this,
               AudioService.class);
         serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
         bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }
      if (cacheReceiver == null) {
         IntentFilter filter = new IntentFilter("com.obtano.akkisingh.AudioCache.broadcast.STATUS_CHANGE");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();
         broadcastManager.registerReceiver(cacheReceiver, filter);
      }
      // Register broadcast receivers
      if (audioServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
         intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
         intentFilter.addAction(BROADCAST_POSITION_CHANGED);
         intentFilter.addAction(BROADCAST_TRACK_CHANGED);
         intentFilter.addAction(BROADCAST_ERROR);
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
         }
      }
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
         filter.addAction(BROADCAST_RINGTONE_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
         filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
         filter.addAction(BROADCAST_PLAYLIST_SAVED);
         filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
         filter.addAction(BROADCAST_PLAYLIST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
      // Update the UI on start
      updateControls();
   }

   /**
    * The share action is forced into the toolbar, or removed when sharing is disabled. The refresh
    * action is kept only when the playlist is expandable. Its MenuItem is stored so the spinner
    * can be turned on and off, and a spinner requested earlier is started now that the item
    * exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareMenuEnabled) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      if (refreshNeeded) {
         refreshItem = menu.findItem(R.id.refresh);
         if (progressPending) {
            startRefreshAnimation();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the shuffle and repeat submenu entries that match the modes stored in preferences. Any
    * repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem playlistMode = menu.findItem(R.id.shuffle_mode);
      if (playlistMode != null) {
         SubMenu subMenu = playlistMode.getSubMenu();
         if (subMenu != null) {
            playlistMode = subMenu.findItem(getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL
                  ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (playlistMode != null) {
               playlistMode.setChecked(true);
            }
         }
      }
      MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
      if (repeatMode != null) {
         SubMenu subMenu = repeatMode.getSubMenu();
         if (subMenu != null) {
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
            repeatMode = subMenu.findItem(id);
            if (repeatMode != null) {
               repeatMode.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result = false;

      switch (item.getItemId()) {
         case R.id.refresh: {
            // The list position is saved before the manager expands the playlist, so refreshList
            // can scroll back to it when the expanded playlist arrives.
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            result = true;
            break;
         }
         case R.id.share: {
            // Share text: while the service has a prepared track, its now-playing text is wrapped
            // in listening_to, and a shareable item's uri is appended. For example, text "Song A"
            // with a shareable item gives listening_to("Song A") plus a space and the uri. Without
            // a prepared service the local current item is described instead, and anything still
            // empty falls back to the listening text.
            String s = "";
            if (audioService != null && audioService.isPrepared()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 &&
                     !title.equals(getString(R.string.no_track))) {
                  s = getString(R.string.listening_to, title);
               }
               AudioItem itemAtPosition = audioService.getCurrentItem();
               if (itemAtPosition != null && itemAtPosition.isShareable()) {
                  if (s.length() > 0) {
                     s += " ";
                  }
                  s += itemAtPosition.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != NOT_SPECIFIED) {
               s = describeItem(playlist.getCurrentItem());
            }
            if (s.length() == 0) {
               s = getString(R.string.listening_to,
                     ListeningText.getText(this, listeningTextId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, s);
            startActivity(intent);
            result = true;
            break;
         }
         // Stop is sent as a service start command with the service's own stop action, so the
         // service handles it even while other clients are bound.
         case R.id.stop: {
            if (audioService != null) {
               Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(serviceIntent);
            }
            result = true;
            break;
         }
         case R.id.shuffle_mode_on: {
            setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
            break;
         }
         case R.id.shuffle_mode_off: {
            setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
            break;
         }
         // Repeat entries act only when a playlist exists. Otherwise the item falls through to the
         // superclass.
         case R.id.repeat_mode_off: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               result = true;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               result = true;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               result = true;
            }
            break;
         }
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
         }
      }
      // Items not handled above go to the superclass, and false is returned only when that also
      // declines them.
      if (!result) {
         if (!super.onOptionsItemSelected(item)) {
            return false;
         }
      }
      return true;
   }

   /**
    * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
    * onPrepareDialog can refill it each time it is shown. OK or cancel clears trackInfoShowing, so
    * a closed dialog is not saved as showing.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      switch (id) {
         case SHOW_TRACK_INFO:
            // Create a dialog for displaying track info
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.audio_context_menu_track_info)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialogInterface, int i) {
                        trackInfoShowing = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialogInterface) {
                        trackInfoShowing = false;
                     }
                  })
                  .create();
            break;
         case PROGRESS_TRACK_INFO:
            // Show a cancelable progress dialog while the track info is fetched
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and clears the pending item. It
            // also removes the dialog, so the next showDialog creates a fresh one and
            // onPrepareDialog starts a new fetch.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  if (pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(PROGRESS_TRACK_INFO);
                  }
               }
            });
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   /**
    * For the info dialog, fills the title and shows each of the artist, album, year, stream-status
    * and description sections only when its text is non-empty. Heading, divider line and text are
    * hidden together. For the progress dialog, starts the fetch for pendingItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case SHOW_TRACK_INFO:
            if (trackInfoShowing && trackInfoView != null) {
               // Update title
               TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (textView != null) {
                  // An empty or missing title shows the track_has_no_title string instead of a
                  // blank line.
                  textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
               }
               // Update artist
               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               // Update album
               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               // Update year
               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear == null || trackInfoYear.length() == 0) {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               // Update shoutcast
               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               // Update description
               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);
                     // Scroll it to its saved position
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // Posted because the scroll view has not been laid out yet while the
                        // dialog is being prepared. A scrollTo made now could be lost.
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
            }
            break;
         case PROGRESS_TRACK_INFO:
            // Start getting the info of the selected track
            final AudioItem item = pendingItem;
            if (item != null) {
               // Live streams are queried as HTML. A uri that last returned nothing (lastFailedUrl)
               // is not fetched again, and an empty result is shown at once.
               if (item.trackType.isLiveStream()) {
                  // isNewUrl is false for a null uri or for the uri stored in lastFailedUrl, and
                  // in both cases the dialog opens with DownloadResult.empty() without a request.
                  if (isNewUrl(item.uri)) {
                     pendingItem = item;
                     HtmlTrackInfoFetcher task =
                           new HtmlTrackInfoFetcher(new Audio298244StreamInfoListener(this, item));
                     pendingTask = task;
                     task.execute(item.uri);
                  } else {
                     showTrackInfoDialog(item, DownloadResult.empty());
                  }
               } else {
                  pendingItem = item;
                  TrackInfoListener listener = new Audio298244TrackInfoListener(this, item);
                  // Get data embedded in the asset file
                  if (item.isAsset()) {
                     // Asset tracks are read through an AssetFileDescriptor. A playlist folder is
                     // prefixed, so folder "music" and uri "a.mp3" open "music/a.mp3".
                     FileMetadataTask task = new FileMetadataTask(listener);
                     pendingTask = task;
                     try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                           uri = folder + "/" + uri;
                        }
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
                        task.execute(assetFileDescriptor);
                     } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                           mainHandler.post(new Audio298244BlankTrackInfo(this, item));
                        }
                     }
                  } else {
                     // Get data embedded in the downloaded file
                     StreamMetadataTask task = new StreamMetadataTask(listener);
                     pendingTask = task;
                     task.execute(item.uri);
                  }
               }
            } else {
               // With no item to fetch, a failure runnable is posted to the main thread instead.
               if (mainHandler != null) {
                  mainHandler.post(new Audio298244TrackInfoFailure(this));
               }
            }
            break;
      }
   }

   /**
    * Returning from the system write-settings screen: if writing is now allowed and a request is
    * pending, the flow moves on to the storage permission step with the saved type and position.
    * Otherwise the pending request is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case WRITE_SETTINGS_REQUEST: {
            if (canWriteSettings()) {
               if (pendingRequestCode != NOT_SPECIFIED &&
                     pendingRequestArg != NOT_SPECIFIED) {
                  requestStorageForSound(pendingRequestCode,
                        pendingRequestArg);
               }
            } else {
               pendingRequestCode = NOT_SPECIFIED;
               pendingRequestArg = NOT_SPECIFIED;
            }
            break;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Maps each permission request code to its sound type and sets the sound only when the first
    * result is granted. The pending state is cleared afterwards in every case, including denials
    * and unrelated codes.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions,
         int[] grantResults) {
      switch (requestCode) {
         case RINGTONE_PERMISSION_REQUEST:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsSound(pendingRequestArg, RINGTONE);
            }
            break;
         case NOTIFICATION_PERMISSION_REQUEST:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsSound(pendingRequestArg, NOTIFICATION);
            }
            break;
         case ALARM_PERMISSION_REQUEST:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsSound(pendingRequestArg, ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      pendingRequestCode = NOT_SPECIFIED;
      pendingRequestArg = NOT_SPECIFIED;
   }

   /**
    * Click handling for the playback bar. Play hands the local playlist to the service and starts
    * it at the current index, or 0 with no playlist. Prev and next go through the service only
    * when it is playing this playlist. Otherwise they move the local index and redraw the list.
    */
   @Override
   public void onClick(View v) {
      if (v == null) {
         return;
      }
      int viewId = v.getId();
      if (viewId == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            // retryCount is reset before every user-started play, and the same reset appears
            // wherever this class hands the service a playlist or track.
            audioService.retryCount = 0;
            Intent svcIntent =
                  new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int index = playlist != null ? playlist.getCurrentIndex() : 0;
            svcIntent.putExtra(EXTRA_TRACK_INDEX, index);
            svcIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            startService(svcIntent);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
         }
      } else if (viewId == R.id.pause) {
         if (audioService != null) {
            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);
         }
      } else if (viewId == R.id.stop) {
         if (audioService != null) {
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
         }
      } else if (viewId == R.id.prev) {
         if (isPlayingCurrentPlaylist()) {
            Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(serviceIntent);
         } else {
            if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      } else if (viewId == R.id.next) {
         if (isPlayingCurrentPlaylist()) {
            Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(serviceIntent);
         } else {
            if (playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      } else if (viewId == R.id.indicator_shuffle) {
         Playlist.PlayOrder playbackMode = getShuffleMode();
         Playlist.PlayOrder mode;
         String message;
         if (playbackMode == Playlist.PlayOrder.SEQUENTIAL) {
            mode = Playlist.PlayOrder.SHUFFLE;
            message = getString(R.string.audio_shuffle_is_on);
         } else {
            mode = Playlist.PlayOrder.SEQUENTIAL;
            message = getString(R.string.audio_shuffle_is_off);
         }
         setPlaylistMode(mode, message);
      } else if (viewId == R.id.indicator_repeat) {
         // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
         // state.
         Playlist.RepeatMode repeatMode = getRepeatMode();
         Playlist.RepeatMode mode;
         String message;
         switch (repeatMode) {
            case OFF:
               mode = Playlist.RepeatMode.ONE_TRACK;
               message = getString(R.string.repeating_current_song);
               setRepeatMode(mode, message);
               break;
            case ONE_TRACK:
               mode = Playlist.RepeatMode.ALL_TRACKS;
               message = getString(R.string.repeating_all_songs);
               setRepeatMode(mode, message);
               break;
            case ALL_TRACKS:
               mode = Playlist.RepeatMode.OFF;
               message = getString(R.string.repeat_is_off);
               setRepeatMode(mode, message);
               break;
            default:
               break;
         }
      }
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Saves the list scroll position, player state and current track on every pause.
    */
   @Override
   protected void onPause() {
      super.onPause();
      savePlaylistState();
      retainingConfig = false;
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Releases what onStart acquired, in the reverse direction. The playlist is auto-saved only
    * when it is expandable and the manager is not already saving or expanding. The cached
    * titleView and seekBar are dropped so the next lookup finds the current views.
    * stopRefreshAnimation also clears progressPending.
    */
   @Override
   protected void onStop() {
      super.onStop();

      // Auto-save playlist
      if (playlistExpandable && !Audio298244_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      // The sync task reads activity fields on a background thread, so it is stopped before the
      // services it uses are unbound.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      if (serviceBound || bindRequested) {
         unbindService(playerConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      if (cacheReceiver != null) {
         broadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }
      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      titleView = null;
      seekBar = null;
      stopRefreshAnimation();
   }

   /**
    * The dialog's scroll offset is read from the live view only while it is showing. Otherwise no
    * offset is written, and onCreate falls back to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // A fetch still in progress is saved as its item, so onCreate treats it as pending track
      // info and passes a maximum age of 0 when loading.
      if (pendingItem != null) {
         outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
      }
      outState.putString(LAST_BAD_HTML, lastFailedUrl);
      outState.putBoolean(SHOWING_TRACK_INFO, trackInfoShowing);
      if (trackInfoShowing && trackInfoView != null) {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null) {
            trackInfoScrollY = view.getScrollY();
            outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
         }
      }
      outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
      outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
      outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
      outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
      outState.putString(STATUS_TEXT, statusText);
   }

   /**
    * The fetch is cancelled first, so its callback does not try to post dialogs for a finished
    * activity.
    */
   @Override
   protected void onDestroy() {
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;
      audioService = null;
      // The blink timer runs on the main looper and would hold on to the destroyed activity.
      if (blinkTimer != null) {
         blinkTimer.stop();
      }
      super.onDestroy();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Tell the app data is being retained across the config change
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * For expandable playlists, the manager's stored status decides what happens after the screen
    * was stopped. EXPANDED starts a new expansion, SAVED reloads the saved file with the 24-hour
    * limit, and any other status does nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdManager.prepareInterstitial();
         PlaylistStatus status = Audio298244_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DEFAULT_MAX_AGE_MILLISECS);
         }
      }
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio298244_activity_title);
   }

   /**
    * Negative positions, such as the adapter's "no position" -1, are ignored. Any other position
    * starts that track.
    */
   @Override
   public void onItemClick(int position) {
      if (position < 0) {
         return;
      }
      playTrack(position);
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
   }

   /**
    * Menu entries use group ids 6 (info), 1 (ringtone), 2 (notification), 3 (alarm) and 4 (share),
    * and each item id carries the playlist position. onContextItemSelected reads the position back
    * from the item id. The ringtone entry also requires telephony.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneAllowed && hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationAllowed) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Dispatches context menu actions by group id, reading the track position from the item id. An
    * item id of -1 belongs to the superclass. Groups 11 to 19 cover cache and playback actions.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int id = item.getItemId();

      if (id == NOT_SPECIFIED) {
         return super.onContextItemSelected(item);
      }

      switch (item.getGroupId()) {
         case 6: {
            // Track info
            if (playlist != null) {
               AudioItem itemAtPosition = playlist.getItem(id);
               if (itemAtPosition != null) {
                  itemAtPosition.trackType.isLiveStream();
                  // Setting pendingItem before showDialog matters: onPrepareDialog reads it to
                  // start the fetch for this track.
                  pendingItem = itemAtPosition;
                  showDialog(PROGRESS_TRACK_INFO);
               }
            }
            return true;
         }

         // Setting a sound runs in two steps: first the system write-settings permission, then
         // storage access in requestStorageForSound. Each step stores the type and position in the
         // pending fields.
         case 1:
            if (ringtoneAllowed) {
               if (canWriteSettings()) {
                  requestStorageForSound(RINGTONE_PERMISSION_REQUEST, id);
               } else {
                  requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, id);
               }
            }
            return true;

         case 2:
            if (notificationAllowed) {
               if (canWriteSettings()) {
                  requestStorageForSound(NOTIFICATION_PERMISSION_REQUEST, id);
               } else {
                  requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, id);
               }
            }
            return true;

         case 3:
            if (alarmAllowed) {
               if (canWriteSettings()) {
                  requestStorageForSound(ALARM_PERMISSION_REQUEST, id);
               } else {
                  requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, id);
               }
            }
            return true;

         // Shares a text description of the chosen track, with toasts when the item or the
         // playlist is missing.
         case 4:
            if (shareAllowed) {
               Intent shareIntent = null;
               if (playlist != null) {
                  AudioItem itemAtPosition = playlist.getItem(id);
                  if (itemAtPosition != null) {
                     String s = describeItem(itemAtPosition);
                     if (s.length() == 0) {
                        s = getString(R.string.listening_to,
                              ListeningText.getText(this, listeningTextId));
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                  } else {
                     Toast
                           .makeText(this, R.string.error_could_not_get_selected_item,
                                 Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (shareIntent != null) {
                  startActivity(shareIntent);
               }
            }
            return true;

         // Play after caching, only for remote tracks that are not live streams. It builds a
         // PendingIntent that asks AudioService to play this index, carrying the playlist id,
         // manager prefix, title and a nested intent to reload the playlist. The cache service
         // fires it once the download finishes. Each PendingIntent gets a fresh IdGenerator
         // request code, so earlier ones are not reused or replaced.
         case 11: {
            // Play after caching
            if (playlist != null) {
               AudioItem itemAtPosition = playlist.getItem(id);
               if (itemAtPosition != null && itemAtPosition.isRemote() &&
                     !itemAtPosition.trackType.isLiveStream()) {
                  int intentId = IdGenerator.next();
                  Playlist currentPlaylist = playlist;
                  String title = itemAtPosition.title;
                  Intent playIntent = new Intent("com.obtano.akkisingh.audio.action.PLAY", null, this,
                        AudioService.class);
                  playIntent.putExtra(EXTRA_TRACK_INDEX, id);
                  playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                  if (currentPlaylist != null) {
                     playIntent.putExtra("com.obtano.akkisingh.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  playIntent.putExtra("com.obtano.akkisingh.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio298244_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.obtano.akkisingh.extra.TITLE", title);
                  }
                  Intent playlistLoadIntent = Audio298244_PlaylistManager
                        .createLoadIntent(this, PLAYLIST_FILENAME);
                  playIntent.putExtra("com.obtano.akkisingh.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                  PendingIntent pending = PendingIntent
                        .getService(this, intentId, playIntent, 0);
                  if (pending == null) {
                     Toast.makeText(this,
                           R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                           .show();
                     return true;
                  }
                  // When the cache service is bound, the download starts directly. Otherwise the
                  // same request is sent as a start command with the autoplay PendingIntent
                  // attached.
                  if (cacheService != null) {
                     cacheService.startDownload(itemAtPosition.uri, false,
                           true, pending);
                  } else {
                     Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(),
                           AudioCacheService.class);
                     downloadIntent.putExtra(EXTRA_FROM_URI, itemAtPosition.uri);
                     downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                     downloadIntent.putExtra("com.obtano.akkisingh.extra.AUTOPLAY_INTENT", pending);
                     startService(downloadIntent);
                  }
                  getAnalyticsEvent();
                  getActivityTitleForAnalytics();
               }
            }
            return true;
         }

         // Queues a download of a remote track that is not a live stream, without playing it
         // afterwards.
         case 12: {
            // Add to cache
            if (playlist != null) {
               AudioItem itemAtPosition = playlist.getItem(id);
               if (itemAtPosition != null && itemAtPosition.isRemote() &&
                     !itemAtPosition.trackType.isLiveStream()) {
                  if (cacheService != null) {
                     cacheService.downloadFile(itemAtPosition.uri);
                  } else {
                     Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(),
                           AudioCacheService.class);
                     downloadIntent.putExtra(EXTRA_FROM_URI, itemAtPosition.uri);
                     downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                     startService(downloadIntent);
                  }
               }
            }
            return true;
         }

         // Cancelling needs the bound service; without it the selection is ignored.
         case 13: {
            if (playlist != null && cacheService != null) {
               AudioItem itemAtPosition = playlist.getItem(id);
               if (itemAtPosition != null) {
                  cacheService.cancelDownload(itemAtPosition.uri);
               }
            }
            return true;
         }

         case 14:
         case 15: {
            playTrack(id);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            return true;
         }

         // Pause and stop act only when the service holds this playlist and the chosen row is its
         // current track. Autoplay is turned off first.
         case 16: {
            // Pause current track
            if (audioService != null && playlist != null) {
               boolean pause = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                     playlist.isCurrentIndex(id);
               if (pause) {
                  audioService.retryCount = 0;
                  audioService.setAutoPlay(false);
                  Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(serviceIntent);
               }
            }
            return true;
         }

         case 17: {
            // Stop current track
            if (audioService != null && playlist != null) {
               boolean stop = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                     playlist.isCurrentIndex(id);
               if (stop) {
                  audioService.retryCount = 0;
                  audioService.setAutoPlay(false);
                  Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(serviceIntent);
               }
            }
            return true;
         }

         // Restart: the current track is sought to 0 and its saved cache progress reset. For any
         // other track only the saved progress is reset, and only when the cache service is bound.
         // The list is redrawn when something changed.
         case 18: {
            // Restart track
            if (audioService != null && playlist != null) {
               boolean updated = false;
               boolean restart = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                     playlist.isCurrentIndex(id);
               if (restart) {
                  audioService.retryCount = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.setProgress(playlist.getCacheKey(id), 0);
                  }
                  updated = true;
               } else if (cacheService != null) {
                  cacheService.setProgress(playlist.getCacheKey(id), 0);
                  updated = true;
               }
               if (updated) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            return true;
         }

         // Deletes the cached copy directly through the bound service, or through a delete start
         // command when it is not bound.
         case 19: {
            // Delete cached file
            if (playlist != null) {
               AudioItem itemAtPosition = playlist.getItem(id);
               if (itemAtPosition != null) {
                  if (cacheService != null) {
                     cacheService.deleteCachedFile(itemAtPosition.uri);
                  } else {
                     Intent deleteIntent = new Intent("com.obtano.akkisingh.AudioCache.action.DELETE",
                           null, getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra(EXTRA_FROM_URI, itemAtPosition.uri);
                     startService(deleteIntent);
                  }
               }
            }
            return true;
         }

         default:
            return super.onContextItemSelected(item);
      }
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return reachabilityChecker.isReachable(this, "material");
   }

   /**
    * "Audio".toLowerCase() gives "audio", so the result is "audio_event".
    */
   private static String getAnalyticsEvent() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Load playlist
    */
   private void loadPlaylist(long maxAge) {
      // Asks the manager service to load the saved playlist file if it is younger than maxAge. The
      // answer comes back through PlaylistManagerReceiver: LOADED hands over the playlist through
      // getCurrentPlaylist, and NOT_LOADED triggers expandPlaylist.
      Intent intent = new Intent("com.obtano.akkisingh.Audio298244.PlaylistManager.action.LOAD", null,
            this, Audio298244_PlaylistManager.class);
      intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
      intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

      // Start the service
      startService(intent);
   }

   /**
    * Expand playlist
    */
   private void expandPlaylist() {
      // An empty template playlist carrying the name, modes and owner class is placed in the
      // manager's static holder before the service starts. The resource array ids sent with the
      // intent tell the manager what to fill it with. The manager saves after expanding, and its
      // EXPANDED broadcast stops the spinner started here.
      Intent intent =
            new Intent("com.obtano.akkisingh.Audio298244.PlaylistManager.action.EXPAND", null,
                  getApplicationContext(), Audio298244_PlaylistManager.class);

      Playlist.Builder expander = new Playlist.Builder(this);
      expander.name = PLAYLIST_PATH;
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.playOrder = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();
      Audio298244_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio298244_track_files);
      intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio298244_track_titles);
      intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio298244_track_descriptions);
      intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio298244_track_types);

      intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
      intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      // Start the service
      startService(intent);

      // Turn on the refresh animation
      startRefreshAnimation();
   }

   /**
    * Turn on the refresh action animation, or remember to do so once the action exists
    */
   private void startRefreshAnimation() {
      boolean pending;
      // Without a menu item the request is only recorded; onCreateOptionsMenu starts the animation
      // once the refresh item exists.
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         pending = false;
      } else {
         pending = true;
      }
      progressPending = pending;
   }

   /**
    * Turn off the refresh action animation
    */
   private void stopRefreshAnimation() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      progressPending = false;
   }

   /**
    * The manager reads the playlist from its static holder, so the holder is set before the save
    * command is sent.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.obtano.akkisingh.Audio298244.PlaylistManager.action.SAVE", null,
            this, Audio298244_PlaylistManager.class);
      intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);

      // Place playlist in playlist manager for saving
      Audio298244_PlaylistManager.setCurrentPlaylist(playlist);

      // Start the service
      startService(intent);
   }

   /**
    * Stores the first fully visible row, the player state and the current track in this activity's
    * own preferences file, which refreshList reads back. -1, meaning no row is fully visible, is
    * stored as 0. commit writes synchronously.
    */
   private void savePlaylistState() {
      if (layoutManager != null) {
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == NOT_SPECIFIED) {
            position = 0;
         }
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", position);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Shows the current playlist, creating the adapter on first use and swapping its playlist
    * afterwards, then scrolls to the saved row. If an autoplay index is pending and the service is
    * available, that track starts when the service is stopped, or paused on a different playlist.
    * The index is consumed even when playback does not start.
    */
   private void refreshList() {
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio298244));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
         int index = preferences.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
      if (playlist != null && audioService != null) {
         if (autoPlayTrackIndex >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||. For example, a service paused on this same playlist gives
            // false, so the user's paused track is not replaced.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
               playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = NOT_SPECIFIED;
         } else {
            if (!autoPlayPending) {
               return;
            }
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
               playTrack(0);
            }
         }
         autoPlayPending = false;
      }
   }

   /**
    * Passes a new playlist to the service while keeping the service's current track. Callers pass
    * the playlist field itself, so "playlist" and newPlaylist are the same object here. The index
    * moves only when the service's playlist does not match the new one but is the same playlist.
    * The new playlist then takes the service's player state. A service holding a different
    * playlist returns early and keeps its own.
    */
   private void mergePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.validate();
            if (!servicePlaylist.matches(playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // Carry the service's current track over to the new playlist
               int index = servicePlaylist.getCurrentIndex();
               // The service playlist's index is trusted only if it still points at the service's
               // current item. Otherwise the item is searched for in the new playlist, first as an
               // item and then by uri. No current item leaves -1, which is not applied.
               if (index == NOT_SPECIFIED ||
                     !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOfItem(currentItem);
                     if (index == NOT_SPECIFIED) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = NOT_SPECIFIED;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.retryCount = 0;
      }
   }

   /**
    * True when there is no TelephonyManager at all or the phone type is anything but
    * PHONE_TYPE_NONE. A device without a phone radio reports NONE and gets false.
    */
   private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Sends the track at the given position to SetRingtoneService as the chosen sound type.
    * External storage must be mounted, the track must not be a live stream, and a ringtone also
    * requires telephony. Every refusal is reported with a toast. The service's result returns
    * through SetRingtoneReceiver.
    */
   private void setAsSound(int position, int whichSound) {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         // External storage is present
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
               item = playlist.getItem(position);
            }
            if (item != null) {
               if (!item.trackType.isLiveStream()) {
                  if (!hasTelephony() && whichSound == RINGTONE) {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                           .show();
                  } else {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.obtano.akkisingh.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.obtano.akkisingh.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.obtano.akkisingh.SetRingtoneService.RINGTONE_TYPE", whichSound);
                     startService(intent);
                  }
               } else {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(whichSound)), Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this,
                     R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         // External storage unavailable
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(whichSound)),
               Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Only RINGTONE, NOTIFICATION and ALARM are accepted; any other value throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int whichSound) {
      switch (whichSound) {
         case RINGTONE:
            return getString(R.string.ringtone);
         case NOTIFICATION:
            return getString(R.string.notification_sound);
         case ALARM:
            return getString(R.string.alarm_sound);
         default:
            throw new IllegalArgumentException("Invalid type: " + whichSound);
      }
   }

   private static String getTimeText(int position) {
      return TimeFormatter.format(position);
   }

   /**
    * False while the cache service is unbound or the track's uri is null or empty.
    */
   private boolean cachedFileExists(String uri) {
      return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getFilePath(uri)).exists();
   }

   /**
    * statusText is updated even when the view cannot be found, so the text is still saved and
    * restored.
    */
   private void setTrackTitle(String text) {
      statusText = text;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(text);
      }
   }

   private void setCurrentTimeText(String time) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   private void setTotalTimeText(String time) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }

   /**
    * Also resets the elapsed time text to "0:00".
    */
   private void resetSeekBar() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   /**
    * Exactly one of play and pause is visible. A playing service counts as playing only when it
    * holds this activity's playlist, so playback of another playlist leaves the play button
    * showing.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      isPlaying = isPlaying && isPlayingCurrentPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Starts the blinking of the elapsed time that marks the paused state.
    */
   private void startTimeBlink() {
      if (blinkTimer != null) {
         blinkTimer.start();
      }
   }

   /**
    * Stops the blink and leaves the time visible. When currentTimeView has not been looked up yet,
    * the timer is left running.
    */
   private void stopTimeBlink() {
      if (blinkTimer != null && currentTimeView != null) {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void updateModeIcons() {
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
   }

   /*
    * Update the seekbar, times, title and play/pause buttons from the service state.
    */
   private void updateControls() {
      // The seek bar is enabled only while the service plays this playlist. With a prepared track,
      // its maximum is the service's duration, and progress and times come from the service, with
      // -1 shown as "0:00". progressUpdater is scheduled once a second while playing. Without this
      // playlist active, the bar is disabled, zeroed and titled no_track, and the list is redrawn.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
               seekBar.setMax(audioService.getDuration());
               // The service's now-playing text replaces the title only when none is shown or it
               // is the no_track placeholder. An error text set from a broadcast therefore stays
               // visible.
               if (titleView == null || statusText == null ||
                     statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int position = audioService.getCurrentPosition();
               if (position != NOT_SPECIFIED) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(getTimeText(position));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
               int duration = audioService.getDuration();
               if (duration != NOT_SPECIFIED) {
                  setTotalTimeText(getTimeText(duration));
               } else {
                  setTotalTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }
            // A new listener is attached on each call. Only user drags seek, and only while this
            // playlist is active. The time text follows the drag in both cases.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(getTimeText(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
                  // Ignored
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
                  // Ignored
               }
            });
            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Builds share text from an item. A title gets the artist, album and year that are present, in
    * parentheses, and a shareable item's uri is appended. For example, title "T" with artist "A"
    * and year "Y" gives "T (A, Y)". Without a title the uri alone is used. The result is wrapped
    * in listening_to.
    */
   private String describeItem(AudioItem item) {
      String description = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            // Figure out the metadata that was found for inclusion in the title
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
               title += " (";
               if (hasArtist) {
                  title += artist;
                  if (hasAlbum) {
                     title += ", " + album;
                  }
                  if (hasYear) {
                     title += ", " + year;
                  }
               } else if (hasAlbum) {
                  title += album;
                  if (hasYear) {
                     title += ", " + year;
                  }
               } else if (hasYear) {
                  title += year;
               }
               title += ")";
            }
            if (item.isShareable()) {
               if (title.length() > 0) {
                  title += " ";
               }
               title += item.uri;
            }
            description = title;
         } else {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               description = item.uri;
            }
         }
      }
      return getString(R.string.listening_to, description);
   }

   /**
    * The mode name is read from preferences, defaulting to OFF, and setRepeatMode writes it.
    * valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
    */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences sp = getPrefs();
      Playlist.RepeatMode mode = null;
      if (sp != null) {
         mode = Playlist.RepeatMode.valueOf(
               sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         } else {
            if (audioService != null) {
               mode = audioService.getRepeatMode();
            } else {
               mode = Playlist.RepeatMode.OFF;
            }
         }
      }
      return mode;
   }

   /**
    * Named preferences file for the shuffle and repeat modes. The list position uses
    * getPreferences instead, which is a separate file for this activity class.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences(
            "com.obtano.akkisingh.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Same pattern as getRepeatMode, for the shuffle mode, defaulting to SEQUENTIAL and written by
    * setPlaylistMode.
    */
   private Playlist.PlayOrder getShuffleMode() {
      SharedPreferences sp = getPrefs();
      Playlist.PlayOrder mode = null;
      if (sp != null) {
         mode = Playlist.PlayOrder.valueOf(
               sp.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.playOrder;
         } else {
            if (audioService != null) {
               mode = audioService.getPlayOrder();
            } else {
               mode = Playlist.PlayOrder.SEQUENTIAL;
            }
         }
      }
      return mode;
   }

   /**
    * Shuffling the service's playlist is skipped when it holds the same items as the local one, so
    * the same order is not reshuffled.
    */
   private void setPlaylistMode(Playlist.PlayOrder mode, String message) {
      // Set mode so next fetched playlist will take on this state
      if (playlist != null) {
         // The local playlist is reshuffled each time SHUFFLE is chosen. The mode is stored with
         // commit. Menu selections pass a null message, so only the indicator button shows a
         // toast.
         playlist.playOrder = mode;
         if (mode == Playlist.PlayOrder.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (servicePlaylist != null) {
         servicePlaylist.playOrder = mode;
         if (mode == Playlist.PlayOrder.SHUFFLE &&
               (playlist == null || !servicePlaylist.isIdentical(playlist))) {
            servicePlaylist.shuffle();
         }
      }
      updateShuffleIcon(mode);
      SharedPreferences sp = getPrefs();
      if (sp != null) {
         SharedPreferences.Editor editor = sp.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Applies the mode to the service, the local playlist, the indicator and preferences, in that
    * order. A playlist loaded later takes its mode from preferences in PlaylistManagerReceiver.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      //
      // Update service
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      //
      // Set mode on playlist
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      //
      // Update toolbar icon
      updateRepeatIcon(mode);
      //
      // Save mode so next fetched playlist will take on this state
      SharedPreferences sp = getPrefs();
      if (sp != null) {
         SharedPreferences.Editor editor = sp.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * SHUFFLE keeps the current drawable and uses the active tint. Every other order shows the
    * shuffle drawable with the inactive tint.
    */
   private void updateShuffleIcon(Playlist.PlayOrder mode) {
      ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (imageButton != null) {
         switch (mode) {
            case SEQUENTIAL:
               imageButton.setImageDrawable(getResources()
                     .getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(inactiveIconTint, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               imageButton.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
               break;
            default:
               imageButton.setImageDrawable(getResources()
                     .getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(inactiveIconTint, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * ONE_TRACK shows the repeat-one drawable. OFF and ALL_TRACKS share the repeat drawable and
    * differ only by tint: inactive for OFF, default for ALL_TRACKS.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageButton != null) {
         switch (mode) {
            case OFF:
               imageButton.setImageDrawable(getResources()
                     .getDrawable(R.drawable.ic_repeat_black_24dp));
               imageButton.setColorFilter(inactiveIconTint, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               imageButton.setImageDrawable(getResources()
                     .getDrawable(R.drawable.ic_repeat_one_black_24dp));
               imageButton.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               imageButton.setImageDrawable(getResources()
                     .getDrawable(R.drawable.ic_repeat_black_24dp));
               imageButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               imageButton.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
               break;
            default:
               imageButton.setImageDrawable(getResources()
                     .getDrawable(R.drawable.ic_repeat_black_24dp));
               imageButton.setColorFilter(inactiveIconTint, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Moves the local current index, then sends the playlist and index to the service. Nothing is
    * sent when the adapter has no item at the position or no service is known. titleView is
    * dropped so the next lookup finds the current view. If the service is not bound, the play
    * intent doubles as the bind intent. Otherwise the bar is refreshed at once.
    */
   private void playTrack(int position) {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem itemAtPosition = adapter != null ? (AudioItem) adapter.getItem(position) : null;
      if (itemAtPosition != null && audioService != null) {
         // Pass playlist to service
         audioService.setPlaylist(playlist);
         audioService.retryCount = 0;
         audioService.setAutoPlay(false);
         // Pass track selection to service
         Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         serviceIntent.putExtra(EXTRA_TRACK_INDEX, position);
         // Start the service
         startService(serviceIntent);
         titleView = null;
         if (!serviceBound) {
            bindRequested = true;
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
         } else {
            updateControls();
         }
      }
   }

   /**
    * One Toast is reused, so quick successive mode changes replace its text instead of queuing
    * several toasts.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); // Init a new toast
         }
         if (toast != null) {
            toast.setText(message); // Just set the message
            toast.show(); // Display toast
         }
      }
   }

   /**
    * Fills the info fields from a stream fetch. A result that is not the DownloadResult.empty()
    * instance, compared by reference, adds its stream title after two line separators and builds
    * the status block: online or offline, listeners, peak, maximum and bitrate, one per line.
    * Artist, album and year are cleared in every case, and the description comes from the item.
    */
   private void showTrackInfo(AudioItem item, DownloadResult result) {
      if (result != null && result != DownloadResult.empty()) {
         String EOL = System.getProperty("line.separator");
         trackInfoTitle = item.title;
         if (result.getStreamTitle().length() > 0) {
            trackInfoTitle += EOL + EOL + result.getStreamTitle();
         }
         trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online :
               R.string.metadata_status_offline) + EOL +
               getString(R.string.metadata_current_listeners, result.currentListeners,
                     result.uniqueListeners) + EOL +
               getString(R.string.metadata_peak_listeners, result.peakListeners) + EOL +
               getString(R.string.metadata_max_listeners, result.maxListeners) + EOL +
               getString(R.string.metadata_bitrate, result.bitrate);
      } else {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   void showTrackInfoDialog(final AudioItem item, final DownloadResult result) {
      // Pending state is cleared right away so onDestroy does not cancel a task that has finished.
      // The dialog work is posted because the fetch callbacks may not run on the main thread.
      pendingTask = null;
      pendingItem = null;
      if (mainHandler != null) {
         mainHandler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(PROGRESS_TRACK_INFO);
               showTrackInfo(item, result);
               trackInfoScrollY = 0;
               trackInfoShowing = true;
               showDialog(SHOW_TRACK_INFO);
               isNewUrl(item.uri);
            }
         });
      }
   }

   /**
    * False for a null uri, so a live stream without a uri is shown with empty info instead of
    * being fetched.
    */
   private boolean isNewUrl(final String uri) {
      if (uri != null) {
         return !uri.equals(lastFailedUrl);
      }
      return false;
   }

   /**
    * True only when both the service and a local playlist exist and the service holds the same
    * playlist. Controls, broadcasts and prev/next routing all depend on this.
    */
   private boolean isPlayingCurrentPlaylist() {
      return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Before API 23 the write-settings permission is granted at install time, so no check is
    * needed.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * Records the pending type and position and asks for confirmation. OK opens the system
    * write-settings screen for this app, whose result returns to onActivityResult with
    * WRITE_SETTINGS_REQUEST. Negative or cancel drops the pending request.
    */
   private void requestWriteSettingsPermission(final int type, final int id) {
      pendingRequestCode = type;
      pendingRequestArg = id;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obtano.akkisingh"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default: {
                        pendingRequestCode = NOT_SPECIFIED;
                        pendingRequestArg = NOT_SPECIFIED;
                     }
                     break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  pendingRequestCode = NOT_SPECIFIED;
                  pendingRequestArg = NOT_SPECIFIED;
               }
            });
   }

   /**
    * Without WRITE_EXTERNAL_STORAGE granted, permission is requested, after a confirmation dialog
    * when a rationale should be shown, and the result arrives in onRequestPermissionsResult. The
    * request code is the type, so that method can map it back to a sound. With the permission
    * already granted, the sound is set at once and the pending state cleared.
    */
   private void requestStorageForSound(final int type, final int id) {
      pendingRequestCode = type;
      pendingRequestArg = id;
      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Audio298244.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                              break;
                           case DialogInterface.BUTTON_NEGATIVE:
                           default: {
                              pendingRequestCode = NOT_SPECIFIED;
                              pendingRequestArg = NOT_SPECIFIED;
                           }
                           break;
                        }
                     }
                  }, new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = NOT_SPECIFIED;
                        pendingRequestArg = NOT_SPECIFIED;
                     }
                  });
            return;
         }
         ActivityCompat
               .requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                     type);
         return;
      }
      switch (type) {
         case RINGTONE_PERMISSION_REQUEST:
            setAsSound(id, RINGTONE);
            break;
         case NOTIFICATION_PERMISSION_REQUEST:
            setAsSound(id, NOTIFICATION);
            break;
         case ALARM_PERMISSION_REQUEST:
            setAsSound(id, ALARM);
            break;
         default:
            break;
      }
      pendingRequestCode = NOT_SPECIFIED;
      pendingRequestArg = NOT_SPECIFIED;
   }

   /**
    * Both buttons share one listener, which tells them apart by the which argument; dismissing by
    * back goes to the cancel listener.
    */
   private void showConfirmDialog(String message,
         DialogInterface.OnClickListener listener,
         DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
   }

   /**
    * PlaylistManagerReceiver handles broadcasts from the playlist manager
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      /**
       * Receives results from the playlist manager. On LOADED and EXPANDED the new playlist takes
       * the stored modes, is merged with the service, shown and, when the service held nothing or
       * this same playlist, handed to the service. NOT_LOADED starts an expansion. Only expansion
       * errors stop the spinner.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
            // Computed before the field is replaced. It is true only when a service exists and has
            // no playlist or holds the old local one, which also makes the setPlaylist call below
            // safe from a null service.
            boolean serviceMatches = !(audioService == null ||
                  audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.PlayOrder playlistMode = getShuffleMode();
            Playlist newPlaylist = Audio298244_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playOrder = playlistMode;
               mergePlaylist(playlist);
               refreshList();
               updateModeIcons();
               // A loaded playlist is saved back at once. The expanded path skips this because the
               // manager already saves after expanding.
               savePlaylist();
               if (serviceMatches) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
               updateControls();
               if (audioService != null && isPlayingCurrentPlaylist()
                     && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startTimeBlink();
               }
            }
         } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
            expandPlaylist();
         } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
            boolean serviceMatches = !(audioService == null ||
                  audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.PlayOrder playlistMode = getShuffleMode();
            Playlist newPlaylist = Audio298244_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playOrder = playlistMode;
               mergePlaylist(playlist);
               refreshList();
               updateModeIcons();
               if (serviceMatches) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
            }
            // Turn off the refresh animation
            stopRefreshAnimation();
         } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
            String status = intent.getStringExtra("com.obtano.akkisingh.PlaylistManager.extra.STATUS");
            if (status != null) {
               switch (PlaylistStatus.valueOf(status)) {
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

   /**
    * AudioServiceReceiver handles broadcasts from the audio service
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      /**
       * Keeps the playback bar in step with the service. Every broadcast is ignored unless the
       * service plays this activity's playlist. State changes switch buttons, time blink and seek
       * bar, and redraw the list. Text, position and error broadcasts update the title, seek bar
       * and time.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         RecyclerView.Adapter adapter;
         final String action = intent.getAction();
         if (!isPlayingCurrentPlaylist()) {
            return;
         }
         if (BROADCAST_STATE_CHANGED.equals(action)) {
            String state = intent.getStringExtra("com.obtano.akkisingh.extra.STATE");
            intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            switch (AudioService.PlaybackState.valueOf(state)) {
               case Stopped:
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  stopTimeBlink();
                  // On stop, a real title is cleared to "" while the no_track placeholder is left
                  // in place.
                  if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               case Playing:
                  updateControls();
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  startTimeBlink();
                  break;
               default:
                  break;
            }
            // Update the list
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
            String text = intent.getStringExtra("com.obtano.akkisingh.extra.NOW_PLAYING_TEXT");
            if (text == null || text.length() == 0) {
               // Default title text
               text = getString(R.string.no_track);
            } else {
               // While the service is stopped, a non-empty text is blanked unless the placeholder
               // is already shown. For example, after a stop with title "Song A" still displayed,
               // a late "Song A" broadcast results in "".
               if (audioService != null &&
                     audioService.getState() == AudioService.PlaybackState.Stopped) {
                  if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                     text = "";
                  }
               }
            }
            setTrackTitle(text);
         } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
            if (seekBar != null) {
               int position = intent.getIntExtra("com.obtano.akkisingh.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(getTimeText(position));
            }
         } else if (BROADCAST_ERROR.equals(action)) {
            String errorText = intent.getStringExtra("com.obtano.akkisingh.extra.ERROR_MESSAGE");
            if (errorText != null) {
               setTrackTitle(errorText);
            }
         }
      }
   }

   /**
    * AudioCacheServiceReceiver handles broadcasts from the cache service
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      /**
       * Every status change from the cache service redraws the whole list, whatever the track.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         // a track's download state changed, which its row shows
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Shows the ringtone service's message briefly on success and longer on error.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if (BROADCAST_RINGTONE_SET.equals(action)) {
            Toast.makeText(context, intent.getStringExtra("com.obtano.akkisingh.SetRingtoneService.MESSAGE"), Toast.LENGTH_SHORT).show();
         } else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
            Toast.makeText(context, intent.getStringExtra("com.obtano.akkisingh.SetRingtoneService.MESSAGE"), Toast.LENGTH_LONG).show();
         }
      }
   }

   /**
    * CacheSyncTask synchronizes the cache statuses with the playlist
    */
   final class CacheSyncTask extends AsyncTask {
      /**
       * Reconciles the cache service's record for each playlist track with what is on disk and
       * with playback, reading the activity's fields on a background thread. The loop stops early
       * once the task is cancelled. onPostExecute redraws the list only when something changed.
       */
      Audio298244 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = activity.playlist;
         boolean playlistChanged = false;
         if (currentPlaylist != null && activity.cacheService != null) {
            boolean cacheEnabled = CachePreferences.isCacheEnabled();
            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
            if (activity.audioService != null) {
               boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               AudioItem currentItem = isPlaylistActive
                     ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               for (int j = 0; j < count && !isCancelled(); j++) {
                  AudioItem item = activity.playlist.getItem(j);
                  if (item != null) {
                     String uri = item.uri;
                     boolean playing = item.isSameAs(currentItem);
                     if (activity.cacheService.isTracked(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        // The downloaded flag is cleared when the cache is disabled or the file
                        // is gone. For example, a track marked downloaded whose file was deleted
                        // becomes not downloaded.
                        if (cacheItem.downloaded) {
                           // A downloaded flag is kept only while caching is enabled and the file
                           // exists; a record marked downloaded whose file was deleted loses the
                           // flag.
                           if (!(cacheEnabled && activity.cachedFileExists(uri))) {
                              activity.cacheService.setDownloaded(uri, false);
                              playlistChanged = true;
                           }
                        } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                           if (cacheEnabled && activity.cachedFileExists(uri)) {
                              activity.cacheService.setDownloaded(uri, true);
                           } else {
                              activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                           }
                           playlistChanged = true;
                        }
                        CacheItem.CacheItemStatus state = cacheItem.status;
                        // With auto-download on, queued remote tracks that are not live streams
                        // are downloaded now. A track still marked PLAYING or STREAMING that is
                        // not the one the service is playing becomes STOPPED.
                        if (autoDownload && state == CacheItem.CacheItemStatus.QUEUED) {
                           // Download queued items
                           if (item.isRemote() && !item.trackType.isLiveStream()) {
                              activity.cacheService.downloadFile(item.uri);
                           }
                        } else if ((state == CacheItem.CacheItemStatus.PLAYING ||
                              state == CacheItem.CacheItemStatus.STREAMING) && (!isPlaylistActive || !playing)) {
                           activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                           playlistChanged = true;
                        }
                     }
                     // The service's current track gets STREAMING or PLAYING while playing and
                     // PAUSED while paused.
                     if (isPlaylistActive && playing) {
                        if (activity.audioService.isPlaying()) {
                           // Adjust current track
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                           } else {
                              activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                           }
                           playlistChanged = true;
                        } else if (activity.audioService.isPaused()) {
                           // Adjust current track
                           activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                           playlistChanged = true;
                        }
                     }
                  }
               }
            } else {
               // Player service is not active so adjust statuses of all cached files
               int count = activity.playlist.size();
               // Without a player service only the downloaded-flag reconciliation runs; playback
               // statuses are left as they are.
               for (int j = 0; j < count && !isCancelled(); j++) {
                  AudioItem item = activity.playlist.getItem(j);
                  if (item != null) {
                     String uri = item.uri;
                     if (activity.cacheService.isTracked(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                           if (!(cacheEnabled && activity.cachedFileExists(uri))) {
                              activity.cacheService.setDownloaded(uri, false);
                              playlistChanged = true;
                           }
                        } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                           if (cacheEnabled && activity.cachedFileExists(uri)) {
                              activity.cacheService.setDownloaded(uri, true);
                           } else {
                              activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                           }
                           playlistChanged = true;
                        }
                     }
                  }
               }
            }
         }
         return new Boolean(playlistChanged);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object param) {
         Boolean playlistChanged = (Boolean) param;
         if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   private ServiceConnection playerConnection = new ServiceConnection() {
      // On connection, the service reference is taken from the binder and the bar is refreshed,
      // blinking if paused. If the service already holds a non-empty copy of this same playlist,
      // that instance replaces the local one, keeping its index and state, and the adapter is
      // pointed at it. An empty or missing service playlist is replaced by the local one. A
      // pending autoplay index is then played and consumed.
      @Override
      public void onServiceConnected(ComponentName comp, IBinder iservice) {
         audioService = (AudioService) ((ServiceBinder) iservice).service.get();
         serviceBound = true;
         updateControls();
         if (audioService != null && isPlayingCurrentPlaylist()
               && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
         }

         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.retryCount = 0;
                  audioService.setAutoPlay(false);
                  // Update the list for the service's playlist
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               // Service has no playlist, so pass the current one
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;
               audioService.setAutoPlay(false);
            }
            if (autoPlayTrackIndex >= 0) {
               playTrack(autoPlayTrackIndex);
               autoPlayTrackIndex = NOT_SPECIFIED;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }
         updateModeIcons();
      }

      // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
      @Override
      public void onServiceDisconnected(ComponentName comp) {
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      // The service is pointed at the shared cache file, this activity's own cache file is merged
      // into it and deleted, and the sync task then brings the track states up to date.
      @Override
      public void onServiceConnected(ComponentName comp, IBinder iservice) {
         cacheService = (AudioCacheService) ((ServiceBinder) iservice).service.get();
         cacheBound = true;
         cacheService.setFile("audio_cache.dat");
         cacheService.mergeAndDeleteFile(CACHE_FILENAME);
         // bring the cache states of the tracks up to date
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Audio298244.this;
         cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName comp) {
         cacheBound = false;
         cacheSession = null;
      }
   };

   /**
    * Each tick flips the elapsed time's visibility. Starting from timeBlinkVisible false, the
    * first tick hides the text and the next shows it again.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            timeBlinkVisible = !timeBlinkVisible;
         }
      }
   });

   /**
    * Copies the service's position to the seek bar and time text, then reposts itself after 1000
    * ms only while the service is playing, so the chain ends once playback pauses or stops.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getCurrentPosition();
               if (position != NOT_SPECIFIED) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(getTimeText(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };
}
