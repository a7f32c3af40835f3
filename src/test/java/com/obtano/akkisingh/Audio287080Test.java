/*
 * Drives the Audio287080 activity under Robolectric against a five-row playlist that is saved
 * before the activity is built, with the remote file and the live stream served by a local
 * TestServer. Each test acts through the inherited ScreenHarness helpers and reads results from
 * views, the shared AudioService, toasts, dialogs, preferences and started intents. Host.settle
 * follows every step that hands work to the service or a background fetch, so the assertions see
 * the finished state. Tests that recreate the activity reassign screen, because the helpers reach
 * the activity only through screen().
 */
package com.obtano.akkisingh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Intervals screen, Audio287080, on a playlist made here and served from this machine. */
@RunWith(RobolectricTestRunner.class)
public class Audio287080Test extends ScreenHarness {
    /**
     * Returns whatever the field holds at call time, so once a recreation reassigns it, the
     * helpers act on the new activity and not on the destroyed one.
     */
    @Override
    AndromoActivity screen() {
        return screen;
    }

    private TestServer server;
    private ActivityController<Audio287080> controller;
    private Audio287080 screen;

    /**
     * Order matters here. The server must exist before its URLs go into the playlist, and the
     * playlist must be saved before setup(), so the activity opens on it.
     */
    @Before
    public void open() throws Exception {
        server = new TestServer();
        Host.install();
        // The four arrays are parallel, one entry per row: source, title, description and kind.
        // Only row 0 has a description. Rows 2 and 3 are the served file and the stream, and the
        // info test expects row 4 to fail.
        savePlaylist("Audio287080", new String[] {"fifth.mp3", "third.mp3", server.url("remote_tone.mp3"), server.url("live"), "gone.mp3"},
                new String[] {"Fifth", "Third", "Remote", "Live", "Gone"}, new String[] {"Up a fifth", "", "", "", ""},
                new String[] {"asset", "asset", "url", "stream", "asset"});
        controller = Robolectric.buildActivity(Audio287080.class).setup();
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
        assertEquals("Fifth", rowText(0, R.id.row_title));
        assertEquals(PlaylistStatus.SAVED, Audio287080_PlaylistManager.readStatus(screen));

        // The refresh item keeps its action view expanded while the reload runs and collapses it
        // once Host.settle lets the reload end. The saved status stays SAVED throughout.
        MenuItem refresh = menu(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // The arrays' podcast feed is not served here, so it adds no episodes.
        assertEquals(4, list().getAdapter().getItemCount());
        // Row 3 now carries the title from the track arrays, not the "Live" title saved in open().
        assertEquals("Live interval radio", rowText(3, R.id.row_title));
        assertEquals(PlaylistStatus.SAVED, Audio287080_PlaylistManager.readStatus(screen));
    }

    @Test
    public void tappedRowPlaysAndTheControlsAndRowMenuFollowTheService() throws Exception {
        // Host.settle must run before the service is read, because the tap starts playback through
        // AudioService.
        row(0).performClick();
        Host.settle();
        AudioService service = Host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Fifth", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Third", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Fifth", text(R.id.track_title));

        // The listener is called with fromUser true, as a drag would call it. Dividing by 100
        // accepts any position from 1500 to 1599 ms. Because 1500 ms shows as 0:01, the label
        // keeps whole seconds only.
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        Host.settle();
        assertEquals(15, service.getCurrentPosition() / 100);
        assertEquals("0:01", text(R.id.time_current));

        // Each context item takes a group and a row position. The first three act on row 0, the
        // playing track. The last targets row 1 and starts Third even after a stop.
        contextItem(18, 0);
        assertEquals(0, service.getCurrentPosition() / 100);
        contextItem(16, 0);
        assertTrue(service.isPaused());
        contextItem(17, 0);
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
        contextItem(14, 1);
        assertEquals("Third", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreShownAndKept() throws Exception {
        // Shuffle is set from the menu and repeat from the on-screen indicator. Both end up in the
        // preferences file named after AudioActivity.
        screen.onOptionsItemSelected(menu(R.id.shuffle_mode_on));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        SharedPreferences modes = screen.getSharedPreferences("com.obtano.akkisingh.AudioActivity", 0);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));

        // After recreation the toolbar's menu is prepared by hand, so its checked states come from
        // the saved modes and not from the earlier taps.
        controller.recreate();
        screen = controller.get();
        Host.settle();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        screen.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(menu(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoShowsTagsAndALiveStreamsStatusAndAMissingAssetsToast() throws Exception {
        // The retriever's metadata is keyed by the data source it receives. For an asset, that key
        // is built here from the asset's start offset, so the artist tag applies to row 0.
        DataSource asset = DataSource.toDataSource("asset@" + screen.getAssets().openFd("Audio287080/fifth.mp3").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Interval Trainer");
        contextItem(6, 0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Interval Trainer", infoText(info, R.id.artist_text));
        assertEquals("Up a fifth", infoText(info, R.id.description_text));

        ShadowMediaMetadataRetriever.addMetadata(server.url("remote_tone.mp3"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        contextItem(6, 2);
        assertEquals("Remote album", infoText(ShadowDialog.getLatestDialog(), R.id.album_text));

        screen.removeDialog(2);
        contextItem(6, 3);
        info = ShadowDialog.getLatestDialog();
        String status = infoText(info, R.id.shoutcast_text);
        // The status line is built from what the local server reports for the live stream. On
        // failure, the assertion message shows the whole status.
        assertTrue(status, status.startsWith("Online") && status.contains("Listeners: 3 (4 unique)"));
        assertTrue(infoText(info, R.id.title_text).endsWith("Live tone radio - Hourly tone"));

        contextItem(6, 4);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheChosenTrack() throws Exception {
        // Sharing row 2 sends its title and then its URL, joined by a space. The menu's share,
        // with no track chosen, sends a fixed text instead.
        contextItem(4, 2);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote " + server.url("remote_tone.mp3"), share.getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(menu(R.id.share));
        assertEquals("Listening to Akki Singh", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goesToTheCurrentTrackAndKeepsTheTrackInfoAcrossRecreation() throws Exception {
        screen.onOptionsItemSelected(menu(R.id.goto_current_track));
        assertEquals("No track is being played", ShadowToast.getTextOfLatestToast());

        // The info dialog for row 1 stays open across recreation. The list keeps its five saved
        // rows and not the four a refresh gives.
        contextItem(6, 1);
        controller.recreate();
        screen = controller.get();
        Host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Third", infoText(info, R.id.title_text));
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void contextMenuReachesTheCacheAndRingtoneFlows() throws Exception {
        // Downloading row 2 through the cache marks its row Downloaded.
        contextItem(12, 2);
        assertEquals("Downloaded", rowText(2, R.id.row_status));

        // WRITE_SETTINGS is refused through AppOps, so asking for row 1 as a sound shows a dialog.
        // Its positive button opens this package's system settings for a result.
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextItem(2, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("package:com.obtano.akkisingh", settings.intent.getDataString());

        // Granting the op, mounting storage and returning RESULT_OK resumes the flow, which then
        // asks for storage permission. Granting that sets Third as the notification sound.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Host.settle();
        assertEquals("Third is now your notification sound.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The id must belong to a TextView inside the given dialog, or the cast fails.
     */
    private static String infoText(Dialog info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

}
