/*
 * An IntentService with one action that marks a cache record downloaded. It finds the map by file
 * name, updates the record, writes the file through AudioCacheSaver.save and answers through
 * AudioCacheLoader.reply. When a registered map exists it is updated in place, so anyone listening
 * to it sees the change at once. A map read or created here is discarded after saving.
 */
package cloud.torviria.yusufkalo;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY downloaded and kept in the map of AUDIO_CACHE_FILENAME (the registered one, else the file
 * read from the app's files, else a new one), writes that file and broadcasts SAVED; ERROR when it
 * cannot be read or written, CANCELLED when the service is stopped first. Started with
 * startForegroundService, so it is in the foreground while it works. Each reply carries the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "cloud.torviria.yusufkalo.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "cloud.torviria.yusufkalo.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "cloud.torviria.yusufkalo.AudioCacheUpdater.broadcast.ERROR";
    static final String BROADCAST_CANCELLED = "cloud.torviria.yusufkalo.AudioCacheUpdater.broadcast.CANCELLED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "cloud.torviria.yusufkalo.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "cloud.torviria.yusufkalo.extra.KEY";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground before the request is queued, as startForegroundService requires. It uses its
        // own notification id, separate from the saver's.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions get no work and no reply.
        if(ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            String action = BROADCAST_ERROR;
            if(cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                try {
                    // A registered map is updated in place, so its statusListener hears the two
                    // changes below.
                    AudioCacheMap map = AudioCacheService.getCache(fileName);
                    if(map == null) {
                        try {
                            map = AudioCacheLoader.load(this, fileName);
                        } catch(FileNotFoundException e) {
                            // With no file yet, the record starts in a new map of the default
                            // capacity, which the save below turns into the file.
                            map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                        }
                    }
                    // Retained is set before the status, so a listener told of DOWNLOADED already
                    // finds the copy kept.
                    map.setRetained(key, true);
                    map.setStatus(key, CacheItem.Status.DOWNLOADED);
                    // Written under the same class lock as the saver's writes.
                    AudioCacheSaver.save(this, fileName, map);
                    action = BROADCAST_SAVED;
                } catch(IOException e) {
                    // FileNotFoundException from load is handled above, so this is an unreadable
                    // file or a failed write; the reply stays ERROR.
                    e.printStackTrace();
                }
            }
            AudioCacheLoader.reply(this, intent, action);
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
