/*
 * A mutable track record that travels between components as a Parcelable. The constructor turns
 * null text into empty strings and a null type into URL, so title, uri and description are not
 * null when it returns, while artist, album and year stay null until set. For playback, identity
 * is uri plus trackType, never the title.
 */
package com.obtano.akkisingh;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream or a podcast feed.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of track that the R.array.*_track_types arrays name.
     */
    public enum TrackType {
        /** A file shipped in the app's assets, under the playlist's folder. */
        ASSET("asset"),
        /** A remote file. */
        URL("url"),
        /** A live stream, such as a Shoutcast server. */
        LIVE_STREAM("stream"),
        /** A podcast feed, expanded into its episodes by the playlist manager. */
        PODCAST("podcast");

        /**
         * The lower-case name used in the resource arrays, matched without regard to case.
         */
        private final String typeName;

        TrackType(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public String getTypeName() {
            return typeName;
        }

        /**
         * Unknown or missing names are taken as a remote file.
         */
        public static TrackType fromName(String name) {
            for (TrackType type : values()) {
                // equalsIgnoreCase(null) is false, so a null name falls through to URL. Example:
                // "Stream" gives LIVE_STREAM, "rss" gives URL.
                if (type.typeName.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return URL;
        }
    }

    /**
     * Shared instance: every caller of empty() gets this same object, so its public fields must
     * not be changed.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String title, String uri, String description, TrackType trackType) {
        this.title = title != null ? title : "";
        this.uri = uri != null ? uri : "";
        this.description = description != null ? description : "";
        this.trackType = trackType != null ? trackType : TrackType.URL;
    }

    /**
     * The one item that stands for "no track".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two nulls are the same; a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // a == b here is true only when both are null.
            return a == b;
        }
        return a.isSameAs(b);
    }

    /**
     * The same track: the same address and the same kind.
     */
    public boolean isSameAs(AudioItem other) {
        // Title, description and the metadata fields play no part in the comparison.
        return other != null && uri.equals(other.uri) && trackType == other.trackType;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isRemote() {
        return !isAsset() && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Only an address that others can open is worth sharing.
     */
    public boolean isShareable() {
        return isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR; writeString also accepts the null
        // artist, album and year.
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // readString nulls become empty strings through the constructor; the null type briefly
            // makes it URL until the real type is set below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf needs the exact constant name written by writeToParcel, not the lower-case
            // typeName.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
