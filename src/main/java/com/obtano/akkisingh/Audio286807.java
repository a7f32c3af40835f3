/*
 * Runs an audio playlist screen. It builds or loads the playlist from resource arrays through
 * Audio286807_PlaylistManager, shows it in a RecyclerView, and controls playback by sending action
 * intents to a bound AudioService. Broadcasts from the audio, cache, playlist-manager and ringtone
 * services reach receivers that onStart registers and onStop removes, and each receiver updates
 * the shared fields (playlist, audioService, cached views) and redraws. Shuffle and repeat modes
 * are kept in shared preferences and copied onto the activity's playlist and the service's. Most
 * controls do nothing until onServiceConnected sets audioService, so the bind started in onStart
 * comes before the rest of the player works.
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
 * Handles the player buttons in onClick and takes row clicks and row context-menu requests from
 * PlaylistAdapter. refreshList builds that adapter with this activity as both listeners.
 */
public class Audio286807 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Text for the track-info dialog (id 2). showTrackInfo or the info listeners fill it, and it
	 * goes into the saved-instance bundle so onCreate can restore the dialog after a configuration
	 * change.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose info is being fetched. It is set before showDialog(3) and read by
	 * onPrepareDialog, then cleared when results arrive or the fetch is cancelled. It is also
	 * saved as a parcelable, so after recreation the code can tell that a fetch was interrupted.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch. It is kept so the progress dialog's cancel handler and onDestroy can
	 * cancel it.
	 */
	MetadataTask metadataTask;
	/**
	 * Address checked by isDifferentFromLastFailed. A live stream at this address skips the
	 * network fetch. The field is volatile, so every read sees the latest write from any thread.
	 */
	volatile String lastFailedUrl;

    /**
     * Static, so every instance of this activity shares it. isParentReachable queries it with the
     * key "material".
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    
	/**
	 * serviceBound becomes true in onServiceConnected. serviceBinding marks a bind call still
	 * waiting for that callback, which stops onStart and playTrack from binding twice. onStop
	 * clears both.
	 */
	private boolean serviceBound = false;
	/**
	 * Decides whether the refresh menu action is kept. Only expandable playlists keep it, and the
	 * value is saved across recreation.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	/**
	 * Set when progress is requested before the refresh menu item exists. onCreateOptionsMenu then
	 * replays the request.
	 */
	private boolean progressPending;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * Each flag gates one context-menu entry and its handler. All start true, and nothing in this
	 * class changes them.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean allowShareMenu = true;
	/**
	 * Phase of the pause blinker. Each tick shows the time text when this is true and hides it
	 * when false, then flips the flag.
	 */
	private boolean blinkVisible = false;
	/**
	 * When true, refreshList and onServiceConnected start track 0. onCreate clears it, and each
	 * consumer resets it after use.
	 */
	private boolean needsReload;
	/**
	 * Set true by onRetainCustomNonConfigurationInstance and reset to false in every onPause.
	 */
	private boolean retainingInstance;
	
	/**
	 * Tells whether dialog 2 is up. onPrepareDialog fills the dialog only while this is true, and
	 * closing the dialog with OK or cancel clears it.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog. onSaveInstanceState captures it, and onPrepareDialog
	 * applies it again after the dialog lays out.
	 */
	int trackInfoScrollY;
	
	/**
	 * Track index from the AutoPlayTrack intent extra, with -1 meaning none. It is used once, by
	 * refreshList or onServiceConnected, whichever first sees both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Group id (1 ringtone, 2 notification, 3 alarm) and row position of a ringtone request held
	 * while a permission is asked for. -1 in both means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Resource id of the fallback share text. Both share paths use it when no now-playing text can
	 * be built.
	 */
	int listeningTextId = -1;
	/**
	 * Toolbar background color from onToolbarSwatchReady, painted behind the music controls pane.
	 */
	private int toolbarColor;
	
	/**
	 * Display rotation recorded in onCreate, -1 until then.
	 */
	private int displayRotation = -1;
	
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	
	private static boolean initialFlag = true;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * A single toast reused by showToast, so a new message replaces the one already on screen
	 * rather than creating another toast.
	 */
	private Toast toast = null;

	/**
	 * View references looked up lazily by their setters. onStop and playTrack drop some of them so
	 * they are found again in the current layout.
	 */
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private TextView trackTitleView;

	private ImageButton pauseButton;
	private ImageButton playButton;
	
	private View trackInfoView;
	
	/**
	 * The activity's playlist. onServiceConnected may replace it with the service's instance, and
	 * PlaylistManagerReceiver with the manager's, so code should not keep an older reference.
	 */
	private Playlist playlist;
	/**
	 * Service objects taken from their binders. They are null until connected, and most playback
	 * controls do nothing while audioService is null.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Created on the thread that constructs the activity. Runnables posted by the info fetch
	 * therefore run on that thread and can touch views.
	 */
	private final Handler handler = new Handler();
	
    /**
     * onStart creates and registers each receiver only when it is null, and onStop unregisters and
     * nulls it. Each receiver is therefore registered once per visible period.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheControl pendingCache;
    /**
     * activeColor tints enabled controls, and inactiveColor tints the shuffle and repeat
     * indicators when they are off. applyThemeColors recomputes both.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Refresh action, held so the progress indicator can be expanded or collapsed on it. It is
     * null when the menu lacks the action.
     */
    private MenuItem refreshItem;
    
    /**
     * Last text set as the track title. The Stopped and NOW_PLAYING_TEXT handlers compare it with
     * the no_track string, and it is saved across recreation.
     */
    private String statusText;
    
    // local broadcast manager
    private LocalBroadcastManager broadcastManager;

	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Shows either the play or the pause button.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// decide whether to display the pause button
		boolean pause = playing && this.isPlayingCurrentPlaylist();
		
		// The pause button shows only when the service plays this same playlist. For example,
		// playing=true while the service holds another playlist gives pause=false. The buttons are
		// looked up on first use because they belong to the panel that onCreate inflates from a
		// ViewStub.
		if (this.playButton == null)
		{
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		
		if (this.playButton != null)
		{
			if (pause)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
		{
			if (pause)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
    /**
     * Shows a toast with the specified text.
     * 
     * @param message
     */
	private void showToast(String message)
	{
		// Null or empty messages are dropped, so callers can pass null for a silent mode change,
		// as the menu handlers do.
		if ((message != null) && (message.length() > 0))
		{
			if (this.toast == null)
			{
				// The toast is made once with empty text, and its text is swapped for each
				// message.
				this.toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
			}
			
			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Show a confirmation dialog.
	 * 
	 * @param message
	 * @param okListener
	 * @param cancelListener
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) 
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// Both buttons report to okListener, which tells them apart by its which argument.
		// cancelListener covers the dialog being cancelled with back or an outside touch.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}
	
    /**
     * Returns true only for a non-null url that differs from lastFailedUrl. A null url gives
     * false. Example: with lastFailedUrl "a", url "b" gives true and url "a" gives false.
     */
    private boolean isDifferentFromLastFailed(String url) 
    {
        if (url != null && !url.equals(lastFailedUrl)) { return true; }
        return false;
    }
    /**
     * Start playing the specified track.
     * 
     * @param trackIndex
     */
	private void playTrack(int trackIndex) 
	{
		// The playlist cursor moves first, so the adapter and the service both see the chosen
		// index.
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(trackIndex);
		}
		
		// get the audio track
		AudioItem item = null;
		
		// The item comes from the adapter, so an index the adapter cannot resolve leaves item null
		// and sends nothing. recyclerView must already exist at this point.
		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		if (adapter != null)
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
			item = (AudioItem)playlistAdapter.getItem(trackIndex);
		}

		if ((item != null) && (this.audioService != null))
		{
			// Before the play intent, the service receives this playlist and a zeroed retry
			// counter, and auto-play is turned off.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.retryCount = 0;
			this.audioService.setAutoPlay(false);
			
			// The action string comes from the service object, and the intent targets the
			// service's own class.
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

			// put the extras into the intent
			intent.putExtra("com.obtano.akkisingh.extra.TRACK_INDEX", trackIndex);

			// start playing
			startService(intent);
			
			// Drops the cached title view so the next setTrackTitle looks it up again.
			this.trackTitleView = null;
			
			// If the service is not bound yet, the same intent is used to bind, and
			// onServiceConnected refreshes the UI. Otherwise the UI is refreshed here.
			if (!this.serviceBound)
			{
				this.serviceBinding = true;
				bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				this.refreshPlaybackUi();
			}
		}
	}
	
    /**
     * Update the shuffle mode indicator.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder mode) 
    {
    	// In SHUFFLE mode only the tint changes, to activeColor, and the drawable is left as it
    	// is. SEQUENTIAL and any other value set the shuffle icon with the dimmed inactiveColor.
    	ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    	if (shuffle != null)
    	{
	    	int color = this.activeColor;
	    	
	    	switch (mode)
	    	{
		    	case SHUFFLE:
		    	{
	    			color = this.activeColor;
		    		break;
		    	}
		    	case SEQUENTIAL:
		    	default:
		    	{
		    		shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    			color = this.inactiveColor;
		    		break;
		    	}
	    	}
	    	
	    	shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    	}
    }
    
    /**
     * Set shuffle mode for the playlist.
     * 
     * @param mode
     * @param toast
     */
    private void setShuffleMode(Playlist.PlayOrder mode, String toast)
    {
    	// The activity playlist is reshuffled every time SHUFFLE is chosen, even if it was already
    	// shuffled.
    	if (this.playlist != null)
    	{
    		this.playlist.playOrder = mode;
        	if (mode == Playlist.PlayOrder.SHUFFLE)
        	{
        		this.playlist.shuffle();
        	}
    	}
    	
    	// The service's playlist gets the same mode. It is reshuffled only when isIdentical
    	// reports it differs from the activity playlist, or when there is no activity playlist, so
    	// one playlist is not shuffled twice.
    	Playlist servicePlaylist = null;
    	if (this.audioService != null)
    	{
    		servicePlaylist = this.audioService.getPlaylist();
    	}
    	
    	if (servicePlaylist != null)
    	{
    		servicePlaylist.playOrder = mode;
        	if (mode == Playlist.PlayOrder.SHUFFLE)
        	{
        		if ((this.playlist != null) ? !servicePlaylist.isIdentical(this.playlist) : true)
        		{
        			servicePlaylist.shuffle();
        		}
        	}
    	}
    	
    	this.updateShuffleIndicator(mode);
    	
    	// The mode is stored by enum name under PLAYLIST_MODE, which getShuffleMode reads back
    	// with valueOf. commit writes synchronously before the toast shows.
    	SharedPreferences settings = this.getAudioPreferences();
    	if (settings != null)
    	{
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null)
    		{
    			editor.putString("PLAYLIST_MODE", mode.name());
    			editor.commit();
    		}
    	}

    	if ((toast != null) && (toast.length() > 0))
    	{
			this.showToast(toast);
    	}
    }
    
    /**
     * Update the repeat mode indicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) 
    {
    	// ALL_TRACKS and ONE_TRACK use activeColor, each with its own icon. OFF and any other
    	// value use the plain repeat icon, dimmed.
    	ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
    	if (repeat != null)
    	{
	    	int color = this.activeColor;
	    	
	    	switch (mode)
	    	{
		    	case ALL_TRACKS:
		    	{
		    		repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    		repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
	    			color = this.activeColor;
		    		break;
		    	}
		    	case ONE_TRACK:
		    	{
		    		repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	    			color = this.activeColor;
		    		break;
		    	}
		    	case OFF:
		    	default:
		    	{
		    		repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    			color = this.inactiveColor;
		    		break;
		    	}
	    	}
	    	
	    	repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    	}
    }
    
    /**
     * Set repeat mode for the playlist.
     * 
     * @param mode
     * @param toast
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
    	// The service and the activity playlist both receive the mode. The service call is made
    	// even when no playlist exists.
    	if (this.audioService != null)
    	{
    		this.audioService.setRepeatMode(mode);
    	}
    	
    	if (this.playlist != null)
    	{
    		this.playlist.repeatMode = mode;
    	}
    	
    	this.updateRepeatIndicator(mode);
    	
    	SharedPreferences settings = this.getAudioPreferences();
    	if (settings != null)
    	{
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null)
    		{
    			// Stored by enum name under REPEAT_MODE, where getRepeatMode reads it.
    			editor.putString("REPEAT_MODE", mode.name());
    			editor.commit();
    		}
    	}

    	if ((toast != null) && (toast.length() > 0))
    	{
			this.showToast(toast);
    	}
    }
    
	/**
	 * Sets the color of controls.
	 */
	private void applyThemeColors(int color) 
	{
		// without a given color, take the text color from the toolbar theme
		if (color == -1)
		{
			// An attribute id of zero means the theme defines no toolbar theme, and activeColor
			// then keeps its previous value.
			int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, attr));
			}
		}
		else
		{
			this.activeColor = color;
		}

    	// inactiveColor starts equal to activeColor and is dimmed only when a toolbar theme is
    	// present.
    	this.inactiveColor = this.activeColor;
    	
		int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (attr != 0)
		{
			this.inactiveColor = ThemeUtils.getDimmedTextColor(ThemeUtils.obtainStyle(this, attr), this.activeColor);
		}
    	
		// Play, pause, prev, next and the three time and title texts take activeColor. The two
		// mode indicators take inactiveColor until their update methods tint them again.
		ImageView v = (ImageView)this.findViewById(R.id.play);
		if (v != null)
		{
	    	v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView)this.findViewById(R.id.pause);
		if (v != null)
		{
	    	v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)this.findViewById(R.id.track_title);
		if (tv != null)
		{
	    	tv.setTextColor(this.activeColor);
		}
		
		tv = (TextView)this.findViewById(R.id.time_current);
		if (tv != null)
		{
	    	tv.setTextColor(this.activeColor);
		}
		
		v = (ImageView)this.findViewById(R.id.prev);
		if (v != null)
		{
	    	v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		v = (ImageView)this.findViewById(R.id.next);
		if (v != null)
		{
	    	v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		v = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (v != null)
		{
	    	v.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		v = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (v != null)
		{
	    	v.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		tv = (TextView)this.findViewById(R.id.time_total);
		if (tv != null)
		{
	    	tv.setTextColor(this.activeColor);
		}
	}
	
	/**
	 * Set the current time text.
	 * 
	 * @param time
	 */
	private void setCurrentTimeText(String time)
	{
		// The view is cached on first lookup. stopBlinking and the blinker act only after this
		// cache is filled.
		if (this.timeCurrentView == null)
		{
			this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		}
		
		if (this.timeCurrentView != null)
		{
			this.timeCurrentView.setText(time);
		}
	}
	
	/**
	 * Set the total time text.
	 * 
	 * @param time
	 */
	private void setTotalTimeText(String time)
	{
		if (this.timeTotalView == null)
		{
			this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
		}
		
		if (this.timeTotalView != null)
		{
			this.timeTotalView.setText(time);
		}
	}
	
	/**
	 * Sets the track title text.
	 * 
	 * @param title
	 */
	private void setTrackTitle(String title)
	{
		// statusText is stored even when the view is absent, so the text survives for the next
		// layout and the saved state.
		statusText = title;
		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(title);
		}
	}
	
	/**
	 * Returns an event name for tracking.
	 * 
	 * @return
	 */
	private static String getEventName()
	{
		// Produces "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		// repurpose names that are sent to analytics tracker
		return this.getString(R.string.Audio286807_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		// repurpose names that are sent to analytics tracker
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * Return the array of parent class names.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		// get the array of parent activity names from resources
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onItemClick(int position)
	{
		// ignore clicks outside the range of items in the array
		if (position < 0)
		{
			// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
			return;
		}
		
		// play it!
		this.playTrack(position);
		
		this.getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Builds the context menu for a track.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each menu item carries the row position as its item id and its action as its group id,
		// and onContextItemSelected decodes both. An invalid position gives an empty menu.
		if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
		{
			AudioItem item = this.playlist.getItem(position);
			if (item != null)
			{
				// Track info (group 6) is offered only when the item exists. A missing item still
				// gets the ringtone, sound and share entries under a generic header.
				menu.setHeaderTitle(item.title);
			    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs a phone. hasTelephony also treats a missing
			// TelephonyManager as a phone.
			if ((this.allowRingtone) && (this.hasTelephony()))
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.allowNotificationSound)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.allowAlarmSound)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (this.allowShare)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Builds the string that indicates what is being listened to.
	 * 
	 * @param item
	 * @return
	 */
	private String nowPlayingText(AudioItem item)
	{
		// Tags go in parentheses after the title, comma-separated in artist, album, year order,
		// with empty ones skipped. Example: title "Song", artist "", album "Hits", year "1999"
		// gives "Song (Hits, 1999)". A shareable item then has its uri appended after a space.
		String nowPlaying = "";
		if (item != null)
		{
			if ((item.title != null) && (item.title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean displayArtist = ((artist != null) && (artist.length() > 0));
				boolean displayAlbum = ((album != null) && (album.length() > 0));
				boolean displayYear = ((year != null) && (year.length() > 0));
				
				// just use title to begin with
				nowPlaying = item.title;
				if (displayArtist || displayAlbum || displayYear)
				{
					// start list of tags
					nowPlaying += " (";
					if (displayArtist)
					{
						nowPlaying += artist;
						
						if (displayAlbum)
						{
							nowPlaying += ", " + album;
						}

						if (displayYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (displayAlbum)
					{
						nowPlaying += album;

						if (displayYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (displayYear)
					{
						nowPlaying += year;
					}
					
					// end list of tags
					nowPlaying += ")";
				}
				
				if (item.isShareable())
				{
					// append the address
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					
					nowPlaying += item.uri;
				}
			}
			else
			{
				// With no title, the bare uri is used. With neither title nor uri, the empty
				// string is passed to the format below.
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					// just a URL
					nowPlaying = item.uri;
				}
			}
		}
		
		// The built text fills the listening_to format string, so the result includes that
		// string's wording even when nowPlaying is empty.
		return this.getString(R.string.listening_to, nowPlaying);
	}
	
    /**
     * Shows the track info dialog with the fetched metadata.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult info) 
    {
    	// The fetch has finished, so its task and item are released first. The dialog work is then
    	// posted, so it runs on the handler's thread whichever thread called this method.
    	this.metadataTask = null;
    	this.pendingItem = null;
    	
    	if (handler != null)
        {
	        handler.post(new Runnable() 
	        {
	            @Override
	            public void run() 
	            {
	            	// Dismisses the progress dialog (id 3) before the info dialog (id 2) opens.
	            	Audio286807.this.removeDialog(3);
	                
	                String shoutcast = "";
	                // Only the very instance returned by DownloadResult.empty() counts as "no data",
	                // because it is compared with != rather than equals. As an example, with item
	                // title "T" and stream title "S" the title becomes "T", then a blank line,
	                // then "S".
	                if ((info != null) && (info != DownloadResult.empty()))
	                {
	                	// what line separator do we use for this platform?
	                	String separator = System.getProperty("line.separator");
	                	
	                	// get the track name
	                	if (info.getStreamTitle().length() > 0)
	                	{
	                		// add Shoutcast-provided metadata
	                		Audio286807.this.trackInfoTitle = item.title + separator + separator + info.getStreamTitle();
	                	}
	                	else
	                	{
	                		Audio286807.this.trackInfoTitle = item.title;
	                	}
	                	
	                	// create connection info
	                	if (info.status != 0)
	                	{
	                		// A nonzero info.status selects the online label and zero the offline
	                		// one. The listener counts, peak, maximum and bitrate follow, one per
	                		// line.
	                		shoutcast = Audio286807.this.getString(R.string.metadata_status_online) + separator;
	                	}
	                	else
	                	{
	                		shoutcast = Audio286807.this.getString(R.string.metadata_status_offline) + separator;
	                	}
	                	
	                	shoutcast += 
	                			  Audio286807.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
	                			+ Audio286807.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
	                			+ Audio286807.this.getString(R.string.metadata_max_listeners, info.maxListeners) + separator
	                			+ Audio286807.this.getString(R.string.metadata_bitrate, info.bitrate);
	            	}
	                else
	                {
	            		Audio286807.this.trackInfoTitle = item.title;
	                }
	                
                	// Artist, album and year are blanked here, so onPrepareDialog hides their
                	// sections. Only the title, stream status and description can show.
                	Audio286807.this.trackInfoShoutcast = shoutcast;
                	Audio286807.this.trackInfoArtist = "";
                	Audio286807.this.trackInfoAlbum = "";
                	Audio286807.this.trackInfoYear = "";
                	Audio286807.this.trackInfoDescription = item.description;
	            	
	            	// Scroll resets to the top for fresh info. showingTrackInfo must be true
	            	// before showDialog(2), because onPrepareDialog fills the dialog only then.
	            	Audio286807.this.trackInfoScrollY = 0;
	            	Audio286807.this.showingTrackInfo = true;
	            	Audio286807.this.showDialog(2);
	            	Audio286807.this.isDifferentFromLastFailed(item.uri);
	            }
	        });
        }
    }
	/**
	 * Asks the playlist manager to expand the playlist from the track resources.
	 */
	private void expandPlaylist()
	{
		// expand the playlist
		Intent expandIntent = new Intent("com.obtano.akkisingh.Audio286807.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio286807_PlaylistManager.class);
		// The manager reads this playlist from its static current-playlist slot, so the slot is
		// filled before the service intent starts. Play order and repeat mode come from the stored
		// preferences.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio286807/playlist_772292_702461_286807";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playOrder = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio286807_PlaylistManager.setCurrentPlaylist(builder.build());
		// The four track resource arrays are passed by id. The intent also carries the same file
		// name that loadPlaylist and savePlaylist use, with the save-after-expanding flag set.
		expandIntent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.FILES_RES_ID", R.array.Audio286807_track_files);
		expandIntent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio286807_track_titles);
		expandIntent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio286807_track_descriptions);
		expandIntent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio286807_track_types);

		// the playlist will be saved to this file
		expandIntent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.FILENAME", "Audio286807_playlist.json");
		expandIntent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The result arrives as a PLAYLIST_EXPANDED broadcast in PlaylistManagerReceiver, which
		// hides the progress shown next.
		this.startService(expandIntent);
		
		this.showRefreshProgress();
	}
	
	private void refreshList()
	{
		if (this.recyclerView != null)
		{
			// The adapter is built once, with this activity as click and menu listener. Later
			// calls only swap its playlist.
			if (this.recyclerView.getAdapter() == null)
			{
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio286807));
			}
			else
			{
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					// clear adapter and add items from playlist
					PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
					playlistAdapter.setPlaylist(this.playlist);
				}
			}
			
			// scroll to the saved position, if any
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			// listIndex is written by savePlaybackState. If nothing was saved, the list scrolls to
			// 0.
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null)
				{
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			
			// check if we should start playing
			if ((this.playlist != null) && (this.audioService != null))
			{
				// A track requested by the intent plays only if the service is stopped, or paused
				// on a different playlist. A service that is already playing is left alone. In
				// every case the request is used up.
				if (this.autoPlayTrack >= 0)
				{
					// see if the playlists are different
					boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
					{
						this.playTrack(this.autoPlayTrack);
					}
					
					// don't do this again
					this.autoPlayTrack = -1;
				}
				else if (this.needsReload)
				{
					// see if the playlists are different
					boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					
					// should we start playing?
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
					{
						this.playTrack(0);
					}
				}
				
				// Cleared whenever both a playlist and a service are present, even when nothing
				// started.
				this.needsReload = false;
			}
		}
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return Audio286807.parentReachability.isReachable(this, "material");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request code 50 is the one requestWriteSettingsPermission uses when it opens the system
		// settings screen.
		switch (requestCode)
		{
			// check whether user granted permission for us to write settings
			case 50:
			{
				// If write-settings access was granted, the held ringtone request moves on to the
				// storage permission step. Otherwise it is dropped.
				if (this.canWriteSettings())
				{
					// check if we deferred a request for storage permission
					if ((this.pendingPermissionRequest != -1) && (this.pendingTrackIndex != -1))
					{
						this.requestStoragePermission(this.pendingPermissionRequest, this.pendingTrackIndex);
					}
				}
				else
				{
					this.pendingPermissionRequest = -1;
					this.pendingTrackIndex = -1;
				}
				
				break;
			}
		}
		
		// The base class still receives every result, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// go back to parent activity
		super.onBackPressed();
	}

	@Override
    public void onClick(View v) 
	{
        if (v != null)
        {
        	final int id = v.getId();

        	// Play resumes the playlist's current index, or 0 without a playlist, with player type
        	// 0. The service first receives this playlist and a zero retry count.
        	if (id == R.id.play)
	        {
	        	// resume playing
	        	if (audioService != null)
		        {
	        		this.audioService.setPlaylist(this.playlist);
	        		this.audioService.retryCount = 0;
	        		Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
	            	
	            	int trackIndex = 0;
	            	if (this.playlist != null)
	            	{
	            		trackIndex = this.playlist.getCurrentIndex();
	            	}
	            	
	            	intent.putExtra("com.obtano.akkisingh.extra.TRACK_INDEX", trackIndex);
	                intent.putExtra("com.obtano.akkisingh.extra.PLAYER_TYPE", 0);
	            	startService(intent);

	            	this.getEventName();
	        		this.getActivityTitleForAnalytics();
	            }
	        }
	        else if (id == R.id.pause)
	        {
	        	// pause playing
	        	if (this.audioService != null)
	        	{
	        		Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
	        		startService(intent);
	        	}
	        }
	        else if (id == R.id.stop)
	        {
				// stop playing
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
	        }
	        else if (id == R.id.prev)
	        {
	        	// previous track
	        	if (this.isPlayingCurrentPlaylist())
	        	{
	        		Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
	            	startService(intent);
	        	}
	        	else
	        	{
	        		if (this.playlist != null)
	        		{
	        			this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
	        				adapter.notifyDataSetChanged();
						}
	        		}
	        		else
	        		{
	    	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
	        	}
	        }
	        else if (id == R.id.next)
	        {
	        	// next track
	        	if (this.isPlayingCurrentPlaylist())
	        	{
	        		Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
	            	startService(intent);
	        	}
	        	else
	        	{
	        		if (playlist != null)
	        		{
	        			this.playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
	        				adapter.notifyDataSetChanged();
						}
	        		}
	        		else
	        		{
	    	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
	        	}
	        }
	        else if (id == R.id.indicator_shuffle)
	        {
	        	// toggle shuffle mode
	        	if (this.getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL)
	        	{
	        		// Toggles between the two orders, reading the current one from preferences.
	        		// The toast names the new state.
	        		this.setShuffleMode(Playlist.PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
	        	}
	        	else
	        	{
	        		this.setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
	        	}
	        }
	        else if (id == R.id.indicator_repeat)
	        {
	        	// get the current repeat mode
	        	Playlist.RepeatMode mode = this.getRepeatMode();
	        	
	        	// Each click moves repeat from OFF to ONE_TRACK, then ALL_TRACKS, then back to
	        	// OFF, and shows a toast for the new mode.
	        	switch (mode)
	        	{
		        	case OFF:
		        	{
		        		// change from repeat none to repeat one
		        		this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
		        		break;
		        	}
		        	case ONE_TRACK:
		        	{
		        		// change from repeat one to repeat all
		        		this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
		        		break;
		        	}
		        	case ALL_TRACKS:
		        	{
		        		// change from repeat all to repeat none
		        		this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
		        		break;
		        	}
	        	}
	        }
        }
    }

	/**
	 * Called when a context menu item is selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateItemContextMenu. -1 falls through to the
		// base class.
		int position = item.getItemId();
		if (position != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
				case 1:
				{
					// Ringtone, notification and alarm follow one flow: write-settings permission
					// first, then storage permission, each holding the group id and position. The
					// group id also serves as the permission request code.
					if (this.allowRingtone)
					{
	    	    		// if have permission to write setting, request external storage permission, if needed
	    	    		if (this.canWriteSettings())
		        		{
	    					this.requestStoragePermission(1, position);
		        		}
	    	    		else
	    	    		{
	    	    			this.requestWriteSettingsPermission(1, position);
	    	    		}
					}
					
					return true;
				}
				case 2:
				{
					if (this.allowNotificationSound)
					{
	    	    		// if have permission to write setting, request external storage permission, if needed
	    	    		if (this.canWriteSettings())
		        		{
	    					this.requestStoragePermission(2, position);
		        		}
	    	    		else
	    	    		{
	    	    			this.requestWriteSettingsPermission(2, position);
	    	    		}
					}
					
					return true;
				}
				case 3:
				{
					if (this.allowAlarmSound)
					{
	    	    		// if have permission to write setting, request external storage permission, if needed
	    	    		if (this.canWriteSettings())
		        		{
	    					this.requestStoragePermission(3, position);
		        		}
	    	    		else
	    	    		{
	    	    			this.requestWriteSettingsPermission(3, position);
	    	    		}
					}
					
					return true;
				}
				case 4:
				{
					if (this.allowShare)
					{
				    	// Share builds a plain-text send intent from nowPlayingText, or shows a
				    	// toast naming what was missing.
				    	int errorResId = 0;
				    	Intent intent = null;
	
				    	if (this.playlist != null)
				    	{
							AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null)
							{
								String nowPlaying = this.nowPlayingText(audioItem);
								
								// The fallback text from listeningTextId is used when
								// nowPlayingText returns an empty string.
								if (nowPlaying.length() == 0)
								{
									String defaultText = ListeningText.getText(this, this.listeningTextId);
									nowPlaying = this.getString(R.string.listening_to, defaultText);
								}
								
		    		    		intent = new Intent(Intent.ACTION_SEND);
		    		    		intent.setType("text/plain");
		    		    		intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								errorResId = R.string.error_could_not_get_selected_item;
							}
				    	}
				    	else
				    	{
				    		errorResId = R.string.error_no_playlist;
				    	}
				    	
				    	if (errorResId != 0)
				    	{
				    		// alert user
				    		Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
				    	}
				    	else if (intent != null)
				    	{
				    		this.startActivity(intent);
				    	}
					}

					return true;
				}
				case 6:
				{
			        // Sets the item for onPrepareDialog(3), which starts the fetch that suits the
			        // track type.
			        if (this.playlist != null)
			        {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null)
						{
							audioItem.trackType.isLiveStream();
							this.pendingItem = audioItem;
							
							// the progress dialog starts fetching the track info
							showDialog(3);
						}
			        }
			
					return true;
				}
				case 11:
				{
			        if (this.playlist != null)
			        {
						AudioItem audioItem = this.playlist.getItem(position);
						// Only remote items that are not live streams can be cached. Any other
						// item just returns true.
						if ((audioItem != null) && audioItem.isRemote() && !audioItem.trackType.isLiveStream())
	                	{
							// get a unique numeric ID for the request
							int requestId = IdGenerator.next();
							
							// the download service will fire this intent when the download is complete
							String title = audioItem.title;
							Intent autoPlayIntent = new Intent("com.obtano.akkisingh.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.obtano.akkisingh.extra.TRACK_INDEX", position);
							autoPlayIntent.putExtra("com.obtano.akkisingh.extra.PLAYER_TYPE", 0);
							if (playlist != null)
							{
								autoPlayIntent.putExtra("com.obtano.akkisingh.extra.PLAYLIST_ID", playlist.id);
							}
							autoPlayIntent.putExtra("com.obtano.akkisingh.extra.PLAYLIST_MANAGER_PREFIX", Audio286807_PlaylistManager.getActionPrefix());
							
							if ((title != null) && (!title.isEmpty()))
							{
								autoPlayIntent.putExtra("com.obtano.akkisingh.extra.TITLE", title);
							}
							
							// if the service has been stopped, load the saved playlist
							Intent loadIntent = Audio286807_PlaylistManager.createLoadIntent(this, "Audio286807_playlist.json");
							autoPlayIntent.putExtra("com.obtano.akkisingh.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							
							// create an intent that can be passed to the manager
							PendingIntent pendingIntent = PendingIntent.getService(this, requestId, autoPlayIntent, 0);
							// A bound cache service takes the download directly. Otherwise a
							// DOWNLOAD intent starts the service with the same pending play intent
							// and AUTOPLAY set to true.
							if (pendingIntent != null)
							{
								// if the download service has been started and bound, we can queue a download
								if (this.audioCacheService != null)
				                {
				                	// queue the file for download
									this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
				                }
								else
								{
					                Intent intent = new Intent("com.obtano.akkisingh.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									
				                	// add file to queue
									intent.putExtra("com.obtano.akkisingh.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.obtano.akkisingh.extra.AUTOPLAY", true);
									intent.putExtra("com.obtano.akkisingh.extra.AUTOPLAY_INTENT", pendingIntent);
	
									this.startService(intent);
								}
								
								// This break leaves the switch for the shared return at the end.
								// The failure path below also returns true.
								break;
							}
							else
							{
								// don't allow auto-play if the service failed to start
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
	                	}
			        }
					
					return true;
				}
				case 12:
				{
			        if (this.playlist != null)
			        {
						AudioItem audioItem = this.playlist.getItem(position);
						// Downloads without auto-play, either by a direct call or by a DOWNLOAD
						// intent with AUTOPLAY false.
						if ((audioItem != null) && audioItem.isRemote() && !audioItem.trackType.isLiveStream())
	                	{
							// if the download service has been started and bound, we can queue a download
							if (this.audioCacheService != null)
			                {
			                	// queue the file for download
								this.audioCacheService.downloadFile(audioItem.uri);
			                }
							else
							{
				                Intent intent = new Intent("com.obtano.akkisingh.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								
			                	// add file to queue
								intent.putExtra("com.obtano.akkisingh.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.obtano.akkisingh.extra.AUTOPLAY", false);

								this.startService(intent);
							}
	                	}
			        }
					
					return true;
				}
				case 13:
				{
			        // Cancelling needs a bound cache service. Without one, nothing happens.
			        if ((this.playlist != null) && (this.audioCacheService != null))
			        {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null)
	                	{
							// stop the item from downloading
							this.audioCacheService.cancelDownload(audioItem.uri);
	                	}
			        }
					
					return true;
				}
				// Both 14 and 15 play the row, then break to the shared return below.
				case 14:
				case 15:
				{
					this.playTrack(position);
					break;
				}
				case 16:
				{
					if (this.audioService != null)
					{
						// Pause is sent only when the row is the current index of the playlist the
						// service is playing. Any other row is ignored.
						boolean doPause = false;
						
						if (this.playlist != null)
						{
							Playlist servicePlaylist = this.audioService.getPlaylist();
							if ((this.playlist.isSamePlaylist(servicePlaylist)) && (this.playlist.isCurrentIndex(position)))
							{
								doPause = true;
							}
						}

						if (doPause)
						{
							// pause playing
			        		this.audioService.retryCount = 0;
			        		this.audioService.setAutoPlay(false);
			        		Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
			            	startService(intent);
						}
					}

					return true;
				}
				case 17:
				{
					if (this.audioService != null)
					{
						boolean doStop = false;
						
						if (this.playlist != null)
						{
							Playlist servicePlaylist = this.audioService.getPlaylist();
							if ((this.playlist.isSamePlaylist(servicePlaylist)) && (this.playlist.isCurrentIndex(position)))
							{
								doStop = true;
							}
						}

						if (doStop)
						{
							// stop playing
			        		this.audioService.retryCount = 0;
			        		this.audioService.setAutoPlay(false);
			        		Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
			            	startService(intent);
						}
					}

					return true;
				}
				case 18:
				{
					if ((this.audioService != null) && (this.playlist != null))
					{
						boolean progressChanged = false;
						Playlist servicePlaylist = this.audioService.getPlaylist();
						// For the service's current row, the track seeks to 0 and its cached
						// progress resets. For any other row, only the cached progress resets,
						// which needs a bound cache service. Example: with no cache service,
						// choosing another row changes nothing.
						boolean samePlaylist = ((this.playlist.isSamePlaylist(servicePlaylist)) && (this.playlist.isCurrentIndex(position)));
						
						if (samePlaylist)
						{
							// restart the current track
			        		this.audioService.retryCount = 0;
							this.audioService.setAutoPlay(false);
			        		this.audioService.seekTo(0);
			        		
			        		if (this.audioCacheService != null)
			        		{
			        			this.audioCacheService.setProgress(this.playlist.getCacheKey(position), 0);
			        		}
			        		
			        		progressChanged = true;
						}
						else if (this.audioCacheService != null)
						{
							// reset progress on the cached item
							this.audioCacheService.setProgress(this.playlist.getCacheKey(position), 0);
							progressChanged = true;
						}
						
						if (progressChanged)
						{
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					return true;
				}
				case 19:
				{
			        if (this.playlist != null)
			        {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null)
	                	{
							// Deletion goes to the bound service, or else starts the service with
							// a DELETE intent.
							if (this.audioCacheService != null)
			                {
			                	// delete the cached file
								this.audioCacheService.deleteCachedFile(audioItem.uri);
			                }
							else
							{
				                Intent intent = new Intent("com.obtano.akkisingh.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								
								intent.putExtra("com.obtano.akkisingh.extra.FROM_URI", audioItem.uri);
								
								this.startService(intent);
							}
	                	}
			        }

					return true;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			
			// Reached only by the cases that break: 11, 14 and 15.
			this.getEventName();
			this.getActivityTitleForAnalytics();
			return true;
		}
	    
	    return super.onContextItemSelected(item);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // onStart needs this manager to register receivers, so it is set before anything else.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // set title bar
    	this.setToolbarTitle(R.string.Audio286807_activity_title);

        // The control panel is a ViewStub. Inflating it with NO_ID keeps the id declared in the
        // inflated layout instead of one assigned by the stub.
        ViewStub controlPanel = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlPanel != null)
        {
	        controlPanel.setLayoutResource(R.layout.music_controls);
	        controlPanel.setInflatedId(View.NO_ID);
	        
	        View view = controlPanel.inflate();
	        if (view == null)
	        {
	        	controlPanel.setVisibility(View.GONE);
	        }
        }

        // Each control sends clicks to onClick, which dispatches on the view id.
        if (this.playButton == null)
        {
        	this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
	        // start playing audio when the play button is pressed
	        this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
        	this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
        	// pause audio when the pause button is pressed
        	this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null)
        {
        	// play the previous item when the prev button is pressed
        	prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null)
        {
        	// play the next item when the next button is pressed
        	nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
        	// toggle shuffle mode when shuffle indicator is clicked
        	shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
        	// toggle repeat mode when repeat indicator is clicked
        	repeatButton.setOnClickListener(this);
        }
        
        // recyclerView is used without null checks throughout the class, so the layout must
        // provide R.id.recycler.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);
		
		// -1 marks listeningTextId as unset until ListeningText supplies a default.
		if (this.listeningTextId == -1)
        {
        	this.listeningTextId = ListeningText.getDefaultResource(this);
        }
		
		// Records whether an info fetch was running before recreation. If so, the saved playlist
		// is loaded with an age limit of 0 instead of one day.
		boolean fetchWasPending = false;
		
		// restore state if a configuration change occurred
        if (savedInstanceState != null)
        {
        	this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	// These keys must match the ones written in onSaveInstanceState.
        	this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
        	
        	if (null != (this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo")))
        	{
        		fetchWasPending = true;
        	}
        	
        	this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	this.statusText = savedInstanceState.getString("StatusText");
        	if (this.statusText != null)
        	{
    			// Puts the restored title text into the newly inflated view.
    			this.setTrackTitle(this.statusText);
        	}
        	
        	this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
        	this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent currentIntent = this.getIntent();
        if (currentIntent != null)
        {
        	// AutoPlayTrack, or -1 when missing, picks a track to start once the playlist and
        	// service are ready.
        	this.autoPlayTrack = currentIntent.getIntExtra("AutoPlayTrack", -1);
        	currentIntent.getBooleanExtra("fromNotification", false);
        }

        this.needsReload = false;
        
		// only refresh UI in onCreate() if playlist is not being loaded
        if (!Audio286807_PlaylistManager.isLoading(this))
        {
	        // Expandable playlists are loaded from the saved file, and the manager's
	        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast then supplies or expands the list.
	        // Example: with no dialog and no fetch pending, the age limit is one day.
	        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio286807_track_types, R.array.Audio286807_track_files);
			if (this.playlistExpandable)
			{
				// always refresh playlist
				this.refreshNeeded = true;
				this.loadPlaylist(!this.showingTrackInfo && !fetchWasPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// create the playlist from the track resources
				Playlist.Builder builder = new Playlist.Builder(this);
				// A fixed playlist is built synchronously from the four resource arrays and shown
				// at once, without the manager.
				builder.name = "Audio286807/playlist_772292_702461_286807";
				Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Audio286807_track_files, R.array.Audio286807_track_titles, R.array.Audio286807_track_descriptions, R.array.Audio286807_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.playOrder = this.getShuffleMode();
				trackBuilder.repeatMode = this.getRepeatMode();
				trackBuilder.ownerClassName = this.getClass().getName();
				this.playlist = trackBuilder.build();
				this.refreshList();
			}
        }
        else
        {
			// set up the list again
			if (savedInstanceState == null)
			{
				// A load is already running, so only the flags are set here, and the playlist
				// arrives with the manager's broadcast. After recreation, the saved flag values
				// are kept instead.
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio286807_track_types, R.array.Audio286807_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}
			
			// if we're expanding this playlist, show the progress bar
			if (Audio286807_PlaylistManager.isExpanding(this))
			{
				this.showRefreshProgress();
			}
        }
        
		// so volume control affects media volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		// Rotation is recorded only when a display is returned. Otherwise it stays -1.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			this.displayRotation = display.getRotation();
		}

		// set initial colors
		this.applyThemeColors(-1);
    }

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog = null;
		
    	switch (id)
    	{
	    	// track info
	    	case 2:
	    	{
				// inflate XML views
				LayoutInflater factory = LayoutInflater.from(this);
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach its fields and its scroll view.
				this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				// add it to the dialog
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Closing with OK or cancel clears the flag, so the dialog is not filled
						// or restored again.
						Audio286807.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						Audio286807.this.showingTrackInfo = false;
					}
				}).create();

				break;
	    	}
	    	// getting track info
	    	case 3:
	    	{
            	// Cancelling the spinner cancels the running fetch and forgets the pending item.
            	// When no fetch task is set, nothing is cleared.
            	ProgressDialog progress = new ProgressDialog(this);
        		progress.setMessage(this.getString(R.string.getting_track_info));
        		progress.setIndeterminate(true);
        		progress.setOnCancelListener(new DialogInterface.OnCancelListener() 
        		{
        			@Override
        			public void onCancel(DialogInterface dialog) 
        			{ 
        				if (Audio286807.this.metadataTask != null)
        				{ 
        					// cancel the request in progress
        					Audio286807.this.metadataTask.cancel(true);
        					Audio286807.this.metadataTask = null;
        					Audio286807.this.pendingItem = null;
        					Audio286807.this.removeDialog(3);
        				}
        			}
        		});
        		
            	dialog = progress;
	           	break;
	    	}
	    	default:
	    	{
	    		dialog = super.onCreateDialog(id);
	    		break;
	    	}
    	}

	    return dialog;
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// inflate menu file
	    MenuInflater inflater = this.getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    
	    // With sharing allowed, the share action is forced onto the bar with its icon. Otherwise
	    // it is removed from the menu.
	    if (this.allowShareMenu)
	    {
		    // this action should appear as an action item if possible
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			    if (item != null)
			    {
			    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    	item.setIcon(R.drawable.ic_share_black_24dp);
			    }
			}
	    }
	    else
	    {
		    menu.removeItem(R.id.share);
	    }
	    
	    // The refresh action exists only when refreshNeeded is set. A progress request that came
	    // before the menu existed is applied here.
	    if (this.refreshNeeded)
	    {
	        // this action should appear as an action item if possible
			this.refreshItem = menu.findItem(R.id.refresh);
			
			// start showing the progress indicator of the menu action bar item
			if (this.progressPending)
			{
				this.showRefreshProgress();
			}
	    }
	    else
	    {
	    	this.refreshItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
	    
		// pass the file through to the base class
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
    public void onDelayedAdLoad() 
    {
		super.onDelayedAdLoad();
		// Loads the content ad again after the base class's delayed load.
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() 
    {
    	// cancel any pending task; don't allow this reference to leak
    	if (this.metadataTask != null)
		{ 
    		// Cancelling the fetch stops its callback from reaching this destroyed activity.
    		this.metadataTask.cancel(true);
    		this.metadataTask = null;
		}

    	// just let it go
    	this.pendingItem = null;
    	// The service reference is dropped here. Unbinding already happened in onStop.
    	this.audioService = null;
    	// the blink timer runs on the main looper and would hold on to this activity
    	if (this.progressBlinker != null)
    	{
    		this.progressBlinker.stop();
    	}
    	
        super.onDestroy();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		Intent intent = null;
		
		switch (item.getItemId())
		{
			// Playback state and list position are saved before the playlist is rebuilt.
			case R.id.refresh:
			{
				// save current playback state
				this.savePlaybackState();

				// reload list
				this.expandPlaylist();
				
	        	this.getEventName();
				this.getActivityTitleForAnalytics();
				result = true;
				break;
				
			}
			// Menu mode changes pass null toast text, so showToast stays silent. result stays
			// false here, so the base class also receives these items.
			case R.id.shuffle_mode_on:
			{
				this.setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				this.setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
				break;
			}
			// Repeat changes apply only when a playlist exists. Only then is the item reported as
			// handled.
			case R.id.repeat_mode_off:
			{
				// repeat none
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				
				break;
			}
			case R.id.repeat_mode_single:
			{
				// repeat one
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}

				break;
			}
			case R.id.repeat_mode_all:
			{
				// repeat all
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}

				break;
			}
			case R.id.goto_current_track:
			{
			    // This item only reports that no current track is available.
			    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;

				break;
			}
			case R.id.stop:
			{
				if (this.audioService != null)
				{
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				result = true;
				
				break;
			}
			case R.id.share:
			{
				String nowPlaying = "";

				// A prepared service supplies the now-playing text, skipped if it equals no_track,
				// and the current item's uri if shareable. Otherwise the playlist's current item
				// is used. Example: title "X" and shareable uri "u" give the listening_to text for
				// "X", then " u".
				if ((this.audioService != null) && this.audioService.isPrepared())
				{
					String title = this.audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (!title.equals(this.getString(R.string.no_track))))
					{
						nowPlaying = this.getString(R.string.listening_to, title);
					}
					
					AudioItem audioItem = this.audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isShareable())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						
						nowPlaying += audioItem.uri;
					}
				}
				else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
				{
					AudioItem audioItem = this.playlist.getCurrentItem();
					nowPlaying = this.nowPlayingText(audioItem);
				}
				
				// If nothing was built, the fallback listening text is used so the shared text has
				// content.
				if (nowPlaying.length() == 0)
				{
					String defaultText = ListeningText.getText(this, this.listeningTextId);
					nowPlaying = this.getString(R.string.listening_to, defaultText);
				}
				
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				result = true;
				break;
			}
			default:
			{
				break;
			}
		}

		if (intent != null)
		{
			this.startActivity(intent);
		}
		
		if (!result)
		{
			// pass these settings through to parent class
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		// List position, player state and current track are saved each time the activity leaves
		// the foreground.
		this.savePlaybackState();
		
    	this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
        	{
                // Fields are filled only while showingTrackInfo is set. Each of the five sections
                // (artist, album, year, stream status, description) shows its heading, divider and
                // text when its value is non-empty, and hides all three otherwise.
                if (this.showingTrackInfo && (this.trackInfoView != null))
                {
	                TextView tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
	                if(tv != null)
	                {
	                	// A null or empty title shows the track_has_no_title string.
	                	tv.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
	                }

	                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
	                View divider = this.trackInfoView.findViewById(R.id.artist_line);
	                tv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                	if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                	{
                		if (heading != null)
                		{
                			heading.setVisibility(View.VISIBLE);
                		}
                		if (divider != null)
                		{
                			divider.setVisibility(View.VISIBLE);
                		}
                		if (tv != null)
                		{
	                		tv.setText(this.trackInfoArtist);
	        				tv.setVisibility(View.VISIBLE);
                		}
                	}
                	else
                	{
                		if (heading != null)
                		{
                			heading.setVisibility(View.GONE);
                		}
                		if (divider != null)
                		{
                			divider.setVisibility(View.GONE);
                		}
                		if (tv != null)
                		{
                			tv.setVisibility(View.GONE);
                		}
                	}
	                
	                heading = this.trackInfoView.findViewById(R.id.album_heading);
	                divider = this.trackInfoView.findViewById(R.id.album_line);
	                tv = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                	if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                	{
                		if (heading != null)
                		{
                			heading.setVisibility(View.VISIBLE);
                		}
                		if (divider != null)
                		{
                			divider.setVisibility(View.VISIBLE);
                		}
                		if (tv != null)
                		{
	                		tv.setText(this.trackInfoAlbum);
	        				tv.setVisibility(View.VISIBLE);
                		}
                	}
                	else
                	{
                		if (heading != null)
                		{
                			heading.setVisibility(View.GONE);
                		}
                		if (divider != null)
                		{
                			divider.setVisibility(View.GONE);
                		}
                		if (tv != null)
                		{
                			tv.setVisibility(View.GONE);
                		}
                	}
	                
	                heading = this.trackInfoView.findViewById(R.id.year_heading);
	                divider = this.trackInfoView.findViewById(R.id.year_line);
	                tv = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                	if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                	{
                		if (heading != null)
                		{
                			heading.setVisibility(View.VISIBLE);
                		}
                		if (divider != null)
                		{
                			divider.setVisibility(View.VISIBLE);
                		}
                		if (tv != null)
                		{
	                		tv.setText(this.trackInfoYear);
	        				tv.setVisibility(View.VISIBLE);
                		}
                	}
                	else
                	{
                		if (heading != null)
                		{
                			heading.setVisibility(View.GONE);
                		}
                		if (divider != null)
                		{
                			divider.setVisibility(View.GONE);
                		}
                		if (tv != null)
                		{
                			tv.setVisibility(View.GONE);
                		}
                	}
	                
	                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
	                divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
	                tv = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                	if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                	{
                		if (heading != null)
                		{
                			heading.setVisibility(View.VISIBLE);
                		}
                		if (divider != null)
                		{
                			divider.setVisibility(View.VISIBLE);
                		}
                		if (tv != null)
                		{
	                		tv.setText(this.trackInfoShoutcast);
	        				tv.setVisibility(View.VISIBLE);
                		}
                	}
                	else
                	{
                		if (heading != null)
                		{
                			heading.setVisibility(View.GONE);
                		}
                		if (divider != null)
                		{
                			divider.setVisibility(View.GONE);
                		}
                		if (tv != null)
                		{
                			tv.setVisibility(View.GONE);
                		}
                	}
	                
	                heading = this.trackInfoView.findViewById(R.id.description_heading);
	                divider = this.trackInfoView.findViewById(R.id.description_line);
	                tv = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                	if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                	{
                		if (heading != null)
                		{
                			heading.setVisibility(View.VISIBLE);
                		}
                		if (divider != null)
                		{
                			divider.setVisibility(View.VISIBLE);
                		}
                		if (tv != null)
                		{
	                		tv.setText(this.trackInfoDescription);
	        				tv.setVisibility(View.VISIBLE);
		        				
			                // The scroll is posted so it runs after the new text is laid out. It
			                // then uses the offset saved or reset earlier.
			                final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
			                if (scrollView != null)
			                {
			                    scrollView.post(new Runnable() 
			                    {
			                        @Override
									public void run() 
									{
			                            scrollView.scrollTo(0, Audio286807.this.trackInfoScrollY);
			                        }
			                    });
			                }
                		}
                	}
                	else
                	{
                		if (heading != null)
                		{
                			heading.setVisibility(View.GONE);
                		}
                		if (divider != null)
                		{
                			divider.setVisibility(View.GONE);
                		}
                		if (tv != null)
                		{
                			tv.setVisibility(View.GONE);
                		}
                	}
                }
                
                break;
        	}
	    	case 3:
	    	{
	    		// Preparing dialog 3 starts the fetch. The task is chosen by track type and stored
	    		// in metadataTask so cancellation can reach it.
	    		final AudioItem item = this.pendingItem;
	    		if (item != null)
	    		{
            		// Live streams get an HTML metadata fetch, unless their address is the last
            		// failed one. In that case the info dialog opens at once with the empty
            		// result.
            		if (item.trackType.isLiveStream())
                	{
            			if (this.isDifferentFromLastFailed(item.uri)) 
            			{ 
            				this.pendingItem = item; 
            				
            				// fetch the stream's metadata in the background
            				HtmlTrackInfoFetcher metadataTask = new HtmlTrackInfoFetcher(new Audio286807StreamInfoListener(this, item));
                        	this.metadataTask = metadataTask;
                        	metadataTask.execute(new String[] { item.uri });
            			} 
            			else 
            			{
            				this.showTrackInfo(item, DownloadResult.empty());
            			}
                	}
	                else
	                {
	                	this.pendingItem = item;
	                	
	                	TrackInfoListener listener = new Audio286807TrackInfoListener(this, item);

	                	// Asset tracks read tags from an asset descriptor, with the playlist
	                	// folder prepended when it is non-empty. Example: folder "music" and uri
	                	// "a.mp3" open "music/a.mp3".
	                	if (item.isAsset())
	                	{
							// read the metadata from the asset file
							FileMetadataTask metadataTask = new FileMetadataTask(listener);
							this.metadataTask = metadataTask;
							try
							{
								// get the path to the file; if the file is in a subdirectory, we need to know this
								String itemPath = item.uri;
								String dir = this.playlist.folder;
								String path = (((dir != null) && (!"".equals(dir))) ? (dir + "/" + itemPath) : itemPath);
								
								metadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
							}
							catch (IOException e)
							{
								e.printStackTrace();

								// If the asset cannot be opened, the task and item are dropped and
								// a blank info dialog is posted instead.
								this.metadataTask = null;
                            	this.pendingItem = null;
								if (this.handler != null)
			                	{
			            	        this.handler.post(new Audio286807BlankTrackInfo(this, item));
			                	}
							}
	                	}
	                	else
	                	{
							// read the metadata from the URI
							StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
							// Any other track reads its tags from the uri in the background.
							this.metadataTask = metadataTask;
							metadataTask.execute(new String[] { item.uri });
	                	}
	                }
	            }
	            else
	            {
	            	// With no pending item, the failure handler is posted instead.
	            	if (this.handler != null)
	            	{
	            		this.handler.post(new Audio286807TrackInfoFailure(this));
	            	}
	            }

                break;
	    	}
        }
	}

	/**
	 * Checks the menu items for the current shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// get the shuffle mode menu, if it exists
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			// get the submenu, if it exists
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// The radio items show the stored modes each time the menu opens. Any repeat mode
				// other than ONE_TRACK or ALL_TRACKS checks the Off item.
				Playlist.PlayOrder mode = this.getShuffleMode();

				// get the menu item for the current shuffle mode
				int resId = (mode == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				item = subMenu.findItem(resId);
				
				// set the correct item as checked
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// get the repeat mode menu, if it exists
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			// get the submenu, if it exists
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = this.getRepeatMode();

				// get the menu item for the current repeat mode
				int resId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
					{
						resId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						resId = R.id.repeat_mode_all;
						break;
					}
				}
				
				item = subMenu.findItem(resId);
				
				// set the correct item as checked
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Callback received when a permissions request has been completed.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		// Codes 1 to 3 are the group ids used as request codes. A grant calls setRingtone with the
		// held row position and the matching RingtoneManager type.
		switch(requestCode) 
		{
		// check whether user granted permission for us to write to external storage or not
	        case 1:
	        { 
	            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
	            {
	                this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            
	            break;
	        } 
	        case 2: 
	        {
	            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
	            {
	            	this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            
	            break;
	        } 
	        case 3:
	        {
	            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
	            {
	            	this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	            }
	            
	            break;
	        } 
	        default:
	        {
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
	        } 
		}
		
		// reset pending request
		this.pendingPermissionRequest = -1;
		// Both held values are cleared after every result, including denials and codes passed to
		// the base class.
		this.pendingTrackIndex = -1;
	}

	/**
	 * Called after activity has been stopped, prior to it being started again.
	 */
	@Override
	protected void onRestart() 
	{
		// call base class
		super.onRestart();
		
		// On return, only expandable playlists refresh. An EXPANDED status expands again, and a
		// SAVED status reloads the file with a one-day age limit. Any other status does nothing.
		if (this.playlistExpandable)
		{
			AdManager.prepareInterstitial();
			
			PlaylistStatus status = Audio286807_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// load the saved playlist again
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle state) 
    {
        super.onRestoreInstanceState(state);
    }

	@Override
    protected void onResume() 
    {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
    	// retain current instance
    	this.retainingInstance = true;
    	
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
	@Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);

        // holds a reference to an item while getting track info
        if (this.pendingItem != null)
		{
        	// The pending item is saved only while a fetch is running. onCreate uses its presence
        	// to detect an interrupted fetch.
        	outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        // URL of the last failed fetch
		outState.putString("LastBad7Html", this.lastFailedUrl);

        // if the track info is being shown
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read live from the dialog and saved only while the dialog shows.
        // Otherwise onCreate reads it back as 0.
        if (this.showingTrackInfo && (this.trackInfoView != null))
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        // track info
       	outState.putString("TrackInfoTitle", this.trackInfoTitle);
       	outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
       	outState.putString("TrackInfoArtist", this.trackInfoArtist);
       	outState.putString("TrackInfoYear", this.trackInfoYear);
       	outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
        
		// whether to show progress indicator
       	outState.putBoolean("StartProgressWhenActionReady", this.progressPending);

       	// whether to refresh the list
       	outState.putBoolean("NeedRefreshAction", this.refreshNeeded);

       	// whether the playlist can be expanded
       	outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

       	// save the status text
       	outState.putString("StatusText", this.statusText);
    }

	/**
	 * Binds to the audio service and registers the receivers.
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		this.playerType = PodcastPreferences.getPlayerMode(this);
		
		// Only one bind runs at a time. The START intent with player type 0 creates the service if
		// needed, and onServiceConnected completes the setup.
		if (!this.serviceBound && !this.serviceBinding)
		{
			this.serviceBinding = true;
			
			Intent intent = new Intent("com.obtano.akkisingh.audio.action.START", null, this, AudioService.class);

			// put the extras into the intent
			intent.putExtra("com.obtano.akkisingh.extra.PLAYER_TYPE", 0);

			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is bound separately, and its connection starts the cache sync.
		if (!this.cacheBound)
		{
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// All four receivers use the local broadcast manager, so they only receive broadcasts sent
		// through it within this process.
		if (this.cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.obtano.akkisingh.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			this.cacheReceiver = new Audio286807.AudioCacheServiceReceiver();
			this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
		}
		
		// The audio receiver listens for state, now-playing text, position, track and error
		// broadcasts.
		if (this.audioReceiver == null)
	    {
			IntentFilter filter = new IntentFilter("com.obtano.akkisingh.broadcast.STATE_CHANGED");
			filter.addAction("com.obtano.akkisingh.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obtano.akkisingh.broadcast.POSITION_CHANGED");
			filter.addAction("com.obtano.akkisingh.broadcast.TRACK_CHANGED");
			filter.addAction("com.obtano.akkisingh.broadcast.ERROR");
		    filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	
		    this.audioReceiver = new Audio286807.AudioServiceReceiver();
			if (this.audioReceiver != null)
			{
				// register to receive changes of the audio service
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
	    }
		
		if (this.ringtoneReceiver == null)
	    {
			IntentFilter filter = new IntentFilter("com.obtano.akkisingh.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obtano.akkisingh.SetRingtoneService.ERROR");
		    filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	
		    this.ringtoneReceiver = new Audio286807.SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				// register to receive indication that ringtone is finished being set
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
	    }
		
		if (this.playlistReceiver == null)
	    {
			IntentFilter filter = new IntentFilter("com.obtano.akkisingh.Audio286807.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obtano.akkisingh.Audio286807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obtano.akkisingh.Audio286807.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obtano.akkisingh.Audio286807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obtano.akkisingh.Audio286807.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	
		    this.playlistReceiver = new Audio286807.PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				// register to receive playlist manager results
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
	    }
		
		// update user interface
		this.refreshPlaybackUi();
	}
	
	/**
	 * Called when activity is no longer visible.
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();

        // On leaving, expandable playlists are saved unless a save is already running.
        if (this.playlistExpandable)
        {
            if (!Audio286807_PlaylistManager.isSaving(this))
            {
	            // save the list
	            this.savePlaylist();
            }
        }
        
		// stop updating cache display
        if (this.cacheSyncTask != null)
        {
        	// Cancelling makes the sync loop stop at its next track check and keeps onPostExecute
        	// from redrawing.
        	this.cacheSyncTask.cancel(true);
        	this.cacheSyncTask = null;
        }
        
		// unbind from the service, but don't stop it because we might be rotating
		if (this.serviceBound)
		{
			// Unbinding leaves a started service running. Both bind flags clear so that onStart
			// binds again.
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		
		if (this.cacheBound)
		{
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		
		if (this.cacheReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}
		
		// this receiver responds to broadcast messages while active
		if (this.audioReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		
		// this receiver responds to broadcast messages while active
		if (this.ringtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		
		// this receiver responds to broadcast messages while active
		if (this.playlistReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		
		// Cached views are dropped so they are looked up again after a restart.
		this.trackTitleView = null;
		this.seekBar = null;
		
		// stop the progress indicator
		this.hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backColor, int textColor)
	{
		// A backColor of -1 means no background color was supplied. The text color is passed to
		// applyThemeColors, where -1 selects the theme's color.
		if (backColor != -1)
		{
			this.toolbarColor = backColor;

			// set background for the music controls pane
			LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		
		// update UI colors
		this.applyThemeColors(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() 
	{
	}

	/**
	 * Sets the layout of this activity.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives broadcasts from the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
	    /**
		 * Constructor.
		 */
		public AudioCacheServiceReceiver()
		{
		    super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) 
	    {
			// a track's download state changed, which its row shows
			RecyclerView.Adapter adapter = Audio286807.this.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Receives broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
	    /**
		 * Constructor.
		 */
		public AudioServiceReceiver()
		{
		    super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) 
	    {
			// get action from intent
			String action = intent.getAction();
			
			// ignore broadcasts about other playlists
			if (!Audio286807.this.isPlayingCurrentPlaylist())
			{
				// This also drops every broadcast while the service is unbound, so the controls
				// only ever show this playlist.
				return;
			}
			
		    if ("com.obtano.akkisingh.broadcast.STATE_CHANGED".equals(action))
		    {
	        	// get the new state
	        	String stateName = intent.getStringExtra("com.obtano.akkisingh.extra.STATE");
	        	intent.getIntExtra("com.obtano.akkisingh.extra.PLAYER_TYPE", 0);
	        	
	        	// Enum.valueOf throws for a null or unknown name, so the STATE extra must hold a
	        	// PlaybackState constant name.
	        	AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
	        	switch (state)
	        	{
		        	case Preparing:
		        	{
		        		// update title
		        		if (Audio286807.this.audioService != null)
		        		{
		        			// Preparing shows the new title and the pause button, and resets the
		        			// seek bar to 0:00.
		        			Audio286807.this.setTrackTitle(audioService.getNowPlayingText());
		        		}
		        		
						Audio286807.this.updatePlayPauseButtons(true);
						Audio286807.this.stopBlinking();
	        			
	        			// reset progress bar
	        			if (Audio286807.this.seekBar != null)
	        			{
	        				Audio286807.this.seekBar.setProgress(0);
	        			}
	        			
	        			// reset current time text
	        			Audio286807.this.setCurrentTimeText("0:00");

		        		break;
		        	}
		        	case Playing:
		        	{
		        		// update progress bar and text
		        		Audio286807.this.refreshPlaybackUi();
		        		
						Audio286807.this.updatePlayPauseButtons(true);
						Audio286807.this.stopBlinking();
						
		        		break;
		        	}
		        	case Paused:
		        	{
		    			// Paused shows the play button and starts blinking the elapsed time.
		    			Audio286807.this.updatePlayPauseButtons(false);
		    			
						// set blinker to indicate paused state
						if (Audio286807.this.progressBlinker != null)
						{
							Audio286807.this.progressBlinker.start();
						}

		        		break;
		        	}
		        	// The seek bar is looked up if needed and reset. The title is cleared unless
		        	// it already shows no_track.
		        	case Stopped:
		        	{
	        			// reset progress bar
		    			if (Audio286807.this.seekBar == null)
		    			{
		    				Audio286807.this.seekBar = (SeekBar)Audio286807.this.findViewById(R.id.seekbar);
		    			}

		    			if (Audio286807.this.seekBar != null)
		    			{
		    				Audio286807.this.seekBar.setProgress(0);
		    			}
	        			
	        			// reset current time text
	        			Audio286807.this.setCurrentTimeText("0:00");

	        			// reset play/pause button
						Audio286807.this.updatePlayPauseButtons(false);
						Audio286807.this.stopBlinking();
						
						// clear now playing text
		        		if (Audio286807.this.statusText != null)
		        		{
		        			if (!Audio286807.this.statusText.equals(Audio286807.this.getString(R.string.no_track)))
		        			{
		        				Audio286807.this.setTrackTitle("");
		        			}
		        		}

		        		break;
		        	}
	        	}
	        	
	        	// notify playlist adapter that the playing status has changed
	    		RecyclerView.Adapter adapter = Audio286807.this.recyclerView.getAdapter();
	    		// Every state change redraws the rows so the playing marker follows.
	    		if (adapter != null)
	    		{
	    			adapter.notifyDataSetChanged();
	    		}
		    }
		    else if ("com.obtano.akkisingh.broadcast.POSITION_CHANGED".equals(action))
		    {
		    	// update seek bar progress and text
		    	if (Audio286807.this.seekBar != null) 
		    	{
		        	// Position updates are skipped until refreshPlaybackUi has cached the seek
		        	// bar.
		        	int currentPosition = intent.getIntExtra("com.obtano.akkisingh.extra.SEEK_POSITION", 0);
		    		Audio286807.this.seekBar.setProgress(currentPosition);
					Audio286807.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
		    	}
		    }
		    else if ("com.obtano.akkisingh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		    {
				// get the title of the now playing track
				String title = intent.getStringExtra("com.obtano.akkisingh.extra.NOW_PLAYING_TEXT");
	        	// An empty title becomes no_track. A non-empty title is blanked while the service
	        	// is stopped and the current text is not no_track. Example: stopped, statusText
	        	// "Song", new title "Next" shows "".
	        	if ((title != null) && (title.length() != 0))
	        	{
	        		if (Audio286807.this.audioService != null)
	        		{
	            		if (Audio286807.this.audioService.getState() == AudioService.PlaybackState.Stopped)
	            		{
            				if (Audio286807.this.statusText != null)
            				{
            					if (!Audio286807.this.statusText.equals(Audio286807.this.getString(R.string.no_track)))
            					{
            						title = "";
            					}
            				}
	            		}
	        		}
	        	}
	        	else
	        	{
	        		title = Audio286807.this.getString(R.string.no_track);
	        	}
	        	
	        	// update player text
				Audio286807.this.setTrackTitle(title);
		    }
		    else if ("com.obtano.akkisingh.broadcast.TRACK_CHANGED".equals(action))
		    {
		    }
		    else if ("com.obtano.akkisingh.broadcast.ERROR".equals(action))
		    {
		    	String what = intent.getStringExtra("com.obtano.akkisingh.extra.ERROR_MESSAGE");
		    	// The error text replaces the title when present.
		    	if (what != null)
		    	{
		    		// update player text
					Audio286807.this.setTrackTitle(what);
				}
		    }
		}
	}
	
	/**
	 * Synchronizes the cache state with the playlist, used to display the status of cache items.
	 */
	final class CacheSyncTask extends AsyncTask 
	{
	    /**
		 * Owner activity.
		 */
		Audio286807 activity;
		
	    /**
	     * Runs off the main thread and reads the activity's playlist and services directly. It
	     * checks each tracked cache entry against the files on disk and the player state, and
	     * returns whether anything changed.
	     */
	    @Override
	    protected Object doInBackground(Object... none) 
	    {
			boolean stateChanged = false;
			
			if ((this.activity.playlist != null) && (this.activity.audioCacheService != null))
			{
				// get cache preferences
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				// With caching disabled, exists stays false for every entry below, so every
				// downloaded entry loses its downloaded flag.
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				
				if (this.activity.audioService != null)
				{
					// find the currently playing track
					boolean isPlayingCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service plays another playlist, the empty item is compared in place
					// of the service's item.
					AudioItem currentItem = isPlayingCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					
					// get the number of tracks
					int trackCount = this.activity.playlist.size();
					
					// Cancellation is checked before each track, so onStop can end the loop early.
					for (int trackIndex = 0; (trackIndex < trackCount) && (!this.isCancelled()); trackIndex++)
					{			
						AudioItem audioItem = this.activity.playlist.getItem(trackIndex);
						if (audioItem == null)
						{
							continue;
						}
						
						String filePath = audioItem.uri;
						boolean isCurrent = audioItem.isSameAs(currentItem);
						
						if (this.activity.audioCacheService.isTracked(filePath))
						{
							CacheItem cacheItem = this.activity.audioCacheService.getItem(filePath);
							// A downloaded entry whose file is missing loses its downloaded flag.
							// An entry with status DOWNLOADED but no flag gets the flag if its
							// file exists, or is reset to NONE.
							if (cacheItem.downloaded)
							{
								boolean exists = false;
								if (cacheEnabled && (this.activity.audioCacheService != null))
								{
									if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										File file = new File(this.activity.audioCacheService.getFilePath(filePath));
										exists = file.exists();
									}
								}

								if (!exists)
								{
									this.activity.audioCacheService.setDownloaded(filePath, false);
									stateChanged = true;
								}
							}
							else
							{
								if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
								{
									boolean exists = false;
									if (cacheEnabled && (this.activity.audioCacheService != null))
									{
										if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
										{
											File file = new File(this.activity.audioCacheService.getFilePath(filePath));
											exists = file.exists();
										}
									}

									if (exists)
									{
										this.activity.audioCacheService.setDownloaded(filePath, true);
									}
									else
									{
										this.activity.audioCacheService.setStatus(filePath, CacheItem.CacheItemStatus.NONE);
									}
									
									stateChanged = true;
								}
							}

							// With auto-download on, queued remote tracks that are not live
							// streams start downloading. Otherwise entries still marked PLAYING or
							// STREAMING become STOPPED, unless they are the current track of the
							// playing playlist.
							CacheItem.CacheItemStatus state = cacheItem.status;
							
							// queue file for download, if needed
							if (autoDownload && (state == CacheItem.CacheItemStatus.QUEUED))
							{
								if ((audioItem.isRemote()) && (!audioItem.trackType.isLiveStream()))
								{
		    						this.activity.audioCacheService.downloadFile(audioItem.uri);
								}
							}
							else
							{
								// clean up items left marked as playing or streaming
								if ((state == CacheItem.CacheItemStatus.PLAYING) || 
										(state == CacheItem.CacheItemStatus.STREAMING))
								{
									// only stop playing if it's either not the current track or the
									// current playlist is not playing
									if (!isPlayingCurrentPlaylist || !isCurrent)
									{
										this.activity.audioCacheService.setStatus(filePath, CacheItem.CacheItemStatus.STOPPED);
										stateChanged = true;
									}
								}
							}
						}
						
						// set play / pause indicators for current track
						if (isPlayingCurrentPlaylist && isCurrent)
						{
							// The current track's entry is then set to STREAMING, PLAYING or
							// PAUSED from the service state. Any other state leaves the entry
							// untouched.
							CacheItem.CacheItemStatus state;
							
							if (this.activity.audioService.isPlaying())
							{
								if (this.activity.audioService.isStreaming())
								{
									state = CacheItem.CacheItemStatus.STREAMING;
								}
								else
								{
									state = CacheItem.CacheItemStatus.PLAYING;
								}
							}
							else if (this.activity.audioService.isPaused())
							{
								state = CacheItem.CacheItemStatus.PAUSED;
							}
							else
							{
								continue;
							}
							
							this.activity.audioCacheService.setStatus(filePath, state);
							stateChanged = true;
						}
					}
				}
				else
				{
					// get the number of tracks
					int trackCount = this.activity.playlist.size();
					
					// Without a bound audio service, only the downloaded flags are checked.
					for (int trackIndex = 0; (trackIndex < trackCount) && (!this.isCancelled()); trackIndex++)
					{			
						AudioItem audioItem = this.activity.playlist.getItem(trackIndex);
						if (audioItem == null)
						{
							continue;
						}
						
						String filePath = audioItem.uri;							
						if (this.activity.audioCacheService.isTracked(filePath))
						{
							CacheItem cacheItem = this.activity.audioCacheService.getItem(filePath);
							if (cacheItem.downloaded)
							{
								boolean exists = false;
								if (cacheEnabled && (this.activity.audioCacheService != null))
								{
									if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										File file = new File(this.activity.audioCacheService.getFilePath(filePath));
										exists = file.exists();
									}
								}

								if (!exists)
								{
									this.activity.audioCacheService.setDownloaded(filePath, false);
									stateChanged = true;
								}
							}
							else
							{
								if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
								{
									boolean exists = false;
									if (cacheEnabled && (this.activity.audioCacheService != null))
									{
										if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
										{
											File file = new File(this.activity.audioCacheService.getFilePath(filePath));
											exists = file.exists();
										}
									}

									if (exists)
									{
										this.activity.audioCacheService.setDownloaded(filePath, true);
									}
									else
									{
										this.activity.audioCacheService.setStatus(filePath, CacheItem.CacheItemStatus.NONE);
									}
									
									stateChanged = true;
								}
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null)
			{
			}

	    	// Returned as a Boolean object so onPostExecute can unbox it.
	    	return new Boolean(stateChanged);
	    }

	    @Override
		protected void onCancelled()
	    {
		}
	    
		@Override
		protected void onPostExecute(Object result)
		{
			// Rows redraw only when some entry changed and the task was not cancelled.
			Boolean stateChanged = (Boolean)result;
			if ((!this.isCancelled()) && stateChanged && (this.activity.recyclerView != null))
			{
		    	// notify playlist adapter that the playing status has changed
	    		RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
	    		if (adapter != null)
	    		{
	    			adapter.notifyDataSetChanged();
	    		}
			}
		}
	}
	
	/**
	 * Receives broadcasts from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
		@Override
	    public void onReceive(Context context, Intent intent) 
		{
			// get action from intent
			String action = intent.getAction();
			// shouldRestartPlayer is true when a service exists and its playlist is null or the
			// same as the activity's current playlist. It is computed before the loaded playlist
			// replaces that one.
			if ("com.obtano.akkisingh.Audio286807.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// remember whether we were playing the current playlist
				boolean shouldRestartPlayer = Audio286807.this.audioService != null;
				if (shouldRestartPlayer)
				{
					// get the current playlist of the audio service
					Playlist otherPlaylist = Audio286807.this.audioService.getPlaylist();
					
					// see if it's the same as the current one
					if ((otherPlaylist != null) ? (!otherPlaylist.isSamePlaylist(Audio286807.this.playlist)) : false)
					{
						shouldRestartPlayer = false;
					}
				}
				
				// sync up repeat and shuffle modes
            	Playlist.RepeatMode repeatMode = Audio286807.this.getRepeatMode();
            	// The stored modes override whatever modes the loaded playlist carried.
            	Playlist.PlayOrder shuffleMode = Audio286807.this.getShuffleMode();
            	
				// got the saved playlist
				Playlist loadedPlaylist = Audio286807_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					Audio286807.this.playlist = loadedPlaylist;
	            	Audio286807.this.playlist.repeatMode = repeatMode;
	            	Audio286807.this.playlist.playOrder = shuffleMode;
					// mergePlaylist aligns the loaded playlist's current track and state with the
					// service before the list is drawn.
					Audio286807.this.mergePlaylist(Audio286807.this.playlist);
					
					// show the track list
					Audio286807.this.refreshList();
	            	
	            	// display current modes
	            	Audio286807.this.updateShuffleIndicator(Audio286807.this.getShuffleMode());
	            	Audio286807.this.updateRepeatIndicator(Audio286807.this.getRepeatMode());
	            	
	            	// save the updated playlist
					Audio286807.this.savePlaylist();
					
					// if the audio service is running and we were playing this playlist previously
					if (shouldRestartPlayer)
					{
						// restore the loaded playlist to the audio service
						Audio286807.this.audioService.setPlaylist(Audio286807.this.playlist);
						Audio286807.this.audioService.retryCount = 0;
					}
					
					// update the user interface
					Audio286807.this.refreshPlaybackUi();

					// set blinker to indicate paused state
					if (Audio286807.this.audioService != null)
					{
						// After a reload, the blinker restarts if this playlist is paused.
						if (Audio286807.this.isPlayingCurrentPlaylist())
						{
							if (Audio286807.this.audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (Audio286807.this.progressBlinker != null)
								{
									Audio286807.this.progressBlinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.obtano.akkisingh.Audio286807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// no saved playlist, so expand it now
	        	Audio286807.this.expandPlaylist();
			}
			else if ("com.obtano.akkisingh.Audio286807.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// remember whether we were playing the current playlist
				boolean shouldRestartPlayer = Audio286807.this.audioService != null;
				// Works like the load path but does not save or refresh the playback controls. The
				// progress indicator is hidden even when no playlist came back.
				if (shouldRestartPlayer)
				{
					// get the current playlist of the audio service
					Playlist otherPlaylist = Audio286807.this.audioService.getPlaylist();
					
					// see if it's the same as the current one
					if ((otherPlaylist != null) ? (!otherPlaylist.isSamePlaylist(Audio286807.this.playlist)) : false)
					{
						shouldRestartPlayer = false;
					}
				}
				
				// sync up repeat and shuffle modes
            	Playlist.RepeatMode repeatMode = Audio286807.this.getRepeatMode();
            	Playlist.PlayOrder shuffleMode = Audio286807.this.getShuffleMode();
            	
				// got the expanded playlist
				Playlist loadedPlaylist = Audio286807_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					Audio286807.this.playlist = loadedPlaylist;
	            	Audio286807.this.playlist.repeatMode = repeatMode;
	            	Audio286807.this.playlist.playOrder = shuffleMode;
					Audio286807.this.mergePlaylist(Audio286807.this.playlist);
					
					Audio286807.this.refreshList();
	            	
	            	// display current modes
	            	Audio286807.this.updateShuffleIndicator(Audio286807.this.getShuffleMode());
	            	Audio286807.this.updateRepeatIndicator(Audio286807.this.getRepeatMode());

					// if the audio service is running and we were playing this playlist previously
					if (shouldRestartPlayer)
					{
						// restore the loaded playlist to the audio service
						Audio286807.this.audioService.setPlaylist(Audio286807.this.playlist);
						Audio286807.this.audioService.retryCount = 0;
					}
				}

				// stop progress indicator
				Audio286807.this.hideRefreshProgress();
			}
			else if ("com.obtano.akkisingh.Audio286807.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.obtano.akkisingh.Audio286807.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// get the playlist status
	        	String stateName = intent.getStringExtra("com.obtano.akkisingh.PlaylistManager.extra.STATUS");
	        	// Only ERROR_EXPANDING hides the progress indicator. Load and save errors change
	        	// nothing here. valueOf throws for an unknown status name.
	        	if (stateName != null)
	        	{
	        		PlaylistStatus state = PlaylistStatus.valueOf(stateName);
	        		
	        		switch (state)
	        		{
		        		case ERROR_LOADING:
		        		{
		        			break;
		        		}
		        		case ERROR_EXPANDING:
		        		{
		    				Audio286807.this.hideRefreshProgress();
		        			break;
		        		}
		        		case ERROR_SAVING:
		        		{
		        			break;
		        		}
		        		default:
		        		{
		        			break;
		        		}
	        		}
	        	}
			}
	    }
	}

	/**
	 * Receives messages when audio has been set as system ringtone, notification sound, or alarm sound.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
		@Override
	    public void onReceive(Context context, Intent intent) 
		{
			// get action from intent
			String action = intent.getAction();
			// Success shows a short toast and an error a long one, both with the service's MESSAGE
			// extra.
			if ("com.obtano.akkisingh.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// the ringtone was set
				Toast.makeText(context, intent.getStringExtra("com.obtano.akkisingh.SetRingtoneService.MESSAGE"), Toast.LENGTH_SHORT).show();
			}
			else if ("com.obtano.akkisingh.SetRingtoneService.ERROR".equals(action))
			{
				// setting the ringtone failed
				Toast.makeText(context, intent.getStringExtra("com.obtano.akkisingh.SetRingtoneService.MESSAGE"), Toast.LENGTH_LONG).show();
			}
	    }
	}
	/**
	 * Sets the selected track as the ringtone, notification sound, or alarm sound.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		// make sure external storage is mounted
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// Checks run in order: storage mounted, playlist present, valid index, not a live
			// stream, then a phone for the ringtone type. Each failure shows a toast with its
			// reason. Notification and alarm sounds skip the phone check.
			if (this.playlist != null)
			{
				AudioItem item = null;
				
				if (this.playlist.isValidIndex(trackIndex))
				{
					item = this.playlist.getItem(trackIndex);
				}
				
				if (item != null)
				{
					if (item.trackType.isLiveStream())
	            	{
	            		// alert user
	            		Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	            	}
	            	else
	            	{
		            	// if telephony is not supported, we can't set ringtone
		            	boolean phoneExists = this.hasTelephony();
		            	if (!phoneExists && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
		            	{
		            		// alert user
		    				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		            	}
		            	else
		            	{
			            	// start the set ringtone service
							Intent intent = new Intent(this, SetRingtoneService.class);

							// put the info to use from the intent
							intent.putExtra("com.obtano.akkisingh.SetRingtoneService.AUDIO_ITEM", item);
							// The item, the playlist folder and the type go to SetRingtoneService,
							// whose result comes back through SetRingtoneReceiver.
							intent.putExtra("com.obtano.akkisingh.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.obtano.akkisingh.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							
							// start service
							this.startService(intent);
		            	}
	            	}
				}
				else
				{
			    	// alert user
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
		    	// alert user
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// alert user
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Removes the progress indicator from the action bar.
	 */
	private void hideRefreshProgress()
	{
		// stop progress indicator
    	if (this.refreshItem != null)
    	{
    		// Collapsing the action view ends its progress display. progressPending is cleared
    		// either way, so onCreateOptionsMenu will not restart it.
    		android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
    	}

    	this.progressPending = false;
	}

	/**
	 * Show the progress indicator in the action bar.
	 */
    private void showRefreshProgress()
    {
    	// If the menu item does not exist yet, the request is remembered for onCreateOptionsMenu.
    	if (this.refreshItem != null)
    	{
    		android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
    		this.progressPending = false;
    	}
    	else
    	{
    		this.progressPending = true;
    	}
    }
    
	/**
	 * Updates playback controls with current info.
	 */
	private void refreshPlaybackUi() 
	{
		// The seek bar is looked up on every call. It is filled from the service only while the
		// service plays this playlist. Otherwise every control resets to the no_track state.
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		
		if (this.seekBar != null)
		{
			if ((this.audioService != null) && this.isPlayingCurrentPlaylist())
			{
				this.seekBar.setEnabled(true);
				
				// Duration and position are read only after the service is prepared. Until then
				// the bar sits at 0.
				if (this.audioService.isPrepared())
				{
					// Below, the service title is copied in only when no title view is cached or
					// the current text is null or no_track, so other text already shown stays.
					this.seekBar.setMax(this.audioService.getDuration());
					
					// update title
					if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(this.getString(R.string.no_track))))
					{
						// put existing title into player
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					
					// update progress bar and elapsed time text
					int current = this.audioService.getCurrentPosition();
	    			// A position of -1 from the service means none and shows as 0:00.
	    			if (current != -1)
	    			{
	    				this.seekBar.setProgress(current);
						this.setCurrentTimeText(TimeFormatter.format(current));
	    			}
	    			else
	    			{
	    				this.seekBar.setProgress(0);
	    				this.setCurrentTimeText("0:00");
	    			}
					
					// update total time text
					int total = this.audioService.getDuration();
	    			this.setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
					
					// While playing, progressRunnable updates the bar every 1000 ms and posts
					// itself again.
					if (this.audioService.isPlaying())
					{
						// update on progress
				    	this.seekBar.postDelayed(this.progressRunnable, 1000);
					}
				}
				else
				{
					// set progress to 0
					this.seekBar.setProgress(0);
				}
				
				// listen for events when the user touches the progress indicator
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) 
					{
						// if the user is changing the progress
						if (fromTouch && (Audio286807.this.audioService != null))
						{
							// A touch drag seeks the service only while it plays this playlist,
							// but the time text follows the thumb in both cases.
							if (Audio286807.this.isPlayingCurrentPlaylist())
							{
								// seek to the new position
								Audio286807.this.audioService.seekTo(progress);
							}
							
							Audio286807.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) 
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) 
					{
					}
				});

				// show play or pause depending on playback
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else
			{
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);

				// clear the pause button
				this.updatePlayPauseButtons(false);
				
				// erase the title and times
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
								
				// stop blinking
				this.stopBlinking();
				
				// update the list adapter
	    		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
	    		if (adapter != null)
	    		{
	    			adapter.notifyDataSetChanged();
	    		}
			}
		}
	}
	
	/**
	 * Saves the current playback state to settings.
	 */
	private void savePlaybackState()
	{
    	// Nothing is saved until layoutManager exists. When no row is fully visible, the list
    	// index is stored as 0.
    	int firstVisibleIndex = -1;
    	
    	if (this.layoutManager != null)
    	{
        	firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        	
        	// if no valid index, start at 0
        	if (firstVisibleIndex == -1)
        	{
        		firstVisibleIndex = 0;
        	}
        	
			// remember where we were
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleIndex);
					
		            if (this.playlist != null)
		            {
						// playerState is stored by enum name, together with the current track
						// index.
						editor.putString("playerState", (this.playlist.playerState.name()));
						
						// keep track of the current track
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
		            }
					
					editor.commit();
				}
			}
    	}
	}
	
	/**
	 * Stops the current time text from blinking.
	 */
	private void stopBlinking() 
	{
		// Also forces the time text visible, because a blink tick may have left it hidden. Nothing
		// happens before the time view is cached.
		if (this.progressBlinker != null)
		{
			if (this.timeCurrentView != null)
			{
				this.progressBlinker.stop();
				this.timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() 
	{
		// False whenever the service or the playlist is missing. Otherwise isSamePlaylist decides.
		return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}
	
	/**
	 * Returns whether the device can make phone calls (or its telephony state is unknown).
	 */
	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as a phone. Only a reported PHONE_TYPE_NONE returns
		// false.
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Returns the name of a ringtone type.
	 * 
	 * @param type
	 * @return
	 */
	private String getRingtoneTypeName(int type)
	{
    	// Maps the three RingtoneManager types to display names. Any other type throws
    	// IllegalArgumentException.
    	int id = 0;
    	
    	switch (type)
    	{
	    	case RingtoneManager.TYPE_NOTIFICATION:
	    	{
	    		id = R.string.notification_sound;
	    		break;
	    	}
	    	case RingtoneManager.TYPE_RINGTONE:
	    	{
	    		id = R.string.ringtone;
	    		break;
	    	}
	    	case RingtoneManager.TYPE_ALARM:
	    	{
	    		id = R.string.alarm_sound;
	    		break;
	    	}
	    	default:
	    	{
	    		throw new IllegalArgumentException("Invalid type: " + type);
	    	}
    	}
    	
    	return this.getString(id);
	}
	
	private SharedPreferences getAudioPreferences()
	{
		// One preferences file holds both PLAYLIST_MODE and REPEAT_MODE.
		return this.getSharedPreferences("com.obtano.akkisingh.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.PlayOrder getShuffleMode() 
	{
    	Playlist.PlayOrder mode = null;
		SharedPreferences settings = this.getAudioPreferences();
		if (settings != null)
		{
			// Defaults to SEQUENTIAL when unset, and valueOf throws if a stored name matches no
			// PlayOrder constant. The playlist and service fallbacks below are reached only when
			// no preferences object is returned.
			String stateName = settings.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name());
			mode = Playlist.PlayOrder.valueOf(stateName);
		}
		
		if (mode == null)
		{
			if (this.playlist != null)
			{
				mode = this.playlist.playOrder;
			}
			else if (this.audioService != null)
			{
				mode = this.audioService.getPlayOrder();
			}
			else
			{
				mode = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	private Playlist.RepeatMode getRepeatMode() 
	{
    	Playlist.RepeatMode mode = null;
		SharedPreferences settings = this.getAudioPreferences();
		if (settings != null)
		{
			// Defaults to OFF when unset. The fallbacks below follow the same order as in
			// getShuffleMode and apply only without a preferences object.
			String stateName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(stateName);
		}
		
		if (mode == null)
		{
			if (this.playlist != null)
			{
				mode = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				mode = this.audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	/**
	 * Syncs the supplied playlist with the one in the audio service and hands it to the service.
	 */
	private void mergePlaylist(Playlist otherPlaylist)
	{
		// Both callers pass this.playlist itself. When the service playlist does not match it but
		// is the same playlist, the current index is carried over. A different playlist makes the
		// method return without handing anything to the service.
		if ((this.audioService != null) && (otherPlaylist != null))
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				
				if (!servicePlaylist.matches(this.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(otherPlaylist))
					{
						return;
					}
					
					// find the track the service is at
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when its item is the one playing. Otherwise
					// the playing item is searched by identity, then by uri. Example: service
					// index 3, but the playing item now sits at 5, so indexOfItem returns 5.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = otherPlaylist.indexOfItem(currentItem);
							if (index == -1)
							{
								index = otherPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					
					// An index of -1 or out of range leaves the current index as it was.
					if (otherPlaylist.isValidIndex(index))
					{
						otherPlaylist.setCurrentIndex(index);
					}
				}
				
				// The service's playback state is copied whenever the service has a playlist.
				otherPlaylist.playerState = this.audioService.getState();
			}
			
			// Also reached when the service has no playlist, which then receives this one.
			this.audioService.setPlaylist(otherPlaylist);
			this.audioService.retryCount = 0;
		}
	}
	
	/**
	 * Persist playlist items to disk.
	 */
	private void savePlaylist()
	{
		// The manager saves whatever is in its current-playlist slot, so the slot is filled before
		// the SAVE intent starts.
		Intent saveIntent = new Intent("com.obtano.akkisingh.Audio286807.PlaylistManager.action.SAVE", null, this, Audio286807_PlaylistManager.class);

		// the playlist will be saved to this file
		saveIntent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.FILENAME", "Audio286807_playlist.json");
		
		// save the updated playlist
		Audio286807_PlaylistManager.setCurrentPlaylist(this.playlist);
		
		this.startService(saveIntent);
	}
	
	/**
	 * Loads the playlist.
	 * 
	 * @param cacheThresholdMillisecs
	 */
	private void loadPlaylist(long cacheThresholdMillisecs)
	{
		// The age limit travels as MAX_AGE_MILLISECS. The outcome arrives as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast.
		Intent loadIntent = new Intent("com.obtano.akkisingh.Audio286807.PlaylistManager.action.LOAD", null, this, Audio286807_PlaylistManager.class);

		// the playlist will be loaded from this file
		loadIntent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.FILENAME", "Audio286807_playlist.json");
		loadIntent.putExtra("com.obtano.akkisingh.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheThresholdMillisecs);
		
		this.startService(loadIntent);
	}
	
	private boolean canWriteSettings()
	{
  		// Before API 23 (M) the check passes without asking, so only newer devices reach the
  		// settings screen.
  		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}
	
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) 
	{
		// remember what settings we were going to mess with
		this.pendingPermissionRequest = requestCode;
		// pendingTrackIndex holds the track position, not a ringtone type. Every handler
		// passes it to setRingtone as the track index.
		this.pendingTrackIndex = trackIndex;
		
		// Positive opens the system write-settings screen for this package with request code 50,
		// handled in onActivityResult. Negative or cancel drops the held request.
		this.showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() 
		{
			@Override
	        public void onClick(DialogInterface dialog, int which) 
			{
	            switch (which)
	            {
		            case DialogInterface.BUTTON_POSITIVE:
		            {
						// go to the permissions manager
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.obtano.akkisingh"));

						Audio286807.this.startActivityForResult(intent, 50);

			            break;
		            }
		            case DialogInterface.BUTTON_NEGATIVE:
		            default:
		            {
		    			// reset these
		    			Audio286807.this.pendingPermissionRequest = -1;
		    			Audio286807.this.pendingTrackIndex = -1;
		    			
			            break;
		            }
	            } 
			}
		}, new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
    			// reset these values
    			Audio286807.this.pendingPermissionRequest = -1;
    			Audio286807.this.pendingTrackIndex = -1;
			}
		});
	}
	
	private void requestStoragePermission(int requestCode, int trackIndex) 
	{
		// remember what settings we were going to mess with
		this.pendingPermissionRequest = requestCode;
		this.pendingTrackIndex = trackIndex;
		
		// check whether we already have permissions to write to external storage or not
		int permissionCheckExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without the storage permission, a user who declined before sees a rationale dialog
		// first. The system request uses the group id as its code, so onRequestPermissionsResult
		// can pick the ringtone type.
		if (permissionCheckExternalStorage != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// this user declined our request earlier; show rationale for needing to write to external storage before trying again
				this.showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() 
				{
					@Override
			        public void onClick(DialogInterface dialog, int which) 
					{
			            switch (which)
			            {
				            case DialogInterface.BUTTON_POSITIVE:
				            {
								// Uses the held code, which equals the requestCode passed in.
								ActivityCompat.requestPermissions(Audio286807.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio286807.this.pendingPermissionRequest);
				            	break;
				            }
				            case DialogInterface.BUTTON_NEGATIVE:
				            default:
				            {
				    			// reset these values
				    			Audio286807.this.pendingPermissionRequest = -1;
				    			Audio286807.this.pendingTrackIndex = -1;
				    			
				            	break;
				            }
			            } 
					}
				}, new DialogInterface.OnCancelListener() 
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
		    			// reset these values
		    			Audio286807.this.pendingPermissionRequest = -1;
		    			Audio286807.this.pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// send the request  
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// we already have permission, so just run the task that needed it
			switch (requestCode)
			{
			    // With the permission already granted, the ringtone is set at once and the held
			    // request is cleared after the switch.
			    case 1:
			    {
			        this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			    	break;
			    }
			    case 2: 
			    {
			    	this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			    	break;
			    } 
			    case 3: 
			    {
			    	this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			    	break;
			    }
			}
			
			// reset these
			this.pendingPermissionRequest = -1;
			this.pendingTrackIndex = -1;
		}
	}
	
    /**
     * Handles service connection and tells service to play specified audio track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) 
        {
            // the service runs in our own process, so its binder gives direct access to it
        	Audio286807.this.audioService = (AudioService)((ServiceBinder)binder).service.get();
            // serviceBound is set here, but serviceBinding only resets in onStop. The UI refresh
            // below reads audioService, so it must follow the assignment.
            Audio286807.this.serviceBound = true;
    		
    		// re-display the current track and progress, if any
    		Audio286807.this.refreshPlaybackUi();
    		
    		// set blinker to indicate paused state
    		if (Audio286807.this.audioService != null)
    		{
    			if (Audio286807.this.isPlayingCurrentPlaylist())
    			{
    				if (Audio286807.this.audioService.getState() == AudioService.PlaybackState.Paused)
    				{
    					if (Audio286807.this.progressBlinker != null)
    					{
    						Audio286807.this.progressBlinker.start();
    					}
    				}
    			}
    		}
    		
    		// if we have a playlist, tell the service what we want to play
    		if ((Audio286807.this.playlist != null) && (Audio286807.this.audioService != null))
    	    {
				Playlist servicePlaylist = Audio286807.this.audioService.getPlaylist();
    	    	
				// A non-empty service playlist that is the same playlist replaces the activity's,
				// keeping the service's current track. An empty or missing one receives the
				// activity's playlist. A different non-empty playlist stays in the service
				// untouched.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// service's playlist is loaded, so use it if it is the same playlist
					if (Audio286807.this.playlist.isSamePlaylist(servicePlaylist))
					{
						// update the activity playlist
						Audio286807.this.playlist = servicePlaylist;
            			Audio286807.this.audioService.retryCount = 0;
                		Audio286807.this.audioService.setAutoPlay(false);
	                	
	                	// update the list UI
						RecyclerView.Adapter adapter = Audio286807.this.recyclerView.getAdapter();
						if (adapter != null)
						{
							PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
    				// update the media player
    				Audio286807.this.audioService.setPlaylist(Audio286807.this.playlist);
					Audio286807.this.audioService.retryCount = 0;
					Audio286807.this.audioService.setAutoPlay(false);
				}
					
				// check if we should start playing
    			if (Audio286807.this.autoPlayTrack >= 0)
    			{
    				// play automatically
    				Audio286807.this.playTrack(Audio286807.this.autoPlayTrack);
    				
    				// don't do this again
    				Audio286807.this.autoPlayTrack = -1;
                	Audio286807.this.needsReload = false;
    			}
    			else if (Audio286807.this.needsReload)
                {
                	// needsReload plays from track 0 only when no specific track was requested,
                	// and both requests are cleared once used.
                	Audio286807.this.playTrack(0);
                	Audio286807.this.needsReload = false;
                }
    	    }
    		
        	// display current repeat and shuffle modes on the buttons
        	Audio286807.this.updateShuffleIndicator(Audio286807.this.getShuffleMode());
        	// Both indicators are drawn from the stored modes after connecting.
        	Audio286807.this.updateRepeatIndicator(Audio286807.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) 
        {
        	// Only the bound flag clears. audioService keeps its last reference.
        	Audio286807.this.serviceBound = false;
        }
    };
	
    /**
     * Handles service connection for managing cached items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) 
        {
            // the service runs in our own process, so its binder gives direct access to it
        	Audio286807.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
        	Audio286807.this.cacheBound = true;
    		
        	// The cache file names are set before the sync task starts reading entries.
        	Audio286807.this.audioCacheService.setFile("audio_cache.dat");
        	Audio286807.this.audioCacheService.mergeAndDeleteFile("Audio286807_cache.dat");
        	
        	// bring the cache states of the tracks up to date
        	Audio286807.this.cacheSyncTask = new CacheSyncTask();
        	// The task receives its activity before execute, because doInBackground reads it
        	// straight away.
        	Audio286807.this.cacheSyncTask.activity = Audio286807.this;
        	Audio286807.this.cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) 
        {
        	Audio286807.this.cacheBound = false;
        	// The pending cache control is released together with the connection.
        	Audio286807.this.pendingCache = null;
        }
    };
	
    /**
     * Updates the current play time display.
     */
    private Runnable progressRunnable = new Runnable() 
    {
    	@Override
	    public void run() 
	    {
	    	// Does the same update as refreshPlaybackUi's position block. It posts itself again
	    	// every 1000 ms only while the service is playing, so pausing ends the chain.
	    	if (Audio286807.this.audioService != null)
	    	{
	    		if(Audio286807.this.seekBar != null)
	    		{
	    			int current = audioService.getCurrentPosition();
	    			
	    			if (current != -1)
	    			{
		    			Audio286807.this.seekBar.setProgress(current);
		    			Audio286807.this.setCurrentTimeText(TimeFormatter.format(current));
	    			}
	    			else
	    			{
		    			Audio286807.this.seekBar.setProgress(current);
		    			Audio286807.this.setCurrentTimeText("0:00");
	    			}
		    	
					if (Audio286807.this.audioService.isPlaying())
					{
				    	// update on progress
				    	Audio286807.this.seekBar.postDelayed(this, 1000);
					}
	    		}
	    	}
	    }
    };
    
    /**
     * Blinks the current time text while playback is paused.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() 
    {
        @Override
        public void run() 
        {
            // Acts only once the time view is cached. Each tick shows or hides the view and flips
            // blinkVisible, so two ticks make one blink.
            if(Audio286807.this.timeCurrentView != null)
            {
				if (Audio286807.this.blinkVisible)
				{
	                Audio286807.this.timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
	                Audio286807.this.timeCurrentView.setVisibility(View.INVISIBLE);
				}

            	// flip
            	Audio286807.this.blinkVisible = !Audio286807.this.blinkVisible;
            }
    	}
    });
}
