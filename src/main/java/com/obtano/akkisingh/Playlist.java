/*
 * Holds a playlist's tracks and a current position in them, and moves that position in sequential
 * or shuffled order under a repeat mode. Builder turns resource string arrays into tracks and can
 * expand podcast RSS feeds into episodes on a worker thread, with cancellation through volatile
 * flags. PlaylistLoader writes the playlist's fields and tracks as JSON to the app's private files
 * and rebuilds a Playlist from such a file. currentIndex is -1 when no track is current, and
 * setCurrentIndex and validate fold any index outside the tracks back to -1.
 */
package com.obtano.akkisingh;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a play order and a repeat mode. A playlist is
 * made from a screen's track arrays by a {@link Builder}, saved and loaded as JSON by a
 * {@link PlaylistLoader}, and shared by the screen, its playlist manager and the AudioService.
 */
public class Playlist {
    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK and the OFF end-of-list stop act only on tracks that finished playing. A manual
     * next still moves on and wraps around.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * How an expandable playlist (one with podcast feeds) is expanded: by the screen on its own.
     */
    public enum ExpandMode { AUTOMATIC }

    /**
     * Why the current track moves on: the user asked, or the track finished playing.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Identity of the playlist; two instances with one id are the same playlist. */
    public String id;
    public String name;
    /** Asset folder of the playlist's bundled tracks. */
    public String folder;
    public String baseUrl;
    public String thumbnailUrl;
    public String description;
    public String ownerClassName;
    /**
     * Neither expandMode nor playerState is written by PlaylistLoader, so a loaded playlist starts
     * with the defaults.
     */
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * Public and replaceable. After the playing playlist's tracks change, validate keeps
     * currentIndex in range.
     */
    public List<AudioItem> tracks;

    /**
     * -1 means no track is current. positionOf maps -1 to -1, so next then starts at the first
     * track in play order.
     */
    private int currentIndex = -1;
    /** Track indexes in shuffled order; used while playOrder is SHUFFLE. */
    private List<Integer> order = new ArrayList<Integer>();

    /**
     * Stores the given list itself, so later changes to that list show up here; build passes a
     * fresh copy. The folder comes from the name: "rock/live" gives "rock", while a name with no
     * '/' or one starting with '/' gives an empty folder.
     */
    Playlist(String id, String name, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.tracks = tracks;
        // The part of the name before the first '/' is the folder of its assets.
        this.folder = (name != null && name.indexOf('/') > 0) ? name.substring(0, name.indexOf('/')) : "";
    }

    /**
     * True when the track arrays hold a podcast feed, which only a playlist manager can expand.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // The arrays are paired by index up to the shorter one. A podcast entry with an empty file
        // does not count, and the loop returns at the first match.
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the playing playlist's current track within its tracks.
     */
    public static void validate() {
        // An index that now points past the end of the tracks is cleared to -1 rather than moved
        // to another track.
        Playlist playing = AudioService.currentPlaylist;
        if (playing != null && !playing.isValidIndex(playing.currentIndex)) {
            playing.currentIndex = -1;
        }
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index outside the tracks, such as 5 on a three-track list, becomes -1 rather than
        // being clamped to the last track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The key of a track in the download cache: its address.
     */
    public String getCacheKey(int index) {
        AudioItem item = getItem(index);
        // Null for an index outside the tracks.
        return item != null ? item.uri : null;
    }

    public int indexOfItem(AudioItem item) {
        // Compares by isSameAs, so a matching track from another instance is found. Returns the
        // first match or -1.
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // Uses an exact string match on uri, and the first of duplicate addresses wins.
            if (tracks.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist, perhaps another instance of it.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, so a playlist with a null id matches no other playlist.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The very same instance.
     */
    public boolean isIdentical(Playlist other) {
        return this == other;
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        // Compares id and length first, then each pair of tracks in order by isSameAs. The name,
        // the modes and the current track are not compared.
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).isSameAs(((Playlist) other).tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new random order; the current track, if any, comes first in it.
     */
    public void shuffle() {
        // With tracks 0 to 3 and current track 2, the other three are shuffled, say to 3,0,1, and
        // 2 goes in front to give 2,3,0,1. With no current track, all indexes are shuffled.
        order = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track in play order. A finished track is played again in ONE_TRACK mode,
     * and the end of the list stops a finished track unless all tracks repeat; a manual move wraps
     * around. Returns false when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return false;
        }
        // In ONE_TRACK mode a finished track stays current, and true tells the caller to play it
        // again.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, positionOf gives -1, so this starts at position 0.
        int position = positionOf(currentIndex) + 1;
        // With three tracks and the last one current, a finished track returns false and leaves
        // the index unchanged unless repeat is ALL_TRACKS. A manual move wraps to position 0.
        if (position >= tracks.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping around to the last.
     */
    public boolean previous() {
        if (tracks.isEmpty()) {
            return false;
        }
        // From the first position, or with no current track (position -2), this wraps to the last
        // position in play order. Repeat mode plays no part here.
        int position = positionOf(currentIndex) - 1;
        currentIndex = indexAt(position < 0 ? tracks.size() - 1 : position);
        return true;
    }

    /**
     * The order is redrawn whenever its length differs from the track count, such as after a load
     * or after tracks were replaced, so every position maps to an index within the tracks. The
     * redraw also puts the current track first.
     */
    private boolean isShuffled() {
        if (playOrder != PlayOrder.SHUFFLE) {
            return false;
        }
        if (order.size() != tracks.size()) {
            shuffle();
        }
        return true;
    }

    private int positionOf(int index) {
        // In sequential order a position and an index are the same. In shuffle, the position is
        // the index's place in order.
        return (index == -1 || !isShuffled()) ? index : order.indexOf(index);
    }

    private int indexAt(int position) {
        // Expects a position from 0 to size-1, which next and previous always pass.
        return isShuffled() ? order.get(position) : position;
    }

    /**
     * Makes a playlist from a screen's track arrays. Expanding it with withTracks fetches its
     * podcast feeds, so that runs on a playlist manager's worker thread and can be cancelled.
     */
    public static class Builder {
        public String id;
        public String name;
        public String baseUrl;
        public String thumbnailUrl;
        public String description;
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> tracks = new ArrayList<AudioItem>();

        /**
         * Volatile because withTracks runs on a worker thread while another thread polls isRunning
         * or isDone and calls cancel.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        /**
         * Takes nothing from the context. id and name stay null until set, and build then falls
         * back to the name for the id.
         */
        public Builder(Context context) {
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the arrays as they stand; podcast feeds are not fetched.
         */
        public Builder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            // Appends one track per file entry to those already held. A title, description or type
            // array shorter than the files gives empty strings for the missing entries.
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(valueAt(titles, i), files[i], valueAt(descriptions, i), AudioItem.TrackType.fromName(valueAt(types, i))));
            }
            return this;
        }

        /**
         * Rebuilds the tracks from the arrays, with each podcast feed replaced by its episodes; a
         * feed that can't be read adds none. A track that the builder already holds is kept,
         * with what was learned about it.
         */
        public Builder withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            // The tracks already held are the pool for reuse. The new list replaces them only when
            // the loop ends.
            List<AudioItem> known = tracks != null ? tracks : new ArrayList<AudioItem>();
            List<AudioItem> result = new ArrayList<AudioItem>();
            // A cancel stops the loop between entries. The tracks read so far still replace the
            // old list, but build then returns null.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = new AudioItem(valueAt(titles, i), files[i], valueAt(descriptions, i), AudioItem.TrackType.fromName(valueAt(types, i)));
                List<AudioItem> added = Collections.singletonList(item);
                // A plain entry adds itself. A podcast entry is replaced by its feed's episodes,
                // or by nothing if the feed fails, so the feed entry itself never appears in the
                // result.
                if (item.trackType == AudioItem.TrackType.PODCAST) {
                    try {
                        added = readFeed(item.uri);
                    } catch (IOException e) {
                        e.printStackTrace();
                        added = Collections.emptyList();
                    }
                }
                for (AudioItem track : added) {
                    // Reusing a match by isSameAs keeps the held object, with whatever was filled
                    // in on it, instead of the fresh one.
                    AudioItem old = findTrack(known, track);
                    result.add(old != null ? old : track);
                }
            }
            tracks = result;
            running = false;
            // done is set even when the loop was cancelled; isCancelled tells the two cases apart.
            done = true;
            return this;
        }

        /**
         * Null when the expansion was cancelled.
         */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            // A missing id falls back to the name. The tracks are copied, so the playlist and the
            // builder never share one list.
            Playlist playlist = new Playlist(id != null ? id : name, name, new ArrayList<AudioItem>(tracks));
            playlist.baseUrl = baseUrl;
            playlist.thumbnailUrl = thumbnailUrl;
            playlist.description = description;
            playlist.ownerClassName = ownerClassName;
            playlist.expandMode = expandMode;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isDone() {
            return done;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        private static AudioItem findTrack(List<AudioItem> known, AudioItem track) {
            for (AudioItem old : known) {
                if (old.isSameAs(track)) {
                    return old;
                }
            }
            return null;
        }

        private static String valueAt(String[] values, int index) {
            // Gives an empty string when the array is null or too short for the index.
            return (values != null && index < values.length) ? values[index] : "";
        }

        /**
         * Reads an RSS feed: its channel fills the playlist's link, image and description, and
         * each item with an enclosure becomes a remote track.
         */
        private List<AudioItem> readFeed(String feedUrl) throws IOException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                // Any code other than 200 throws, and withTracks turns that into an entry with no
                // episodes.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the document itself.
                parser.setInput(connection.getInputStream(), null);
                String title = "";
                String text = "";
                String enclosure = null;
                String itemDescription = "";
                boolean inItem = false;
                boolean inImage = false;
                // Events are read until the document ends or the builder is cancelled. On a
                // cancel, the episodes read so far are returned.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // text collects only what follows the last start tag, so at the end tag of
                        // a leaf element such as title or url it holds just that element's
                        // content.
                        text = "";
                        if ("item".equals(tag)) {
                            inItem = true;
                            title = "";
                            itemDescription = "";
                            enclosure = null;
                        } else if ("image".equals(tag)) {
                            inImage = true;
                        } else if ("enclosure".equals(tag)) {
                            // The enclosure's url attribute is the episode address. An item whose
                            // enclosure has no url, or that has no enclosure at all, is dropped at
                            // its end tag.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text += parser.getText();
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("item".equals(tag)) {
                            if (enclosure != null) {
                                // Each episode becomes a remote URL track with the item's title
                                // and description.
                                episodes.add(new AudioItem(title, enclosure, itemDescription, AudioItem.TrackType.URL));
                            }
                            inItem = false;
                        } else if ("image".equals(tag)) {
                            inImage = false;
                        } else if ("title".equals(tag) && inItem) {
                            title = text.trim();
                        } else if ("description".equals(tag)) {
                            if (inItem) {
                                itemDescription = text.trim();
                            } else {
                                // A description outside any item sets the builder's description,
                                // as the link and image url below set theirs. With several feeds,
                                // the last one read wins.
                                description = text.trim();
                            }
                        } else if ("link".equals(tag) && !inItem && !inImage) {
                            // Only the channel's link counts, not one inside an image or an item.
                            baseUrl = text.trim();
                        } else if ("url".equals(tag) && inImage) {
                            thumbnailUrl = text.trim();
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                // Malformed XML becomes an IOException, so withTracks handles both failures in one
                // place.
                throw new IOException("Unreadable feed " + feedUrl, e);
            } finally {
                connection.disconnect();
            }
            return episodes;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files. Its state lets a playlist manager
     * cancel it from another thread.
     */
    public static class PlaylistLoader {
        public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so that another thread can set CANCELLED while load runs. load
         * checks it between reads of 8 KB.
         */
        public volatile State state = State.IDLE;
        /** When the loaded file was last written. */
        public long lastModified;

        private Playlist playlist;
        /**
         * The parsed file that toPlaylist builds from. It stays null until a load parses
         * successfully.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            File file = context.getFileStreamPath(filename);
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count != -1 && state != State.CANCELLED; count = in.read(buffer)) {
                    bytes.write(buffer, 0, count);
                }
                // A cancelled load returns quietly with state CANCELLED and json unchanged, so
                // toPlaylist gives whatever an earlier load left, or null.
                if (state == State.CANCELLED) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // Taken only after a successful parse.
                lastModified = file.lastModified();
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            } finally {
                in.close();
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                // Android's JSONObject.put drops a key whose value is null, so fields such as
                // baseUrl that are unset are left out, and toPlaylist's null defaults bring them
                // back as null. The shuffle order is not saved.
                JSONObject out = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("baseUrl", playlist.baseUrl)
                        .put("thumbnailUrl", playlist.thumbnailUrl)
                        .put("description", playlist.description)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("playOrder", playlist.playOrder.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("uri", item.uri)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("type", item.trackType.getTypeName()));
                }
                out.put("tracks", tracks);
                // FileOutputStream truncates any earlier file of that name in the app's private
                // files.
                FileOutputStream stream = new FileOutputStream(context.getFileStreamPath(filename));
                try {
                    // Encoded as UTF-8, the same charset load decodes with.
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Could not write playlist " + filename, e);
            }
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        /**
         * The loaded playlist, or null when nothing was loaded.
         */
        public Playlist toPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            // A file without a tracks array gives a playlist with no tracks rather than failing.
            JSONArray array = json.optJSONArray("tracks");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject track = array.optJSONObject(i);
                AudioItem item = new AudioItem(track.optString("title"), track.optString("uri"), track.optString("description"),
                        AudioItem.TrackType.fromName(track.optString("type")));
                // Tags that were null when saved have no key and read back as null.
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                tracks.add(item);
            }
            Playlist loaded = new Playlist(json.optString("id"), json.optString("name"), tracks);
            loaded.baseUrl = json.optString("baseUrl", null);
            loaded.thumbnailUrl = json.optString("thumbnailUrl", null);
            loaded.description = json.optString("description", null);
            loaded.ownerClassName = json.optString("ownerClassName", null);
            // The saved names go back through valueOf. A missing key gives SEQUENTIAL or OFF.
            loaded.playOrder = PlayOrder.valueOf(json.optString("playOrder", PlayOrder.SEQUENTIAL.name()));
            loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            // setCurrentIndex turns a saved index outside the loaded tracks into -1. Since the
            // order is empty, a shuffled playlist with tracks draws a new order on its first move,
            // with the current track first.
            loaded.setCurrentIndex(json.optInt("currentIndex", -1));
            return loaded;
        }
    }
}
