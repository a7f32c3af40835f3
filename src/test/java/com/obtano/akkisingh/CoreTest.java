/*
 * Robolectric tests of the app's core rules: how a Playlist moves through its tracks, what status
 * the playlist manager reports for each kind of saved file, how podcast feeds expand, how
 * AudioService plays, repeats and retries, and how screens navigate. Every test gets a new
 * TestServer for remote URLs and a fresh Host, which rebuilds services and clears static state.
 * Each start command is followed by Host.settle so that posted work, started services and worker
 * threads have finished before anything is asserted.
 */
package com.obtano.akkisingh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The rules the screens rest on: play order, the playlist file, the manager's statuses and the player. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * The Robolectric application, used as the context for playlist files, intents and broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server for each test, so URLs from server.url are only valid inside that test.
     */
    private TestServer server;

    @Before
    public void start() throws Exception {
        server = new TestServer();
        // Must run before any service is used: it resets static state left by earlier tests and
        // registers the services' binders.
        Host.install();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Gives the id and the name the same value. Each uri is also the track's title. A uri starting
     * with "http" becomes a URL track and anything else an ASSET, so playlist("a",
     * server.url("x")) yields one ASSET and one URL track.
     */
    private static Playlist playlist(String... uris) {
        Playlist.Builder builder = new Playlist.Builder("Audio286807/list", "Audio286807/list");
        for (String uri : uris) {
            builder.tracks.add(new AudioItem(uri, uri, "", uri.startsWith("http") ? AudioItem.TrackType.URL : AudioItem.TrackType.ASSET));
        }
        return builder.build();
    }

    @Test
    public void aFinishedTrackMovesOnByTheRepeatModeAndAManualMoveWrapsAround() {
        Playlist list = playlist("a", "b");
        list.setCurrentIndex(1);
        // At index 1 of two tracks, in the repeat mode a new playlist starts with, a completed
        // track does not advance and next returns false.
        assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same track, so the index stays 1 while next still reports success.
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index back to 0.
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        // A manual previous from index 0 wraps to the last index, 1.
        assertTrue(list.previous());
        assertEquals(1, list.getCurrentIndex());

        Playlist shuffled = playlist("a", "b", "c", "d");
        shuffled.playOrder = Playlist.PlayOrder.SHUFFLE;
        shuffled.setCurrentIndex(2);
        // Shuffling after choosing index 2 keeps that track first, as seen.get(0) shows.
        shuffled.shuffle();
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            seen.add(shuffled.getCurrentIndex());
            shuffled.next(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(Integer.valueOf(2), seen.get(0));
        // Four reads holding all four distinct indexes means four manual moves visited each track
        // exactly once.
        assertTrue(seen.containsAll(List.of(0, 1, 2, 3)));
    }

    @Test
    public void theManagerLoadsAFreshPlaylistAndTellsOfAStaleMissingOrBrokenOne() throws Exception {
        Audio286807_PlaylistManager manager = Host.service(Audio286807_PlaylistManager.class);
        // The same load intent serves all four starts, with startIds 1 to 4.
        Intent load = Audio286807_PlaylistManager.createLoadIntent(app, "list.json");
        manager.onStartCommand(load, 0, 1);
        Host.settle();
        // No list.json has been written yet, so the manager reports NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio286807_PlaylistManager.readStatus(app));

        Playlist saved = playlist("a", server.url("remote_tone.mp3"));
        saved.setCurrentIndex(1);
        // Written under the same file name that the load intent names.
        new Playlist.PlaylistLoader(saved).save(app, "list.json");
        manager.onStartCommand(load, 0, 2);
        Host.settle();
        assertEquals(PlaylistStatus.FRESH, Audio286807_PlaylistManager.readStatus(app));
        Playlist loaded = Audio286807_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist matches the saved one and keeps its current index of 1.
        assertTrue(loaded.matches(saved));
        assertEquals(1, loaded.getCurrentIndex());

        File file = app.getFileStreamPath("list.json");
        // Backdating the file by two days and allowing a maximum age of one day (86400000 ms)
        // makes it STALE. putExtra changes load itself, so the later start also carries this
        // limit.
        file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        manager.onStartCommand(load.putExtra("com.obtano.akkisingh.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L), 0, 3);
        Host.settle();
        assertEquals(PlaylistStatus.STALE, Audio286807_PlaylistManager.readStatus(app));

        // Rewriting the file makes it fresh again by age, but its text is not valid JSON, so the
        // manager reports ERROR_LOADING.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("{broken".getBytes());
        }
        manager.onStartCommand(load, 0, 4);
        Host.settle();
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio286807_PlaylistManager.readStatus(app));
    }

    @Test
    public void anExpandAfterACancelEndsCancelledWithASingleError() throws Exception {
        List<Intent> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Audio286807_PlaylistManager.BROADCAST_ERROR);
        // IntentFilter matching requires every category of a broadcast to be in the filter, so
        // naming CATEGORY_DEFAULT here lets error broadcasts that carry that category arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, filter);
        // The manager's current playlist is static, and Host.reset does not clear it. This test
        // therefore sets it here and clears it again once settled.
        Audio286807_PlaylistManager.setCurrentPlaylist(playlist("a"));
        Audio286807_PlaylistManager manager = Host.service(Audio286807_PlaylistManager.class);
        // The cancel is queued before the expand, and both run only when settle drains them. The
        // expand must end as CANCELLED_EXPANDING with exactly one error broadcast.
        manager.onStartCommand(new Intent(Audio286807_PlaylistManager.ACTION_CANCEL), 0, 1);
        manager.onStartCommand(new Intent(Audio286807_PlaylistManager.ACTION_EXPAND), 0, 2);
        Host.settle();
        Audio286807_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio286807_PlaylistManager.readStatus(app));
        assertEquals(1, errors.size());
    }

    @Test
    public void expandingReplacesAPodcastFeedWithItsEpisodesAndKeepsWhatWasKnown() {
        Playlist.Builder builder = new Playlist.Builder("id", "Audio286807/list");
        AudioItem known = new AudioItem("Tone A", "tone_a.mp3", "", AudioItem.TrackType.ASSET);
        known.artist = "Test Tones";
        builder.tracks.add(known);
        // The known asset keeps its artist. The feed is replaced by its two episodes. The missing
        // feed adds nothing, so 1 + 2 + 0 = 3 tracks, with the second episode last. The feed also
        // supplies the base URL and the description.
        Playlist expanded = builder.withTracks(new String[] {"tone_a.mp3", server.url("feed.xml"), server.url("missing.xml")},
                new String[] {"Tone A", "Podcast", "Gone"}, new String[] {"", "", ""}, new String[] {"asset", "podcast", "podcast"}).build();
        assertEquals(3, expanded.size());
        assertEquals("Test Tones", expanded.getItem(0).artist);
        assertEquals(server.url("episode2.mp3"), expanded.getItem(2).uri);
        assertEquals("Episode 2", expanded.getItem(2).title);
        assertEquals(server.url(""), expanded.baseUrl);
        assertEquals("Two tones a week.", expanded.description);
        // The app's packaged track-type and track-file arrays count as expandable.
        assertTrue(Playlist.isExpandable(app, R.array.Audio286807_track_types, R.array.Audio286807_track_files));
    }

    @Test
    public void thePlayerMovesOnByRepeatModeAndGivesUpOnABrokenStream() throws Exception {
        AudioService service = Host.service(AudioService.class);
        Playlist list = playlist("tone_a.mp3", server.url("broken.mp3"));
        AudioService.setPlaylist(list);
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Plays index 0 with ONE_TRACK set.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.obtano.akkisingh.extra.TRACK_INDEX", 0), 0, 1);
        Host.settle();
        // Every track lasts Host.TRACK_MILLIS, so idling 2100 ms lets the first track complete.
        // ONE_TRACK then keeps it playing at index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS + 100));
        assertTrue(service.isPlaying());
        assertEquals(0, list.getCurrentIndex());

        // From here on, MediaPlayer throws when given the broken stream as its source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(server.url("broken.mp3")), new IllegalArgumentException("unplayable"));
        list.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat OFF, next moves to the broken stream. The service ends stopped after three
        // retries.
        service.onStartCommand(new Intent(service.getNextAction()), 0, 2);
        Host.settle();
        assertTrue(service.isStopped());
        assertEquals(3, service.retryCount);
    }

    @Test
    public void aScreenGoesUpToTheFirstScreenAndItsMenuOpensTheOthersAndTheAboutScreen() throws Exception {
        // setup runs the activity through create, start and resume so its toolbar menu exists.
        Audio286871 screen = Robolectric.buildActivity(Audio286871.class).setup().get();
        Host.settle();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onOptionsItemSelected(menu.findItem(R.id.about));
        assertEquals(AndromoAboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        MenuItem tones = null;
        for (int i = 0; i < menu.size(); i++) {
            // Finds the menu item titled "Tones" by title, since its id is not used here. If
            // several items match, the last one wins.
            tones = "Tones".contentEquals(menu.getItem(i).getTitle()) ? menu.getItem(i) : tones;
        }
        screen.onOptionsItemSelected(tones);
        assertEquals(Audio286807.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Up (android.R.id.home) starts Audio286807 and finishes this screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Audio286807.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // Audio286807 is not reported as reachable for "material".
        assertFalse(new AndromoActivity.ParentReachability().isReachable(Robolectric.buildActivity(Audio286807.class).get(), "material"));
    }

    @Test
    public void aPlayForAnAbsentPlaylistLoadsItAndPlaysOnArrival() throws Exception {
        Playlist saved = playlist("tone_a.mp3", "tone_e.mp3");
        new Playlist.PlaylistLoader(saved).save(app, "list.json");
        AudioService service = Host.service(AudioService.class);
        // The service holds no playlist, so the play intent carries the playlist id and a
        // PendingIntent that loads list.json. After settle the loaded playlist has arrived and
        // index 1 plays. Its title is its uri, "tone_e.mp3".
        Intent play = new Intent(service.getPlayAction())
                .putExtra("com.obtano.akkisingh.extra.TRACK_INDEX", 1)
                .putExtra("com.obtano.akkisingh.extra.PLAYLIST_ID", saved.id)
                .putExtra("com.obtano.akkisingh.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, Audio286807_PlaylistManager.createLoadIntent(app, "list.json"), 0));
        assertNull(service.getPlaylist());
        service.onStartCommand(play, 0, 1);
        Host.settle();
        assertTrue(service.isPlaying());
        assertEquals("tone_e.mp3", service.getNowPlayingText());
    }
}
