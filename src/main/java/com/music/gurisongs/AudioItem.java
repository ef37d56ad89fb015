package com.music.gurisongs;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset file, a remote file or a live stream. */
public class AudioItem implements Parcelable {

    /** The track type words of the Audio469155_track_types array. */
    public enum Type {
        FILE, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        /** "file", "live" or "playlist"; any other word is a file. */
        static Type fromName(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public Type type = Type.FILE;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    /** An http or https uri. */
    public boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /** A remote file, which can be downloaded. */
    public boolean isDownloadable() {
        return isRemote() && type == Type.FILE;
    }

    /** A uri with no scheme: a file under the playlist's asset folder. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":");
    }

    /** The uri without surrounding blanks or a trailing slash; "" for null. */
    static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    static boolean areEqual(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && type == other.type
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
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
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
