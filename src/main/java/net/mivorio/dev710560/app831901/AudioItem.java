/*
 * Carries one track's fields as public, mutable values. Two items count as the same track when uri
 * and type match; titles and tags play no part. It moves between components as a Parcelable whose
 * write and read orders must stay in step.
 */
package net.mivorio.dev710560.app831901;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public AudioSource type;

    /**
     * Album, artist and year stay null until set afterwards.
     */
    public AudioItem(String uri, String title, String description, AudioSource type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same as no track of any playlist. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", AudioSource.ASSET);
    }

    public boolean isAsset() {
        return type == AudioSource.ASSET;
    }

    /** A web file can be kept for offline play. */
    public boolean isDownloadable() {
        return type == AudioSource.REMOTE;
    }

    /** The uri is a web address that means something to others, so it can be shared. */
    public boolean isRemote() {
        // True for both REMOTE and LIVE_STREAM.
        return type != AudioSource.ASSET;
    }

    /**
     * This item's uri must be non-null; a null other is never the same.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a single null does not.
        return a == null ? b == null : a.isSameAs(b);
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
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // Type is written by name, so it must be set before writing.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three strings are read in the order written; type is passed as null and
            // filled in below, where valueOf throws on an unknown name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = AudioSource.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
