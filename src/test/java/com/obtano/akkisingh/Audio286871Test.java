/*
 * Tests the Audio286871 screen against a local server, using a four-track saved playlist. It
 * covers loading with and without the saved file, autoplay from the launch intent, the controls
 * and row menu, shuffle and repeat, track info, sharing, downloads and the notification sound. Two
 * private helpers work around Robolectric's managed dialogs: trackInfo starts a fresh screen once
 * dialog 2 exists, and reopenWithDialog hand-builds the saved-dialog bundle a real restore
 * carries. Every rebuild replaces both the controller and screen fields, because the harness
 * reaches the activity through screen().
 */
package com.obtano.akkisingh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Bundle;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Chords screen, Audio286871, on a playlist made here and served from this machine. */
@RunWith(RobolectricTestRunner.class)
public class Audio286871Test extends ScreenHarness {
    @Override
    AndromoActivity screen() {
        return screen;
    }

    /**
     * The Robolectric application, used to build intents, delete the saved file and grant
     * permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private String base;
    private ActivityController<Audio286871> controller;
    private Audio286871 screen;

    @Before
    public void open() throws Exception {
        server = new TestServer();
        // The server's root URL; track URLs are built by appending file names to it.
        base = server.url("");
        Host.install();
        savePlaylist("Audio286871", new String[] {"chord_c.mp3", "chord_g.mp3", base + "remote_tone.mp3", base + "live"},
                new String[] {"C major", "G major", "Remote file", "Live tone radio"}, new String[] {"A chord", "", "", ""},
                new String[] {"asset", "asset", "url", "stream"});
        start(new Intent(app, Audio286871.class));
    }

    /**
     * Every build goes through here, so the controller and screen always point at the same, newest
     * activity.
     */
    private void start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Audio286871.class, intent).setup();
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
        assertEquals("Remote file", rowText(2, R.id.row_title));
        assertEquals(PlaylistStatus.SAVED, Audio286871_PlaylistManager.readStatus(screen));

        MenuItem refresh = menu(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // The arrays' podcast feed is not served here, so it adds no episodes.
        assertEquals(4, list().getAdapter().getItemCount());
        // Row 2's saved title gives way to the arrays' own title, so a refresh rebuilds the rows
        // rather than keeping the saved ones.
        assertEquals("Remote tone", rowText(2, R.id.row_title));
        assertEquals(PlaylistStatus.SAVED, Audio286871_PlaylistManager.readStatus(screen));
    }

    @Test
    public void withoutASavedPlaylistItExpandsTheArraysAndAutoPlaysTheAskedTrack() throws Exception {
        // With the saved file deleted, the screen falls back to the arrays; AutoPlayTrack 1 picks
        // the second row, so G major plays once loading settles.
        app.deleteFile("Audio286871_playlist.json");
        start(new Intent(app, Audio286871.class).putExtra("AutoPlayTrack", 1));
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("G major", rowText(1, R.id.row_title));
        assertTrue(Host.service(AudioService.class).isPlaying());
        assertEquals("G major", text(R.id.track_title));
    }

    @Test
    public void tappedRowPlaysAndTheControlsAndRowMenuFollowTheService() throws Exception {
        row(0).performClick();
        Host.settle();
        AudioService service = Host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("C major", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", rowText(0, R.id.row_status));

        click(R.id.next);
        assertEquals("G major", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("C major", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        Host.settle();
        // Exactly 1500, because playback is paused during the seek and the position cannot move
        // on.
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
        click(R.id.play);
        assertTrue(service.isPlaying());

        // The row menu's pause, stop and restart act on the row being played only.
        contextItem(16, 1);
        // Pausing from row 1 while row 0 plays leaves playback running.
        assertTrue(service.isPlaying());
        contextItem(18, 0);
        // Restarting row 0 takes the position back below the 1500 ms it had reached.
        assertTrue(service.getCurrentPosition() < 1500);
        contextItem(16, 0);
        assertTrue(service.isPaused());
        contextItem(17, 0);
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
        contextItem(14, 1);
        assertEquals("G major", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreShownAndKept() throws Exception {
        screen.onOptionsItemSelected(menu(R.id.shuffle_mode_on));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());

        controller.recreate();
        screen = controller.get();
        Host.settle();
        screen.onPrepareOptionsMenu(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu());
        assertTrue(menu(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(R.id.repeat_mode_single).isChecked());
        // The restored repeat mode reaches the service as well as the menu.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void trackInfoShowsProgressThenTheFetchedFieldsOrAFailureToast() throws Exception {
        // Metadata is keyed by the asset's file descriptor offset for the local file and by the
        // full URL string for the remote one.
        DataSource asset = DataSource.toDataSource("asset@" + screen.getAssets().openFd("Audio286871/chord_c.mp3").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Chord maker");
        ShadowMediaMetadataRetriever.addMetadata(base + "remote_tone.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        assertEquals("Chord maker", trackInfo(0, R.id.artist_text));
        assertEquals("A chord", dialogText(R.id.description_text));
        // The asset has no album tag, so its album row is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());

        // Row 2's remote file has only an album tag, and its title row shows the playlist title.
        assertEquals("Tones", trackInfo(2, R.id.album_text));
        assertEquals("Remote file", dialogText(R.id.title_text));

        // Row 3 is the stream; its status text and now-playing title come from the server.
        String status = trackInfo(3, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Online") && status.contains("Listeners: 3 (4 unique)"));
        assertTrue(dialogText(R.id.title_text).endsWith("Live tone radio - Hourly tone"));

        // The progress dialog, brought back with no fetch under way, gives way to a toast.
        reopenWithDialog(3);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesGoesToTheCurrentTrackAndKeepsTheTrackInfoAcrossRecreation() throws Exception {
        // Sharing row 2 sends its title and URL as plain text.
        contextItem(4, 2);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote file " + base + "remote_tone.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
        screen.onOptionsItemSelected(menu(R.id.goto_current_track));
        assertEquals("No track is being played", ShadowToast.getTextOfLatestToast());

        // Opens row 1's info, keeps that dialog, and then restores the screen through the
        // saved-dialog bundle.
        contextItem(6, 1);
        Dialog shown = ShadowDialog.getLatestDialog();
        reopenWithDialog(2);
        // A different dialog that is showing proves the screen rebuilt it from the saved state
        // rather than keeping the old one.
        assertNotSame(shown, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("G major", dialogText(R.id.title_text));
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void rowMenuDownloadsAndDeletesAFileAndSetsASound() throws Exception {
        // Downloading without playing leaves the status as just Downloaded, and deleting clears it
        // to empty.
        contextItem(12, 2);
        assertEquals("Downloaded", rowText(2, R.id.row_status));
        contextItem(19, 2);
        assertEquals("", rowText(2, R.id.row_status));

        // Mounted storage and the write permission are both set before row 0 is made the
        // notification sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(2, 0);
        assertEquals("C major is now your notification sound.", ShadowToast.getTextOfLatestToast());
    }

    /** Opens a row's track info on a screen that has shown none: Robolectric prepares a dialog only when it makes it. */
    private String trackInfo(int row, int id) throws Exception {
        if (shadowOf(screen).getDialogById(2) != null) {
            start(new Intent(app, Audio286871.class));
        }
        screen.onContextItemSelected(contextMenuItem(6, row));
        // A progress dialog shows first; the fetched fields appear only after settle.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Host.settle();
        return dialogText(id);
    }

    /** Recreates the screen from its saved state with a dialog open, as Android does but Robolectric does not. */
    private void reopenWithDialog(int id) throws Exception {
        Bundle state = new Bundle();
        // The old activity is saved and torn down in lifecycle order before a new one is built
        // from the same bundle.
        controller.pause().saveInstanceState(state).stop().destroy();
        Bundle dialogs = new Bundle();
        // The keys follow the framework's saved-dialog layout: an id array, then one bundle per id
        // holding an empty hierarchy and a showing flag, so the restore shows that dialog again.
        dialogs.putIntArray("android:savedDialogIds", new int[] {id});
        Bundle dialog = new Bundle();
        dialog.putBundle("android:dialogHierarchy", new Bundle());
        dialog.putBoolean("android:dialogShowing", true);
        dialogs.putBundle("android:dialog_" + id, dialog);
        state.putBundle("android:savedDialogs", dialogs);
        // setup(state) hands the bundle to creation and to onRestoreInstanceState, which is where
        // managed dialogs are brought back.
        controller = Robolectric.buildActivity(Audio286871.class).setup(state);
        screen = controller.get();
        Host.settle();
    }

}
