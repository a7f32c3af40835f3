/*
 * Drives the Audio286807 screen end to end against a local test server. Before each test, setup
 * saves a five-track playlist, builds the activity and settles pending work. The harness reaches
 * the activity through screen(), so the field is reassigned after every recreate. The checks cover
 * loading and refreshing, the controls and row menu items against the audio service, and stored
 * shuffle and repeat modes. They also cover track info for assets and live streams, sharing, and
 * downloads into the cache.
 */
package com.obtano.akkisingh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The first audio screen, Audio286807, on a playlist made here and served from this machine. */
@RunWith(RobolectricTestRunner.class)
public class Audio286807Test extends ScreenHarness {
    /**
     * Returns the field, so after recreate() the harness acts on the new activity only once the
     * field has been reassigned.
     */
    @Override
    AndromoActivity screen() {
        return screen;
    }

    private TestServer server;
    private ActivityController<Audio286807> controller;
    private Audio286807 screen;

    /**
     * Order matters: the server must exist before its URLs go into the playlist, and the playlist
     * is saved before setup so the screen opens on it rather than on the arrays.
     */
    @Before
    public void open() throws Exception {
        server = new TestServer();
        Host.install();
        // Five rows: two bundled assets, a served file, a live stream, and a file whose download
        // is later asserted to fail.
        savePlaylist("Audio286807", new String[] {"tone_a.mp3", "tone_e.mp3", server.url("remote_tone.mp3"), server.url("live"), server.url("gone.mp3")},
                new String[] {"Tone A", "Tone E", "Remote tone", "Live tone radio", "Gone"}, new String[] {"A tone", "", "", "", ""},
                new String[] {"asset", "asset", "url", "stream", "url"});
        controller = Robolectric.buildActivity(Audio286807.class).setup();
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
        assertEquals("Tone A", rowText(0, R.id.row_title));
        // The status is SAVED both before and after the refresh, so a refresh keeps the saved
        // status.
        assertEquals(PlaylistStatus.SAVED, Audio286807_PlaylistManager.readStatus(screen));

        MenuItem refresh = menu(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item shows an expanded action view while loading and collapses once settle
        // lets the load finish.
        assertTrue(refresh.isActionViewExpanded());
        Host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // The arrays' podcast feed is not served here, so it adds no episodes.
        assertEquals(4, list().getAdapter().getItemCount());
        // The five saved rows become the arrays' four, and row 3 now holds the live stream.
        assertEquals("Live tone radio", rowText(3, R.id.row_title));
        assertEquals(PlaylistStatus.SAVED, Audio286807_PlaylistManager.readStatus(screen));
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowTheService() throws Exception {
        row(0).performClick();
        Host.settle();
        AudioService service = Host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", text(R.id.track_title));
        // The asset lasts two to three seconds, since TimeFormatter drops the fraction: anything
        // from 2000 to 2999 ms shows as 0:02.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", rowText(0, R.id.row_status));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser set to true, as a drag would, to seek to 1500
        // ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        Host.settle();
        // The check is at least 1500 because playback may move on during settle; anything from
        // 1500 to 1999 ms shows as 0:01.
        assertTrue(service.getCurrentPosition() >= 1500);
        assertEquals("0:01", text(R.id.time_current));

        // Row 0's menu items, judged by their effects: the first brings the position under a
        // second, the next pauses, and the next stops and clears the title.
        contextItem(18, 0);
        assertTrue(service.getCurrentPosition() < 1000);
        contextItem(16, 0);
        assertTrue(service.isPaused());
        contextItem(17, 0);
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
        // Row 1's item plays that row, as the title switching to Tone E shows.
        contextItem(14, 1);
        assertEquals("Tone E", text(R.id.track_title));
        row(0).performClick();
        Host.settle();
        assertEquals("Tone A", text(R.id.track_title));
        screen.onOptionsItemSelected(menu(R.id.stop));
        Host.settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreShownAndKept() throws Exception {
        screen.onOptionsItemSelected(menu(R.id.shuffle_mode_on));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // Both modes are stored as enum names in one preferences file, opened in private mode 0.
        SharedPreferences modes = screen.getSharedPreferences("com.obtano.akkisingh.AudioActivity", 0);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));

        controller.recreate();
        screen = controller.get();
        Host.settle();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // onPrepareOptionsMenu is run by hand, so the checked states reflect the reloaded modes
        // before they are read.
        screen.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(menu(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        // The shadow retriever keys metadata by data source, and an asset is keyed by its file
        // descriptor's start offset, so these tags attach to the track the screen opens.
        DataSource asset = DataSource.toDataSource("asset@" + screen.getAssets().openFd("Audio286807/tone_a.mp3").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        contextItem(6, 0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Test Tones", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // No album tag was set, so the album row is hidden instead of shown empty.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

    }

    @Test
    public void trackInfoShowsALiveStreamsStatusAndDoesNotRefetchAFailedOne() throws Exception {
        // Row 3 is the live stream, whose status comes from the server rather than from file tags.
        contextItem(6, 3);
        Dialog info = ShadowDialog.getLatestDialog();
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith("Online") && status.contains("Listeners: 3 (4 unique)"));
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Live tone radio - Hourly tone"));

        // A status page that can't be read marks the stream's address, which is not asked again.
        server.serve("/7.html", "<html><body>not a status page</body></html>");
        // Trace: the first look fetched the status page once. This look fetches it again, gets the
        // bad page and marks the address. The next look asks nothing, so the count stays at 2.
        contextItem(6, 3);
        contextItem(6, 3);
        assertEquals(Integer.valueOf(2), server.requests.get("/7.html"));
    }

    @Test
    public void sharesTheChosenTrack() throws Exception {
        contextItem(4, 2);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote tone " + server.url("remote_tone.mp3"), share.getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(menu(R.id.share));
        // With no track chosen, the toolbar's share names the app instead.
        assertEquals("Listening to Akki Singh", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goesToTheCurrentTrackAndKeepsTheTrackInfoAcrossRecreation() throws Exception {
        screen.onOptionsItemSelected(menu(R.id.goto_current_track));
        assertEquals("No track is being played", ShadowToast.getTextOfLatestToast());

        // Opens row 1's info and then recreates the screen; the fields the dialog is rebuilt from
        // must survive, with an empty stream status for a file track.
        contextItem(6, 1);
        controller.recreate();
        screen = controller.get();
        Host.settle();
        // Robolectric does not restore managed dialogs; the state they are rebuilt from is checked.
        assertTrue(screen.showingTrackInfo);
        assertEquals("Tone E", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void downloadAndPlayFromARowPlaysTheDownloadAndDeleteRemovesIt() throws Exception {
        String remote = server.url("remote_tone.mp3");
        // Downloads row 2 and plays it; the cache map is then read from its data file to confirm
        // the entry.
        contextItem(11, 2);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        assertTrue(cacheMap.isCached(remote));
        File file = new File(cacheMap.getFilePath(remote));
        // A byte length equal to the served resource shows the whole file was written.
        assertEquals(new File("src/test/resources/served/remote_tone.mp3").length(), file.length());
        assertEquals("Playing · Downloaded", rowText(2, R.id.row_status));
        AudioService service = Host.service(AudioService.class);
        assertTrue(service.isPlaying());
        // The track plays from the cached file, so the service is not streaming.
        assertFalse(service.isStreaming());

        // Deleting removes both the file and its cache entry.
        contextItem(19, 2);
        assertFalse(file.exists());
        assertFalse(cacheMap.isCached(remote));

        contextItem(12, 4);
        assertEquals("Download failed", rowText(4, R.id.row_status));
    }

}
