/*
 * Holds one playlist track and carries it between components as a Parcelable. Its Type decides
 * what the rest of the app may do with the track: only URL tracks download, only STREAM counts as
 * live, and ASSET tracks keep their uri out of shared text. writeToParcel and the CREATOR must
 * keep the same field order, with the type sent as its enum name.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of track a playlist's track_types array names: "asset" is a file bundled in the
     * app's assets, in the playlist's folder; "url" is a remote file, which can be downloaded and
     * cached; "stream" is a live stream.
     */
    public enum Type {
        ASSET, URL, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type a track_types entry names; an unknown name is a bundled file.
         */
        static Type of(String name) {
            // The match ignores case, so "Url" and "URL" both give URL.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            // A null name also lands here, since equalsIgnoreCase(null) is false.
            return ASSET;
        }
    }

    /**
     * Its empty uri makes areSame false against every item, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // album, artist and year stay null until they are set after construction or by the parcel
        // reader.
        this.type = type;
    }

    /**
     * The item that stands for no track; it is the same as no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Whether the two items are the same track: both there, with the same uri.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // For example, uris "a.mp3" and "a.mp3" are the same track; "" and "" are not, and a null
        // on either side never matches.
        return a != null && b != null && a.uri != null && a.uri.length() > 0 && a.uri.equals(b.uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only remote files are downloaded and cached.
     */
    public boolean isDownloadable() {
        return type == Type.URL;
    }

    /**
     * Whether the uri is a link worth showing and sharing with the track, that is, not a bundled
     * file.
     */
    public boolean hasUri() {
        return type != Type.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order that createFromParcel reads them back.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // type must be set, since name() is called on it.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            // Java evaluates the arguments left to right, so the three reads take uri, title and
            // description in write order; type is filled in below.
            AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(), null);
            item.album = source.readString();
            item.artist = source.readString();
            item.year = source.readString();
            item.type = Type.valueOf(source.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
