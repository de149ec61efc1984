/*
 * An IntentService that persists a registered cache map. onStartCommand puts the service in the
 * foreground for every start. The worker thread then looks the map up in AudioCacheService, writes
 * it with save, and replies through AudioCacheLoader.reply. save and getNotification are shared
 * with AudioCacheUpdater, so the two services write files under one lock and show the same
 * notification.
 */
package cloud.torviria.yusufkalo;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService.getCache) to the file of that
 * name in the app's files and broadcasts SAVED; ERROR when there is no such map or the file cannot
 * be written, CANCELLED when the service is stopped first. Started with startForegroundService,
 * so it is in the foreground while it works. Each reply carries the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "cloud.torviria.yusufkalo.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "cloud.torviria.yusufkalo.AudioCacheSaver.broadcast.ERROR";
    static final String BROADCAST_CANCELLED = "cloud.torviria.yusufkalo.AudioCacheSaver.broadcast.CANCELLED";

    /**
     * Written by onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * Writes map to the file fileName of the app's files. One write at a time, so the saver and
     * the updater never write the same file at once.
     */
    static synchronized void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE truncates the file before writing. map.write holds the map's lock, so
        // changes to the map wait until it has been written.
        try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    /**
     * The notification of the saver and the updater while they work, on the channel
     * AudioCacheService creates.
     */
    static Notification getNotification(Context context) {
        // A fixed title and no timestamp; every start of either service posts this same content.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super queues the work, so the foreground call is made for each start, as
        // startForegroundService requires.
        startForeground(R.id.audio_cache_saver_notification, getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // Stays ERROR when no map is registered under the name or save throws.
        String action = BROADCAST_ERROR;
        // Checked before saving, so once the service is stopped no further file is written.
        if(cancelled) {
            action = BROADCAST_CANCELLED;
        } else if(map != null) {
            try {
                save(this, fileName, map);
                action = BROADCAST_SAVED;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        AudioCacheLoader.reply(this, intent, action);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
