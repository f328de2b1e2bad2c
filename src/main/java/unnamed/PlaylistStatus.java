/*
 * Statuses are stored by name, so renaming a constant makes valueOf fail on names saved earlier.
 */
package unnamed;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE stands; managers store it by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
