package com.mivorio.dev413647.app1067694;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. Items travel between the screens and the services as Parcelables.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, written by constant name in the PodcastNNNNN_track_types arrays. The
     * matching track_files entry holds, by kind:
     * LIVE_STREAM and REMOTE: an http(s) URL (a radio stream, or an episode file that can be
     * downloaded); LOCAL_FILE: a file path; ASSET: a path relative to the playlist's folder under
     * assets; RESOURCE: an android.resource:// URI; FEED: the URL of an RSS feed, which
     * Playlist.PlaylistBuilder expands into REMOTE episodes.
     */
    public enum TrackType {
        LIVE_STREAM,
        REMOTE,
        LOCAL_FILE,
        ASSET,
        RESOURCE,
        FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    // Publication date as the feed gives it (RFC 822), or null
    public String date;
    // Length in seconds, 0 when unknown
    public int duration;
    public TrackType trackType;

    public AudioItem(TrackType trackType, String uri, String title, String description) {
        this.trackType = trackType;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * An item with no uri, which matches no track.
     */
    public static AudioItem empty() {
        return new AudioItem(TrackType.REMOTE, null, "", "");
    }

    // Streamed over the network: a live stream or a remote file
    public boolean isNetworkTrack() {
        return trackType == TrackType.LIVE_STREAM || trackType == TrackType.REMOTE;
    }

    // A remote file, which can be streamed, downloaded and cached
    public boolean isRemote() {
        return trackType == TrackType.REMOTE;
    }

    // On the device, a file path or an asset, which plays without cache or network
    public boolean isLocalFile() {
        return trackType == TrackType.LOCAL_FILE || trackType == TrackType.ASSET;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isResource() {
        return trackType == TrackType.RESOURCE;
    }

    public boolean isLiveStream() {
        return trackType.isLiveStream();
    }

    /**
     * True when the other item plays the same uri.
     */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * True when the other item is the same track entry: same kind, uri and title.
     */
    public boolean isSameAs(AudioItem other) {
        return matches(other) && trackType == other.trackType
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    ////--------------------------------------------------------------------------------------
    //// Parcelable

    protected AudioItem(Parcel in) {
        trackType = TrackType.valueOf(in.readString());
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        date = in.readString();
        duration = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(trackType.name());
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(date);
        dest.writeInt(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
