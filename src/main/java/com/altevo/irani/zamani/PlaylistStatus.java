package com.altevo.irani.zamani;

/**
 * The states Audio271761_PlaylistManager reports for loading, expanding and saving a playlist.
 * Stored by name in shared preferences, so renaming a constant breaks statuses already stored.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
