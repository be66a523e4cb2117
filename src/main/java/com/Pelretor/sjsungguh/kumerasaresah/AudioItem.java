/*
 * Holds one track's text fields and stream type and passes between components as a Parcelable.
 * matches compares only type, uri and title, so description, artist, album and year may differ for
 * the same track. The EMPTY sentinel never matches anything, not even itself. createFromParcel
 * must read the fields in exactly the order writeToParcel writes them.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a Playlist. */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem("", "", "", AudioStream.FILE);
    String title;
    String description;
    String uri;
    String artist;
    String album;
    String year;
    AudioStream type;

    AudioItem(String title, String description, String uri, AudioStream type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** The "no item" sentinel; it matches no real track. */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == AudioStream.ASSET;
    }

    /** Only remote files can be kept in the download cache. */
    boolean isDownloadable() {
        return type == AudioStream.FILE;
    }

    boolean hasShareableUrl() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean matches(AudioItem other) {
        // EMPTY is checked by identity on both sides, so two unset items never count as the same
        // track.
        return other != null && other != EMPTY && this != EMPTY && type == other.type
                && equal(uri, other.uri) && equal(title, other.title);
    }

    static boolean sameTrack(AudioItem a, AudioItem b) {
        // Handles null on both sides: a null first item gives false, and matches handles a null
        // second one.
        return a != null && a.matches(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(uri);
        parcel.writeString(artist);
        parcel.writeString(album);
        parcel.writeString(year);
        // type must not be null, because name() is called on it.
        parcel.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            // The type is passed as null and set last, because the parcel holds it after the three
            // optional fields.
            AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(), null);
            item.artist = parcel.readString();
            item.album = parcel.readString();
            item.year = parcel.readString();
            item.type = AudioStream.valueOf(parcel.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
