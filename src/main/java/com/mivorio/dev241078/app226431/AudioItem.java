/*
 * Holds one immutable playlist track and sorts its uri into kinds. A path with no scheme is an
 * asset, an http or https url is downloadable and shareable, and any other scheme is neither. Two
 * tracks count as the same by uri, title and description only, leaving out the track type, album,
 * artist and year. The item crosses components as a Parcelable whose seven fields are written in a
 * fixed order that CREATOR reads back in the same order.
 */
package com.mivorio.dev241078.app226431;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a station's playlist: its uri (an asset path relative to the playlist's folder, or
 * an http(s) url), the texts shown for it and its track type. Travels in intents and saved state as
 * a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, read from a station's track types array by name ("stream" or "file",
     * any case); anything else is a file.
     */
    public enum TrackType {
        FILE, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        static TrackType parse(String name) {
            // Trims and ignores case, so " Stream " gives STREAM, while null, "file" or "mp3" all
            // give FILE.
            return name != null && "stream".equalsIgnoreCase(name.trim()) ? STREAM : FILE;
        }
    }

    /**
     * One shared instance is enough, because every field is final.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType trackType;
    public final String album;
    public final String artist;
    public final String year;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this(uri, title, description, trackType, null, null, null);
    }

    /**
     * A null track type becomes FILE, so writeToParcel's trackType.name() never meets null.
     */
    AudioItem(String uri, String title, String description, TrackType trackType,
              String album, String artist, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType != null ? trackType : TrackType.FILE;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    /** An item with no uri, used where there is nothing playing to compare with. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True for an http(s) url, which can be fetched and cached. */
    public boolean isDownloadable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** True for a path in the app's assets (no scheme), read relative to the playlist's folder. */
    public boolean isAsset() {
        return uri != null && !"".equals(uri) && !uri.contains("://");
    }

    /** True when the uri is one a receiver outside the app can open, so sharing gives the uri. */
    public boolean hasLink() {
        return isDownloadable();
    }

    /** Same track: same uri, title and description. */
    public boolean isSameAs(AudioItem other) {
        return other != null && eq(uri, other.uri) && eq(title, other.title)
                && eq(description, other.description);
    }

    /** Same track, where either may be null (two nulls are the same). */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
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
        // Written by name and read back through valueOf in CREATOR, so renaming a constant breaks
        // items parceled under the old name.
        out.writeString(trackType.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are read in exactly the order writeToParcel wrote them; swapping two
            // writes or reads mixes up fields.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
