/*
 * Shows one playlist of audio tracks with play, pause, stop, previous, next, shuffle and repeat
 * controls, and turns most user actions into intents for a bound playback service while a second
 * bound service tracks cached downloads. onStart binds both services and registers four local
 * broadcast receivers, and onStop undoes all of it, so the service references and receivers exist
 * only between those two calls. Playback broadcasts drive the seek bar, time labels, title and
 * play/pause buttons, and playlist-manager broadcasts replace the activity's playlist and hand it
 * to the service. Shuffle and repeat modes are stored in shared preferences and copied into both
 * the activity's and the service's playlists. Row context menus set a track as ringtone,
 * notification or alarm after a write-settings and storage permission flow, share it, show fetched
 * track info, or drive downloads.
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

public class Audio287080 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Resource id of the wording used for fallback share text; -1 means not chosen yet, and
     * onCreate replaces it with ListeningText.getDefaultResource.
     */
    int listeningTextId = -1;
    /**
     * Managed dialog ids passed to showDialog and dispatched in onCreateDialog and
     * onPrepareDialog; the fetching dialog starts the metadata task and the info dialog shows its
     * result.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int FETCHING_TRACK_INFO_DIALOG = 3;
    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the pending sound type
     * kept in permissionRequestCode; the switches in requestStoragePermission and
     * onRequestPermissionsResult map them to RingtoneManager types.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it differs
     * from 1 to 3 so the two result paths cannot be confused.
     */
    private static final int PERMISSION_REQUEST_SETTINGS = 50;
    /**
     * Pending set-as-sound action, held across the confirm dialog, the settings screen and the
     * permission prompt; -1 in both fields means nothing is pending, and every outcome resets both
     * to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the shown text instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tints for controls and indicators; these defaults hold only until applyThemeColors derives
     * them from the toolbar theme.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop;
     * bindRequested is set as soon as bindService is called, so onStart does not bind twice and
     * onStop still unbinds a connection that has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Both references come from the binder in the connection callbacks and stay null until then;
     * most handlers check them for null before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The activity's playlist; onServiceConnected may swap it for the service's own instance when
     * both describe the same playlist, so both share one current index.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Last text given to setTrackTitle, even when the view was missing; it is compared with the
     * no_track string to decide whether a newer title may overwrite it, and it is saved across
     * recreation.
     */
    private String statusText;
    /**
     * Each flag gates both adding and handling one context menu entry; all start true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private static boolean firstRun = true;
    /**
     * Visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView titleView;
    private TextView totalTimeView;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, or -1; it is played once the service
     * is bound and a playlist exists, then reset to -1 so it never replays.
     */
    private int autoPlayTrack = -1;
    private boolean playFirstTrack;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheControl cacheControl;
    private CacheSyncTask cacheSyncTask;
    /**
     * Static, so every instance of this activity shares one reachability check object.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * playlistExpandable decides whether the playlist comes from the playlist manager;
     * needRefreshAction keeps the refresh menu item; startProgressWhenReady remembers a progress
     * request made before that menu item existed.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean showShareAction = true;

    /*******************************************************************************************************************
     * Service connections
     */

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Casts the binder to ServiceBinder and reads the service it holds, then refreshes the
        // controls and restarts the blinker if the service is paused on this playlist. It then
        // reconciles playlists and plays any pending track; if the service is on a different,
        // non-empty playlist, neither side changes.
        @Override
        public final void onServiceConnected(ComponentName ignored, IBinder service) {
            Audio287080.this.audioService = (AudioService) ((ServiceBinder) service).service.get();
            Audio287080.this.serviceBound = true;
            Audio287080.this.updateControls();
            if (Audio287080.this.audioService != null && Audio287080.this.isPlayingCurrentPlaylist()) {
                if (Audio287080.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Audio287080.this.blinker != null) {
                        Audio287080.this.blinker.start();
                    }
                }
            }

            // Three cases: the service has no playlist or an empty one, so it takes the
            // activity's; both are the same playlist, so the activity and adapter switch to the
            // service's instance to share its current index and state; otherwise nothing is
            // replaced.
            if (Audio287080.this.playlist != null && Audio287080.this.audioService != null) {
                Playlist servicePlaylist = Audio287080.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio287080.this.audioService.setPlaylist(Audio287080.this.playlist);
                    Audio287080.this.audioService.retryCount = 0;
                    Audio287080.this.audioService.setAutoPlay(false);
                } else if (Audio287080.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio287080.this.playlist = servicePlaylist;
                    Audio287080.this.audioService.retryCount = 0;
                    Audio287080.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter
                            = (PlaylistAdapter) Audio287080.this.recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // An explicit track from the launch intent wins over playFirstTrack; both are
                // cleared so a later reconnect does not start playback again.
                if (Audio287080.this.autoPlayTrack >= 0) {
                    Audio287080.this.playTrack(Audio287080.this.autoPlayTrack);
                    Audio287080.this.autoPlayTrack = -1;
                    Audio287080.this.playFirstTrack = false;
                } else if (Audio287080.this.playFirstTrack) {
                    Audio287080.this.playTrack(0);
                    Audio287080.this.playFirstTrack = false;
                }
            }

            // Indicators are drawn from the stored modes, not from either playlist object.
            Audio287080.this.updateShuffleIndicator(Audio287080.this.getPlaylistMode());
            Audio287080.this.updateRepeatIndicator(Audio287080.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName ignored) {
            Audio287080.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at the shared cache file and calls mergeAndDeleteFile with this
        // activity's own cache file name before starting the sync task. The task reads the
        // activity's playlist and services through its activity field, which must be set before
        // execute.
        @Override
        public final void onServiceConnected(ComponentName ignored, IBinder service) {
            Audio287080.this.cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            Audio287080.this.cacheBound = true;
            Audio287080.this.cacheService.setFile("audio_cache.dat");
            Audio287080.this.cacheService.mergeAndDeleteFile("Audio287080_cache.dat");
            // Brings the cache states of the tracks up to date.
            Audio287080.this.cacheSyncTask = new CacheSyncTask();
            Audio287080.this.cacheSyncTask.activity = Audio287080.this;
            Audio287080.this.cacheSyncTask.execute();
        }

        // Clearing cacheBound lets the next onStart bind again.
        @Override
        public final void onServiceDisconnected(ComponentName ignored) {
            Audio287080.this.cacheBound = false;
            Audio287080.this.cacheControl = null;
        }
    };

    /*******************************************************************************************************************
     * UI updates
     */

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible to the current time label and then flips it, so ticks
        // alternate hidden and shown; showCurrentTime stops the blinker and forces the label
        // visible, ending any hidden state.
        @Override
        public final void run() {
            if (Audio287080.this.currentTimeView != null) {
                Audio287080.this.currentTimeView.setVisibility(Audio287080.this.blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                Audio287080.this.blinkVisible = !Audio287080.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service's position once a second while it plays; it reposts itself through the
     * seek bar only while isPlaying is true, so the loop ends at pause or stop and updateControls
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio287080.this.audioService != null) {
                if (Audio287080.this.seekBar != null) {
                    int seekPosition = Audio287080.this.audioService.getCurrentPosition();
                    // -1 means the service reports no position; the label then reads 0:00.
                    if (seekPosition != -1) {
                        Audio287080.this.seekBar.setProgress(seekPosition);
                        Audio287080.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        Audio287080.this.seekBar.setProgress(seekPosition);
                        Audio287080.this.setCurrentTime("0:00");
                    }

                    if (Audio287080.this.audioService.isPlaying()) {
                        Audio287080.this.seekBar.postDelayed(Audio287080.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /*******************************************************************************************************************
     * Track Info
     */

    String trackInfoTitle;
    /**
     * Text shown by the track info dialog, filled by showTrackInfo or by the listeners given to
     * the metadata tasks; onSaveInstanceState stores these and onCreate restores them, so the
     * dialog's content survives recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True from the moment the info dialog is requested until its OK button or a cancel.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Track whose metadata is being fetched; non-null while the fetching dialog is up. A non-null
     * value restored in onCreate marks a fetch to redo after recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Live-stream uri compared by isNewMetadata; volatile, so a write from any thread is seen by
     * the main thread's next read.
     */
    volatile String lastFailedUrl;

    /*******************************************************************************************************************
     * Actions
     */

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; play, pause and stop need a bound service and do
        // nothing without one.
        if (view == null) return;
        int id = view.getId();
        // Play pushes the activity's playlist into the service first, so the TRACK_INDEX extra,
        // the current index or 0 without a playlist, refers to that playlist; retryCount is reset
        // before each user-initiated play.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                if (this.playlist != null) {
                    playIntent.putExtra("com.obtano.akkisingh.extra.TRACK_INDEX", this.playlist.getCurrentIndex());
                } else {
                    playIntent.putExtra("com.obtano.akkisingh.extra.TRACK_INDEX", 0);
                }
                playIntent.putExtra("com.obtano.akkisingh.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
                        this.audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist the service moves to the previous track;
            // otherwise only the local selection moves and rows are redrawn, without starting
            // playback.
            if (this.isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this,
                        this.audioService.getClass());
                startService(prevIntent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as previous: the service advances when it owns this playlist, else the
            // local playlist advances with the MANUAL reason and rows are redrawn.
            if (this.isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this,
                        this.audioService.getClass());
                startService(nextIntent);
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two orders, read from the stored mode, and shows a toast
            // naming the new state.
            if (this.getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; each step stores the
            // mode and toasts it.
            Playlist.RepeatMode mode = this.getRepeatMode();
            switch (mode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /*******************************************************************************************************************
     * Options
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the toolbar menu; the share item is forced into the bar or removed, and the
        // refresh item is kept only when the playlist can be expanded.
        MenuInflater optionsMenuInflater = this.getMenuInflater();
        optionsMenuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // When expandPlaylist ran before the menu existed, the remembered request is honoured
            // now that the refresh item can show progress; showRefreshProgress then clears the
            // flag.
            if (this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        } else {
            // Clearing refreshMenuItem makes later showRefreshProgress calls set
            // startProgressWhenReady instead of touching a removed item.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(optionsMenuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for unknown items so the superclass can act on them.
        boolean handled = false;
        int itemID = item.getItemId();
        if (itemID == R.id.stop) {
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(stopIntent);
            }
            handled = true;
        } else if (itemID == R.id.share) {
            String msg = "";
            // Share text comes from the service when its track is prepared: listening_to wraps the
            // now-playing text unless that text equals no_track, then a shareable item's uri is
            // appended after a space. For example, now-playing Song and shareable uri u give the
            // listening_to text for Song, a space, then u.
            if (this.audioService != null && this.audioService.isPrepared()) {
                String nowPlayingText = this.audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                    msg = this.getString(R.string.listening_to, nowPlayingText);
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isShareable()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + currentItem.uri;
                    }
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                msg = this.buildNowPlayingText(this.playlist.getCurrentItem());
            }

            // Generic fallback wording when neither source produced text.
            if (msg.length() == 0) {
                msg = this.getString(R.string.listening_to, ListeningText.getText(this, this.listeningTextId));
            }

            // Plain-text ACTION_SEND lets the user pick any app that accepts shared text.
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", msg);
            this.startActivity(shareIntent);
            handled = true;
        } else if (itemID == R.id.shuffle_mode_on) {
            // The shuffle items leave handled false, so the superclass also receives them.
            this.setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
        } else if (itemID == R.id.shuffle_mode_off) {
            this.setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
        } else if (itemID == R.id.repeat_mode_off) {
            // The repeat items count as handled only when a playlist exists; without one nothing
            // is stored and the item goes to the superclass.
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemID == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemID == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemID == R.id.goto_current_track) {
            // This entry only shows a toast saying there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemID == R.id.refresh) {
            // Refresh stores scroll and player state first, then asks the manager for a fresh
            // expansion, which shows the refresh progress until its broadcast arrives.
            this.savePlaybackState();
            this.expandPlaylist();
            this.getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored mode each time the menu is about to
        // show, so it follows changes made by the indicator buttons.
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroup != null) {
            SubMenu shuffleMenu = shuffleGroup.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.PlayOrder mode = this.getPlaylistMode();
                int id = mode == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMode = shuffleMenu.findItem(id);
                if (shuffleMode != null) shuffleMode.setChecked(true);
            }
        }

        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
        if (repeatGroup != null) {
            SubMenu repeatMenu = repeatGroup.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                // OFF is the default choice, so any mode besides the two named cases checks the
                // off entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMode = repeatMenu.findItem(id);
                if (repeatMode != null) repeatMode.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings grant, so true is returned; from then
        // on Settings.System.canWrite decides.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) canWrite = false;
        }
        return canWrite;
    }

    private void requestSettingsPermission(int requestCode, final int trackIndex) {
        // Stores the pending action, then asks the user; OK opens the system write-settings screen
        // for this package with code 50, whose result comes back to onActivityResult. Cancel or
        // back clears the pending action.
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons, so the button id in which picks the
                        // branch; anything but OK counts as a refusal.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.obtano.akkisingh"));
                                Audio287080.this.startActivityForResult(permissionIntent, PERMISSION_REQUEST_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio287080.this.permissionRequestCode = -1;
                                Audio287080.this.permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio287080.this.permissionRequestCode = -1;
                        Audio287080.this.permissionTrackIndex = -1;
                    }
                });
    }

    private void requestStoragePermission(int requestCode, final int trackIndex) {
        // Stores the pending action, then checks storage permission. Without it, the user either
        // sees an explanation first or is asked directly, and the answer reaches
        // onRequestPermissionsResult under the same code 1 to 3. With it, the sound is set right
        // away.
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale flag is true after an earlier refusal, so the explanation dialog
            // appears before the system prompt again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio287080.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio287080.this.permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio287080.this.permissionRequestCode = -1;
                                        Audio287080.this.permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio287080.this.permissionRequestCode = -1;
                                Audio287080.this.permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Returning here keeps the pending fields set until onRequestPermissionsResult or the
            // dialog clears them.
            return;
        }

        // Permission already granted: the stored code chooses the sound type right away.
        switch (this.permissionRequestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                this.setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                this.setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                this.setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared after acting so a later permission result cannot repeat the action.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code picks the sound type; grantResults may be empty if the request was
        // interrupted, and only the first entry is read because one permission was asked for.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset for every code, including ones passed to the superclass.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen, the grant is checked again; if granted and an action is
        // pending, the flow continues into the storage step with the same code and index,
        // otherwise the pending action is dropped.
        if (requestCode == PERMISSION_REQUEST_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.requestStoragePermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener is attached to OK and Cancel; back or an outside touch goes to
        // the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private int getTypeName(int type) {
        // Maps a RingtoneManager type to its label string; any other value throws
        // IllegalArgumentException, so callers must pass one of the three types.
        int name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setAsRingtone(int trackIndex, int type) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and for TYPE_RINGTONE a telephony device; each failure shows its own toast. On success
        // SetRingtoneService gets the item, folder and type, and reports back through the
        // broadcasts SetRingtoneReceiver shows. For example, an alarm on a device without
        // telephony still proceeds, since only the ringtone type is blocked.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem item = (this.playlist.isValidIndex(trackIndex)) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String typeStr = this.getString(this.getTypeName(type));
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, typeStr),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!this.isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.obtano.akkisingh.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.obtano.akkisingh.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            ringtoneIntent.putExtra("com.obtano.akkisingh.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeStr = this.getString(this.getTypeName(type));
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, typeStr),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPhone() {
        // Reports true also when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
        // not a phone.
        boolean isPhone = true;
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int type = manager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) isPhone = false;
        }
        return isPhone;
    }

    private void savePlaybackState() {
        // Saves the first fully visible row, or 0 when none is fully visible and -1 comes back, to
        // this activity's private preferences as listIndex, plus the player state name and current
        // index. refreshPlaylistAdapter scrolls back to listIndex; commit writes synchronously.
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // The gate used by many handlers: true only when the service is bound, a playlist exists
        // and the service's playlist is the same one.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void updateControls() {
        // The seek bar is looked up on every call because onStop drops the reference. Controls are
        // live only while the service plays this playlist; otherwise everything is reset to the
        // idle state.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    // The bar's maximum is the duration, so progress is in the same units as
                    // getCurrentPosition and TimeFormatter gets those values directly.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when there is no title view yet, no status text,
                    // or the no_track text, so a title or error set by a broadcast is kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int seekPosition = this.audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        this.setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress loop; it stops by itself when playback
                    // stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is playing; the time label
                // follows the thumb either way. The listener is replaced on every call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio287080.this.audioService != null) {
                            if (Audio287080.this.isPlayingCurrentPlaylist())
                                Audio287080.this.audioService.seekTo(progress);
                            Audio287080.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Idle state: disabled bar at 0, play button shown, both times 0:00, the no_track
                // title, blinker stopped, rows redrawn.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.showCurrentTime();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible; pause shows only while playing this playlist,
        // so a service playing another playlist still shows play here. Buttons are looked up
        // lazily and cached.
        boolean show = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) this.playButton = (ImageButton) this.findViewById(R.id.play);
        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showCurrentTime() {
        // Stops the pause blink and forces the label visible, since the blinker may have left it
        // hidden.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTime(String value) {
        // The label is looked up lazily and cached; onStop does not clear this cache.
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(value);
        }
    }

    private void setTotalTime(String value) {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(value);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so later comparisons and the saved
        // state still see the title.
        this.statusText = title;
        if (this.titleView == null) this.titleView = (TextView) this.findViewById(R.id.track_title);
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the -1 a RecyclerView reports for a row without a position,
        // are ignored.
        if (position < 0) return;
        this.playTrack(position);
        this.getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id is the action, which
        // onContextItemSelected decodes; nothing is added for a missing playlist or an invalid
        // position.
        if (this.playlist == null || !this.playlist.isValidIndex(position)) return;
        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            String track = item.title;
            menu.setHeaderTitle(track);
            // Track info is offered only when the row's item exists.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check in setAsRingtone.
        if (this.ringtoneEnabled && this.isPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and the group id selects the action; -1 goes to the
        // superclass.
        int position = item.getItemId();
        if (position != -1) {
            Intent shareIntent = null;
            switch (item.getGroupId()) {
                // Groups 1 to 3 go through the write-settings step first when that grant is
                // missing, then the storage step, which sets the sound once both grants are
                // present.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
                        } else {
                            this.requestSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, position);
                        } else {
                            this.requestSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(PERMISSION_REQUEST_ALARM, position);
                        } else {
                            this.requestSettingsPermission(PERMISSION_REQUEST_ALARM, position);
                        }
                    }
                    break;
                // Share builds the text for that row rather than for the playing track, falling
                // back to the generic wording when the text is empty.
                case 4:
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = this.buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = this.getString(R.string.listening_to, ListeningText.getText(this, this.listeningTextId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Track info only records the item and shows the fetching dialog; onPrepareDialog
                // starts the actual fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            this.gettingTrackInfo = audioItem;
                            this.showDialog(FETCHING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // For a remote, non-live track this builds a play intent for AudioService with the
                // row, playlist id, manager prefix, title and a PendingIntent that reloads the
                // saved playlist file, wraps it in a PendingIntent, and hands it with the download
                // request to the cache service, directly when bound or through a DOWNLOAD intent
                // otherwise.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.obtano.akkisingh.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.obtano.akkisingh.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.obtano.akkisingh.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.obtano.akkisingh.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.obtano.akkisingh.extra.PLAYLIST_MANAGER_PREFIX", Audio287080_PlaylistManager.getNamePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.obtano.akkisingh.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio287080_PlaylistManager.newLoadIntent(this, "Audio287080_playlist.json");
                            // Request codes come from IdGenerator.next; the code takes part in
                            // PendingIntent matching, so distinct codes keep the load and play
                            // PendingIntents from replacing each other.
                            int loadRequestCode = IdGenerator.next();
                            playIntent.putExtra("com.obtano.akkisingh.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, loadRequestCode, loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent cacheIntent
                                            = new Intent("com.obtano.akkisingh.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.obtano.akkisingh.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.obtano.akkisingh.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.obtano.akkisingh.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    this.startService(cacheIntent);
                                }
                                this.getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Downloads without autoplay, through the bound service or a DOWNLOAD intent when
                // unbound.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.obtano.akkisingh.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.obtano.akkisingh.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.obtano.akkisingh.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups simply play the row.
                case 14:
                case 15:
                    this.playTrack(position);
                    this.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the service's current track on this
                // playlist, so another row's entry does nothing.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
                                    this.audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Restart seeks to 0 and resets the stored progress when the row is playing; for
                // any other row only the stored progress is reset, which needs the cache service.
                // Rows are redrawn only when something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getCacheKey(position), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getCacheKey(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when unbound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent cacheIntent
                                        = new Intent("com.obtano.akkisingh.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.obtano.akkisingh.extra.FROM_URI", audioItem.uri);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Every recognised group reports the item as handled, even when its checks did
            // nothing.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are present. For example, title
     * "Song", album "A" and artist "B" give "Song (A, B)"; with no extra parts the title alone is
     * used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackName = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackName = title + " (";
                    if (hasAlbum) {
                        trackName = trackName + album;
                        if (hasArtist) trackName = trackName + ", " + artist;
                        if (hasYear) trackName = trackName + ", " + year;
                    } else if (hasArtist) {
                        trackName = trackName + artist;
                        if (hasYear) trackName = trackName + ", " + year;
                    } else {
                        // With a year only, title Song and year Y give Song (Y).
                        if (hasYear) trackName = trackName + year;
                    }
                    trackName = trackName + ")";
                } else {
                    trackName = title;
                }
                // A shareable item's uri follows after a space.
                if (audioItem.isShareable()) {
                    if (trackName.length() > 0) trackName = trackName + " ";
                    trackName = trackName + audioItem.uri;
                }
            } else {
                // Without a title, the uri alone is used when present.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) trackName = audioItem.uri;
            }
        }
        // The text always goes through listening_to, even when it is empty.
        return this.getString(R.string.listening_to, trackName);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // The info dialog keeps its inflated view in trackInfoView so onPrepareDialog and
        // onSaveInstanceState can reach its children; OK and cancel clear showingTrackInfo.
        Dialog dialog;
        switch (dialogId) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio287080.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio287080.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case FETCHING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next showDialog builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio287080.this.metadataTask != null) {
                            Audio287080.this.metadataTask.cancel(true);
                            Audio287080.this.metadataTask = null;
                            Audio287080.this.gettingTrackInfo = null;
                            Audio287080.this.removeDialog(FETCHING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Runs each time a managed dialog is shown. For the info dialog it fills each section from
        // the fields; for the fetching dialog it starts the fetch for gettingTrackInfo.
        boolean handled = false;
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == TRACK_INFO_DIALOG) {
            // Each section's heading, divider and text are shown only for a non-empty value, so a
            // track with just a title shows only the title.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                            this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View stationHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View stationLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView stationTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (stationHeading != null) {
                        stationHeading.setVisibility(View.VISIBLE);
                    }
                    if (stationLine != null) stationLine.setVisibility(View.VISIBLE);
                    if (stationTextView != null) {
                        stationTextView.setText(this.trackInfoShoutcast);
                        stationTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (stationHeading != null) {
                        stationHeading.setVisibility(View.GONE);
                    }
                    if (stationLine != null) stationLine.setVisibility(View.GONE);
                    if (stationTextView != null) stationTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll is applied after the scroll view has laid out its
                        // new text.
                        if (scrollView != null) scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio287080.this.trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == FETCHING_TRACK_INFO_DIALOG) {
            // Chooses one of three fetches: live streams use the HTML fetcher unless the uri
            // equals lastFailedUrl, asset tracks read tags from an asset file descriptor, and
            // other tracks read tags from the uri.
            final AudioItem item = this.gettingTrackInfo;
            if (item != null) {
                // Results of the metadata tasks end up in the track info dialog.
                TrackInfoListener listener = new Audio287080TrackInfoListener(this, item);
                // Live streams are only queried again when the uri differs from lastFailedUrl.
                // Otherwise the dialog opens with no station data.
                if (item.trackType.isLiveStream()) {
                    if (this.isNewMetadata(item.uri)) {
                        this.gettingTrackInfo = item;
                        HtmlTrackInfoFetcher shoutcastInfoTask = new HtmlTrackInfoFetcher(new Audio287080StreamInfoListener(this, item));
                        this.metadataTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(item.uri);
                    } else {
                        this.handler.post(new Audio287080BlankTrackInfo(this, item));
                    }
                } else {
                    this.gettingTrackInfo = item;
                    if (item.isAsset()) {
                        FileMetadataTask trackInfoTask = new FileMetadataTask(listener);
                        this.metadataTask = trackInfoTask;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist.folder;
                            // A playlist folder is prepended, so folder f and uri a.mp3 open
                            // f/a.mp3.
                            if (folder != null && !"".equals(folder)) uri = folder + "/" + uri;
                            trackInfoTask.execute(this.getAssets().openFd(uri));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.metadataTask = null;
                            this.gettingTrackInfo = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio287080TrackInfoFailure(this));
                            }
                        }
                    } else {
                        StreamMetadataTask streamInfoTask = new StreamMetadataTask(listener);
                        this.metadataTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                }
                handled = true;
            }
            // Without an item, a toast is shown and the dialog removed; posting runs this after
            // onPrepareDialog has returned.
            if (!handled) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            String errorMessage = Audio287080.this.getString(R.string.error_no_playlist_item);
                            Toast.makeText(Audio287080.this, errorMessage, Toast.LENGTH_LONG).show();
                            Audio287080.this.removeDialog(FETCHING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Task state is cleared on the calling thread; the dialog work is posted to the main
        // thread. With a non-empty result, the stream title follows the item title after two line
        // separators, and the station text stacks online or offline status, listener counts and
        // bitrate, one per line; for example stream title Live shows the item title, a blank line,
        // then Live.
        this.metadataTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio287080.this.removeDialog(FETCHING_TRACK_INFO_DIALOG);
                    String stationText;
                    // With no result, only the item title and description are shown and the
                    // station section stays hidden.
                    if (result != null && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (result.getStreamTitle().length() > 0) {
                            Audio287080.this.trackInfoTitle = item.title + newLine + newLine + result.getStreamTitle();
                        } else {
                            Audio287080.this.trackInfoTitle = item.title;
                        }
                        stationText = Audio287080.this.getString(result.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + Audio287080.this.getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + newLine
                                + Audio287080.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
                                + Audio287080.this.getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
                                + Audio287080.this.getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        Audio287080.this.trackInfoTitle = item.title;
                        stationText = "";
                    }
                    Audio287080.this.trackInfoShoutcast = stationText;
                    // Artist, album and year are blanked so data left from an earlier track does
                    // not appear.
                    Audio287080.this.trackInfoArtist = "";
                    Audio287080.this.trackInfoAlbum = "";
                    Audio287080.this.trackInfoYear = "";
                    Audio287080.this.trackInfoDescription = item.description;
                    Audio287080.this.trackInfoScrollY = 0;
                    Audio287080.this.showingTrackInfo = true;
                    Audio287080.this.showDialog(TRACK_INFO_DIALOG);
                    Audio287080.this.isNewMetadata(item.uri);
                }
            });
        }
    }

    private boolean isNewMetadata(String uri) {
        // False for a null uri or for the uri stored in lastFailedUrl.
        return uri != null && !uri.equals(this.lastFailedUrl);
    }

    // Brings the cache states of the playlist items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Nothing to undo on cancel; onPostExecute checks isCancelled itself.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and reads the activity's playlist and services through the
            // activity field. It syncs each tracked item's downloaded flag with its file on disk
            // and, with a bound player, updates playing states; the result reports whether
            // anything changed.
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (isCurrentPlaylist) {
                        serviceItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // Placeholder when the service is on another playlist; isCurrentPlaylist
                        // being false already blocks the playing-status branch below.
                        serviceItem = AudioItem.empty();
                    }
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked once per item so cancel in onStop stops the loop quickly.
                        if (this.isCancelled()) break;
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean same = item.isSameAs(serviceItem);
                            if (this.activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cacheExists = false;
                                    // With caching disabled cacheExists stays false, so every item
                                    // flagged as downloaded is unflagged.
                                    if (cacheEnabled
                                            && this.activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String filePath = this.activity.cacheService.getFilePath(uri);
                                        cacheExists = new File(filePath).exists();
                                    }
                                    if (!cacheExists) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean cacheExists = false;
                                    if (cacheEnabled
                                            && this.activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String filePath = this.activity.cacheService.getFilePath(uri);
                                        cacheExists = new File(filePath).exists();
                                    }
                                    if (cacheExists) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // With automatic download on, queued remote non-live tracks are
                                // requested again.
                                if (autoDownload && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (status == CacheItem.CacheItemStatus.PLAYING
                                        || status == CacheItem.CacheItemStatus.STREAMING) {
                                    if (!isCurrentPlaylist || !same) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item takes STREAMING or PLAYING while playing,
                            // or PAUSED while paused.
                            if (isCurrentPlaylist && same) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags are reconciled; continue skips
                    // items that need no change, and every item reaching the end counts as
                    // changed.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cacheExists = false;
                                    if (cacheEnabled
                                            && this.activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String filePath = this.activity.cacheService.getFilePath(uri);
                                        cacheExists = new File(filePath).exists();
                                    }
                                    if (cacheExists) continue;
                                    this.activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) continue;
                                    boolean cacheExists = false;
                                    if (cacheEnabled
                                            && this.activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String filePath = this.activity.cacheService.getFilePath(uri);
                                        cacheExists = new File(filePath).exists();
                                    }
                                    if (!cacheExists) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    } else {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Set before execute; the task reads the activity's fields through it.
         */
        Audio287080 activity;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED replace the activity's playlist with the manager's current one,
            // copying the stored modes onto it; NOT_LOADED falls back to an expansion.
            String action = intent.getAction();
            if ("com.obtano.akkisingh.Audio287080.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it compares the service against the
                // old playlist.
                boolean updateService = Audio287080.this.audioService != null
                        && (Audio287080.this.audioService.getPlaylist() == null
                        || Audio287080.this.audioService.getPlaylist().isSamePlaylist(Audio287080.this.playlist));
                Playlist.RepeatMode repeatMode = Audio287080.this.getRepeatMode();
                Playlist.PlayOrder playOrder = Audio287080.this.getPlaylistMode();
                Playlist playlist = Audio287080_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio287080.this.playlist = playlist;
                    Audio287080.this.playlist.repeatMode = repeatMode;
                    Audio287080.this.playlist.playOrder = playOrder;
                    Audio287080.this.syncServicePlaylist(Audio287080.this.playlist);

                    Audio287080.this.refreshPlaylistAdapter();
                    Audio287080.this.updateShuffleIndicator(Audio287080.this.getPlaylistMode());
                    Audio287080.this.updateRepeatIndicator(Audio287080.this.getRepeatMode());
                    // The loaded playlist is handed back to the manager and saved.
                    Audio287080.this.savePlaylist();

                    if (updateService) {
                        Audio287080.this.audioService.setPlaylist(Audio287080.this.playlist);
                        Audio287080.this.audioService.retryCount = 0;
                    }
                    Audio287080.this.updateControls();
                    if (Audio287080.this.audioService != null && Audio287080.this.isPlayingCurrentPlaylist()) {
                        if (Audio287080.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (Audio287080.this.blinker != null) {
                                Audio287080.this.blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.obtano.akkisingh.Audio287080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so a fresh one is built by expansion.
                Audio287080.this.expandPlaylist();
            } else if ("com.obtano.akkisingh.Audio287080.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = Audio287080.this.audioService != null
                        && (Audio287080.this.audioService.getPlaylist() == null
                        || Audio287080.this.audioService.getPlaylist().isSamePlaylist(Audio287080.this.playlist));
                Playlist.RepeatMode repeatMode = Audio287080.this.getRepeatMode();
                Playlist.PlayOrder playOrder = Audio287080.this.getPlaylistMode();
                Playlist playlist = Audio287080_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio287080.this.playlist = playlist;
                    Audio287080.this.playlist.repeatMode = repeatMode;
                    Audio287080.this.playlist.playOrder = playOrder;
                    Audio287080.this.syncServicePlaylist(Audio287080.this.playlist);

                    Audio287080.this.refreshPlaylistAdapter();
                    Audio287080.this.updateShuffleIndicator(Audio287080.this.getPlaylistMode());
                    Audio287080.this.updateRepeatIndicator(Audio287080.this.getRepeatMode());

                    if (updateService) {
                        Audio287080.this.audioService.setPlaylist(Audio287080.this.playlist);
                        Audio287080.this.audioService.retryCount = 0;
                    }
                }
                // Progress is hidden whether or not a playlist arrived.
                Audio287080.this.hideRefreshProgress();
            } else if ("com.obtano.akkisingh.Audio287080.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name; valueOf throws IllegalArgumentException for a
                // name it does not know. Only an expansion error acts, by hiding the progress.
                String statusValue = intent.getStringExtra("com.obtano.akkisingh.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Audio287080.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the track the service is on selected.
    private void syncServicePlaylist(Playlist playlist) {
        // Returns early, leaving the service untouched, when its playlist differs and is not the
        // same playlist. Otherwise the service's current track is found in the new list, the
        // service's state is copied, and the new list goes to the service.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is kept only if it still names the service's current
                    // item; otherwise the item is searched by identity, then by uri. For example,
                    // if a track was inserted before it, the current item found at 3 moves to 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
                }
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.retryCount = 0;
        }
    }

    private void expandPlaylist() {
        // Gives the manager an empty playlist built with the stored modes, then sends EXPAND with
        // the track resource arrays and the file name; the manager replies with EXPANDED or ERROR,
        // and progress shows until then. The name must match the builder name in onCreate.
        Intent intent = new Intent("com.obtano.akkisingh.Audio287080.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio287080_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio287080/playlist_772292_702461_287080";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playOrder = this.getPlaylistMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist initPlaylist = builder.build();
        Audio287080_PlaylistManager.setCurrentPlaylist(initPlaylist);
        intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.FILES_RES_ID", R.array.Audio287080_track_files);
        intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio287080_track_titles);
        intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio287080_track_descriptions);
        intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio287080_track_types);
        intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.FILENAME", "Audio287080_playlist.json");
        intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        showRefreshProgress();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers LOADED or NOT_LOADED; maxAgeMillis is passed unchanged.
        Intent intent = new Intent("com.obtano.akkisingh.Audio287080.PlaylistManager.action.LOAD",
                null, this, Audio287080_PlaylistManager.class);
        intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.FILENAME", "Audio287080_playlist.json");
        intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void savePlaylist() {
        // The intent carries only the file name, so the playlist itself is handed to the manager
        // before the SAVE intent is sent.
        Intent intent = new Intent("com.obtano.akkisingh.Audio287080.PlaylistManager.action.SAVE",
                null, this, Audio287080_PlaylistManager.class);
        intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.FILENAME", "Audio287080_playlist.json");
        Audio287080_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void refreshPlaylistAdapter() {
        // Creates the adapter on first use, with this activity as click and context listener, then
        // scrolls to the saved row; pending autoplay needs both a playlist and a bound service.
        if (this.recyclerView == null) return;
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_audio287080));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(this.playlist);
        }
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) this.layoutManager.scrollToPosition(listIndex);
        }

        if (this.playlist == null || this.audioService == null) return;
        if (this.autoPlayTrack >= 0) {
            boolean matchesService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
            // !matchesService). A service paused on this same playlist is not restarted.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !matchesService) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else if (this.playFirstTrack) {
            boolean matchesService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !matchesService) {
                this.playTrack(0);
            }
        } else {
            // Nothing pending: return without clearing flags.
            return;
        }
        this.playFirstTrack = false;
    }

    private void playTrack(int position) {
        // The item is read from the adapter, so position must be an adapter position; nothing is
        // sent without an item or a bound service.
        if (this.playlist != null) this.playlist.setCurrentIndex(position);
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(),
                    null, this, this.audioService.getClass());
            intent.putExtra("com.obtano.akkisingh.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Dropping the cached title view makes the next updateControls rewrite the title.
            this.titleView = null;
            // If not yet bound, the play intent is reused to bind; onServiceConnected then
            // refreshes the controls.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preference file, so the modes are stored under a fixed name rather than under
        // this activity's own preferences.
        return this.getSharedPreferences("com.obtano.akkisingh.AudioActivity", MODE_PRIVATE);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF uses the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in
        // the active tint, ALL_TRACKS the plain icon in the active tint.
        ImageView repeatImageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    repeatImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.PlayOrder mode) {
        // SHUFFLE keeps the current icon and only changes the tint to active.
        ImageButton shuffleImageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleImageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setPlaylistMode(Playlist.PlayOrder mode, String toastText) {
        // The local playlist is reshuffled when SHUFFLE is chosen. The service's playlist is
        // reshuffled too, unless isIdentical reports it identical to the activity's, which was
        // just shuffled. The mode is then stored and toasted.
        if (this.playlist != null) {
            this.playlist.playOrder = mode;
            if (mode == Playlist.PlayOrder.SHUFFLE) this.playlist.shuffle();
        }
        Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = mode;
            if (mode == Playlist.PlayOrder.SHUFFLE) {
                if (this.playlist != null ? !servicePlaylist.isIdentical(this.playlist) : true)
                    servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) this.showToast(toastText);
    }

    private Playlist.PlayOrder getPlaylistMode() {
        // The stored name defaults to SEQUENTIAL; valueOf throws for an unknown name. The playlist
        // and service fallbacks apply only when no preferences object is returned.
        SharedPreferences preferences = this.getPrefs();
        Playlist.PlayOrder mode = null;
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name());
            mode = Playlist.PlayOrder.valueOf(modeName);
        }
        if (mode == null) {
            if (this.playlist != null)
                mode = this.playlist.playOrder;
            else if (this.audioService != null)
                mode = this.audioService.getPlayOrder();
            else
                mode = Playlist.PlayOrder.SEQUENTIAL;
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service, the local playlist, the indicator and the stored value all get the same
        // mode.
        if (this.audioService != null) this.audioService.setRepeatMode(mode);
        if (this.playlist != null) this.playlist.repeatMode = mode;
        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) this.showToast(toastText);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup as getPlaylistMode with OFF as default; valueOf throws for an unknown stored
        // name.
        SharedPreferences preferences = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (this.playlist != null)
                mode = this.playlist.repeatMode;
            else if (this.audioService != null)
                mode = this.audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio287080_activity_title);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts from a service playing another playlist are ignored entirely.
            String action = intent.getAction();
            if (!Audio287080.this.isPlayingCurrentPlaylist()) return;

            if ("com.obtano.akkisingh.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.obtano.akkisingh.extra.STATE");
                intent.getIntExtra("com.obtano.akkisingh.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Playing refreshes all controls, which restarts position polling; Paused
                    // starts the blink; Stopped resets bar and time and blanks the title unless it
                    // already shows no_track; Preparing shows the new title with time at zero.
                    case Playing:
                        Audio287080.this.updateControls();
                        Audio287080.this.updatePlayPauseButtons(true);
                        Audio287080.this.showCurrentTime();
                        break;
                    case Paused:
                        Audio287080.this.updatePlayPauseButtons(false);
                        if (Audio287080.this.blinker != null) Audio287080.this.blinker.start();
                        break;
                    case Stopped:
                        if (Audio287080.this.seekBar == null) {
                            Audio287080.this.seekBar = (SeekBar) Audio287080.this.findViewById(R.id.seekbar);
                        }
                        if (Audio287080.this.seekBar != null) Audio287080.this.seekBar.setProgress(0);
                        Audio287080.this.setCurrentTime("0:00");
                        Audio287080.this.updatePlayPauseButtons(false);
                        Audio287080.this.showCurrentTime();
                        if (Audio287080.this.statusText != null
                                && !Audio287080.this.statusText.equals(Audio287080.this.getString(R.string.no_track))) {
                            Audio287080.this.setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (Audio287080.this.audioService != null) {
                            Audio287080.this.setTrackTitle(Audio287080.this.audioService.getNowPlayingText());
                        }
                        Audio287080.this.updatePlayPauseButtons(true);
                        Audio287080.this.showCurrentTime();
                        if (Audio287080.this.seekBar != null) Audio287080.this.seekBar.setProgress(0);
                        Audio287080.this.setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each state change so the playing row's indicator follows.
                RecyclerView.Adapter adapter = Audio287080.this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.obtano.akkisingh.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio287080.this.seekBar != null) {
                    int position = intent.getIntExtra("com.obtano.akkisingh.extra.SEEK_POSITION", 0);
                    Audio287080.this.seekBar.setProgress(position);
                    Audio287080.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.obtano.akkisingh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.obtano.akkisingh.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, new text is blanked unless the title
                // already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio287080.this.getString(R.string.no_track);
                } else {
                    if (Audio287080.this.audioService != null
                            && Audio287080.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio287080.this.statusText != null
                            && !Audio287080.this.statusText.equals(Audio287080.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                Audio287080.this.setTrackTitle(nowPlayingText);
            } else if ("com.obtano.akkisingh.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a missing message leaves it as it was.
                String errorMessage = intent.getStringExtra("com.obtano.akkisingh.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio287080.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's download state changed, which its row shows.
            RecyclerView.Adapter adapter = Audio287080.this.recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // RINGTONE_SET shows the service's message briefly, ERROR shows it for longer; other
            // actions are ignored.
            String action = intent.getAction();
            if (!"com.obtano.akkisingh.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.obtano.akkisingh.SetRingtoneService.ERROR".equals(action))
                    Toast.makeText(context, intent.getStringExtra("com.obtano.akkisingh.SetRingtoneService.MESSAGE"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, intent.getStringExtra("com.obtano.akkisingh.SetRingtoneService.MESSAGE"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded into the layout under the controls after the superclass's
        // delayed load.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    private void showRefreshProgress() {
        // If the refresh item does not exist yet, the request is remembered so onCreateOptionsMenu
        // can start the progress later.
        boolean checkAgain = false;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        } else {
            checkAgain = true;
        }
        this.startProgressWhenReady = checkAgain;
    }

    private void hideRefreshProgress() {
        // Also drops any remembered request.
        if (this.refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.startProgressWhenReady = false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        // Uses the shared static checker with the material variant.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio287080_activity_title);

        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflates the control bar into the stub; if nothing is inflated, the stub is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All six controls route to onClick, which dispatches on the view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout when only row contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.listeningTextId == -1) this.listeningTextId = ListeningText.getDefaultResource(this);

        boolean trackInfoNeedsRefresh = false;
        // Restores the info dialog's text, scroll, title and refresh state; a saved fetch item
        // means the fetch must be redone.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) trackInfoNeedsRefresh = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) this.setTrackTitle(this.statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no track to start.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstTrack = false;
        // With the manager idle, an expandable playlist is loaded from its saved file, and a fixed
        // one is built from resources and shown at once. When no info dialog or fetch is pending,
        // expired is true and the limit is 86400000 ms, that is 24 times 60 times 60 times 1000;
        // otherwise 0 is passed.
        if (!Audio287080_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio287080_track_types, R.array.Audio287080_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                boolean expired = (!this.showingTrackInfo && !trackInfoNeedsRefresh);
                // A saved playlist is reused for up to one day.
                long maxAgeMillis = (expired) ? 86400000L : 0;
                this.loadPlaylist(maxAgeMillis);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio287080/playlist_772292_702461_287080";
                builder = builder.addTracks(this, R.array.Audio287080_track_files,
                        R.array.Audio287080_track_titles, R.array.Audio287080_track_descriptions, R.array.Audio287080_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playOrder = this.getPlaylistMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, its later broadcast delivers the playlist; the flags are
            // recomputed only on a fresh start, since otherwise they were just restored.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio287080_track_types, R.array.Audio287080_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio287080_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Rotation of the default display at creation.
        if (display != null) this.rotation = display.getRotation();

        // -1 asks applyThemeColors to read text color from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color; the control bar keeps its background and the given text color
        // still applies.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout bottomLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (bottomLayout != null) bottomLayout.setBackgroundColor(this.toolbarColor);
        }
        this.applyThemeColors(textColor);
    }

    private void applyThemeColors(int themeTextColor) {
        // -1 means derive the active color from the toolbar theme's text color; if no theme is
        // set, the previous active color stays. The inactive color is a dimmed version of the
        // active one.
        if (themeTextColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeId));
                this.activeColor = themeTextColor;
            }
        } else {
            this.activeColor = themeTextColor;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getDimmedTextColor(ThemeUtils.obtainStyle(this, themeId), this.activeColor);
        }
        ImageView button;

        button = (ImageView) this.findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) this.findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        button = (ImageView) this.findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) this.findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators start in the inactive tint; the indicator update methods recolor them for
        // active modes.
        button = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        // Binds the playback service with a START intent unless already bound or pending, binds
        // the cache service, and registers each of the four receivers once; onStop undoes all of
        // these.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerMode(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent playIntent = new Intent("com.obtano.akkisingh.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.obtano.akkisingh.extra.PLAYER_TYPE", 0);
            this.bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obtano.akkisingh.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
        }

        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obtano.akkisingh.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obtano.akkisingh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obtano.akkisingh.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obtano.akkisingh.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obtano.akkisingh.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obtano.akkisingh.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obtano.akkisingh.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obtano.akkisingh.Audio287080.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obtano.akkisingh.Audio287080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obtano.akkisingh.Audio287080.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obtano.akkisingh.Audio287080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obtano.akkisingh.Audio287080.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
        }
        // The service is usually not connected yet, so this first shows the idle state;
        // onServiceConnected refreshes again.
        this.updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, re-expands when the manager reports EXPANDED, or reloads
        // with a one-day limit when it reports SAVED.
        if (this.playlistExpandable) {
            AdManager.prepareInterstitial();
            PlaylistStatus status = Audio287080_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores scroll and player state every time the activity leaves the foreground.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Scroll position is captured only while the info dialog shows; otherwise the key is not
        // written and onCreate falls back to 0.
        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
        // Saved only while a fetch is pending; onCreate uses its presence to redo the fetch.
        if (this.gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio287080_PlaylistManager.isSavingOrExpanding(this))
            this.savePlaylist();

        // Cancels the sync task before the cache service is unbound.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds even a connection still in progress, since bindRequested marks that bindService
        // was called.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Drops cached views so updateControls looks them up again after restart.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels the running metadata task, drops the service reference and stops the blinker
        // before the superclass tears down.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        // The blinker runs on the main looper and would hold on to the destroyed activity.
        if (this.blinker != null) {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    private void showToast(String message) {
        // Empty or null messages are ignored; the single Toast is created on first use and reused.
        if (message != null && message.length() > 0) {
            if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private static String getEventName() {
        // Returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }
}
