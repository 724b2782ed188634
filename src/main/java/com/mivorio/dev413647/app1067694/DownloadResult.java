package com.mivorio.dev413647.app1067694;

/**
 * The fields of a Shoutcast v1 status page (/7.html), or the tags of a file in songTitle alone.
 * "Nothing read" is the one object empty() returns, which callers compare by reference.
 */
public final class DownloadResult
{
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * 1 while the source is connected, 0 otherwise.
     */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;
    /**
     * The status page as MetadataFetchTask read it; null for any other result.
     */
    public String html;

    DownloadResult(final int currentListeners, final int streamStatus, final int peakListeners, final int maxListeners,
                   final int uniqueListeners, final int bitrate, final String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static DownloadResult empty() {
        return EMPTY;
    }

    /**
     * Never null; "" when there is none.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Puts tags into songTitle the way Shoutcast shows a song, "artist - title". With neither
     * tag the result is empty().
     */
    static DownloadResult fromTags(final String title, final String artist) {
        String text = title != null ? title : "";
        if (artist != null && artist.length() > 0) {
            text = text.length() > 0 ? artist + " - " + text : artist;
        }
        return text.length() > 0 ? new DownloadResult(0, 0, 0, 0, 0, 0, text) : EMPTY;
    }
}
