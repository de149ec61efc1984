/*
 * An IntentService that reads one cache file into a fresh map on its worker thread and hands the
 * map to AudioCacheService. Every request is answered with exactly one local broadcast.
 * AudioCacheUpdater also calls load directly, and the saver and updater both use reply, so all
 * three share one reply format. Requests queue and run one at a time; onDestroy only raises the
 * cancelled flag that the worker checks.
 */
package cloud.torviria.yusufkalo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME of the app's files into a new AudioCacheMap, registers it
 * with AudioCacheService.putCache under that name and broadcasts LOADED; FILE_NOT_FOUND when there
 * is no such file, ERROR when it cannot be read, CANCELLED when the service is stopped meanwhile.
 * Each reply carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "cloud.torviria.yusufkalo.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "cloud.torviria.yusufkalo.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "cloud.torviria.yusufkalo.AudioCacheLoader.broadcast.ERROR";
    static final String BROADCAST_CANCELLED = "cloud.torviria.yusufkalo.AudioCacheLoader.broadcast.CANCELLED";

    /**
     * volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    /**
     * The records of a cache file of the app's files; FileNotFoundException when there is none.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // The map has the default capacity and no delete callback. A file with more records than
        // that drops its eldest ones while being read, and their downloaded files are deleted with
        // nobody told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // try-with-resources closes the stream whether the read succeeds or throws.
        try(DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            map.read(in);
        }
        return map;
    }

    /**
     * Broadcasts action with the extras of the request it answers.
     */
    static void reply(Context context, Intent request, String action) {
        Intent intent = new Intent(action);
        // IntentFilter matching needs every category of the intent to be in the receiver's filter,
        // so receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, so the receiver sees EXTRA_FILENAME and can tell
        // which file the answer is for.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            AudioCacheMap map = load(this, fileName);
            // The flag is checked after reading, so a cancel during the read discards the map
            // instead of registering it.
            if(cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.putCache(fileName, map);
                action = BROADCAST_LOADED;
            }
        } catch(FileNotFoundException e) {
            // This clause must come before the IOException clause, because FileNotFoundException
            // is a subclass of IOException.
            action = BROADCAST_FILE_NOT_FOUND;
        } catch(IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        reply(this, intent, action);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
