package com.mivorio.dev413647.app1067694;

/**
 * The state of a podcast's PlaylistManager, stored by name in its preferences and sent as the
 * STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVED,
    ERROR_SAVING
}
