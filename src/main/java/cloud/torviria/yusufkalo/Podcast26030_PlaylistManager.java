/*
 * Runs queued playlist jobs on an IntentService's worker thread: loading a playlist from a file,
 * expanding the loaded playlist with tracks from string-array resources, and saving it to a file.
 * Each step records a LoadStatus in a volatile field and in private shared preferences, which
 * readStatus and the is* helpers poll. Outcomes go out as local broadcasts carrying the filename,
 * playlist id or status name. Expand and save act on the static loadedPlaylist, so a load or
 * setLoadedPlaylist must come first. Cancel intents are caught in onStartCommand so they can reach
 * work that is already running.
 */
package cloud.torviria.yusufkalo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26030_PlaylistManager extends IntentService {

    /**
     * Shared-preferences file and key under which updateStatus persists the status as the enum
     * constant's name.
     */
    private static final String prefsName = "cloud.torviria.yusufkalo.Podcast26030.PlaylistManager";
    private static final String statusPrefKey = "STATUS";

    public static final String ACTION_PREFIX = "cloud.torviria.yusufkalo.Podcast26030.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast actions:
    public static final String BROADCAST_PLAYLIST_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED
            = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR
            = ACTION_PREFIX + "broadcast.ERROR";

    // Extras use a shorter prefix than the actions.
    private static final String EXTRA_PREFIX = "cloud.torviria.yusufkalo.PlaylistManager.";

    private static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS
            = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate, which runs before any onHandleIntent call, so every broadcast path can use
     * it.
     */
    private LocalBroadcastManager localBroadcaster;

    // These should be accessed as little as possible from the UI thread as they likely won't be
    // immediately (or ever) initialized.
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so the playlist outlives this service instance and is shared with callers of
     * getLoadedPlaylist; a successful load or expansion replaces it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set to true by onStartCommand on the main thread and read on the worker thread, hence
     * volatile; within this instance it is only ever set to true.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last value given to updateStatus; broadcastError and the NOT_LOADED
     * broadcast send its name, and onDestroy checks it for SAVING.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Podcast26030_PlaylistManager() {
        super(Podcast26030_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit; the
     * one-day default in onHandleIntent applies only when the extra is missing altogether.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Podcast26030_PlaylistManager.ACTION_LOAD, null, context
                , Podcast26030_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist read from the file, or null when the load was cancelled or failed, or
     * the file was too old, missing or unreadable. The loader is stored in the field first so
     * onStartCommand and onDestroy can cancel it mid-load. On success AudioService is told before
     * the caller broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        try {
            // Sampled before load() so the time spent reading does not count toward the playlist's
            // age.
            long currentTime = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // Returns without touching the status, which stays LOADING as set by onHandleIntent.
            if (playlistLoader.isCancelled()
                    || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                return null;
            }

            // Example: with maxAgeMillisecs of one day (86,400,000) and a timestamp 90,000,000 ms
            // before currentTime, the age exceeds the limit, so STALE is recorded and null is
            // returned; a max age of 0 or less skips the check.
            long age = currentTime - playlistLoader.timestampMillis;
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                // The playlist is too old; negative ages are treated as too old as well.
                updateStatus(LoadStatus.STALE);
                return null;
            }

            playlist = new Playlist(playlistLoader, this);
            updateStatus(LoadStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfex) {
            // FileNotFoundException extends IOException, so it must be caught first to be reported
            // as NOT_FOUND rather than as a generic load error.
            updateStatus(LoadStatus.NOT_FOUND);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            updateStatus(LoadStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status from any context, so callers outside the service can query it;
     * returns UNKNOWN if nothing was stored yet. The stored string must name a LoadStatus
     * constant, since valueOf throws otherwise.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(statusPrefKey)) {
            status = LoadStatus.valueOf(preferences.getString(statusPrefKey, LoadStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Hint: The return value can be null.
     *
     *
     * @return The service's local record of a playlist it's loaded (potentially
     * null).
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests operate on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist to the file, records SAVED and broadcasts PLAYLIST_SAVED. A null
     * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an error
     * broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if(playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(LoadStatus.SAVING);
            // Stored in the shared field, where onDestroy leaves it running because the status is
            // already SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                saved = true;
                updateStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }

        // saved becomes true only after save() returns, so the exception path and rejected input
        // both fall through to here.
        if (!saved) {
            updateStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * These helpers read the persisted status, not the field, so they reflect the last update even
     * from another instance or after the service stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    /**
     * Keeps the field and the persisted preference in step; the broadcasts read the field, so
     * callers update the status before broadcasting.
     */
    private void updateStatus(LoadStatus status) {
        this.status = status;
        saveStatusPreference(statusPrefKey, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Podcast26030_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        // Receivers' IntentFilters must include CATEGORY_DEFAULT to match an intent that carries
        // it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, which tells receivers which operation
     * failed or was cancelled; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Podcast26030_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcaster.sendBroadcast(intent);
    }

    private void saveStatusPreference(String key, LoadStatus status) {
        SharedPreferences preferences = this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, which blocks only the worker thread because every
                // caller of updateStatus runs there.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained once per service instance; every broadcast goes through it and stays inside
        // this app's process.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops in-progress work when the service is torn down, such as after the stopSelf in
     * onStartCommand. A save is spared so the file write can finish; only a PENDING or RUNNING
     * loader or expander is cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel any load or expansion still in progress; a running save is left alone.
        if (status != LoadStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING
                    || playlistLoader.state
                        == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            // The loader is cancelled by writing its state directly, while the expander goes
            // through cancel().
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                    || playlistExpander.state
                        == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread for each queued intent in turn, dispatching on the action; unknown
     * actions and null intents are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set first, so isLoadingOrExpanding reports true for the whole load.
                updateStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS
                        , DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips loading and reports ERROR_LOADING instead.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked before the result, so a cancel that arrived during loading wins even
                    // if a playlist was produced; that playlist is then discarded.
                    if (cancelled
                            || (playlistLoader != null
                                && playlistLoader.isCancelled())
                            || (playlistExpander != null
                                && playlistExpander.isCancelled())) {
                        updateStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Podcast26030_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before broadcasting so receivers calling getLoadedPlaylist
                        // already see the new playlist.
                        Podcast26030_PlaylistManager.loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        localBroadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Podcast26030_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the status loadPlaylist left, for example STALE or NOT_FOUND, so
                        // receivers can tell why nothing loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    updateStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set first, so isExpanding and the combined helpers report true during expansion.
                updateStatus(LoadStatus.EXPANDING);

                // This local shadows the static field, pinning the playlist for this run even if
                // setLoadedPlaylist is called meanwhile.
                final Playlist loadedPlaylist = Podcast26030_PlaylistManager.loadedPlaylist;
                Playlist playlist = null;

                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;

                    // All four ids must name string-array resources; a missing extra defaults to
                    // 0, for which getStringArray throws Resources.NotFoundException.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a filename other than the
                    // empty string; a missing filename is still rejected later by savePlaylist.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips expansion entirely.
                    if (cancelled) {
                        updateStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else if (loadedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the loaded playlist's id and title, then
                            // gets its author, language, category and link copied before the
                            // tracks are added and the new playlist is built.
                            playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                    loadedPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.author = loadedPlaylist.author;
                                expander.language = loadedPlaylist.language;
                                expander.category = loadedPlaylist.category;
                                expander.link = loadedPlaylist.link;
                                playlist = expander.withTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander's own cancel flag is checked after building, catching a cancel
                    // that arrived mid-expansion.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        updateStatus(LoadStatus.EXPANDED);
                        // AudioService is told of the expanded playlist before it replaces the
                        // shared one and is broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Podcast26030_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            Podcast26030_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Save the playlist if asked...
                        if (save) {
                            // Runs only after the EXPANDED broadcast, so receivers see EXPANDED
                            // first and then SAVED or an error.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // No playlist was built, for example because getResources() returned null.
                        updateStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing was loaded, so no playlist id is available for the error broadcast.
                    updateStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the shared playlist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                updateStatus(LoadStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a cancel reaches
     * work already running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() without a start id stops the service even with requests still queued,
            // leading to onDestroy.
            stopSelf();
        }

        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
