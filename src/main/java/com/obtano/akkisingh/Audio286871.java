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
import android.support.v7.app.AlertDialog;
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
 * Handles clicks on the control buttons and acts as the PlaylistAdapter's row-click and
 * row-context-menu listener, which is why applyPlaylistToList passes this activity to the adapter
 * constructor three times.
 */
public class Audio286871 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means no station has been chosen; onCreate then replaces it with ListeningText's default
     * resource, and that resource supplies the fallback "listening to" text for sharing.
     */
    int stationId = -1;
    /**
     * Sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, or -1 for none. The
     * same number is also used as the permission request code that onRequestPermissionsResult
     * switches on.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the track whose sound setting is waiting on a permission, or -1; it is
     * reset together with pendingType.
     */
    private int pendingIndex = -1;
    /**
     * Replaced in every onStart by the mode read from PodcastPreferences.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting tint for active controls; applyColors overwrites it when a text color is passed in
     * or the toolbar theme supplies one, and otherwise this value stays.
     */
    private int activeColor = -536870913;
    /**
     * applyColors sets this from activeColor, then replaces it with a dimmed version when the
     * toolbar theme resource exists.
     */
    private int inactiveColor = -536870913;
    /**
     * Created when dialog 2 is created and filled in again by onPrepareDialog each time the dialog
     * is shown, because the created dialog is reused.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text; onSaveInstanceState captures it and onPrepareDialog
     * reapplies it, so the dialog keeps its place across recreation.
     */
    int trackInfoScrollY;
    /**
     * Track info strings are filled by onTrackInfoFetched or the info listeners, saved in the
     * instance state, and shown by onPrepareDialog; a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. While it is non-null a fetch counts as pending, and it is
     * saved as a Parcelable so a recreated activity reopens the progress dialog.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * onTrackInfoFetched clears it when the fetch completes.
     */
    MetadataTask metadataTask;
    /**
     * Compared against by isNewUrl: a live stream whose uri equals this value skips the HTML
     * fetch. It survives recreation through the "LastBad7Html" bundle key.
     */
    volatile String lastFailedUrl;

    /**
     * Set in onCreate; many methods later call recyclerView.getAdapter() without a null check, so
     * they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text given to setTrackTitle. It is compared with the no_track string to tell a real
     * title from the placeholder, and is saved as "StatusText".
     */
    private String statusText;
    /**
     * True when the track resource arrays need the playlist manager to expand them; it selects
     * loadPlaylist over a direct build in onCreate and gates re-expansion in onRestart and saving
     * in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are available; onCreate
     * resets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Becomes true only in onServiceConnected; onStop resets it together with bindRequested.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind twice while a connection is
     * pending, and so onStop still unbinds a bind that has not yet connected.
     */
    private boolean bindRequested = false;
    private int displayRotation = -1;
    /**
     * updateUi looks this up again on every call, and onStop clears it so the view is not held
     * across stop.
     */
    private SeekBar seekBar;

    private TextView totalTimeView;
    private TextView currentTimeView;

    /**
     * Feature switches for the context and options menus; onCreateItemContextMenu and
     * onContextItemSelected check the same flag for each action.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareAction = true;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist currentPlaylist;
    private AudioService audioService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. applyPlaylistToList or
     * onServiceConnected consumes it, whichever first finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause, which marks a
     * configuration change rather than the activity finishing.
     */
    private boolean retainingInstance;
    /**
     * Refresh menu item, kept only while needRefreshAction holds; startRefreshAnim and
     * stopRefreshAnim expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was requested before the menu existed;
     * onCreateOptionsMenu starts the animation once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; it is true when the playlist can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * Cached title view. playTrack and onStop set it to null, and updateUi treats null as a reason
     * to refresh the title from the service.
     */
    private TextView trackTitleView;
    private LocalBroadcastManager localBroadcast;

    /**
     * True while the track info dialog (id 2) is open; its OK button and cancel listener reset it,
     * and it is saved so the dialog is restored after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Id of the progress dialog shown while info is fetched; the finished track info dialog uses
     * id 2.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen is reachable
     * for the "material" key.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    private static boolean firstRun = true;

    /**
     * Current activity name
     */
    private static final String Audio286871_ACTIVITY_NAME = "com.obtano.akkisingh.AudioActivity";

    /**
     * Blinks the current time while paused
     */
    private boolean blinkOn = false;
    /**
     * Each tick toggles the current-time label, making it blink. The state-change receiver and the
     * connect paths start it when paused, and stopBlinking ends it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time label has been looked up by setCurrentTime.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipped after applying, so successive ticks alternate visible and invisible.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Builds the "listening to" text for an item
     */
    private String describeItem(AudioItem item) {
        // Stays empty for a null item or one with neither title nor uri, and is still passed to
        // the format string.
        String description = "";

        if (item != null) {
            String name = item.title;

            if (name != null && name.length() > 0) {
                String performer = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasPerformer = performer != null && performer.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one detail exists, so a bare title is
                // never followed by "()".
                if (hasPerformer || hasAlbum || hasYear) { // Append details
                    description = name + " (";

                    // Commas go only between parts that are present: album "X" alone gives "Song
                    // (X)", and album "X" with year "1999" gives "Song (X, 1999)".
                    if (hasPerformer) {
                        description += performer;

                        if (hasAlbum) {
                            description += ", " + album;
                        }

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }

                    // Close details
                    description += ")";
                } else { // Just title
                    description = name;
                }

                // Append link
                if (item.isShareable()) {
                    String link = item.uri;

                    if (description.length() > 0) {
                        description += " " + link;
                    } else {
                        description = link;
                    }
                }
            } else {
                String link = item.uri;

                if (link != null && link.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // The description becomes the argument of the listening_to string resource.
        return getString(R.string.listening_to, description);
    }

    /**
     * Tries to set ringtone, notification or alarm sound
     */
    private void trySetSound(final int type, final int index) {
        // Remember our pending action
        pendingType = type;
        // Stored before any dialog or permission request, because the callbacks and
        // onRequestPermissionsResult run later and read these fields, not the arguments.
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { // Doesn't have permission
            // The OS asks for an explanation, so a confirm dialog is shown first and the system
            // request is made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) { // May need to provide rationale
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: // Show OS permission controls
                                // pendingType is the request code, so the result can be matched
                                // back to ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(Audio286871.this, new String[]
                                        {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingType
                                );
                                break;
                            // Cancel, or any other button, drops the pending action so a later
                            // result cannot act on it.
                            default: // Cancel
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) { // Cancel
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No rationale needed: request directly with the sound type as the request code.
                ActivityCompat.requestPermissions(Audio286871.this, new String[]
                        {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, type
                );
            }
        } else { // Has permission
            // Permission already held; types other than 1 to 3 do nothing but still clear the
            // pending state.
            switch (type)
            {
                case 1: // Ringtone
                    // pendingIndex equals the index argument here, since it was stored just above.
                    setSoundForTrack(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // Notification sound
                    setSoundForTrack(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // Alarm sound
                    setSoundForTrack(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after acting so onActivityResult cannot repeat the action.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Loads a saved playlist from the playlist manager
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.obtano.akkisingh.Audio286871.PlaylistManager.action.LOAD", null, this, Audio286871_PlaylistManager.class);

        // Same file name that expandPlaylist and savePlaylistToService use, so a load reads what
        // those wrote.
        intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.FILENAME", "Audio286871_playlist.json");
        intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Completes track info fetch
     */
    void onTrackInfoFetched(final AudioItem item, final DownloadResult result) {
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // All dialog work is posted to the handler, which belongs to the main thread, so a
            // callback from a fetch thread does not touch views directly.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the cached progress dialog, so the next showDialog
                    // builds a new one.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String title;
                    String dialogText;

                    // An empty result is detected by identity with DownloadResult.empty(), the
                    // same instance onPrepareDialog passes when it skips a fetch.
                    if (result != null && result != DownloadResult.empty()) { // Got something
                        String nl = System.getProperty("line.separator");

                        // Dialog title
                        if (result.getStreamTitle().length() > 0) { // Append text
                            // Example: item title "Radio" and stream title "Song" give "Radio",
                            // two line separators, then "Song".
                            title = item.title + nl + nl + result.getStreamTitle();
                        } else { // No text
                            title = item.title;
                        }
                        trackInfoTitle = title;

                        // Dialog text
                        title = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, result.bitrate);
                        dialogText = title;
                    } else { // Couldn't get anything
                        // Dialog title
                        title = item.title;
                        trackInfoTitle = title;

                        // Dialog text
                        dialogText = "";
                    }

                    // Stream stats go in the shoutcast section, and artist, album and year are set
                    // empty so onPrepareDialog hides those sections.
                    trackInfoShoutcast = dialogText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Shows the track info dialog (id 2); onPrepareDialog fills its views from the
                    // fields set just above.
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Shows the appropriate shuffle button state
     */
    private void updateShuffleButton(Playlist.PlayOrder order) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (order) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets and displays the playback order
     */
    private void setPlaybackOrder(Playlist.PlayOrder order, String toast) {
        // Establish order
        if (currentPlaylist != null) {
            currentPlaylist.playOrder = order;
            // Shuffling happens only when switching to SHUFFLE; returning to SEQUENTIAL just
            // changes the mode field.
            if (order == Playlist.PlayOrder.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        // Establish order on audio service version of playlist
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = order;
            // The service's copy is shuffled too unless isIdentical reports it equal to
            // currentPlaylist, which was already shuffled above; with no local playlist it is
            // always shuffled.
            if (order == Playlist.PlayOrder.SHUFFLE && (currentPlaylist != null ? !servicePlaylist.isIdentical(currentPlaylist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // Show order
        updateShuffleButton(order);

        // Save order
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so getPlaybackOrder can rebuild it with valueOf.
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so a getPlaybackOrder call right after this sees
                // the new value.
                editor.commit();
            }
        }

        // Show feedback
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Shows the appropriate repeat button state
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets and displays the repeat mode
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // Establish mode
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        // Show mode
        updateRepeatButton(mode);

        // Save mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show feedback
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Shows a confirm dialog with yes and no
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows or hides play and pause buttons
     */
    private void setPlayButtons(boolean playing) {
        boolean play = playing && isPlayingThisPlaylist();

        // Looked up lazily and cached, because this runs from broadcasts that can arrive before
        // other lookups.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks if a url differs from the last one that failed
     */
    private boolean isNewUrl(String url) {
        boolean isNew = false;

        if (url != null) {
            isNew = !url.equals(lastFailedUrl);
        }

        return isNew;
    }

    /**
     * Requests WRITE_SETTINGS
     */
    private void requestWriteSettings(int type, int index) {
        // Remember pending action
        pendingType = type;
        pendingIndex = index;

        // Request it
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Points the settings screen at this app's own package.
                        intent.setData(Uri.parse("package:com.obtano.akkisingh"));
                        // Request code 50 is the value onActivityResult checks.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Hands a playlist to the audio service, keeping the service's current track where possible
     */
    private void onCheckedPlaylistChanged(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Callers assign currentPlaylist to the new playlist before calling, so this
                // compares the service's list with the incoming one.
                if (!servicePlaylist.matches(currentPlaylist)) {
                    // The service plays some other playlist, so neither its playlist nor its retry
                    // count is changed.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it still points at the item
                    // being played; otherwise the item is searched for in the new list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOfItem(current);
                            if (index == -1) {
                                // Falls back to matching by uri when the item itself is not found.
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the playlist, so savePreferences stores
                // the real state.
                playlist.playerState = audioService.getState();
            }
            // Every setPlaylist call in this class is followed by setting retryCount to 0. Keep
            // the two together when adding new hand-offs to the service.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Shows the toast
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Establishes safe colors
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            // A resource id of 0 means the theme has no toolbar style, and activeColor keeps its
            // previous value.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;

        // Looked up again because the dimmed color is needed whether or not a text color was
        // passed in.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getDimmedTextColor(ThemeUtils.obtainStyle(this, toolbarTheme), activeColor);
        }

        ImageView playIndicator = (ImageView)findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIndicator = (ImageView)findViewById(R.id.pause);
        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevIndicator = (ImageView)findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIndicator = (ImageView)findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Tries to set selected item for ringtone, notification or alarm
     */
    private void setSoundForTrack(int index, int type) {
        String sdCardState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(sdCardState)) { // No external storage
            // getRingtoneLabel throws for types other than the three RingtoneManager constants;
            // every caller here passes one of those.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();

            return;
        }

        if (currentPlaylist != null) {
            AudioItem item = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;

            if (item != null) {
                if (item.trackType.isLiveStream()) { // Can't set ringtone for live stream
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
                } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) { // Can't set ringtone if have no phone
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else { // Try setting ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obtano.akkisingh.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.obtano.akkisingh.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.obtano.akkisingh.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Displays the total time
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of the given track
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        AudioItem item = null;

        // recyclerView is used without a null check, so this must run after onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        // Nothing happens without both an item at that row and a bound service instance.
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            // Autoplay is turned off because this is an explicit play request.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.obtano.akkisingh.extra.TRACK_INDEX", index);

            startService(intent);

            // A null cached view makes updateUi refresh the title from the service's now-playing
            // text.
            trackTitleView = null;

            if (!serviceBound) {
                // Marked before binding so onStart does not bind again, and so onStop unbinds even
                // if the connection never completes.
                bindRequested = true;

                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateUi();
            }
        }
    }

    /**
     * Displays the current time
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gets the analytics event name
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_event";

        return eventName;
    }

    /**
     * Gets the label for the specified ringtone type
     */
    private String getRingtoneLabel(int type) {
        String label = "";

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE: // Ringtone
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION: // Notification sound
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM: // Alarm sound
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Displays the track title
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obtano.akkisingh.Audio286871.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio286871_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.name = "Audio286871/playlist_772292_702461_286871";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = getPlaybackOrder();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The template goes into the static slot before startService, so it is in place when the
        // manager handles the intent.
        Audio286871_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.FILES_RES_ID", R.array.Audio286871_track_files);
        intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio286871_track_titles);
        intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio286871_track_descriptions);
        intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio286871_track_types);
        intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.FILENAME", "Audio286871_playlist.json");
        // Saving after expansion writes the same JSON file that loadPlaylist reads.
        intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnim();
    }

    /**
     * Shows the playlist in the list view
     */
    private void applyPlaylistToList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio286871));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // getPreferences uses a file private to this activity, separate from getPrefs;
        // savePreferences writes "listIndex" there.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // Check if we have anything to play yet
        if (currentPlaylist != null && audioService != null) {
            // Auto-play is only handled here once the service is bound. Otherwise autoPlayTrack
            // and autoPlayFirst stay set, and onServiceConnected does the same check. The
            // condition groups as stopped || (paused && playingNew). A paused service therefore
            // only switches when this is a different playlist.
            if (autoPlayTrack >= 0) { // Specific track
                boolean playingNew = ! currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && playingNew) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not the track started, so a later playlist arrival does not
                // autoplay again.
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) { // First track
                boolean playingNew = ! currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && playingNew) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Gets shared preferences for this activity
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(Audio286871_ACTIVITY_NAME, MODE_PRIVATE);

        return prefs;
    }

    /**
     * Gets the repeat mode from where it is
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Shared preferences might say
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name;
        // setRepeatMode always writes mode.name().
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

        // Playlist might say
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) { // Playlist might be played by the audio service
                mode = audioService.getRepeatMode();
            } else { // Everything is null
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Gets the playlist order from where it is
     */
    private Playlist.PlayOrder getPlaybackOrder() {
        // Shared preferences might say
        SharedPreferences prefs = getPrefs();
        // valueOf throws for a stored string that is not a PlayOrder name; setPlaybackOrder writes
        // only order.name().
        Playlist.PlayOrder order = prefs != null ? Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name())) : null;

        // Playlist might say
        if (order == null) {
            if (currentPlaylist != null) {
                order = currentPlaylist.playOrder;
            } else if (audioService != null) { // Playlist might be played by the audio service
                order = audioService.getPlayOrder();
            } else { // Everything is null
                order = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Saves playlist index
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION (-1) appears when no row is fully visible, for example with an empty
            // list; it is stored as 0 so the later scroll targets a valid position.
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE); // This activity only

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    // commit writes synchronously, which matters because onPause calls this just
                    // before the activity may be killed.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gets whether the audio service is currently playing this playlist
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if (audioService != null && currentPlaylist != null) {
            result = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Gets whether this app can write settings
     */
    private boolean canWriteSettings() {
        boolean ok = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }

        return ok;
    }

    /**
     * Gets whether there's phone hardware
     */
    private boolean hasPhone() {
        boolean hasPhone = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            hasPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhone;
    }

    /**
     * Starts the refresh anim if possible, otherwise sets it up to start soon
     */
    private void startRefreshAnim() {
        boolean requestedAnim = false;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            requestedAnim = true;
        }

        startProgressWhenReady = requestedAnim;
    }

    /**
     * Stops the refresh anim and cancels any request for it
     */
    private void stopRefreshAnim() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Updates UI to reflect audio service state
     */
    private void updateUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                String msg;

                seekBar.setEnabled(true);

                // Position and duration are read only once the service reports it is prepared;
                // before that the bar sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Show the track title
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Show current seek bar position
                    int position = audioService.getCurrentPosition();

                    // -1 means the position is unknown, shown as 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        msg = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        msg = "0:00";
                    }
                    setCurrentTime(msg);

                    // Show total time
                    int total = audioService.getDuration();

                    if (total != -1) {
                        msg = TimeFormatter.format(total);
                    } else {
                        msg = "0:00";
                    }
                    setTotalTime(msg);

                    if (audioService.isPlaying()) {
                        // Starts the one-second progressUpdater loop, which keeps posting itself
                        // while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // A drag seeks only when the service is playing this playlist, but the
                            // time label follows the thumb either way.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String msg = TimeFormatter.format(progress);
                            setCurrentTime(msg);
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });

                setPlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // The list is redrawn so rows drop any playing or paused marks.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the playlist to the playlist manager
     */
    private void savePlaylistToService() {
        Intent intent = new Intent("com.obtano.akkisingh.Audio286871.PlaylistManager.action.SAVE", null, this, Audio286871_PlaylistManager.class);

        intent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.FILENAME", "Audio286871_playlist.json");

        Audio286871_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    /**
     * Stops blinker if it's running
     */
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * ServiceConnection for binding to the audio service so we can control it
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is read through the binder's service reference.
            audioService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;

            updateUi();

            // Start blinker if necessary
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing to play, so it is given this playlist with autoplay off
                // and zero retries.
                if (servicePlaylist == null || servicePlaylist.size() == 0) { // Audio service's playlist is missing or empty
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else { // Audio service's playlist is valid
                    boolean playlistsAreSimilar = currentPlaylist.isSamePlaylist(servicePlaylist);

                    // Adopting the service's copy keeps the current index and state shared, and
                    // the adapter is pointed at the same object.
                    if (playlistsAreSimilar) {
                        // Use the audio service's copy of the playlist
                        currentPlaylist = servicePlaylist;

                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Check play mode
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) { // First track
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Set the mode buttons
            updateShuffleButton(getPlaybackOrder());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    /**
     * ServiceConnection for binding to the audio cache
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder) service).service.get();
            cacheBound = true;

            // setFile runs before mergeAndDeleteFile, so the merge works against the shared file.
            audioCacheService.setFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio286871_cache.dat");

            // bring the cache states of the tracks up to date
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields through this reference, so it is set before
            // execute.
            cacheSyncTask.activity = Audio286871.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnection = null;
        }
    };
    private AudioCacheControl cacheConnection;

    /**
     * Updater for the position seek bar
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater,1000);
                    }
                }
            }
        }
    };

    /**
     * Handler for posting to the UI thread
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio286871_activity_title);

        // The controls layout is loaded into the stub; if inflation yields nothing, the stub is
        // hidden.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();

            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons that are missing from the layout are skipped.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that content changes do not change its size, so adapter updates skip
        // a full re-layout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Get station ID
        if (stationId == -1) {
            // Only the first onCreate of an instance picks the default station.
            stationId = ListeningText.getDefaultResource(this);
        }

        boolean restoreTrackInfo = false;

        if (savedInstanceState != null) {
            // Restore track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoreTrackInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch interrupted by recreation counts as track info to restore, like an open
            // dialog.
            if (trackInfoItem != null) {
                restoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts the saved title back before any service data arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Track to play automatically
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // The manager is idle, so this screen starts getting the playlist itself.
        if (! Audio286871_PlaylistManager.isLoadingOrExpanding(this)) { // Check if we have a playlist
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio286871_track_types, R.array.Audio286871_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: with no track info showing or pending, MIN_RELOAD_AGE_MILLISECS is
                // passed; when restoring track info, 0 is passed instead.
                boolean isCheckedPlaylist = ! showingTrackInfo && ! restoreTrackInfo;
                long maxAgeMillisecs = isCheckedPlaylist ? Audio286871_PlaylistManager.MIN_RELOAD_AGE_MILLISECS : 0;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A playlist that needs no expansion is built here from the four resource arrays,
                // with no service round trip.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.name = "Audio286871/playlist_772292_702461_286871";
                Playlist.Builder resourceExpander = expander.addTracks(
                        this,
                        R.array.Audio286871_track_files,
                        R.array.Audio286871_track_titles,
                        R.array.Audio286871_track_descriptions,
                        R.array.Audio286871_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.playOrder = getPlaybackOrder();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // Order and repeat come from getPlaybackOrder and getRepeatMode, so the saved
                // preferences apply at once.
                currentPlaylist = resourceExpander.build();
                applyPlaylistToList();
            }
        } else { // Have a playlist started before we got here
            // Only on a fresh start; after recreation these flags were already restored from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio286871_track_types, R.array.Audio286871_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expansion already running keeps the refresh animation going; its broadcast stops
            // it.
            if (Audio286871_PlaylistManager.isExpanding(this)) {
                startRefreshAnim();
            }
        }

        // Volume keys control music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColors take colors from the toolbar theme until onToolbarSwatchReady
        // provides real ones.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Acts only while a fetch is running, since onTrackInfoFetched clears
                        // metadataTask when it finishes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2: // Track info
                // Inflated without a parent because the AlertDialog provides the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from restoring the
                                // dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Runs the start that startRefreshAnim deferred because the menu did not exist yet.
            if (startProgressWhenReady) {
                startRefreshAnim();
            }
        } else {
            refreshItem = null;
            // refreshItem is cleared so the refresh animation methods do nothing.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    }

    /**
     * Cleanup section
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        // The blinker runs on the main looper and would hold on to the destroyed activity.
        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                processed = true;
                break;
            case R.id.refresh:
                // The list position is saved first because the expanded playlist will be shown
                // again through applyPlaylistToList, which scrolls to it.
                savePreferences();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                Playlist.PlayOrder order = item.getItemId() == R.id.shuffle_mode_on ? Playlist.PlayOrder.SHUFFLE : Playlist.PlayOrder.SEQUENTIAL;

                setPlaybackOrder(order, null);
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.share:
                String description = "";

                // Text priority: the service's now-playing text plus a shareable uri, then
                // describeItem for the current playlist item, then the station's listening text.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isShareable()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    description = describeItem(currentPlaylist.getCurrentItem());
                }

                // Fallback when nothing was found, for example a stopped service and no current
                // index.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, ListeningText.getText(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);

                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Goes through the service's stop action rather than a direct call, like the
                    // stop button.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                processed = true;
                break;
        }

        if (! processed) {
            boolean superProcessed = super.onOptionsItemSelected(item);

            return superProcessed;
        } else {
            return true;
        }
    }

    /**
     * Saves the list position when leaving
     */
    @Override
    protected void onPause() {
        // Position and player state are saved on every pause, which runs before stop or
        // destruction.
        super.onPause();

        savePreferences();

        // A following onRetainCustomNonConfigurationInstance sets it again when this pause is part
        // of a configuration change.
        retainingInstance = false;
    }

    /**
     * Updates track info
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                AudioItem track = trackInfoItem;
                if (track != null) {
                    if (track.trackType.isLiveStream()) {
                        // Example: when lastFailedUrl equals this uri the fetch is skipped and the
                        // dialog shows only the title.
                        if (isNewUrl(track.uri)) {
                            trackInfoItem = track;
                            HtmlTrackInfoFetcher fetcher = new HtmlTrackInfoFetcher(new Audio286871StreamInfoListener(this, track));
                            metadataTask = fetcher;
                            fetcher.execute(new String[] {
                                    track.uri
                            });
                        } else { // Call callback "synchronously" (avoiding AsyncTask)
                            // DownloadResult.empty() leads onTrackInfoFetched into its "couldn't
                            // get anything" branch.
                            onTrackInfoFetched(track, DownloadResult.empty());
                        }
                    } else {
                        trackInfoItem = track;

                        TrackInfoListener listener = new Audio286871TrackInfoListener(this, track);

                        if (track.isAsset()) { // Read metadata from the asset file
                            FileMetadataTask fetcher = new FileMetadataTask(listener);
                            metadataTask = fetcher;

                            try {
                                String fileName = track.uri;
                                // Needs currentPlaylist. Example: folder "audio" and uri "a.mp3"
                                // open "audio/a.mp3"; an empty folder opens "a.mp3".
                                String folder = currentPlaylist.folder;
                                if (folder != null && ! "".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                // openFd throws IOException, for example when the asset is
                                // missing, and the catch below handles it.
                                fetcher.execute(new AssetFileDescriptor[] {
                                        getAssets().openFd(fileName)
                                });
                            } catch (IOException exception) {
                                exception.printStackTrace();

                                // Pending state is cleared so the failed fetch is not restored
                                // after recreation.
                                metadataTask = null;
                                trackInfoItem = null;

                                // The info dialog is posted rather than shown inline, so it runs after
                                // this prepare call has returned.
                                if (handler != null) {
                                    handler.post(new Audio286871BlankTrackInfo(this, track));
                                }
                            }
                        } else { // Read metadata from the stream
                            StreamMetadataTask fetcher = new StreamMetadataTask(listener);
                            metadataTask = fetcher;
                            fetcher.execute(new String[] {
                                    track.uri
                            });
                        }
                    }
                } else {
                    // No item means nothing to fetch, for example a restore without a pending
                    // item, so the progress dialog is closed and a toast says so.
                    if (handler != null) {
                        handler.post(new Audio286871TrackInfoFailure(this));
                    }
                }
                break;
            case 2:
                // Filled only while the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (title != null) {
                        // A null or empty title falls back to track_has_no_title.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows or hides its heading, divider line and text together, so
                    // no heading appears without a value.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the new text has been laid out;
                            // a scroll made before layout would not hold.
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
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();

            if (sub != null) {
                int id = (getPlaybackOrder() == Playlist.PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();

            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Can set ringtone
                    setSoundForTrack(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Can set notification sound
                    setSoundForTrack(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Can set alarm sound
                    setSoundForTrack(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes not used by this class are passed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending action
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Reloads or re-expands the playlist when coming back
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.prepareInterstitial();

            PlaylistStatus status = Audio286871_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio286871_PlaylistManager.MIN_RELOAD_AGE_MILLISECS);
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

    /**
     * Overridden to be able to distinguish configuration change from finishing
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves instance state for later possible recreation of activity
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            // Saved only during a pending fetch; its presence makes onCreate treat track info as
            // needing restoration.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers receivers
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

        if (! serviceBound) {
            // bindRequested prevents a second bind while the first connection is still pending.
            if (! bindRequested) {
                bindRequested = true;

                Intent intent = new Intent("com.obtano.akkisingh.audio.action.START", null, this, AudioService.class);

                intent.putExtra("com.obtano.akkisingh.extra.PLAYER_TYPE", 0);

                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }

        if (! cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (cacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.obtano.akkisingh.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            // Every receiver uses the local broadcast manager, so it receives only broadcasts sent
            // within this app's process.
            localBroadcast.registerReceiver(cacheServiceReceiver, cacheFilter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.obtano.akkisingh.broadcast.STATE_CHANGED");

            audioServiceFilter.addAction("com.obtano.akkisingh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.obtano.akkisingh.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.obtano.akkisingh.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.obtano.akkisingh.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.obtano.akkisingh.SetRingtoneService.RINGTONE_SET");

            setRingtoneFilter.addAction("com.obtano.akkisingh.SetRingtoneService.ERROR");

            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.obtano.akkisingh.Audio286871.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistManagerFilter.addAction("com.obtano.akkisingh.Audio286871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.obtano.akkisingh.Audio286871.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.obtano.akkisingh.Audio286871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.obtano.akkisingh.Audio286871.PlaylistManager.broadcast.ERROR");

            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Runs before the connection completes as well, so the screen first shows the stopped
        // state until onServiceConnected redraws it.
        updateUi();
    }

    /**
     * Saves the playlist, unbinds from the audio service and unregisters receivers
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save list so we can get it back in case our process gets killed
        if (playlistExpandable && ! Audio286871_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToService();
        }

        // Stop cache synchronizer if it's running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is included so a bind that never connected is still undone.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (cacheServiceReceiver != null) {
            localBroadcast.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next lookups find fresh views.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnim();
    }

    /**
     * Applies the toolbar colors to the music controls
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(textColor);
    }

    /**
     * Does nothing
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Wrapper method
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles action buttons
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = 0;
                    if (currentPlaylist != null) {
                        // getCurrentIndex can be -1 when no track is selected, and that value is
                        // passed to the service as is.
                        trackIndex = currentPlaylist.getCurrentIndex();
                    }

                    intent.putExtra("com.obtano.akkisingh.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.obtano.akkisingh.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            case R.id.prev:
                // isPlayingThisPlaylist being true means audioService is non-null here.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (currentPlaylist != null) {
                    // MANUAL is the advance reason for a user-initiated move.
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.PlayOrder playbackOrder = getPlaybackOrder();

                if (playbackOrder == Playlist.PlayOrder.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    // Example cycle: OFF goes to ONE_TRACK with repeating_current_song, then
                    // ALL_TRACKS, then back to OFF.
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Handles context menu actions for tracks
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id picks the action, as set up in
        // onCreateItemContextMenu. An id of -1 belongs to no track, so it is passed to the superclass.
        int lastIndex = item.getItemId();

        if (lastIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids 6 info, 1 to 3 sounds, 4 share, 11 download and play, 12 download, 13 cancel
        // download, 14 and 15 play, 16 pause, 17 stop, 18 reset, 19 delete. Only the play cases,
        // and download-and-play once its PendingIntent exists, reach the analytics calls after the
        // switch; the others return here.
        switch (item.getGroupId())
        {
            case 6: // Track info
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(lastIndex);

                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        // Set before showDialog because onPrepareDialog starts the fetch from this
                        // field.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;
            case 1: // Ringtone
                if (showRingtone) {
                    // WRITE_SETTINGS is checked first; trySetSound then checks storage permission.
                    if (canWriteSettings()) {
                        trySetSound(1, lastIndex);
                    } else {
                        requestWriteSettings(1, lastIndex);
                    }
                }
                return true;
            case 2: // Notification sound
                if (showNotification) {
                    if (canWriteSettings()) {
                        trySetSound(2, lastIndex);
                    } else {
                        requestWriteSettings(2, lastIndex);
                    }
                }
                return true;
            case 3: // Alarm sound
                if (showAlarm) {
                    if (canWriteSettings()) {
                        trySetSound(3, lastIndex);
                    } else {
                        requestWriteSettings(3, lastIndex);
                    }
                }
                return true;
            case 4: // Share
                if (showShare) {
                    Intent shareIntent = null;

                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(lastIndex);

                        if (audioItem != null) {
                            String description = describeItem(audioItem);

                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, ListeningText.getText(this, stationId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 11: // Download and play
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(lastIndex);

                    // Only remote files that are not live streams can be downloaded.
                    if (audioItem != null && audioItem.isRemote() && ! audioItem.trackType.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent separate, since
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one.
                        int requestCode = IdGenerator.next();

                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.obtano.akkisingh.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.obtano.akkisingh.extra.TRACK_INDEX", lastIndex);
                        intent.putExtra("com.obtano.akkisingh.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            intent.putExtra("com.obtano.akkisingh.extra.PLAYLIST_ID", playlist.id);
                        }

                        intent.putExtra("com.obtano.akkisingh.extra.PLAYLIST_MANAGER_PREFIX", Audio286871_PlaylistManager.getActionPrefix());

                        if (title != null && ! title.isEmpty()) {
                            intent.putExtra("com.obtano.akkisingh.extra.TITLE", title);
                        }
                        // The load intent is wrapped in a PendingIntent so the service can reload
                        // this playlist from the JSON file when the download finishes.
                        Intent playlistIntent = Audio286871_PlaylistManager.createLoadIntent(this, "Audio286871_playlist.json");
                        intent.putExtra("com.obtano.akkisingh.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                        // Play once the download is done
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                // The bound cache service takes the request directly; without a
                                // binding, the same request goes by a DOWNLOAD intent.
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.obtano.akkisingh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obtano.akkisingh.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.obtano.akkisingh.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obtano.akkisingh.extra.AUTOPLAY_INTENT", autoplayIntent);

                                startService(downloadIntent);
                            }
                            break;
                        }

                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12: // Download
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(lastIndex);

                    if (audioItem != null && audioItem.isRemote() && ! audioItem.trackType.isLiveStream()) {
                        // Bound cache service first, then an intent with autoplay off.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.obtano.akkisingh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.obtano.akkisingh.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.obtano.akkisingh.extra.AUTOPLAY", false);

                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it the item is ignored.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(lastIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(lastIndex);
                break;
            case 16: // Pause
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing.
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(lastIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                    return true;
                }
                return true;
            case 17: // Stop
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(lastIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                    return true;
                }
                return true;
            case 18: // Reset
                if (audioService != null && currentPlaylist != null) {
                    boolean needRefresh = false;

                    // For the current track the service also seeks to 0; in every case the stored
                    // progress for the row's cache key goes back to 0 and the list is redrawn.
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(lastIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getCacheKey(lastIndex), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(currentPlaylist.getCacheKey(lastIndex), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19: // Delete
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(lastIndex);

                    if (audioItem != null) {
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent when not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.obtano.akkisingh.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.obtano.akkisingh.extra.FROM_URI", audioItem.uri);

                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Plays the clicked track
     */
    @Override
    public final void onItemClick(final int trackId) {
        if (trackId < 0) {
            return;
        }

        playTrack(trackId);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu for a track
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackId) {
        if (currentPlaylist == null || ! currentPlaylist.isValidIndex(trackId)) {
            return;
        }

        AudioItem audioItem = currentPlaylist.getItem(trackId);
        if (audioItem != null) {
            // The track info entry appears only when the index yields an item; otherwise the
            // header is the generic title.
            menu.setHeaderTitle(audioItem.title);

            menu.add(6, trackId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtones also need phone hardware, the same rule setSoundForTrack applies.
        if (showRingtone && hasPhone()) {
            menu.add(1, trackId, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotification) {
            menu.add(2, trackId, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarm) {
            menu.add(3, trackId, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShare) {
            menu.add(4, trackId, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio286871_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    trySetSound(pendingType, pendingIndex);
                }
            } else { // Permission not granted
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * BroadcastReceiver for the ringtone service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obtano.akkisingh.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.obtano.akkisingh.SetRingtoneService.MESSAGE"), Toast.LENGTH_SHORT).show();
            } else if ("com.obtano.akkisingh.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.obtano.akkisingh.SetRingtoneService.MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * BroadcastReceiver for the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obtano.akkisingh.Audio286871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares the service against
                // the previous list; a service with no playlist counts as matching.
                boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // Read before the assignment, so preferences, or the previous playlist, decide the
                // modes rather than the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playbackOrder = getPlaybackOrder();

                Playlist playlist = Audio286871_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;

                    // Application settings take precedence over whatever's in the playlist
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playOrder = playbackOrder;

                    onCheckedPlaylistChanged(currentPlaylist);

                    applyPlaylistToList();

                    updateShuffleButton(getPlaybackOrder());
                    updateRepeatButton(getRepeatMode());

                    // Save list so we can get it back in case our process gets killed
                    savePlaylistToService();

                    if (playlistMatches) {
                        // Installs the new list in a service that held the old one or nothing,
                        // even when onCheckedPlaylistChanged already did so.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }

                    updateUi();

                    // Start blinker if necessary
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.obtano.akkisingh.Audio286871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.obtano.akkisingh.Audio286871.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without re-saving, because the expand request already
                // asked the manager to save.
                boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playbackOrder = getPlaybackOrder();

                Playlist playlist = Audio286871_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;

                    // Application settings take precedence over whatever's in the playlist
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playOrder = playbackOrder;

                    onCheckedPlaylistChanged(currentPlaylist);

                    applyPlaylistToList();

                    updateShuffleButton(getPlaybackOrder());
                    updateRepeatButton(getRepeatMode());

                    if (playlistMatches) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnim();
            } else if ("com.obtano.akkisingh.Audio286871.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obtano.akkisingh.Audio286871.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.obtano.akkisingh.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnim();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver for the audio cache
     */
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

    /**
     * BroadcastReceiver for the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.obtano.akkisingh.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.obtano.akkisingh.extra.STATE");
                intent.getIntExtra("com.obtano.akkisingh.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState constant name, because valueOf throws
                // for anything else.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtons(false);
                        stopBlinking();
                        // When playback stops, a real title is cleared while the no_track
                        // placeholder is kept.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateUi();
                        setPlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obtano.akkisingh.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obtano.akkisingh.extra.SEEK_POSITION", 0);

                    // The seek bar moves only if updateUi has already looked it up, and the time
                    // label follows it.
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.obtano.akkisingh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.obtano.akkisingh.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A stopped service that still has a real title
                // showing gets an empty title instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.obtano.akkisingh.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obtano.akkisingh.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.obtano.akkisingh.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    // Errors replace the title; a null message leaves it unchanged.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Task that brings the cache states in line with the playlist and player
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity
         */
        Audio286871 activity;

        /**
         * Updates cache states
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean needActivityRefresh = false;

            if (playlist != null && activity.audioCacheService != null) {
                // With caching disabled, fileExists is always false, so every downloaded mark is
                // cleared.
                boolean keepDownloaded = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the playing track is a placeholder
                    // item instead of that playlist's track.
                    AudioItem playingTrack = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = activity.currentPlaylist.size();
                    for (int i = 0; i < numTracks && ! isCancelled(); i++) {
                        AudioItem cacheCandidate = activity.currentPlaylist.getItem(i);

                        if (cacheCandidate != null) {
                            String cacheUri = cacheCandidate.uri;

                            boolean isPlayingTrack = cacheCandidate.isSameAs(playingTrack);

                            if (activity.audioCacheService.isTracked(cacheUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheUri);

                                // Check that cached file still exists
                                if (cacheItem.downloaded) {
                                    // A download counts as present only with caching on, a
                                    // non-empty file name and the file existing on disk.
                                    boolean fileExists = keepDownloaded && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheUri)).exists();

                                    if (! fileExists) {
                                        activity.audioCacheService.setDownloaded(cacheUri, false);

                                        needActivityRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean fileExists = keepDownloaded && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheUri)).exists();

                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(cacheUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(cacheUri, CacheItem.CacheItemStatus.NONE);
                                    }

                                    needActivityRefresh = true;
                                }
                                CacheItem.CacheItemStatus cacheStatus = cacheItem.status;
                                // With auto-download on, queued remote non-live tracks are started
                                // here.
                                if (autoDownload && cacheStatus == CacheItem.CacheItemStatus.QUEUED) {
                                    if (cacheCandidate.isRemote() && ! cacheCandidate.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(cacheCandidate.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheItemStatus.PLAYING || cacheStatus == CacheItem.CacheItemStatus.STREAMING)
                                        && (! playingCurrentPlaylist || ! isPlayingTrack)) {
                                    activity.audioCacheService.setStatus(cacheUri, CacheItem.CacheItemStatus.STOPPED);

                                    needActivityRefresh = true;
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left as it is in any other
                            // state.
                            if (playingCurrentPlaylist && isPlayingTrack) { // This is the current track
                                CacheItem.CacheItemStatus newStatus;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheItemStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                } else {
                                    if (! activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheItemStatus.PAUSED;
                                }

                                activity.audioCacheService.setStatus(cacheUri, newStatus);

                                needActivityRefresh = true;
                            }
                        }
                    }
                } else { // Check every track to see if it's valid
                    // Without a service, only the downloaded flags are checked against the files
                    // on disk.
                    int numTracks = activity.currentPlaylist.size();
                    for (int i = 0; i < numTracks && ! isCancelled(); i++) {
                        AudioItem cacheCandidate = activity.currentPlaylist.getItem(i);

                        if (cacheCandidate != null) {
                            String cacheUri = cacheCandidate.uri;

                            if (activity.audioCacheService.isTracked(cacheUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheUri);

                                // Check that cached file still exists
                                if (cacheItem.downloaded) {
                                    boolean fileExists = keepDownloaded && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheUri)).exists();

                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(cacheUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = keepDownloaded && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheUri)).exists();

                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(cacheUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(cacheUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }

                                // Reached only when a flag or status was actually changed, since
                                // the other cases continue past it.
                                needActivityRefresh = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(needActivityRefresh);
        }

        /**
         * Does cleanup
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Refreshes the list if anything changed
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needActivityRefresh = (Boolean)result;

            // A cancelled task, or one that changed nothing, does not redraw the list.
            if (! isCancelled() && needActivityRefresh.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
