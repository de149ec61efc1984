/*
 * A started and bound service that owns one MediaPlayer at a time. Commands arrive through
 * onStartCommand. A PLAY for a playlist not yet held waits in the pending fields until the
 * playlist manager calls onPlaylistLoaded or onPlaylistExpanded, which reach the service through
 * the static instance. play releases the old player, picks a data source and calls prepareAsync;
 * onPrepared then starts or pauses the track, and onCompletion asks the playlist for the next
 * index. Each state change is mirrored into the playlist and broadcast locally, and the position
 * is reported every second while playing.
 */
package cloud.torviria.yusufkalo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. The screens bind to it and send it PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS intents; it reports state, position and track changes by local
 * broadcast and stays in the foreground while it plays.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    static final String ACTION_START = "cloud.torviria.yusufkalo.audio.action.START";
    static final String ACTION_PLAY = "cloud.torviria.yusufkalo.audio.action.PLAY";
    static final String ACTION_PAUSE = "cloud.torviria.yusufkalo.audio.action.PAUSE";
    static final String ACTION_STOP = "cloud.torviria.yusufkalo.audio.action.STOP";
    static final String ACTION_NEXT = "cloud.torviria.yusufkalo.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "cloud.torviria.yusufkalo.audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = "cloud.torviria.yusufkalo.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "cloud.torviria.yusufkalo.extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = "cloud.torviria.yusufkalo.extra.SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = "cloud.torviria.yusufkalo.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "cloud.torviria.yusufkalo.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "cloud.torviria.yusufkalo.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "cloud.torviria.yusufkalo.extra.CURRENT_ITEM";
    static final String EXTRA_FILE = "cloud.torviria.yusufkalo.extra.FILE";
    static final String EXTRA_SEEK_POSITION = "cloud.torviria.yusufkalo.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "cloud.torviria.yusufkalo.extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = "cloud.torviria.yusufkalo.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "cloud.torviria.yusufkalo.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "cloud.torviria.yusufkalo.broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "cloud.torviria.yusufkalo.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = "cloud.torviria.yusufkalo.broadcast.ERROR";

    /** The cache file the screens select; a track it holds plays from its downloaded copy. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * The channel created in onCreate and used by buildNotification.
     */
    private static final String CHANNEL_ID = "audio_playback";

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** The running instance, which the playlist manager's static hand-over reaches. */
    private static volatile AudioService instance;

    /** Set by the screens; 2 is the podcast screens' player, and their broadcasts check it. */
    int playerType;
    /** Index of the track being played in the playlist, -1 when none. */
    int trackIndex = -1;
    /**
     * Changed only through setState, which mirrors it into playlist.state.
     */
    PlaybackState state = PlaybackState.Stopped;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * A new player for each track; null after releasePlayer.
     */
    private MediaPlayer player;
    /**
     * True only from onPrepared until releasePlayer. getCurrentPosition, getDuration and seekTo
     * check it before touching the player.
     */
    private boolean prepared;
    /**
     * True when the source is the remote uri itself, not an asset or a downloaded copy.
     */
    private boolean streaming;
    /**
     * When false, remote files are streamed even if the cache holds them.
     */
    private boolean useCache = true;
    /**
     * Decides whether onPrepared starts playback or leaves the track paused.
     */
    private boolean playbackRequested;
    /**
     * Milliseconds applied by onPrepared; 0 starts from the beginning.
     */
    private int seekOnPrepare;

    /** A PLAY for a playlist the service does not hold waits here until the playlist arrives. */
    private String pendingPlaylistId;
    /**
     * The waiting PLAY's index and seek, used once the playlist with pendingPlaylistId arrives.
     */
    private int pendingTrackIndex;
    private int pendingSeekTo;

    private LocalBroadcastManager broadcaster;
    /**
     * A main-looper handler, so position reports and playlist hand-overs run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Reports the position every second while a track plays. */
    private final Runnable positionReporter = new Runnable() {
        @Override
        public void run() {
            // The chain ends once the state is no longer Playing; setState starts a new one.
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** Hands a playlist that the manager loaded to the service, for a PLAY that waits on it. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Hands a playlist that the manager expanded to the service, for a PLAY that waits on it. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        // Read once into a local, since onDestroy may clear the volatile field meanwhile.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            // Posted so that playPending runs on the main thread, whatever thread the manager
            // calls from.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(playlist);
                }
            });
        }
    }

    private void playPending(Playlist loaded) {
        // A playlist with another id, or one that arrives when nothing waits, is ignored and not
        // kept.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            // Cleared before playing, so a second hand-over of the same playlist does not restart
            // it.
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingTrackIndex, pendingSeekTo);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static hand-over find this service; onDestroy clears it.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Created before the first startForeground in play or resume, which posts on this channel.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind, built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Drops the pending position reports and any hand-over still queued, so none of them runs
        // on the destroyed service.
        handler.removeCallbacksAndMessages(null);
        // Cleared only while the field still points at this instance.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as a command with no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Without an index, the playlist's current index is used, or 0 when there is no
            // playlist.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY naming a playlist other than the one held makes the request wait; a PLAY with
            // no id uses the held playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is loaded first, and handed over through onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingSeekTo = seekTo;
                // When the extra is missing nothing is sent, but the request still waits for a
                // hand-over with that id.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent means no playlist will come, so the waiting
                        // request is dropped.
                        pendingPlaylistId = null;
                    }
                }
            } else if (index == trackIndex && state == PlaybackState.Paused && prepared) {
                // This branch continues the same track when it is paused and prepared. A seek
                // happens only when seekTo is above 0, so 0 keeps the paused position.
                if (seekTo > 0) {
                    player.seekTo(seekTo);
                }
                resume();
            } else if (index != trackIndex || state == PlaybackState.Stopped) {
                // A new index, or any index while stopped, starts over. A PLAY for the track
                // already playing or preparing changes nothing: with trackIndex 3 Playing, a PLAY
                // for 3 is ignored.
                play(index, seekTo);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // The playlist chooses the index, with MANUAL marking a user skip; play stops when
                // that index has no item.
                play(playlist.next(Playlist.SkipReason.MANUAL), 0);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                play(playlist.previous(), 0);
            }
        }
        // After being killed, the service is not recreated to replay the last command.
        return START_NOT_STICKY;
    }

    /**
     * Plays a track of the playlist from seekTo ms: an asset from the playlist's folder, the
     * downloaded copy when the cache holds one, else the file or the stream at its uri.
     */
    private void play(int index, int seekTo) {
        // With no playlist, or no item at the index, play stops instead.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // The previous player is released first, so two never play at once.
        releasePlayer();
        trackIndex = index;
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Set here so that a pause during preparation can clear it and leave the track paused.
        playbackRequested = true;
        seekOnPrepare = seekTo;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // The cache is consulted only for remote files, and only while useCache is on.
            String cachedPath = useCache && item.isRemoteFile() ? getCachedPath(item.uri) : null;
            if (item.isAssetFile()) {
                String folder = playlist.folder;
                // Folder "audio" and uri "a.mp3" open the asset "audio/a.mp3"; with no folder, the
                // uri itself is the asset path.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource has
                // returned.
                fd.close();
                streaming = false;
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                // A local file played by its uri counts as not streaming.
                streaming = item.isRemote();
            }
        } catch (IOException e) {
            // Reports the failure, then stops, leaving no player.
            broadcastError(e.getMessage());
            stop();
            return;
        }
        // Sent before Preparing, so receivers know the track when the state arrives.
        broadcastTrackChanged();
        setState(PlaybackState.Preparing);
        // The service is in the foreground from preparation on, not only once sound starts.
        startForeground(R.id.audio_playback_notification, buildNotification());
        // Returns at once; onPrepared or onError follows.
        player.prepareAsync();
    }

    private String getCachedPath(String uri) {
        // Only the cache registered as audio_cache.dat is asked; while it is not loaded, the track
        // streams.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && cache.isCached(uri)) {
            String path = cache.getFilePath(uri);
            // A retained record whose file has gone still streams.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void resume() {
        playbackRequested = true;
        player.start();
        setState(PlaybackState.Playing);
        // Posted again so the notification shows the current title.
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    private void pause() {
        playbackRequested = false;
        // While preparing, only the request flag is cleared, so the track is left paused once
        // prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // Sent because the one-second reports stop, so screens hold the paused position.
            broadcastPosition();
            // DETACH keeps the notification but takes the service out of the foreground.
            stopForeground(STOP_FOREGROUND_DETACH);
        }
    }

    private void stop() {
        playbackRequested = false;
        releasePlayer();
        // No broadcast when already stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // REMOVE also takes the notification away.
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    private void releasePlayer() {
        // Stopped first, so no report reads a released player.
        handler.removeCallbacks(positionReporter);
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so position queries return -1.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Seeks before starting, so playback begins at the requested position.
        if (seekOnPrepare > 0) {
            mediaPlayer.seekTo(seekOnPrepare);
        }
        if (playbackRequested) {
            resume();
        } else {
            // Prepared but not requested: shown as paused, and a later PLAY for this index resumes
            // it.
            setState(PlaybackState.Paused);
        }
    }

    /** Moves on as the repeat mode says, or stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // COMPLETED lets the playlist apply its repeat mode; a negative index ends playback.
        int next = playlist != null ? playlist.next(Playlist.SkipReason.COMPLETED) : -1;
        if (next >= 0) {
            play(next, 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        broadcastError(getString(R.string.error_playing_track, what, extra));
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's own state in step for readers of the playlist.
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent by its enum name; receivers match it against the PlaybackState names.
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The item travels as a Parcelable; it is null before the first track.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcaster.sendBroadcast(intent);
        if (newState == PlaybackState.Playing) {
            // Removed first, so only one report chain runs.
            handler.removeCallbacks(positionReporter);
            handler.postDelayed(positionReporter, 1000);
        }
    }

    private void broadcastTrackChanged() {
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        broadcaster.sendBroadcast(intent);
        intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The text itself is not attached; receivers ask getNowPlayingText.
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reached only after play has set a track, so currentItem is not null here.
        intent.putExtra(EXTRA_FILE, currentItem.uri);
        // -1 while the track is not prepared.
        intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching the player; the next PLAY, NEXT or PREVIOUS uses
        // it.
        this.playlist = playlist;
    }

    void setUseCache(boolean useCache) {
        // Takes effect from the next play; the current source is not changed.
        this.useCache = useCache;
    }

    /** A track that finishes preparing starts only while playback is requested. */
    void setPlaybackRequested(boolean playbackRequested) {
        this.playbackRequested = playbackRequested;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // With no playlist, nothing changes.
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.PlayOrder getPlayOrder() {
        // SEQUENTIAL when there is no playlist.
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    /** The track being played, or an empty item when there is none. */
    AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** The position in ms, or -1 when no track is prepared. */
    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length of the prepared track in ms, or 0. */
    int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    /** Seeks the prepared track, or the one being prepared once it is ready. */
    void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            broadcastPosition();
        } else {
            // Kept for onPrepared, replacing the seek that play was given.
            seekOnPrepare = millis;
        }
    }

    PlaybackState getState() {
        return state;
    }

    int getPlayerType() {
        return playerType;
    }

    String getNowPlayingText() {
        // The title only while active; once stopped, the no_track string.
        return currentItem != null && state != PlaybackState.Stopped ? currentItem.title : getString(R.string.no_track);
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isStreaming() {
        // False once stopped, whatever the last source was.
        return isActive() && streaming;
    }

    boolean isPlayingLocally() {
        return isActive() && !streaming;
    }

    String getPlayAction() {
        // The actions onStartCommand understands, for callers that build intents to it.
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
