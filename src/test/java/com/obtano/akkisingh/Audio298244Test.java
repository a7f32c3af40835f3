/*
 * Drives the Audio298244 activity under Robolectric on a five-row playlist saved before the
 * activity is built, with a remote file and a live stream served by a local TestServer. Tests act
 * through the inherited ScreenHarness helpers and check views, the shared AudioService, toasts,
 * dialogs, preferences and started intents. Host.settle is called after each step handed to the
 * service or a fetch. Recreations go through recreate(), which reassigns screen, so the helpers
 * that reach the activity through screen() follow the new instance.
 */
package com.obtano.akkisingh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The audio screen Audio298244 on a playlist made here, served from this machine. */
@RunWith(RobolectricTestRunner.class)
public class Audio298244Test extends ScreenHarness {
    /**
     * Hands the harness whatever screen holds now, which recreate() keeps current.
     */
    @Override
    AndromoActivity screen() {
        return screen;
    }

    private TestServer server;
    private String base;
    private ActivityController<Audio298244> controller;
    private Audio298244 screen;

    @Before
    public void open() throws Exception {
        server = new TestServer();
        // An empty path gives the server's root URL, and the playlist appends track paths to it.
        base = server.url("");
        Host.install();
        // The arrays are parallel, one entry per row: source, title, description and kind. Only
        // row 0 has a description. Rows 2 and 3 come from the server, and row 4 is the asset whose
        // info fetch fails.
        savePlaylist("Audio298244", new String[] {"beat_b.mp3", "beat_d.mp3", base + "remote_tone.mp3", base + "live", "gone.mp3"},
                new String[] {"Beat B", "Beat D", "Remote beat", "Live beat radio", "Gone"}, new String[] {"A beat", "", "", "", ""},
                new String[] {"asset", "asset", "url", "stream", "asset"});
        controller = Robolectric.buildActivity(Audio298244.class).setup();
        screen = controller.get();
        Host.settle();
    }

    @After
    public void close() {
        server.close();
    }

    @Test
    public void opensWithItsSavedPlaylistAndRefreshExpandsTheTrackArrays() throws Exception {
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Beat B", rowText(0, R.id.row_title));
        assertEquals(PlaylistStatus.SAVED, Audio298244_PlaylistManager.readStatus(screen));

        // The action view stays expanded until Host.settle lets the reload end.
        MenuItem refresh = menu(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // The arrays' podcast feed is not served here, so it adds no episodes.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Live beat radio", rowText(3, R.id.row_title));
        assertEquals(PlaylistStatus.SAVED, Audio298244_PlaylistManager.readStatus(screen));
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowTheService() throws Exception {
        // Host.settle must run before AudioService is read, because the tap starts playback there.
        // The row's own status also switches to Playing.
        row(0).performClick();
        Host.settle();
        AudioService service = Host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Beat B", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals("Playing", rowText(0, R.id.row_status));
        click(R.id.next);
        assertEquals("Beat D", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Beat B", text(R.id.track_title));

        // Pausing first means the seek below is made on a paused track, so the play button is the
        // one showing.
        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek is checked to the millisecond here. Because 1500 ms shows as 0:01, the label
        // keeps whole seconds only.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        Host.settle();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
        contextItem(18, 0);
        assertEquals(0, service.getCurrentPosition());
        // Play resumes from the reset position and brings the pause button back.
        click(R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // The first two context items act on row 0. The third targets row 1 and starts Beat D even
        // after a stop, and the menu's stop then ends it.
        contextItem(16, 0);
        assertTrue(service.isPaused());
        contextItem(17, 0);
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
        contextItem(14, 1);
        assertEquals("Beat D", text(R.id.track_title));
        screen.onOptionsItemSelected(menu(R.id.stop));
        Host.settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreShownAndKept() throws Exception {
        // Both modes are set from the menu and land in the preferences file named after
        // AudioActivity.
        screen.onOptionsItemSelected(menu(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(menu(R.id.repeat_mode_all));
        SharedPreferences modes = screen.getSharedPreferences("com.obtano.akkisingh.AudioActivity", 0);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));

        // After recreation the toolbar's menu is prepared by hand, so its checks reflect the saved
        // modes.
        recreate();
        screen.onPrepareOptionsMenu(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu());
        assertTrue(menu(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsItsProgressThenAFilesTagsOrALiveStreamsStatus() throws Exception {
        // Retriever metadata is keyed by data source. For an asset, the key is built from its
        // start offset, so these tags apply to row 0.
        DataSource asset = DataSource.toDataSource("asset@" + screen.getAssets().openFd("Audio298244/beat_b.mp3").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Beats");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        // select() leaves the fetch pending, so the progress dialog is seen first. Host.settle
        // then lets the fetch finish and show the info.
        select(6, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Host.settle();
        assertEquals("Test Beats", dialogText(R.id.artist_text));
        assertEquals("2023", dialogText(R.id.year_text));
        // Row 0 has no album tag, so the album line is hidden rather than shown empty.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
        assertEquals("A beat", dialogText(R.id.description_text));

        // Robolectric prepares a managed dialog only when it creates it: each fetch gets a new screen.
        ShadowMediaMetadataRetriever.addMetadata(base + "remote_tone.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far Tones");
        recreate();
        contextItem(6, 2);
        assertEquals("Far Tones", dialogText(R.id.album_text));

        recreate();
        contextItem(6, 3);
        // The status comes from what the local server reports for the live stream. On failure, the
        // assertion message shows the whole status.
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Online") && status.contains("Listeners: 3 (4 unique)"));
        assertTrue(dialogText(R.id.title_text).endsWith("Live tone radio - Hourly tone"));
    }

    @Test
    public void failedTrackInfoShowsTheTitleAloneOrAToast() throws Exception {
        // When row 4's tags cannot be read, the info dialog still opens with the saved title
        // alone.
        contextItem(6, 4);
        assertEquals("Gone", dialogText(R.id.title_text));

        // As the system restores a progress dialog whose fetch is gone (Robolectric restores none).
        screen.showDialog(3);
        // With no fetch behind the restored dialog, settling ends in the toast.
        Host.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheChosenTrack() throws Exception {
        // Sharing row 2 sends its title and then its URL, joined by a space. The menu's share,
        // with no track chosen, sends a fixed text.
        contextItem(4, 2);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Remote beat " + base + "remote_tone.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(menu(R.id.share));
        assertEquals("Listening to Akki Singh", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goesToTheCurrentTrackAndKeepsTheTrackInfoAcrossRecreation() throws Exception {
        // With nothing playing, going to the current track only shows a toast.
        screen.onOptionsItemSelected(menu(R.id.goto_current_track));
        assertEquals("No track is being played", ShadowToast.getTextOfLatestToast());

        // The activity's trackInfoShowing and trackInfoTitle fields carry the open info for row 1
        // across recreation. The list keeps its five saved rows.
        contextItem(6, 1);
        recreate();
        assertTrue(screen.trackInfoShowing);
        assertEquals("Beat D", screen.trackInfoTitle);
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void contextMenuPlaysATrackOnceDownloadedDeletesItAndSetsANotificationSound() throws Exception {
        // Row 2 is fetched into the cache and played, so its status shows both states. The next
        // item removes the download and leaves only Playing.
        contextItem(11, 2);
        assertEquals("Playing · Downloaded", rowText(2, R.id.row_status));
        contextItem(19, 2);
        assertEquals("Playing", rowText(2, R.id.row_status));

        // Setting row 0 as a sound first asks for storage permission under request code 2. The
        // grant is recorded on the application and storage is mounted before the result is
        // delivered.
        contextItem(2, 0);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Host.settle();
        assertEquals("Beat B is now your notification sound.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Recreates the activity, points screen at the new instance and settles, so the restored state
     * is in place before any assertion.
     */
    private void recreate() throws Exception {
        controller.recreate();
        screen = controller.get();
        Host.settle();
    }

    /**
     * Calls the context handler directly with a RoboMenuItem whose id is the row position and
     * whose group is as given. It does nothing else, so the caller sees the state before
     * Host.settle.
     */
    private void select(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

}
