/*
 * Holds the tags of one file in final fields, which can only be filled through the nested Builder;
 * any field it never sets stays null. One shared empty instance stands for a file that could not
 * be read, and RemoteInfoTask checks for it with ==.
 */
package com.mivorio.dev413647.app1067694;

/**
 * The tags of one file; a field is null when the file has no such tag.
 */
public final class TrackInfo
{
    /**
     * Built once, with every field null. A newly built TrackInfo with no tags is a different
     * object, so an == test against this one would fail.
     */
    private static final TrackInfo EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    private TrackInfo(final Builder builder) {
        this.title = builder.title;
        this.artist = builder.artist;
        this.album = builder.album;
        this.year = builder.year;
        this.duration = builder.duration;
        this.genre = builder.genre;
    }

    /**
     * No tags: what MetadataLoadTask returns when the file could not be read.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Each setter stores its value and returns the builder so calls can chain. build copies the
     * current values, so one builder can make several instances, and later setter calls do not
     * change an instance already built.
     */
    public static final class Builder
    {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public Builder setTitle(final String title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(final String artist) {
            this.artist = artist;
            return this;
        }

        public Builder setAlbum(final String album) {
            this.album = album;
            return this;
        }

        public Builder setYear(final String year) {
            this.year = year;
            return this;
        }

        public Builder setDuration(final String duration) {
            this.duration = duration;
            return this;
        }

        public Builder setGenre(final String genre) {
            this.genre = genre;
            return this;
        }

        public TrackInfo build() {
            return new TrackInfo(this);
        }
    }
}
