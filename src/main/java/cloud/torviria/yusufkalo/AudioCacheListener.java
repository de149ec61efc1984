/*
 * Declares the per-uri queries a cache answers and the callback through which a map reports record
 * changes. No state or logic lives here.
 */
package cloud.torviria.yusufkalo;

/**
 * What the screens ask of the audio cache about a uri (AudioCacheService answers), and the
 * listener a cache map tells of each change of a record.
 */
public interface AudioCacheListener {
    CacheItem.Status getStatus(String uri);

    /** The saved playback position in ms, -1 when none. */
    int getProgress(String uri);

    interface StatusListener {
        /**
         * Called with the record's status even when only its progress or retained flag changed,
         * and while the map's lock is held.
         */
        void setStatus(String uri, CacheItem.Status status);
    }
}
