/*
 * Exercises the download cache under Robolectric against a real HTTP server on the loopback
 * interface. AudioCacheService is created by hand and answers requests by starting FileDownloader,
 * AudioCacheSaver or AudioCacheLoader. Robolectric only records those starts, so the tests pull
 * each recorded intent with next(), run that service on it themselves, and then idle the main
 * looper so posted results land. Most server responses wait on CountDownLatches, which lets a test
 * hold a download open while it queues or cancels others. Local broadcasts from the cache and the
 * downloader are collected in received for counting.
 */
package com.obtano.akkisingh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The download cache: AudioCacheService, FileDownloader and the map's loader and saver. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of every action, broadcast and extra name used here.
     */
    private static final String P = "com.obtano.akkisingh.";
    /**
     * 3 << 20 is 3,145,728 bytes, the body size for /slow.mp3 and the file length a full retry
     * must reach.
     */
    private static final int SLOW_SIZE = 3 << 20;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * release gates every plain response except /held.mp3, which waits on hold instead. Each wait
     * gives up after 10 seconds, so a test that never counts down only runs slower.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final CountDownLatch hold = new CountDownLatch(1);
    /**
     * Filled by the receiver as the main looper delivers broadcasts, and read by of() after
     * idling.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // /missing.mp3 answers 404 with no body. /cut.mp3 declares 1000 bytes, sends 10
                // and closes, so the client sees the body end early.
                if (path.equals("/missing.mp3")) {
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.equals("/cut.mp3")) {
                    exchange.sendResponseHeaders(200, 1000);
                    exchange.getResponseBody().write(new byte[10]);
                } else {
                    // Other paths get 200 with the four-byte body "tune", or SLOW_SIZE zero bytes
                    // for /slow.mp3. Headers go out before the latch wait, so a download reaches
                    // DOWNLOADING while its body is still held back.
                    byte[] body = path.equals("/slow.mp3") ? new byte[SLOW_SIZE] : "tune".getBytes();
                    exchange.sendResponseHeaders(200, body.length);
                    (path.equals("/held.mp3") ? hold : release).await(10, TimeUnit.SECONDS);
                    exchange.getResponseBody().write(body);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
            // Reached both after a normal reply and after a write fails or a wait is interrupted,
            // so every exchange is closed.
            exchange.close();
        });
        // A thread pool lets held responses wait without blocking other requests, such as the
        // second queued download.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ERROR");
        filter.addAction(P + "AudioCache.broadcast.DELETED");
        filter.addAction(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Drops any map held under this name, so start() gets its map from the loader and not one
        // left by an earlier test.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        cache = start();
    }

    @After
    public void tearDown() {
        // Frees any handler still parked on a latch before the server and the service go away.
        release.countDown();
        hold.countDown();
        server.stop(0);
        // Destroys the cache service built by the latest start().
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void downloadIntentFetchesTheFileRecordsItAndAutoplays() {
        String uri = url("/tune.mp3");
        // Released before the request, so the body arrives at once.
        release.countDown();
        // Started with startId 1, the service shows the download notification in the foreground.
        // download() then runs the fetch, after which the notification is gone and the autoplay
        // broadcast has been sent.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play()), 0, 1);
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        download();

        CacheItem item = cache.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, item.status);
        assertEquals(item.fileName, cache.getFilePath(uri));
        assertEquals("tune", read(item.fileName));
        // A four-byte body yields exactly one progress broadcast.
        assertEquals(1, count(P + "FileDownloader.broadcast.PROGRESS", null));
        assertTrue(played());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void aCachedFilePlaysAtOnceAndLeavesNoNotification() {
        String uri = url("/tune.mp3");
        release.countDown();
        // The first fetch asks for no autoplay, so nothing is played yet.
        cache.downloadFile(uri);
        download();
        assertFalse(played());

        // A second request for a cached URI starts no downloader. The cache answers with
        // ALREADY_IN_CACHE and, after idling, sends the autoplay intent.
        assertTrue(cache.startDownload(uri, false, true, play()));
        idle();
        assertNull(next(FileDownloader.class));
        assertEquals(1, count(P + "AudioCache.broadcast.ALREADY_IN_CACHE", null));
        assertTrue(played());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void cancelEndsThatDownloadAloneAndARetryFetchesItWhole() throws Exception {
        // /slow.mp3 runs first and is cancelled. /held.mp3 waits behind it and is then kept open
        // by hold, so its DOWNLOADING state can be seen.
        String slow = url("/slow.mp3");
        String tune = url("/held.mp3");
        ServiceController<FileDownloader> downloader = queueAndCancel(slow, tune, slow);
        // Releasing the slow body after the cancel lets the downloader move on to the held one.
        release.countDown();
        await(() -> cache.getItem(tune).status == CacheItem.CacheItemStatus.DOWNLOADING);
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache.getItem(slow).status);
        // One notification remains, for the download still under way.
        assertEquals(1, shadowOf(notifications()).size());
        hold.countDown();
        // Waiting for stopSelf with startId 3, the last one given, marks the downloader as done
        // with all three requests.
        await(() -> shadowOf(downloader.get()).getStopSelfId() == 3);
        idle();
        downloader.destroy();
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getItem(tune).status);
        // The cancel is not reported as an error broadcast.
        assertEquals(0, count(P + "AudioCache.broadcast.ERROR", slow));
        assertEquals(0, shadowOf(notifications()).size());

        // A retry of the cancelled URI fetches all SLOW_SIZE bytes.
        cache.downloadFile(slow);
        download();
        assertEquals(SLOW_SIZE, new File(cache.getFilePath(slow)).length());
    }

    @Test
    public void aCancelledDownloadThatWaitsIsNotFetchedAndALaterRequestIs() throws Exception {
        String slow = url("/slow.mp3");
        String tune = url("/tune.mp3");
        // Here the waiting /tune.mp3 is the one cancelled, so only /slow.mp3 is fetched once
        // released.
        ServiceController<FileDownloader> downloader = queueAndCancel(slow, tune, tune);
        release.countDown();
        await(() -> shadowOf(downloader.get()).getStopSelfId() == 3);
        idle();
        downloader.destroy();
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getItem(slow).status);
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache.getItem(tune).status);
        // Cancelled before it started, the tune has no file, yet a later request still fetches it.
        assertFalse(cache.getItem(tune).downloaded);
        assertEquals(0, shadowOf(notifications()).size());

        cache.downloadFile(tune);
        download();
        assertEquals("tune", read(cache.getFilePath(tune)));
    }

    @Test
    public void anHttpErrorOrALostConnectionEndsInError() {
        // Neither path waits on a latch, so no release is needed. /missing.mp3 fails on its status
        // and /cut.mp3 on its short body.
        for (String path : new String[] {"/missing.mp3", "/cut.mp3"}) {
            String uri = url(path);
            cache.downloadFile(uri);
            download();
            assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getItem(uri).status);
            assertFalse(cache.getItem(uri).downloaded);
            List<Intent> errors = of(P + "AudioCache.broadcast.ERROR", uri);
            assertEquals(1, errors.size());
            // For /cut.mp3 the expected fragment is empty, so any message passes. For /missing.mp3
            // the message must contain 404.
            assertTrue(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains(path.equals("/cut.mp3") ? "" : "404"));
        }
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void deleteRemovesTheFileAndSavesTheMap() throws Exception {
        String uri = url("/tune.mp3");
        release.countDown();
        cache.downloadFile(uri);
        download();
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        // Delete arrives through onStartCommand with startId 2 and finishes off the test thread,
        // so the test polls for the DELETED broadcast.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 2);
        await(() -> count(P + "AudioCache.broadcast.DELETED", null) == 1);
        assertFalse(file.exists());
        assertFalse(cache.getItem(uri).downloaded);
        // The delete queues a save. Reading the saved file back shows the URI still tracked but no
        // longer cached.
        save();
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.readFrom(app.openFileInput("audio_cache.dat"));
        assertTrue(saved.isTracked(uri));
        assertFalse(saved.isCached(uri));
    }

    @Test
    public void theCacheMapSurvivesARestart() {
        String uri = url("/tune.mp3");
        release.countDown();
        cache.downloadFile(uri);
        download();
        String path = cache.getFilePath(uri);
        // Destroying the service and dropping the held map stands for a restart, so the item below
        // must come from the file the saver wrote.
        controller.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        cache = start();
        CacheItem item = cache.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(path, item.fileName);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, item.status);
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isCached(uri));
    }

    @Test
    public void aLoadedFileThatIsNotCurrentCanBeLoadedAgain() throws Exception {
        // An empty map is written to a second file for the service to load on request.
        try (java.io.OutputStream out = app.openFileOutput("other.dat", Context.MODE_PRIVATE)) {
            new AudioCacheMap(null).writeTo(out);
        }
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "other.dat");
        cache.onStartCommand(load, 0, 1);
        // The loader runs on the first request, so other.dat has been loaded once before the
        // second request.
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next(AudioCacheLoader.class));
        idle();

        // Asking again for the same file still starts the loader.
        cache.onStartCommand(load, 0, 2);
        assertEquals("other.dat", next(AudioCacheLoader.class).getStringExtra(P + "extra.FILENAME"));
    }

    /** A bound screen's start: the service picks its cache file, which the loader then reads. */
    private AudioCacheService start() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Setting the file starts the loader. Running it and idling installs the map before any
        // test uses the service.
        controller.get().setFile("audio_cache.dat");
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next(AudioCacheLoader.class));
        idle();
        return controller.get();
    }

    /** Queues both downloads, starts the downloader on them and, once the first runs, cancels one. */
    private ServiceController<FileDownloader> queueAndCancel(String running, String waiting, String cancelled) throws InterruptedException {
        cache.downloadFile(running);
        cache.downloadFile(waiting);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        // startIds 1 and 2 cover the two queued downloads, and 3 is kept for the cancel request so
        // a test can wait for stopSelf(3).
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 1);
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 2);
        await(() -> cache.getItem(running).status == CacheItem.CacheItemStatus.DOWNLOADING);
        cache.cancelDownload(cancelled);
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 3);
        return downloader;
    }

    /** Runs the downloader on the request the cache service sent, then the save that follows. */
    private void download() {
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(next(FileDownloader.class));
        idle();
        save();
    }

    /**
     * A null intent means the cache queued no save, and then nothing runs.
     */
    private void save() {
        Intent intent = next(AudioCacheSaver.class);
        if (intent != null) {
            Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            idle();
        }
    }

    /**
     * Takes recorded service starts in order and returns the first one for the given class. Starts
     * for other services met on the way are dropped, and null means none remain.
     */
    private Intent next(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * An immutable broadcast whose sending played() detects.
     */
    private PendingIntent play() {
        return PendingIntent.getBroadcast(app, 0, new Intent(P + "audio.action.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Looks through every broadcast the application has sent for the PLAY action.
     */
    private boolean played() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "audio.action.PLAY").equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Broadcasts received with this action, and for this URI when one is given. */
    private List<Intent> of(String action, String uri) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            // A broadcast can name its URI in either FILE or FROM_URI, so both extras are checked.
            if (intent.getAction().equals(action) && (uri == null
                    || uri.equals(intent.getStringExtra(P + "extra.FILE"))
                    || uri.equals(intent.getStringExtra(P + "extra.FROM_URI")))) {
                found.add(intent);
            }
        }
        return found;
    }

    private int count(String action, String uri) {
        return of(action, uri).size();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Loopback URL on the port the server was given.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String read(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()));
        } catch (IOException e) {
            // Turns a read failure into a test failure that keeps its cause.
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        // Runs everything posted to the main looper, where results of background work are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about 10 seconds, and idles the main looper each
     * time so posted results can change the condition. The final check fails the test if the
     * condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
