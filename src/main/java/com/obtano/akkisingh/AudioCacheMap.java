/*
 * Holds CacheItem entries per URI and converts them to and from a binary stream. Writers go
 * through item(), which creates a missing entry, so any setter on an unknown URI starts tracking
 * it; readers instead return defaults (NONE, an empty path, an empty item) and never add entries.
 * setStatus is the one method that notifies, and getDirectory and createFilePath build paths
 * without touching the entries.
 */
package com.obtano.akkisingh;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track URI. The screens' sync tasks change it on
 * worker threads while the service changes it on the main thread and the saver writes it out, so
 * every access holds the map's lock. The listeners are called outside it.
 */
public class AudioCacheMap {

    public interface FileDeleteCallback {
        void onFileDeleted(String fromURI, String filePath, boolean success);
    }

    /** Placeholder for a service that has no map yet. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * volatile so that a listener set on one thread is seen by setStatus on another without taking
     * the lock.
     */
    volatile AudioCacheControl.StatusListener statusListener;
    volatile FileDeleteCallback deleteCallback;

    /**
     * Guarded by this map's monitor and never handed out; only copies of its items leave.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** Returns the entry of the URI, creating it when there is none. Called with the lock held. */
    private CacheItem item(String fromURI) {
        CacheItem item = this.items.get(fromURI);
        if (item == null) {
            item = new CacheItem();
            this.items.put(fromURI, item);
        }
        return item;
    }

    /**
     * Takes in the other map's entries. They are the newer ones, so they replace entries of the
     * same URI.
     */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock and merged under this one afterwards, so the
        // two locks are never held together and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> newer = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                newer.put(entry.getKey(), copyOf(entry.getValue()));
            }
        }
        synchronized (this) {
            // putAll replaces entries of the same URI whole; fields are not merged. Example: this
            // holds A downloaded and other holds A not downloaded plus B; afterwards A is not
            // downloaded and B is tracked.
            this.items.putAll(newer);
        }
    }

    public synchronized boolean isTracked(String fromURI) {
        return this.items.containsKey(fromURI);
    }

    /** True when the entry is downloaded and has a file. */
    public synchronized boolean isCached(String fromURI) {
        CacheItem item = this.items.get(fromURI);
        // Example: an entry with downloaded true but an empty fileName, as readFrom gives for an
        // entry written without a file, counts as not cached.
        return item != null && item.downloaded && item.fileName != null && item.fileName.length() > 0;
    }

    /** Full path of the URI's file, or "" when it has none. */
    public synchronized String getFilePath(String fromURI) {
        CacheItem item = this.items.get(fromURI);
        return (item != null && item.fileName != null) ? item.fileName : "";
    }

    public synchronized void setFilePath(String fromURI, String filePath) {
        item(fromURI).fileName = filePath;
    }

    public void setStatus(String fromURI, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            item(fromURI).status = status;
        }
        // The listener is read once into a local and called after the lock is released, so a
        // listener that calls back into this map cannot deadlock and a concurrent change to null
        // cannot fall between the check and the call.
        AudioCacheControl.StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromURI, status);
        }
    }

    /** NONE for an untracked URI. */
    public synchronized CacheItem.CacheItemStatus getStatus(String fromURI) {
        CacheItem item = this.items.get(fromURI);
        return (item != null) ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    public synchronized void setDownloaded(String fromURI, boolean downloaded) {
        item(fromURI).downloaded = downloaded;
    }

    public synchronized void setProgress(String fromURI, int progress) {
        item(fromURI).progress = progress;
    }

    /** A copy of the URI's entry, or an empty item when it is untracked. */
    public synchronized CacheItem getItem(String fromURI) {
        CacheItem item = this.items.get(fromURI);
        // An untracked URI gets CacheItem.empty() rather than null, so callers need no null check.
        return (item != null) ? copyOf(item) : CacheItem.empty();
    }

    /** Items are copied whenever they leave a map, so no two maps or callers share one. */
    private static CacheItem copyOf(CacheItem item) {
        // Carries the same four fields that writeTo and readFrom store.
        CacheItem copy = CacheItem.empty();
        copy.downloaded = item.downloaded;
        copy.fileName = item.fileName;
        copy.status = item.status;
        copy.progress = item.progress;
        return copy;
    }

    /** Directory of the downloaded audio files, in the app's private files dir. */
    public String getDirectory() {
        // Built afresh on each call; new File only forms the path and does not create the folder.
        return new File(AndromoApplication.getAppContext().getFilesDir(), "audio").getPath();
    }

    /**
     * A path in getDirectory() for the URI: the name guessed from the URI, prefixed with the
     * URI's hash so that two tracks of the same name do not share a file.
     */
    public String createFilePath(String fromURI) {
        // Example: a URI whose hashCode is 255 and whose guessed name is song.mp3 gives
        // ff_song.mp3; a negative hash gives eight hex digits, since toHexString treats the int as
        // unsigned.
        String name = Integer.toHexString(fromURI.hashCode()) + "_" + URLUtil.guessFileName(fromURI, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /** Reads the entries written by writeTo into this map. */
    public void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // The count is read first, then all entries under one lock hold, so other threads see none
        // or all of them unless a read throws part way, which keeps the entries read so far.
        int count = in.readInt();
        synchronized (this) {
            for (int i = 0; i < count; i++) {
                // item() is used, so a URI already in this map has its entry overwritten field by
                // field rather than duplicated.
                CacheItem item = item(in.readUTF());
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                // valueOf throws IllegalArgumentException for an unknown status name; the loader
                // and updater catch it.
                item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        }
    }

    /** Writes every entry: its URI, file, downloaded flag, status name and progress. */
    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // The method holds the lock for the whole write, so the count always matches the entries
        // that follow.
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // writeUTF cannot take null, so a missing file is written as an empty string and reads
            // back as empty, not null.
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
        // Flushes the DataOutputStream into the given stream; closing is left to the caller.
        out.flush();
    }
}
