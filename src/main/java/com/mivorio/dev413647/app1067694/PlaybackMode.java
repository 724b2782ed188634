package com.mivorio.dev413647.app1067694;

/**
 * Default play mode of an episode: stream it, or download it first and then play the file. Stored
 * by name under DEFAULT_PLAY_MODE.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
