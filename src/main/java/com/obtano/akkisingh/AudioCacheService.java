/*
 * Keeps an in-memory cache map of downloaded audio for one named cache file at a time, and drives
 * background workers (downloader, loader, saver, updater) by starting them with intents and
 * listening for their local broadcasts. Clients reach it through a binder or through start
 * actions; download results update item statuses, a set of URIs in flight and a count of active
 * downloads, and when that count falls to zero the map is saved if it changed and the foreground
 * notification is dropped. Maps pass between the service and its workers through a static registry
 * keyed by cache file name, so intents carry only names. Saves and loads are matched to their
 * results by the savingFilename and loadingFilename fields. A status change stamps lastChangeTime
 * and a successful save stamps lastSaveTime, and comparing the two decides whether a save is
 * needed.
 */
package com.obtano.akkisingh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder around this instance, while started clients send actions that
 * onStartCommand dispatches; both paths end in the same public methods, which act on whichever map
 * cacheMap holds at that moment.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Set in onCreate; every outgoing AudioCache broadcast and every worker receiver registration
     * goes through it, so it must exist before any of them runs.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Name of the cache file that cacheMap belongs to; empty until setFile is first called.
     * Download and cancel intents carry it as AUDIO_CACHE_FILENAME so that results can be matched
     * back to the file they were started under.
     */
    private String currentFilename = "";
    /**
     * A cache file name to load once the running save ends: every outcome of the saver (saved,
     * cancelled, error) loads it if it is non-empty, and both loadFile and a LOADED result for it
     * clear it.
     */
    private String pendingFilename = "";

    /**
     * Static, so it outlives a single service instance; it stays null until the first putCacheMap,
     * which is why every reader checks for null first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update edits the same notification instead of making
     * a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Millisecond stamps; the map counts as changed only when the change stamp is strictly later.
     * For example, a change at 1000 and a save at 900 means changed; once a SAVED result stamps
     * 1200, it counts as unchanged until the next status change.
     */
    private long lastChangeTime, lastSaveTime;

    /**
     * Each receiver field is non-null only while it is registered: onCreate registers whichever
     * are null, and onDestroy unregisters them and sets them back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Cache file with a save in flight, or empty when there is none; startSave refuses a second
     * save of the same name, and saver results for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Cache file with a normal load in flight, or empty; loadFile will not start the same file
     * twice, and loader results are matched against it.
     */
    private String loadingFilename;
    /**
     * Raised once for each download handed to the downloader, and lowered when a current-file or
     * queued URI finishes, is cancelled or fails. It is clamped at zero, and reaching zero
     * triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight; every removal sets the field back to null once the set is
     * empty, so null and empty mean the same thing and isQueued checks for null.
     */
    private Set<String> queuedFiles;

    /**
     * Optional extra listener that is told of each status change after the STATUS_CHANGE broadcast
     * has gone out; while it is null, only the broadcast is sent.
     */
    private AudioCacheControl.StatusListener listener;

    /**
     * Attached to every map this service adopts, so deletions made inside a map surface as DELETED
     * broadcasts, or as ERROR broadcasts with a localized message naming the path.
     */
    private AudioCacheMap.FileDeleteCallback mapDeleteListener = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public final void onFileDeleted(String fromURI, String filePath, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(fromURI, filePath);
            } else {
                AudioCacheService.this.broadcastErrorFor(
                        fromURI,
                        getString(R.string.unable_to_delete_file, filePath)
                );
            }
        }
    };

    /**
     * Attached to every adopted map. Each item status change passes through here, which is what
     * marks the map as needing a save.
     */
    private AudioCacheControl.StatusListener mapStatusListener = new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(String fromURI, CacheItem.CacheItemStatus status) {
            // This stamp is the only place in the service that raises lastChangeTime on a status
            // change; without it isChangedSinceSave would stay false and saveIfChanged would never
            // write.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.obtano.akkisingh.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name string, so receivers must turn it
            // back with valueOf on the same enum.
            broadcast.putExtra("com.obtano.akkisingh.extra.STATUS", status.name());
            broadcast.putExtra("com.obtano.akkisingh.extra.FILE", fromURI);
            broadcaster.sendBroadcast(broadcast);
            if(AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(fromURI, status);
            }
        }
    };

    /**
     * Built while the instance is constructed, before onCreate, with only the delete callback; the
     * status listener is attached in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    /**
     * A null map removes the name from the registry, and a null or empty name is ignored. The
     * registry map is created on the first put that gets past the name check.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if(filename == null || filename.length() == 0) {
            return;
        }
        if(cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if(cacheMaps == null) {
            return;
        }
        if(cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, for a registry that was never created, or for a name
     * with no entry, so callers treat null as "not loaded yet".
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if(filename != null && filename.length() > 0) {
            if(cacheMaps != null) {
                cacheMap = cacheMaps.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * Writes the current map under currentFilename only when it changed since the last save;
     * startSave also drops the request when currentFilename is empty or a save of that name is
     * already running.
     */
    private void saveIfChanged() {
        if(isChangedSinceSave()) {
            startSave(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file could not be found,
     * under the key "notfound_" plus the name (for example "notfound_old.cache");
     * mergeAndDeleteFile reads that key to skip the file. apply writes in the background and does
     * not report failure.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Nothing happens for an empty name, a null map, or a name already being saved.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if( filename != null && filename.length() > 0 &&
                cacheMap != null && !filename.equals(this.savingFilename) ) {
            Intent saveCacheMap = new Intent(this, AudioCacheSaver.class);
            // The map goes into the registry before the saver starts, because the intent carries
            // only the file name that the map is found under.
            putCacheMap(filename, cacheMap);
            saveCacheMap.putExtra("com.obtano.akkisingh.extra.FILENAME", filename);
            // Set before the saver starts, so that its result broadcast, which names the file, can
            // be matched when it arrives.
            this.savingFilename = filename;
            // ContextCompat starts it as a foreground service on Android O and later, and as a
            // plain started service before that.
            ContextCompat.startForegroundService(this, saveCacheMap);
        }
    }

    /**
     * Makes filename the current cache file. With no registered map for it, a fresh empty map is
     * registered and a load is started, and the previous map is dropped without merging. With a
     * registered map, that map is adopted and its listeners are re-hooked; if saveOld is set and
     * it is a different object, the previous map is merged into it first. Example: current map M,
     * registry holds N for "b", saveOld true, so N.merge(M) runs and cacheMap becomes N.
     */
    private void setCurrentFile(String filename, boolean saveOld) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if(cacheMap == null) {
            this.cacheMap = new AudioCacheMap(mapDeleteListener);
            // Without this listener, status changes in the fresh map would stamp no change time
            // and send no broadcast.
            this.cacheMap.statusListener = this.mapStatusListener;
            AudioCacheService.putCacheMap(filename, this.cacheMap);
            // loadFile skips the start when this file is already loading, so calling this twice
            // for the same new name starts only one load.
            loadFile(filename);
        } else {
            // A map taken from the registry may still carry listeners from an earlier service
            // instance or none at all, so both are replaced with this instance's.
            cacheMap.deleteCallback = mapDeleteListener;
            cacheMap.statusListener = mapStatusListener;
            if(saveOld && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // Set after the map swap, so receivers comparing against currentFilename see the new name
        // only once the new map is in place.
        this.currentFilename = filename;
    }

    /**
     * Strictly greater, so equal stamps (both zero on a new instance, for example) mean nothing
     * needs saving.
     */
    private boolean isChangedSinceSave() {
        return (this.lastChangeTime > this.lastSaveTime);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if(this.notificationBuilder == null) {
            // Uses the "audio_cache" channel that onCreate creates on Android O and later. It is
            // ongoing and alerts only once, so repeated progress updates do not sound again.
            this.notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Saves the current map under the given name, whatever file that map was loaded from;
     * SAVE_CACHE and setFile both rely on this.
     */
    private void saveFile(String filename) {
        startSave(filename, this.cacheMap);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * A Set keeps one entry per URI, so both startDownload and a later DOWNLOADING broadcast can
     * add the same URI without it being counted twice.
     */
    private void addQueued(String fromURI) {
        if(this.queuedFiles == null) {
            this.queuedFiles = new ArraySet<>();
        }
        this.queuedFiles.add(fromURI);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts stay inside the app process, which is where the worker services send
        // their results.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On Android O and later a notification must name an existing channel, so the channel is
        // created before any download notification is posted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance and no lights, vibration, badge or lock-screen display keep the
            // download notification quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map still set to null or to the shared EMPTY instance is replaced, so the status
        // listener below is never attached to that shared instance.
        if(this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.mapDeleteListener);
        }
        this.cacheMap.statusListener = this.mapStatusListener;

        // Each worker gets its own receiver and filter, registered only when its field is null, so
        // a second onCreate on the same instance does not register twice.
        if(this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.obtano.akkisingh.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obtano.akkisingh.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obtano.akkisingh.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obtano.akkisingh.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obtano.akkisingh.FileDownloader.broadcast.ERROR");
            // An intent that carries a category matches a filter only if the filter lists that
            // category, so CATEGORY_DEFAULT is added to every filter here.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcaster.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if(this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.obtano.akkisingh.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obtano.akkisingh.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obtano.akkisingh.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcaster.registerReceiver(this.saverReceiver, filter);
                // Registering the saver receiver also clears any stale in-flight save name, so the
                // first startSave is not blocked.
                this.savingFilename = "";
            }
        }

        if(this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.obtano.akkisingh.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obtano.akkisingh.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obtano.akkisingh.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obtano.akkisingh.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcaster.registerReceiver(this.loaderReceiver, filter);
                // Likewise clears a stale in-flight load name, so the first loadFile is not
                // skipped.
                this.loadingFilename = "";
            }
        }

        if(this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.obtano.akkisingh.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obtano.akkisingh.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obtano.akkisingh.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcaster.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * Turns downloader results into map updates and AudioCache broadcasts. A result counts as
     * current when it was started under the present cache file; results for other files still
     * update the current map if that map tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();

            // Compared with currentFilename when the broadcast arrives, not when the download
            // started, so results of downloads started before a setFile count as not current.
            boolean isCurrent;
            String cacheFilename =
                    intent.getStringExtra("com.obtano.akkisingh.extra.AUDIO_CACHE_FILENAME");
            if(cacheFilename != null &&
                    cacheFilename.equals(AudioCacheService.this.currentFilename)) {
                isCurrent = true;
            } else {
                isCurrent = false;
            }

            // Marks the item downloading and adds it to the queued set without touching
            // activeDownloads, then relays the event as AudioCache DOWNLOADING.
            if ("com.obtano.akkisingh.FileDownloader.broadcast.DOWNLOADING".equals(broadcastAction)) {

                String fromURI = intent.getStringExtra("com.obtano.akkisingh.extra.FROM_URI");

                if(fromURI != null && fromURI.length() > 0 && (isCurrent || cacheMap.isTracked(fromURI))) {
                    String filePath = intent.getStringExtra("com.obtano.akkisingh.extra.TO_PATH");
                    cacheMap.setStatus(fromURI, CacheItem.CacheItemStatus.DOWNLOADING);
                    addQueued(fromURI);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.obtano.akkisingh.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.obtano.akkisingh.extra.FROM_URI", fromURI);
                    broadcast.putExtra("com.obtano.akkisingh.extra.TO_PATH", filePath);
                    AudioCacheService.this.broadcaster.sendBroadcast(broadcast);
                }
            }

            // For a current or tracked URI, marks the item downloaded, fires the autoplay intent
            // if one was asked for, dequeues the URI and lowers the count. Example: two downloads
            // give a count of 2; the first DOWNLOADED leaves 1, and the second reaches 0, which
            // saves the map and leaves the foreground state.
            if ("com.obtano.akkisingh.FileDownloader.broadcast.DOWNLOADED".equals(broadcastAction)) {

                String fromURI = intent.getStringExtra("com.obtano.akkisingh.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0) {
                    if(isCurrent || cacheMap.isTracked(fromURI)) {
                        String filePath = intent.getStringExtra("com.obtano.akkisingh.extra.TO_PATH");
                        boolean decrement = false;
                        cacheMap.setDownloaded(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItem.CacheItemStatus.DOWNLOADED);
                        // A PendingIntent that was cancelled in the meantime is skipped silently;
                        // the download still counts as done.
                        if (intent.getBooleanExtra("com.obtano.akkisingh.extra.AUTOPLAY", false)) {
                            PendingIntent onComplete = intent.getParcelableExtra("com.obtano.akkisingh.extra.AUTOPLAY_INTENT");
                            if (onComplete != null) {
                                try {
                                    onComplete.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Decided before the dequeue below, because that removal would make
                        // isQueued false.
                        if(isCurrent || isQueued(fromURI)) {
                            decrement = true;
                        }
                        if(AudioCacheService.this.queuedFiles != null) {
                            AudioCacheService.this.queuedFiles.remove(fromURI);
                            if(AudioCacheService.this.queuedFiles.isEmpty()) {
                                AudioCacheService.this.queuedFiles = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromURI, filePath);
                        if(decrement) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                // true removes the download notification as the service leaves the
                                // foreground.
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }

                // A result started under another cache file is handed to AudioCacheUpdater with
                // that file name, the URI as KEY and the path, so that file's stored map can be
                // marked; the updater's result comes back to AudioCacheUpdaterReceiver. This runs
                // even when the current map also tracked the URI above.
                if(! isCurrent) {

                    String path = intent.getStringExtra("com.obtano.akkisingh.extra.TO_PATH");

                    // The update needs all three values; a missing one leaves the other file's map
                    // unchanged.
                    if (cacheFilename != null && !cacheFilename.isEmpty() &&
                            fromURI != null && !fromURI.isEmpty() &&
                            path != null && !path.isEmpty()) {

                        Intent updaterIntent = new Intent(
                                "com.obtano.akkisingh.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null) {
                            // All extras of the download result are copied first, so the autoplay
                            // flag and intent travel with the update request; the three puts below
                            // then set the keys the updater reads.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.obtano.akkisingh.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        updaterIntent.putExtra("com.obtano.akkisingh.extra.KEY", fromURI);
                        updaterIntent.putExtra("com.obtano.akkisingh.extra.PATH", path);
                        ContextCompat.startForegroundService(
                                AudioCacheService.this, updaterIntent);
                    }
                }
            }

            // Updates the foreground notification with the file name and a byte progress bar for
            // current or tracked URIs; nothing in the map changes.
            if ("com.obtano.akkisingh.FileDownloader.broadcast.PROGRESS".equals(broadcastAction)) {

                String fromURI = intent.getStringExtra("com.obtano.akkisingh.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0 && (isCurrent || cacheMap.isTracked(fromURI))) {
                    long progress = intent.getLongExtra("com.obtano.akkisingh.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.obtano.akkisingh.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.obtano.akkisingh.extra.TO_PATH");
                    // Display name is the text after the last '/' or, failing that, the last '\\'.
                    // For example, "/data/cache/a1.mp3" gives "a1.mp3", and "clip.mp3" gives the
                    // whole string.
                    String displayName = "";
                    if (filePath != null) {
                        int i = filePath.lastIndexOf('/');
                        if (i < 0) {
                            i = filePath.lastIndexOf('\\');
                        }
                        if (i < 0) {
                            displayName = filePath;
                        } else {
                            displayName = filePath.substring(i + 1);
                        }
                    }
                    Notification notification =
                            AudioCacheService.this.getNotificationBuilder()
                                    .setContentText(displayName)
                                    .setProgress((int) total, (int) progress, false)
                                    .build();
                    // Same id as startForeground uses, so this replaces the foreground
                    // notification instead of adding a second one.
                    AudioCacheService.this.notificationManager
                            .notify(R.id.audio_download_notification, notification);
                }
            }

            // Marks the item cancelled; only a current or queued URI gives back its slot in
            // activeDownloads, and reaching zero saves and leaves the foreground as with a
            // finished download.
            if ("com.obtano.akkisingh.FileDownloader.broadcast.CANCELLED".equals(broadcastAction)) {

                String fromURI = intent.getStringExtra("com.obtano.akkisingh.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0) {
                    if(isCurrent || cacheMap.isTracked(fromURI)) {
                        cacheMap.setStatus(fromURI, CacheItem.CacheItemStatus.CANCELLED);
                        // URIs tracked by the current map but neither current nor queued change
                        // status only, so a download counted by nothing is never subtracted.
                        if(isCurrent || isQueued(fromURI)) {
                            if (AudioCacheService.this.queuedFiles != null) {
                                AudioCacheService.this.queuedFiles.remove(fromURI);
                                if (AudioCacheService.this.queuedFiles.isEmpty()) {
                                    AudioCacheService.this.queuedFiles = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Marks the item failed and reports it, then frees its slot in activeDownloads under
            // the same rule as a cancellation.
            if ("com.obtano.akkisingh.FileDownloader.broadcast.ERROR".equals(broadcastAction)) {

                String fromURI = intent.getStringExtra("com.obtano.akkisingh.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0) {
                    if(isCurrent || cacheMap.isTracked(fromURI)) {
                        cacheMap.setStatus(fromURI, CacheItem.CacheItemStatus.ERROR);
                        String error = intent.getStringExtra("com.obtano.akkisingh.extra.ERROR_MESSAGE");
                        // A downloader message is passed on with the URI; without one, the generic
                        // error names an empty file.
                        if (error != null && error.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.obtano.akkisingh.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.obtano.akkisingh.extra.ERROR_MESSAGE", error);
                            broadcast.putExtra("com.obtano.akkisingh.extra.FILE", fromURI);
                            AudioCacheService.this.broadcaster.sendBroadcast(broadcast);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        if (isCurrent || isQueued(fromURI)) {
                            if (AudioCacheService.this.queuedFiles != null) {
                                AudioCacheService.this.queuedFiles.remove(fromURI);
                                if (AudioCacheService.this.queuedFiles.isEmpty()) {
                                    AudioCacheService.this.queuedFiles = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles two kinds of load: merge-and-delete loads started by mergeAndDeleteFile
     * (MERGE_AND_DELETE true) and normal loads started by loadFile. Only normal loads are matched
     * against loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();

            if ("com.obtano.akkisingh.AudioCacheLoader.broadcast.LOADED".equals(broadcastAction)) {

                String filename = intent.getStringExtra("com.obtano.akkisingh.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    // Folds an older cache file into the current one. The loaded map from the
                    // registry absorbs the current map, becomes the current map under
                    // currentFilename, and the old file is deleted, marked not found and dropped
                    // from the registry. A result naming the current file is ignored.
                    if(intent.getBooleanExtra("com.obtano.akkisingh.extra.MERGE_AND_DELETE", false)) {
                        if ( filename != null && filename.length() > 0 &&
                                ! filename.equals(currentFilename) ) {
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.deleteCallback = mapDeleteListener;
                                    cacheMap.statusListener = mapStatusListener;
                                    // Merge direction: the loaded map is the target and the
                                    // current map's items are merged into it. Example: current
                                    // "b.cache" with map B and merged "a.cache" with map A, so
                                    // A.merge(B) runs and A is then registered under "b.cache".
                                    if( cacheMap != AudioCacheService.this.cacheMap &&
                                            AudioCacheService.this.cacheMap != null ) {
                                        cacheMap.merge(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = cacheMap;
                                    // Re-registered under the current name, so a later save or
                                    // setCurrentFile finds the merged map and not the one that was
                                    // replaced.
                                    AudioCacheService.putCacheMap(
                                            AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged cache file is looked up.
                                File mergedFile = getFileStreamPath(filename);
                                String mergedPath = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                            // the result of deleting the merged file is ignored
                                        }
                                    });
                                    task.execute(mergedPath);
                                }
                                // Marked so that mergeAndDeleteFile will not load this file again,
                                // even if the background delete fails.
                                markNotFound(AudioCacheService.this, filename);
                                if( filename != null && filename.length() > 0 ) {
                                    if( AudioCacheService.cacheMaps != null ) {
                                        // Removing the old name leaves the merged map registered
                                        // only under the current name.
                                        AudioCacheService.cacheMaps.remove(filename);
                                    }
                                }
                                // Stamped so that the next saveIfChanged writes the merged map
                                // under the current file name.
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(filename);
                            }
                        }
                    } else if(filename.equals(currentFilename)) {
                        // A normal load of the current file: setCurrentFile adopts whatever map
                        // the registry now holds under this name. If that is a different map from
                        // the one used while loading, the one used while loading is merged into
                        // it; if it is the same map, it is kept as is.
                        AudioCacheService.this.setCurrentFile(filename, true);
                        if(filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Cleared last, so loadFile can load this file again later.
                        AudioCacheService.this.loadingFilename = "";
                    } else if(filename.equals(loadingFilename)) {
                        // no longer the current file, but a later load of it must still start
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }

            // Only the load being waited for is reported; cancellations of merge-and-delete loads
            // or of other files pass silently.
            if ("com.obtano.akkisingh.AudioCacheLoader.broadcast.CANCELLED".equals(broadcastAction)) {

                String filename = intent.getStringExtra("com.obtano.akkisingh.extra.FILENAME");
                // A null name never equals the in-flight name, so anonymous results are ignored.
                if(filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            }

            // For a merge-and-delete load, the missing file is only recorded, so
            // mergeAndDeleteFile stops asking for it; for the file being loaded, a generic error
            // is broadcast and the load slot is freed.
            if ("com.obtano.akkisingh.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(broadcastAction)) {

                String filename = intent.getStringExtra("com.obtano.akkisingh.extra.FILENAME");
                if(intent.getBooleanExtra("com.obtano.akkisingh.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if(filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }

            // Errors of merge-and-delete loads are dropped without a broadcast; only the awaited
            // normal load reports an error and frees its slot.
            if ("com.obtano.akkisingh.AudioCacheLoader.broadcast.ERROR".equals(broadcastAction)) {

                String filename = intent.getStringExtra("com.obtano.akkisingh.extra.FILENAME");
                if(! intent.getBooleanExtra("com.obtano.akkisingh.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Matches saver results against savingFilename. Every outcome for that name (saved, cancelled,
     * error) frees the slot and starts any pending load, so a pending load never waits on a save
     * that has already ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();

            if ("com.obtano.akkisingh.AudioCacheSaver.broadcast.SAVED".equals(broadcastAction)) {

                String filename = intent.getStringExtra("com.obtano.akkisingh.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Taken when the broadcast arrives, so only changes stamped after this moment
                    // make isChangedSinceSave true again.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.obtano.akkisingh.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.obtano.akkisingh.extra.FILENAME", filename);
                    AudioCacheService.this.broadcaster.sendBroadcast(broadcast);
                    // Freed before the pending load starts, so a save started in reaction to the
                    // SAVED broadcast is not refused.
                    AudioCacheService.this.savingFilename = "";
                    if( pendingFilename != null && pendingFilename.length() > 0 ) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }

            }

            // A cancelled save leaves lastSaveTime unchanged, so the map still counts as changed
            // and the next saveIfChanged tries again.
            if ("com.obtano.akkisingh.AudioCacheSaver.broadcast.CANCELLED".equals(broadcastAction)) {

                String filename = intent.getStringExtra("com.obtano.akkisingh.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savingFilename)) {

                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if( pendingFilename != null && pendingFilename.length() > 0 ) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            // Like cancellation, an error leaves the map marked changed, so the next saveIfChanged
            // retries the save.
            if ("com.obtano.akkisingh.AudioCacheSaver.broadcast.ERROR".equals(broadcastAction)) {

                String filename = intent.getStringExtra("com.obtano.akkisingh.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savingFilename)) {

                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if( pendingFilename != null && pendingFilename.length() > 0 ) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of updates to other cache files' maps that the downloader receiver started.
     * A queued key gives back its slot in activeDownloads. Example: a download queued under file
     * A, then setFile("b"); DOWNLOADED arrives not current and untracked, so it stays queued; the
     * updater's SAVED then dequeues it, the count reaches 0, and the map is saved.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();

            if ("com.obtano.akkisingh.AudioCacheUpdater.broadcast.SAVED".equals(broadcastAction)) {
                String key = intent.getStringExtra("com.obtano.akkisingh.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.obtano.akkisingh.extra.PATH");
                    // Autoplay fires here from the extras copied into the update request, after
                    // the other file's map records the download.
                    if(intent.getBooleanExtra("com.obtano.akkisingh.extra.AUTOPLAY", false)) {
                        PendingIntent onComplete = intent.getParcelableExtra("com.obtano.akkisingh.extra.AUTOPLAY_INTENT");
                        if (onComplete != null) {
                            try {
                                onComplete.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Keys that are not queued were already dequeued and counted by the downloader
                    // receiver, so they only get the DOWNLOADED broadcast below.
                    if(isQueued(key)) {
                        if(AudioCacheService.this.queuedFiles != null) {
                            AudioCacheService.this.queuedFiles.remove(key);
                            if(AudioCacheService.this.queuedFiles.isEmpty()) {
                                AudioCacheService.this.queuedFiles = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key,  path);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key,  path);
                    }
                }

            }

            // A cancelled update still ends the download, so a queued key frees its slot without a
            // DOWNLOADED broadcast.
            if ("com.obtano.akkisingh.AudioCacheUpdater.broadcast.CANCELLED".equals(broadcastAction)) {
                String key = intent.getStringExtra("com.obtano.akkisingh.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isQueued(key)) {
                        if(AudioCacheService.this.queuedFiles != null) {
                            AudioCacheService.this.queuedFiles.remove(key);
                            if(AudioCacheService.this.queuedFiles.isEmpty()) {
                                AudioCacheService.this.queuedFiles = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

            }

            // Same release as a cancellation; no error broadcast is sent for a failed update.
            if ("com.obtano.akkisingh.AudioCacheUpdater.broadcast.ERROR".equals(broadcastAction)) {
                String key = intent.getStringExtra("com.obtano.akkisingh.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isQueued(key)) {
                        if(AudioCacheService.this.queuedFiles != null) {
                            AudioCacheService.this.queuedFiles.remove(key);
                            if(AudioCacheService.this.queuedFiles.isEmpty()) {
                                AudioCacheService.this.queuedFiles = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tells clients a cache file finished loading, naming the file.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.obtano.akkisingh.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.obtano.akkisingh.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sent for cancelled saves and loads alike; only the file name tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.obtano.akkisingh.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.obtano.akkisingh.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Generic error with an empty FILE extra and no message, used where no URI or text is at hand.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.obtano.akkisingh.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.obtano.akkisingh.extra.FILE", "");
        this.broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Error tied to one URI with a message, the same shape the downloader's own errors are relayed
     * in.
     */
    final void broadcastErrorFor(String fromURI, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.obtano.akkisingh.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.obtano.akkisingh.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.obtano.akkisingh.extra.FILE", fromURI);
        this.broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Reports a deleted cached file with both its source URI and its local path.
     */
    final void broadcastDeleted(String fromURI, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.obtano.akkisingh.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.obtano.akkisingh.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.obtano.akkisingh.extra.TO_PATH", filePath);
        this.broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sent both for current-file downloads and for other files' downloads once the updater has
     * saved them.
     */
    final void broadcastDownloaded(String fromURI, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.obtano.akkisingh.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.obtano.akkisingh.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.obtano.akkisingh.extra.TO_PATH", filePath);
        this.broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Starts a normal load of a cache file unless the name is empty or that file is already
     * loading. loadingFilename is set first so the loader's result can be matched; a pending load
     * of the same name is cleared because it is now under way.
     */
    final void loadFile(String filename) {
        if(filename != null && filename.length() > 0 && ! filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.obtano.akkisingh.extra.FILENAME", filename);
            this.loadingFilename = filename;
            // A plain start here, unlike the saver and updater, which are started through
            // startForegroundService.
            startService(loadIntent);
            if(filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * All three setters are silent no-ops while there is no current map, for example after
     * onDestroy.
     */
    public final void setProgress(String fromURI, int progress) {
        if(this.cacheMap != null) {
            this.cacheMap.setProgress(fromURI, progress);
        }
    }

    public final void setDownloaded(String fromURI, boolean downloaded) {
        if(this.cacheMap != null) {
            this.cacheMap.setDownloaded(fromURI, downloaded);
        }
    }

    public final void setStatus(String fromURI, CacheItem.CacheItemStatus status) {
        if(this.cacheMap != null) {
            this.cacheMap.setStatus(fromURI, status);
        }
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Stops listening to workers first, so no late result changes state during teardown, then
     * saves and detaches the map's listeners. The map stays in the static registry and can be
     * adopted by the next instance's setCurrentFile.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(saverReceiver);
            this.saverReceiver = null;
            // Clearing the in-flight save name lets the saveIfChanged below start even if a save
            // of the same file was running; its result is no longer received.
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(updaterReceiver);
            this.updaterReceiver = null;
        }

        saveIfChanged();

        // Detached because the map may outlive this instance in the registry, and its callbacks
        // would otherwise reach a destroyed service.
        if(this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteCallback = null;
        }
        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the action. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no
     * name is given, and START and SET_ITEM do nothing beyond starting the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if(action.equals("com.obtano.akkisingh.AudioCache.action.START")) {
            // nothing to do
        } else if(action.equals("com.obtano.akkisingh.AudioCache.action.SAVE_CACHE")) {
            boolean onlyIfChanged = intent.getBooleanExtra("com.obtano.akkisingh.extra.ONLY_IF_CHANGED", false);
            String filename = intent.getStringExtra("com.obtano.akkisingh.extra.FILENAME");

            if((filename == null || filename.length() == 0) &&
                    (this.currentFilename != null && this.currentFilename.length() > 0)) {
                filename = this.currentFilename;
            }

            // Without ONLY_IF_CHANGED the save always starts; either way saveFile writes the
            // current map under the given name.
            if(! onlyIfChanged || isChangedSinceSave() )  {
                saveFile(filename);
            }
        } else if(action.equals("com.obtano.akkisingh.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.obtano.akkisingh.extra.FILENAME");
            if((filename == null || filename.length() == 0) &&
                    (this.currentFilename != null && this.currentFilename.length() > 0)) {
                filename = this.currentFilename;
            }

            // loadFile skips an empty name, so LOAD_CACHE with no name and no current file does
            // nothing.
            loadFile(filename);
        } else if(action.equals("com.obtano.akkisingh.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if(action.equals("com.obtano.akkisingh.AudioCache.action.DOWNLOAD")) {
            boolean overwrite = intent.getBooleanExtra("com.obtano.akkisingh.extra.OVERWRITE", false);
            String fromURI = intent.getStringExtra("com.obtano.akkisingh.extra.FROM_URI");
            boolean autoplay = intent.getBooleanExtra("com.obtano.akkisingh.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.obtano.akkisingh.extra.AUTOPLAY_INTENT");
            // The result is ignored here; a refused download only shows as the absence of later
            // broadcasts.
            startDownload(fromURI, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.obtano.akkisingh.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.obtano.akkisingh.extra.FROM_URI");
            // deleteCachedFile reports problems through broadcasts, so its return value is not
            // needed here.
            deleteCachedFile(fromURI);
        }

        // Not sticky: after the process is killed the system does not recreate the service unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Null-safe; an empty queue is held as null, so both cases answer false.
     */
    final boolean isQueued(String fromURI) {
        return this.queuedFiles != null && fromURI != null && this.queuedFiles.contains(fromURI);
    }

    /**
     * Returns true if the URI is already queued (counted once), already cached with its file
     * present, or handed to the downloader. Returns false when caching is disabled or the URI or
     * map is missing. The active count and foreground state are raised only for a download handed
     * to the downloader; a cached file is played at once when autoplay is asked for.
     */
    public final boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A second request for a URI already in flight returns at once, so activeDownloads is
        // raised only once per download.
        if(isQueued(fromURI)) {
            return true;
        }

        if(this.cacheMap != null && fromURI != null && fromURI.length() > 0) {
            // With overwrite false, an item the map reports as cached is served from disk only if
            // its file still exists; a missing file falls through to a fresh download.
            if(!overwrite && this.cacheMap.isCached(fromURI)) {
                String path = this.cacheMap.getFilePath(fromURI);
                File existingFile = new File(path);
                if( existingFile.exists() ) {
                    this.cacheMap.setStatus(fromURI, CacheItem.CacheItemStatus.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.obtano.akkisingh.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.obtano.akkisingh.extra.FROM_URI", fromURI);
                    broadcast.putExtra("com.obtano.akkisingh.extra.TO_PATH", path);
                    this.broadcaster.sendBroadcast(broadcast);
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    return true;
                }
            }
            // With caching disabled, nothing is queued or counted and false is returned.
            if(CachePreferences.isCacheEnabled()) {
                // Display a notification to the user
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Counted before startForeground, so each finished, cancelled or failed result of
                // this download has a slot to give back.
                this.activeDownloads++;

                // Run as a foreground service while downloads are active
                startForeground(R.id.audio_download_notification, notification);

                // Marked queued before the intent goes out, so cancelDownload can cancel it even
                // before the DOWNLOADING broadcast arrives.
                this.cacheMap.setStatus(fromURI, CacheItem.CacheItemStatus.QUEUED);
                // mkdirs makes the map's directory and any missing parents; its result is ignored,
                // so an existing directory is fine.
                new File(this.cacheMap.getDirectory())
                        .mkdirs();
                // A new path is made and stored in the map first, so TO_PATH below is read back
                // from the map and the map always names the file being written.
                String filePath = this.cacheMap.createFilePath(fromURI);
                this.cacheMap.setFilePath(fromURI, filePath);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.obtano.akkisingh.extra.FROM_URI", fromURI);
                downloaderIntent.putExtra("com.obtano.akkisingh.extra.TO_PATH", this.cacheMap.getFilePath(fromURI));
                // The Accept header asks for audio, and text/html is listed below as an
                // unacceptable response type.
                downloaderIntent.putExtra("com.obtano.akkisingh.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.obtano.akkisingh.extra.AUTOPLAY", autoplay);
                // Carries the file this download belongs to, so its results are treated as not
                // current once setFile has moved on, and go through AudioCacheUpdater.
                downloaderIntent.putExtra("com.obtano.akkisingh.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                // Sent with both the download and cancel intents, so the downloader receives a
                // request time with each.
                downloaderIntent.putExtra("com.obtano.akkisingh.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.obtano.akkisingh.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // Whether to overwrite is decided above, so the downloader always overwrites; a
                // file left by a cancelled or failed download is never taken as downloaded.
                downloaderIntent.putExtra("com.obtano.akkisingh.extra.OVERWRITE", true);
                ArrayList<String> mimeArray = new ArrayList<>();
                mimeArray.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.obtano.akkisingh.extra.UNACCEPTABLE_MIME_TYPES", mimeArray);
                startService(downloaderIntent);
                // Queued only after the downloader has been started, so the early return at the
                // top applies to later requests for this URI.
                addQueued(fromURI);
                return true;
            }
        }
        return false;
    }

    /**
     * Plain cached download: no overwrite and no autoplay.
     */
    public final boolean downloadFile(String fromURI) {
        return startDownload(fromURI, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a cancel request; the queue and count change later,
     * when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromURI) {
        if(this.cacheMap != null && fromURI != null && fromURI.length() > 0) {
            CacheItem.CacheItemStatus status = this.cacheMap.getStatus(fromURI);
            if(status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                Intent intent = new Intent("com.obtano.akkisingh.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.obtano.akkisingh.extra.FROM_URI", fromURI);
                intent.putExtra("com.obtano.akkisingh.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.obtano.akkisingh.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(final String fromURI) {
        // Returns whether the request was valid, not whether the file was deleted; the outcome
        // arrives later as a DELETED or ERROR broadcast.
        boolean isValid = (this.cacheMap != null && fromURI != null && fromURI.length() > 0 &&
                CachePreferences.isCacheEnabled() &&
                this.cacheMap.isCached(fromURI) );
        if(isValid) {
            final String path = this.cacheMap.getFilePath(fromURI);
            // An empty stored path still returns true but changes nothing.
            if(path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Deletion runs in a FileDeleteTask, and the map is updated only from its
                    // callback, which reads cacheMap as it is when the callback runs.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if(success) {
                                AudioCacheService.this.cacheMap.setDownloaded(fromURI, false);
                                AudioCacheService.this.cacheMap.setStatus(fromURI, CacheItem.CacheItemStatus.READY);
                                AudioCacheService.this.broadcastDeleted(fromURI, path);
                                // Saves right away because the item's downloaded flag has just
                                // changed on disk and in the map.
                                AudioCacheService.this.saveIfChanged();
                            } else {
                                AudioCacheService.this.broadcastErrorFor(
                                        fromURI,
                                        getString(R.string.unable_to_delete_file, path)
                                );
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // A file already gone from disk only resets the map entry, with no broadcast
                    // and no immediate save.
                    AudioCacheService.this.cacheMap.setDownloaded(fromURI, false);
                    AudioCacheService.this.cacheMap.setStatus(fromURI, CacheItem.CacheItemStatus.READY);
                }
            }
        }
        return isValid;
    }

    /**
     * Without a current map, an empty item is returned instead of null.
     */
    public final CacheItem getItem(String fromURI) {
        CacheItem newItem;
        if(this.cacheMap != null) {
            newItem = this.cacheMap.getItem(fromURI);
        } else {
            newItem = CacheItem.empty();
        }
        return newItem;
    }

    /**
     * isTracked and isCached answer false without a map; note the downloader receiver uses
     * isTracked to accept results for other files.
     */
    public final boolean isTracked(String fromURI) {
        boolean isTracked;
        if(this.cacheMap != null) {
            isTracked = this.cacheMap.isTracked(fromURI);
        } else {
            isTracked = false;
        }
        return isTracked;
    }

    public final boolean isCached(String fromURI) {
        boolean isCached;
        if(this.cacheMap != null) {
            isCached = this.cacheMap.isCached(fromURI);
        } else {
            isCached = false;
        }
        return isCached;
    }

    /**
     * Returns an empty path without a map, so callers check for empty instead of null.
     */
    public final String getFilePath(String fromURI) {
        String filePath;
        if(this.cacheMap != null) {
            filePath = this.cacheMap.getFilePath(fromURI);
        } else {
            filePath = "";
        }
        return filePath;
    }

    /**
     * Asks the loader to load another cache file for merging into the current one;
     * AudioCacheLoaderReceiver then merges it and deletes the file. Files marked not found and the
     * current file itself are skipped, and loadingFilename is not set, so the normal-load checks
     * ignore these results.
     */
    public final void mergeAndDeleteFile(String filename) {
        if(filename.length() > 0) {
            boolean notFound = false;
            if(filename.length() > 0) {
                SharedPreferences prefs =
                        getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            // The not-found mark set by markNotFound keeps a file whose merge already happened, or
            // whose load found nothing, from being loaded again.
            if( ! notFound && ! filename.equals(this.currentFilename) ) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.obtano.akkisingh.extra.FILENAME", filename);
                loadIntent.putExtra("com.obtano.akkisingh.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Switches the current cache file. The same name is a no-op. With a current file, its map is
     * registered and saved under the old name, and then the new file is taken without merging. On
     * the first call, when there is no current file, the map built so far is merged into any map
     * already registered under the new name.
     */
    public final void setFile(String filename) {
        if(filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                if(currentFilename != null && currentFilename.length() > 0) {
                    // Registering before saving means the saver finds this map under the old name
                    // and a later setFile back to it adopts the same object.
                    putCacheMap(this.currentFilename, this.cacheMap);
                    saveFile(this.currentFilename);
                } else {
                    // The first switch keeps items gathered before any file was set by merging
                    // them into a registered map for the new name; with no registered map, they
                    // are dropped and a load starts.
                    setCurrentFile(filename, true);
                    return;
                }
            }

            // Reached after saving the old file, or when there is no map at all; without the merge
            // the old items stay only with the old file's saved map.
            setCurrentFile(filename, false);
        }
    }
}
