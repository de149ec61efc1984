/*
 * An immutable value, built once through its Builder and carried between components as a
 * Parcelable. For playback, identity is the uri and type pair checked by isSameAs. equals and
 * hashCode also take the descriptive fields, so two items for one track with different titles are
 * the same track but not equal. Reading from a Parcel mirrors writeToParcel field by field.
 */
package cloud.torviria.yusufkalo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri and type) and what it is (title, description, artist,
 * album, date as the feed gives it, duration in seconds). Parcelable, as it travels in intents
 * and in saved instance state.
 */
public class AudioItem implements Parcelable {

    public enum AudioType {
        /**
         * FEED is treated as remote by isRemote alongside REMOTE_FILE and LIVE_STREAM.
         */
        REMOTE_FILE, LOCAL_FILE, ASSET_FILE, LIVE_STREAM, FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final AudioType type;
    public final String artist;
    public final String album;
    public final String date;
    /** In seconds; 0 when unknown. */
    public final int duration;

    private AudioItem(Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        type = builder.type;
        artist = builder.artist;
        album = builder.album;
        date = builder.date;
        // The fields are copied at build time, so later changes to the builder do not reach items
        // already built.
        duration = builder.duration;
    }

    private AudioItem(Parcel in) {
        // Must read in exactly the order writeToParcel writes.
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        String typeName = in.readString();
        // A null type travels as a null string; a name that is not one of the constants makes
        // valueOf throw.
        type = typeName != null ? AudioType.valueOf(typeName) : null;
        artist = in.readString();
        album = in.readString();
        date = in.readString();
        duration = in.readInt();
    }

    /** An item with nothing set; the same as no item to isSameAs. */
    public static AudioItem empty() {
        return new Builder().build();
    }

    /** Fetched over the network: a remote file, a live stream or a feed. */
    public boolean isRemote() {
        return type == AudioType.REMOTE_FILE || type == AudioType.LIVE_STREAM || type == AudioType.FEED;
    }

    public boolean isRemoteFile() {
        return type == AudioType.REMOTE_FILE;
    }

    public boolean isLocalFile() {
        return type == AudioType.LOCAL_FILE;
    }

    public boolean isAssetFile() {
        return type == AudioType.ASSET_FILE;
    }

    public boolean isLiveStream() {
        return type == AudioType.LIVE_STREAM;
    }

    /** The same track: same uri and type. */
    public boolean isSameAs(AudioItem other) {
        // Fields other than uri and type are ignored, so a retitled track is still the same track.
        return other != null && ObjectUtils.areEqual(uri, other.uri) && type == other.type;
    }

    /** isSameAs for items that may be null; two nulls are the same. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // A null and a non-null item are never the same.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return isSameAs(other)
                && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description)
                && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(album, other.album)
                && ObjectUtils.areEqual(date, other.date)
                && duration == other.duration;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares (duration boxed), so equal items hash alike.
        return java.util.Arrays.hashCode(new Object[] {uri, title, description, type, artist, album,
                date, duration});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // Written as its name, so the parcel holds no ordinal.
        out.writeString(type != null ? type.name() : null);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
    }

    /**
     * The static field Android uses to rebuild items from a parcel.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        /**
         * Public mutable fields, so callers set only what they know. Unset strings stay null and
         * duration stays 0.
         */
        public String uri;
        public String title;
        public String description;
        public AudioType type;
        public String artist;
        public String album;
        public String date;
        public int duration;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
