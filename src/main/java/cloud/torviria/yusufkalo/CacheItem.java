/*
 * Holds one audio uri's cache state as plain public fields that callers read and write directly;
 * empty() gives the defaults: no file, status NONE, not retained and no saved position. Each
 * Status reads its on-screen label from a string resource.
 */
package cloud.torviria.yusufkalo;

import android.content.Context;

/**
 * The cache record of one audio uri: the name of its downloaded file (no directory), its status,
 * whether the downloaded copy is kept, and the saved playback position.
 */
public class CacheItem {
    public String filename = "";
    public Status status = Status.NONE;
    /** A downloaded copy is kept. */
    public boolean retained;
    /** Saved playback position in ms, -1 when none. */
    public int progress = -1;
    /** Where the download is written until it is complete. */
    public String tempPath = "";

    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum Status {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelId;

        Status(int labelId) {
            this.labelId = labelId;
        }

        /**
         * Needs a Context because the label comes from the app's resources, so it follows the
         * device language.
         */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }
}
