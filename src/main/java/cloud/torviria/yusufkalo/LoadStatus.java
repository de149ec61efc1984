/*
 * Names each step of the playlist manager's cycle, with separate error and cancelled values for
 * loading and expanding, and an error value for saving.
 */
package cloud.torviria.yusufkalo;

/**
 * Where the playlist manager stands with its playlist: loading the saved file, expanding the
 * configured tracks (reading the feed) or saving; the manager keeps the last one in its
 * preferences.
 */
public enum LoadStatus {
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
