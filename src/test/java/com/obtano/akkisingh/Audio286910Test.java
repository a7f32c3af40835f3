/*
 * Tests the Audio286910 screen on a four-track saved playlist whose remote file and stream come
 * from a local server. Before each test, setup saves the playlist, builds the activity and
 * settles. Relaunches and recreations reassign the controller and screen fields, which the harness
 * reaches through screen(). Beyond playback, the tests cover the launch intent's autoplay, stored
 * shuffle and repeat modes, and track info for each kind of row. They also cover sharing, the
 * download cache, and the notification-sound flow with its write-settings step.
 */
package com.obtano.akkisingh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.SeekBar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The audio screen Audio286910 on a playlist made here, its remote tracks served here. */
@RunWith(RobolectricTestRunner.class)
public class Audio286910Test extends ScreenHarness {
    @Override
    AndromoActivity screen() {
        return screen;
    }

    private TestServer server;
    private String base;
    private ActivityController<Audio286910> controller;
    private Audio286910 screen;

    @Before
    public void open() throws Exception {
        server = new TestServer();
        base = server.url("");
        Host.install();
        // Saved before the activity is built, so the screen opens on it rather than on the arrays.
        savePlaylist("Audio286910", new String[] {"scale_c.mp3", "scale_g.mp3", base + "remote_tone.mp3", base + "live"},
                new String[] {"Scale C", "Scale G", "Remote tone", "Live tone radio"}, new String[] {"C", "", "", ""},
                new String[] {"asset", "asset", "url", "stream"});
        controller = Robolectric.buildActivity(Audio286910.class).setup();
        screen = controller.get();
        Host.settle();
    }

    @After
    public void close() {
        server.close();
    }

    @Test
    public void opensWithItsSavedPlaylistAndRefreshExpandsTheTrackArrays() throws Exception {
        assertEquals(4, list().getAdapter().getItemCount());
        // Compared by URI rather than by title, because a refresh changes only where row 2 points.
        assertEquals(base + "remote_tone.mp3", uri(2));
        assertEquals(PlaylistStatus.SAVED, Audio286910_PlaylistManager.readStatus(screen));

        MenuItem refresh = menu(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // The arrays' remote tracks are at localhost:8931, and their podcast feed adds no episodes.
        assertEquals(4, list().getAdapter().getItemCount());
        // Row 2 now points at the arrays' fixed host instead of the test server, which shows the
        // rows came from the arrays.
        assertEquals("http://localhost:8931/remote_tone.mp3", uri(2));
        assertEquals(PlaylistStatus.SAVED, Audio286910_PlaylistManager.readStatus(screen));
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowTheService() throws Exception {
        // Starts from row 1, so next lands on the remote file in row 2.
        row(1).performClick();
        Host.settle();
        AudioService service = Host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Scale G", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals("Playing", rowText(1, R.id.row_status));

        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Remote tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Scale G", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        Host.settle();
        // Dividing by 1000 accepts anything from 1000 to 1999 ms, since the track keeps playing
        // after the seek; 1500 / 1000 = 1.
        assertEquals(1, service.getCurrentPosition() / 1000);
        assertEquals("0:01", text(R.id.time_current));

        // The row menu's pause, stop and restart act only on the row being played.
        contextItem(16, 0);
        // Row 0 is not the one playing, so its pause has no effect.
        assertTrue(service.isPlaying());
        // Restarting row 1 sends the position back under a second.
        contextItem(18, 1);
        assertTrue(service.getCurrentPosition() < 1000);
        contextItem(16, 1);
        assertTrue(service.isPaused());
        contextItem(17, 1);
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
        // Row 0's play item starts the first scale from the stopped state.
        contextItem(14, 0);
        assertEquals("Scale C", text(R.id.track_title));
    }

    @Test
    public void aTrackTheLaunchAsksForPlaysOnceThePlaylistIsLoaded() throws Exception {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), Audio286910.class).putExtra("AutoPlayTrack", 1);
        // The activity from setup is torn down first, so two screens are never alive at once.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio286910.class, launch).setup();
        screen = controller.get();
        Host.settle();
        // The autoplay waits for the playlist to load, so the checks come after settle.
        assertTrue(Host.service(AudioService.class).isPlaying());
        assertEquals("Scale G", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreShownAndKept() throws Exception {
        screen.onOptionsItemSelected(menu(R.id.shuffle_mode_on));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // Shuffle is stored by its enum name in the audio screens' preferences file.
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.obtano.akkisingh.AudioActivity", 0).getString("PLAYLIST_MODE", null));

        controller.recreate();
        screen = controller.get();
        Host.settle();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        screen.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(menu(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoShowsAssetTagsARemoteFilesTagsAndALiveStreamsStatus() throws Exception {
        DataSource asset = DataSource.toDataSource("asset@" + screen.getAssets().openFd("Audio286910/scale_c.mp3").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Scales");
        ShadowMediaMetadataRetriever.addMetadata(base + "remote_tone.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Tones");
        // Track info opens with a progress dialog, and the fields fill in once the fetch settles.
        screen.onContextItemSelected(contextMenuItem(6, 0));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Host.settle();
        assertEquals("Scales", dialogText(R.id.album_text));
        assertEquals("C", dialogText(R.id.description_text));

        // Robolectric prepares a managed dialog only when it creates it, so each fetch gets a new one.
        screen.removeDialog(2);
        contextItem(6, 2);
        // The remote file's artist tag is keyed by its full URL.
        assertEquals("Remote Tones", dialogText(R.id.artist_text));

        screen.removeDialog(2);
        contextItem(6, 3);
        // The stream's status text carries its online state and the listener counts served here.
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Online") && status.contains("Listeners: 3 (4 unique)"));
        assertTrue(dialogText(R.id.title_text).endsWith("Live tone radio - Hourly tone"));

        // The progress dialog brought back without its track, as after a restore that lost it.
        screen.showDialog(3);
        Host.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesGoesToTheCurrentTrackAndKeepsTheTrackInfoAcrossRecreation() throws Exception {
        contextItem(4, 2);
        assertEquals("Listening to Remote tone " + base + "remote_tone.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.onOptionsItemSelected(menu(R.id.goto_current_track));
        assertEquals("No track is being played", ShadowToast.getTextOfLatestToast());

        contextItem(6, 1);
        controller.recreate();
        screen = controller.get();
        Host.settle();
        // After recreate, the info dialog is showing again with row 1's title.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Scale G", dialogText(R.id.title_text));
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void contextMenuReachesTheCacheAndTheRingtoneFlows() throws Exception {
        // Download-and-play on row 2 marks the row as both playing and downloaded.
        contextItem(11, 2);
        assertEquals("Playing · Downloaded", rowText(2, R.id.row_status));
        assertEquals("Remote tone", text(R.id.track_title));
        contextItem(19, 2);
        // Deleting the copy keeps the track playing, now without the downloaded mark.
        assertEquals("Playing", rowText(2, R.id.row_status));

        // With write-settings denied, setting a sound asks first, and the positive button opens
        // the system settings page for this package.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextItem(2, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals("package:com.obtano.akkisingh", shadowOf(screen).getNextStartedActivity().getDataString());

        // Allowed settings, the granted storage permission and mounted storage together let row 0
        // become the notification sound.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextItem(2, 0);
        assertEquals("Scale C is now your notification sound.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads the row's item straight from the adapter, and throws ClassCastException if the adapter
     * or item is of another type.
     */
    private String uri(int position) {
        return ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(position)).uri;
    }

    /**
     * Sets the write-settings app op for this process's uid and package, which decides which
     * branch of the ringtone flow runs.
     */
    private void writeSettings(int mode) {
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

}
