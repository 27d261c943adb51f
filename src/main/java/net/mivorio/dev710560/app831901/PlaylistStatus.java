package net.mivorio.dev710560.app831901;

/**
 * What a playlist manager is doing or last did; stored by name in its shared preferences.
 */
public enum PlaylistStatus {
    /** Nothing stored yet. */
    UNKNOWN,
    LOADING,
    /** Loaded, and no older than the age limit. */
    FRESH,
    /** Older than the age limit, or written in the future; not loaded. */
    STALE,
    /**
     * No playlist file of the given name was found.
     */
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    /**
     * Also the status after an expand that saves, since saving is the last step.
     */
    SAVED,
    ERROR_SAVING
}
