/*
 * Runs an Android service that keeps one active AudioCacheMap of audio downloads keyed by source
 * URI and tied to the cache file named in currentFile. It coordinates separate loader, saver,
 * downloader and updater services by sending them intents and hearing their replies as local
 * broadcasts. Callers start downloads, deletions and cancellations through the public methods or
 * onStartCommand. The four inner receivers turn helper replies into status changes on the map and
 * re-announce them as this service's own BROADCAST_* actions. A static name-to-map registry hands
 * maps between the service and its helpers, and loadingFile and savingFile allow one load and one
 * save in flight per name. When the last active download ends, or the service is destroyed, the
 * map is saved if it changed since the last confirmed save.
 */
package cloud.torviria.yusufkalo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Actions accepted by onStartCommand. START and SET_ITEM are matched there but run no code, so
     * they only cause the service to be started.
     */
    static final String ACTION_START = "cloud.torviria.yusufkalo.AudioCache.action.START";
    static final String ACTION_SAVE_CACHE = "cloud.torviria.yusufkalo.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE = "cloud.torviria.yusufkalo.AudioCache.action.LOAD_CACHE";
    static final String ACTION_SET_ITEM = "cloud.torviria.yusufkalo.AudioCache.action.SET_ITEM";
    static final String ACTION_DOWNLOAD = "cloud.torviria.yusufkalo.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "cloud.torviria.yusufkalo.AudioCache.action.DELETE";
    /**
     * Actions this service sends on LocalBroadcastManager for its own clients, each with
     * CATEGORY_DEFAULT added. STATUS_CHANGE carries the status name in EXTRA_STATUS and the URI in
     * EXTRA_FILE.
     */
    static final String BROADCAST_SAVED = "cloud.torviria.yusufkalo.AudioCache.broadcast.SAVED";
    static final String BROADCAST_LOADED = "cloud.torviria.yusufkalo.AudioCache.broadcast.LOADED";
    static final String BROADCAST_DOWNLOADING = "cloud.torviria.yusufkalo.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "cloud.torviria.yusufkalo.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_ALREADY_IN_CACHE = "cloud.torviria.yusufkalo.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_DELETED = "cloud.torviria.yusufkalo.AudioCache.broadcast.DELETED";
    static final String BROADCAST_STATUS_CHANGE = "cloud.torviria.yusufkalo.AudioCache.broadcast.STATUS_CHANGE";
    static final String BROADCAST_ERROR = "cloud.torviria.yusufkalo.AudioCache.broadcast.ERROR";
    static final String BROADCAST_CANCELLED = "cloud.torviria.yusufkalo.AudioCache.broadcast.CANCELLED";
    /**
     * Extra keys used on incoming command intents, on requests to the helper services, and on
     * their replies.
     */
    static final String EXTRA_FILENAME = "cloud.torviria.yusufkalo.extra.FILENAME";
    static final String EXTRA_FILE = "cloud.torviria.yusufkalo.extra.FILE";
    static final String EXTRA_MERGE_AND_DELETE = "cloud.torviria.yusufkalo.extra.MERGE_AND_DELETE";
    static final String EXTRA_ONLY_IF_CHANGED = "cloud.torviria.yusufkalo.extra.ONLY_IF_CHANGED";
    static final String EXTRA_ERROR_MESSAGE = "cloud.torviria.yusufkalo.extra.ERROR_MESSAGE";
    static final String EXTRA_ACCEPT_HEADER = "cloud.torviria.yusufkalo.extra.ACCEPT_HEADER";
    static final String EXTRA_OVERWRITE = "cloud.torviria.yusufkalo.extra.OVERWRITE";
    static final String EXTRA_FROM_URI = "cloud.torviria.yusufkalo.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "cloud.torviria.yusufkalo.extra.TO_PATH";
    static final String EXTRA_STATUS = "cloud.torviria.yusufkalo.extra.STATUS";
    static final String EXTRA_TIMESTAMP = "cloud.torviria.yusufkalo.extra.TIMESTAMP";
    static final String EXTRA_AUTOPLAY = "cloud.torviria.yusufkalo.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "cloud.torviria.yusufkalo.extra.AUTOPLAY_INTENT";

    /**
     * SharedPreferences file holding one boolean per cache file name, under the key notfound_
     * followed by the name. markNotFound writes it and mergeCacheFile reads it.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the file whose load or save is in flight. It is used to drop duplicate start
     * requests and to ignore replies for any other name, and it is set to empty in onCreate and
     * onDestroy.
     */
    private String loadingFile, savingFile;
    /**
     * Name of the cache file the active map belongs to, empty until setCurrentFile picks one.
     * Downloads and cancel requests are tagged with it so that replies can be matched back to this
     * map.
     */
    private String currentFile = "";
    /**
     * Name whose load should follow the running save. Each saver outcome starts it once savingFile
     * is released, and startLoader or a matching LOADED clears it.
     */
    private String pendingFile = "";
    LocalBroadcastManager localBroadcast;
    /**
     * All three stamps start at zero, so a fresh instance reports no changes until the first
     * status change or load stamps changedTime.
     */
    private long savedTime, changedTime, savingTime;

    /**
     * Attached to every map this service adopts, so that deletions done by the map are reported.
     * Success becomes BROADCAST_DELETED; failure becomes BROADCAST_ERROR with the
     * unable_to_delete_file text and the URI. onDestroy detaches it.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDelete(String uri, String filePath, boolean ok) {
            if(ok) {
                broadcastDeleted(uri, filePath);
            }
            else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * The active map. It starts as a fresh map with no file name, and setCurrentFile later
     * combines it with, or swaps it for, the chosen file's map. onDestroy sets it to null, which
     * every public accessor checks.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    /**
     * Static registry from file name to map, shared by all code in the process. The saver's intent
     * carries only a name, and the LOADED handling reads maps from here by name. putCache creates
     * it lazily, so getCache returns null until the first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheListener.StatusListener callback;

    /**
     * Size argument given to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * With a live instance, this saves directly when the map has changed. Otherwise it starts the
     * service with ACTION_SAVE_CACHE, ONLY_IF_CHANGED set and no file name, so onStartCommand
     * falls back to currentFile. If that start creates the instance, currentFile is empty and both
     * stamps are zero, so no save runs.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if(service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * Registers a map under a file name, or removes the name when the map is null. Null or empty
     * names are ignored, and putting under an existing name replaces the earlier map.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if(fileName != null && fileName.length() > 0) {
            if(cacheMaps == null) {
                // ConcurrentHashMap rejects null keys and values, which the checks around this
                // keep out.
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null) {
                if(cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Flags a cache file name as gone so that mergeCacheFile stops asking the loader to merge it.
     * apply writes asynchronously, and nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String fileName) {
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts a save unless one for the same name is already running. The map is registered under
     * the name first, because the intent carries only the name. For example, a save started at
     * t=100 followed by a status change at t=150 ends with savedTime 100 and changedTime 150, so
     * the map still counts as changed.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, cache);
            intent.putExtra(EXTRA_FILENAME, fileName);
            savingFile = fileName;
            savingTime = System.currentTimeMillis();
            // Started as a foreground service, unlike the loader, which uses plain startService.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the map registered for fileName the active one and records fileName as currentFile.
     * With no registered map, a fresh empty one is registered, a load is requested, and the
     * outgoing map is dropped whatever fromCache says. With a registered map, this service's
     * callbacks are rebound to it. If fromCache is true and the map differs from the current one,
     * mergeFrom is called on it with the outgoing map before the switch.
     */
    private void selectCache(String fileName, boolean fromCache) {
        AudioCacheMap map = getCache(fileName);
        if(map == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cache.statusListener = statusListener;
            putCache(fileName, cache);
            startLoader(fileName);
        }
        else {
            map.deleteCallback = deleteCallback;
            map.statusListener = statusListener;
            if(fromCache) {
                if(cache != null && map != cache) {
                    map.mergeFrom(cache);
                }
            }
            cache = map;
        }
        currentFile = fileName;
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or for an unknown name.
     */
    public static AudioCacheMap getCache(String fileName) {
        return (fileName != null && fileName.length() > 0) ? (cacheMaps != null ? cacheMaps.get(fileName) : null) : null;
    }

    /**
     * Count of downloads holding the foreground notification. It rises once per
     * startForegroundNotification and falls on each terminal reply for a current or pending URI.
     * It is clamped at zero, and reaching zero saves the map if changed and stops foreground.
     */
    private int activeDownloads;

    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        // Every download uses the same notification id, so all of them share one notification,
        // which PROGRESS replies update in place.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the active map under currentFile only when hasChanges is true. startSaver itself skips
     * an empty currentFile or a save already running for that name.
     */
    private void saveIfChanged() {
        if(hasChanges()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Sent by startDownload when the URI's file already exists on disk, in place of any download
     * broadcast.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Status changes and loads bump changedTime. savedTime moves only on a SAVED reply for
     * savingFile, to the time that save started, so a change made while it ran counts as unsaved.
     */
    private boolean hasChanges() {
        return changedTime > savedTime;
    }

    /**
     * Built once and reused, so each PROGRESS reply only swaps the content text and progress on
     * the same builder. Channel id audio_cache matches the channel created in onCreate on Android
     * O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the active map under whatever name it is given. startSaver drops empty names and names
     * already being saved.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Handles the downloader's replies. Each reply names the cache file its download was started
     * for, and it counts here when that name is currentFile or the active map already has the URI.
     * For example, a download started under file A whose DOWNLOADED arrives after the switch to
     * file B, for a URI that B's map lacks, skips the status update and is only forwarded to the
     * updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFile = intent.getStringExtra("cloud.torviria.yusufkalo.extra.AUDIO_CACHE_FILENAME");
            // A missing file-name extra never counts as current, even while currentFile is empty.
            boolean isCurrentCache = (audioCacheFile != null && audioCacheFile.equals(currentFile));
            if("cloud.torviria.yusufkalo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentCache || cache.hasCached(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Marking the URI pending keeps its later replies counting as active, even
                        // after currentFile changes.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if("cloud.torviria.yusufkalo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentCache || cache.hasCached(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setRetained(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Autoplay runs the caller's PendingIntent. A cancelled intent is ignored,
                        // and the rest of the handling continues.
                        if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if(pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch(PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // isActive must be taken before the URI is removed from pendingDownloads.
                        // Otherwise a finished download for a non-current file would no longer
                        // look pending, and the active count would not drop.
                        boolean isActive = (isCurrentCache || isPending(fromUri));
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                // The set is dropped when it empties, so isPending relies on its
                                // null check.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if(isActive) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if(!isCurrentCache) {
                        // the download belongs to another cache file, let the updater record it there
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Forwarding needs the file name, URI and path all non-empty. Otherwise a
                        // download for another file is not recorded anywhere from here.
                        if(audioCacheFile != null && !audioCacheFile.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent startIntent = new Intent("cloud.torviria.yusufkalo.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // All original extras, autoplay ones included, are copied first,
                                // and then the updater's own keys are set on top.
                                startIntent.putExtras(intent.getExtras());
                            }
                            startIntent.putExtra("cloud.torviria.yusufkalo.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                            startIntent.putExtra("cloud.torviria.yusufkalo.extra.KEY", fromUri);
                            startIntent.putExtra("cloud.torviria.yusufkalo.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
                        }
                    }
                }
            }
            else if("cloud.torviria.yusufkalo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentCache || cache.hasCached(fromUri)) {
                        // Byte counts arrive as longs and are cast to int for the notification, so
                        // values above Integer.MAX_VALUE wrap. Missing extras read as zero.
                        long progressBytes = intent.getLongExtra("cloud.torviria.yusufkalo.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("cloud.torviria.yusufkalo.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String fileName = "";
                        // Only the last path segment is shown, so /a/b/track.mp3 becomes
                        // track.mp3. Backslashes are tried only when there is no slash, and a null
                        // path leaves the text empty.
                        if(toPath != null) {
                            fileName = toPath;
                            int i = fileName.lastIndexOf('/');
                            if(i < 0) {
                                i = fileName.lastIndexOf('\\');
                            }
                            if(i >= 0) {
                                fileName = fileName.substring(i + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)(totalBytes), (int)(progressBytes), false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if("cloud.torviria.yusufkalo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentCache || cache.hasCached(fromUri)) {
                        // Unlike DOWNLOADED, no broadcast of this service's own is sent for a
                        // cancelled download; only the status and counters change.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if(isCurrentCache || isPending(fromUri)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if("cloud.torviria.yusufkalo.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentCache || cache.hasCached(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty message goes out through the one-argument overload.
                        // Otherwise the generic error is sent with no message.
                        if(errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(errorMessage);
                        } else {
                            broadcastError();
                        }
                        if(isCurrentCache || isPending(fromUri)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's replies. Replies for any name other than savingFile are ignored, so a
     * late reply from an earlier save cannot release the current one. Only SAVED moves savedTime,
     * so after CANCELLED or ERROR the changes still count and the next saveIfChanged retries.
     * Every outcome then starts any pendingFile load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("cloud.torviria.yusufkalo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.equals(savingFile)) {
                    savedTime = savingTime;
                    broadcastSaved(fileName);
                    savingFile = "";
                    if(pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if("cloud.torviria.yusufkalo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if(pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if("cloud.torviria.yusufkalo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if(pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Requests a load unless one for the same name is in flight. The name stays in loadingFile
     * until LOADED for currentFile, CANCELLED, or a non-merge FILE_NOT_FOUND or ERROR clears it. A
     * pending request for the same name is satisfied by this start.
     */
    final void startLoader(String fileName) {
        if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFile = fileName;
            startService(intent);
            if(fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Handles the loader's replies, both for ordinary loads of currentFile and for merge loads
     * started by mergeCacheFile. Merge replies carry EXTRA_MERGE_AND_DELETE and never touch
     * loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("cloud.torviria.yusufkalo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.length() > 0) {
                    if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // merge the loaded cache into the current one, then delete its file
                        boolean merged = false;
                        // Only a file other than currentFile is merged, and only if a map is
                        // registered under its name. Otherwise nothing changes and no LOADED is
                        // sent.
                        if(fileName.length() > 0 && !fileName.equals(currentFile)) {
                            AudioCacheMap map = getCache(fileName);
                            if(map != null) {
                                map.deleteCallback = deleteCallback;
                                map.statusListener = statusListener;
                                if(map != cache && cache != null) {
                                    // mergeFrom is called on the loaded map with the current one.
                                    // The loaded map then becomes the active map and is registered
                                    // under currentFile's name.
                                    map.mergeFrom(cache);
                                }
                                cache = map;
                                putCache(currentFile, cache);
                                File file = getFileStreamPath(fileName);
                                String filePath = file.getAbsolutePath();
                                if(file.exists()) {
                                    // The delete runs in the background and its result is ignored.
                                    // The not-found flag below is written either way, so the name
                                    // will not be merged again.
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    }).execute(filePath);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if(fileName.length() > 0 && cacheMaps != null) {
                                    // Removing the entry leaves the adopted map registered only
                                    // under currentFile.
                                    cacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if(merged) {
                            // Stamping changedTime makes the merged content count as unsaved.
                            changedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if(fileName.equals(currentFile)) {
                        // loadingFile is cleared only after selectCache. If no map is registered
                        // under the name, the startLoader call inside selectCache sees the same
                        // name in flight and does nothing.
                        selectCache(fileName, true);
                        if(fileName.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        changedTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
            }
            else if("cloud.torviria.yusufkalo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            else if("cloud.torviria.yusufkalo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge load, a missing file is only flagged so that mergeCacheFile stops
                // asking. loadingFile is left alone, because merge loads never set it.
                if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if(fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if("cloud.torviria.yusufkalo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors on merge loads are dropped and leave no flag, so a later mergeCacheFile
                // call retries the merge.
                if(!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies for downloads that finished under another cache file and were forwarded with
     * SET_DOWNLOADED. SAVED always produces BROADCAST_DOWNLOADED, but only a URI still pending
     * releases a slot of the active count. CANCELLED and ERROR act only on pending URIs and send
     * nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("cloud.torviria.yusufkalo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.torviria.yusufkalo.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("cloud.torviria.yusufkalo.extra.PATH");
                    // The autoplay extras read here are the ones copied onto the forwarded intent
                    // from the downloader's reply.
                    if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if(pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch(PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if(isPending(fromUri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if("cloud.torviria.yusufkalo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.torviria.yusufkalo.extra.KEY");
                if(fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if("cloud.torviria.yusufkalo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.torviria.yusufkalo.extra.KEY");
                if(fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new ServiceBinder built around this instance on every bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any receiver is registered or any broadcast is
        // sent. ConnectionChecker receives the application context that isOnline uses in
        // startDownload and deleteCached.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        ConnectionChecker.setContext(getApplicationContext());
        notificationManager = (NotificationManager)(getSystemService(NOTIFICATION_SERVICE));
        // Low importance, hidden on the lock screen, with no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already built a map. This replaces it only when it is null or the
        // shared EMPTY instance, and then hooks up the status listener.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cache.statusListener = statusListener;
        // Each receiver is registered once. The null checks pair with onDestroy, which unregisters
        // the receivers and nulls the fields.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.yusufkalo.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.yusufkalo.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("cloud.torviria.yusufkalo.FileDownloader.broadcast.PROGRESS");
            filter.addAction("cloud.torviria.yusufkalo.FileDownloader.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.yusufkalo.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.yusufkalo.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("cloud.torviria.yusufkalo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.yusufkalo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Registration resets the in-flight marker, so that no earlier name blocks the
                // first save.
                savingFile = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.yusufkalo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("cloud.torviria.yusufkalo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("cloud.torviria.yusufkalo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.yusufkalo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.yusufkalo.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("cloud.torviria.yusufkalo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.yusufkalo.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so replies still in flight are no longer handled.
        // saveIfChanged must run before cache is set to null, because startSaver needs a non-null
        // map. Detaching the callbacks stops the map, which may still sit in the registry, from
        // holding this instance's listeners.
        if(downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if(cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unknown actions are ignored. START_NOT_STICKY means the system does not recreate the
        // service just to redeliver a null intent after killing it.
        String action = intent.getAction();
        if(action.equals(ACTION_START)) {
        } else if(action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            // Without ONLY_IF_CHANGED the save is forced. With it, as requestSave sends, the save
            // runs only when changedTime is past savedTime.
            if(!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChanges()) {
                saveFile(fileName);
            }
        } else if(action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            startLoader(fileName);
        } else if(action.equals(ACTION_SET_ITEM)) {
        } else if(action.equals(ACTION_DOWNLOAD)) {
            // Download and delete commands map directly onto startDownload and deleteCached, so
            // they follow the same online and cache checks.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean play = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(fromUri, overwrite, play, pendingIntent);
        } else if(action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * LOADED and CANCELLED carry only the cache file name, so a CANCELLED does not say whether a
     * load or a save was cancelled.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The generic error, sent for failed loads and saves and for download errors with no message.
     * It carries nothing that identifies the file or URI.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * This overload carries the message in EXTRA_FILE. The two-argument one puts the message in
     * EXTRA_ERROR_MESSAGE and the uri in EXTRA_FILE.
     */
    void broadcastErrorMessage(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, errorMessage);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fromUri);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Asks the loader to load fileName as a merge, after which the LOADED handler combines it with
     * the active map and deletes the file. It is skipped for currentFile and for names flagged not
     * found. fileName must not be null, and an empty one is ignored. loadingFile is not set, so
     * merges neither block nor are blocked by a normal load.
     */
    public final void mergeCacheFile(String fileName) {
        if(fileName.length() > 0) {
            boolean isNotfound = false;
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if(prefs != null) {
                isNotfound = prefs.getBoolean("notfound_" + fileName, false);
            }
            if(!isNotfound && !fileName.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Switches the active map to fileName's; the same name is a no-op, and fileName must not be
     * null. With a current file, its map is registered and saved under the old name, then the new
     * map is selected without merging. With no current file yet, the map built so far is passed to
     * the new file's registered map through mergeFrom. With no active map, selection happens
     * without merging.
     */
    public final void setCurrentFile(String fileName) {
        if(fileName.length() > 0) {
            if(cache != null) {
                if(fileName.equals(currentFile)) {
                    return;
                }
                if(currentFile != null && currentFile.length() > 0) {
                    putCache(currentFile, cache);
                    saveFile(currentFile);
                } else {
                    selectCache(fileName, true);
                    return;
                }
            }
            selectCache(fileName, false);
        }
    }

    /**
     * URIs whose download was started or seen downloading by this instance and has not yet ended;
     * the set is null when empty. Membership keeps replies counting after currentFile changes,
     * when the file-name match no longer holds.
     */
    private Set<String> pendingDownloads;

    private void addPendingDownload(String fromUri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    public final boolean download(String fromUri, boolean autoplay) {
        return startDownload(fromUri, false, autoplay, null);
    }

    public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A URI already pending returns true without a second request or another foreground start.
        if(isPending(fromUri)) {
            return true;
        }
        if(cache != null) {
            if(fromUri != null && fromUri.length() > 0) {
                // overwrite only decides whether this shortcut is skipped, because the downloader
                // is always given OVERWRITE false below. A cached entry whose file is gone from
                // disk falls through to a fresh download.
                if(!overwrite && cache.isCached(fromUri)) {
                    String toPath = cache.getFilePath(fromUri);
                    File file = new File(toPath);
                    if(file.exists()) {
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }
                // When offline, nothing is started and false is returned, as for a null cache or
                // an empty URI.
                if(ConnectionChecker.isOnline()) {
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Foreground starts and the active count rises before the downloader is asked,
                    // so every request that can later reply is already counted.
                    startForegroundNotification(notification);
                    cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                    // The cache directory is created first. The temp path is computed and stored
                    // on the entry, while the downloader is given the final file path.
                    new File(cache.getCacheDir()).mkdirs();
                    String toPath = cache.getTempPath(fromUri);
                    cache.setTempPath(fromUri, toPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
                    intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // Tagging the request with currentFile lets its replies be matched to this
                    // map, or forwarded to the updater if the file changes meanwhile.
                    intent.putExtra("cloud.torviria.yusufkalo.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if(pendingIntent != null) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                    }
                    intent.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> mimeList = new ArrayList<>();
                    mimeList.add("text/html"); // we're waiting for audio, not html
                    intent.putStringArrayListExtra("cloud.torviria.yusufkalo.extra.UNACCEPTABLE_MIME_TYPES", mimeList);
                    startService(intent);
                    // The URI is added after the request is sent. Replies come through local
                    // broadcasts, which are delivered on a later main-thread pass, so they find it
                    // pending.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * These accessors fall back to neutral values when cache is null, as after onDestroy: false,
     * an empty string, CacheItem.empty(), Status.NONE, or -1 for progress.
     */
    public final boolean hasCached(String fromUri) {
        if(cache != null) {
            return cache.hasCached(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if(cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    public final String getFilePath(String fromUri) {
        if(cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    public final String getDisplayName(String fromUri) {
        if(cache != null) {
            return cache.getDisplayName(fromUri);
        }
        return "";
    }

    public final CacheItem getItem(String fromUri) {
        if(cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final CacheItem.Status getStatus(String fromUri) {
        if(cache != null) {
            return cache.getStatus(fromUri);
        }
        return CacheItem.Status.NONE;
    }

    @Override
    public final int getProgress(String fromUri) {
        if(cache != null) {
            return cache.getProgress(fromUri);
        }
        return -1;
    }

    public final String getAudioCacheDir() {
        if(cache != null) {
            return cache.getCacheDir();
        }
        return "";
    }

    /**
     * Deletes the downloaded file for a cached URI, then marks the entry not retained with status
     * READY. It returns true for any cached URI while online, even when the path is empty and
     * nothing is done. It returns false when offline, when the URI is not cached, or when no URI
     * is given.
     */
    public final boolean deleteCached(final String fromUri) {
        if(cache != null && fromUri != null && fromUri.length() > 0) {
            if(ConnectionChecker.isOnline()) {
                if(cache.isCached(fromUri)) {
                    final String filePath = cache.getFilePath(fromUri);
                    if(filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        if(file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    // The callback reads the cache field when it runs, so it
                                    // updates whichever map is active at that time.
                                    if(result) {
                                        cache.setRetained(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.Status.READY);
                                        broadcastDeleted(fromUri, filePath);
                                    }
                                    else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            }).execute(filePath);
                        }
                        else {
                            // A file that is already gone is treated as deleted, but no
                            // BROADCAST_DELETED is sent.
                            cache.setRetained(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request, and other statuses are ignored. The
     * active count and pending set change only when a CANCELLED reply later arrives at
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if(cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cache.getStatus(fromUri);
            if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("cloud.torviria.yusufkalo.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra("cloud.torviria.yusufkalo.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Pass-throughs to the active map; they do nothing once cache is null.
     */
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if(cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if(cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        if(cache != null) {
            cache.setProgressStatus(fromUri, progress, status);
        }
    }

    public final void setRetained(String fromUri, boolean retained) {
        if(cache != null) {
            cache.setRetained(fromUri, retained);
        }
    }

    /**
     * DOWNLOADED, DOWNLOADING and DELETED all carry the URI in EXTRA_FROM_URI and the path in
     * EXTRA_TO_PATH.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcast.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Attached to every map this service adopts. Each call stamps changedTime, which makes
     * hasChanges true for any status change. It then broadcasts STATUS_CHANGE and forwards to
     * callback when one is set.
     */
    private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {
        @Override
        public void setStatus(String uri, CacheItem.Status status) {
            changedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, uri);
            localBroadcast.sendBroadcast(intent);
            if(callback != null) {
                callback.setStatus(uri, status);
            }
        }
    };
}
