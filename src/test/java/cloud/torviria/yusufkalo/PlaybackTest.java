/*
 * Drives Podcast26030_PlaylistManager with the same intents the list screen sends, and drives
 * AudioService through bound calls and started intents. ShadowMediaPlayer supplies the durations
 * for the two episode URIs. Manager and player broadcasts are gathered in `received`, and await()
 * runs ServiceHost until the wanted action appears. Playlists are expanded from PodcastHost's
 * feed, which is reachable only while its try-with-resources block is open. An expansion attempted
 * after the block closes fails, and one test relies on that.
 */
package cloud.torviria.yusufkalo;

import static cloud.torviria.yusufkalo.AudioService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The playlist manager as Podcast26030 drives it, and the playback service. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  private static final String MANAGER = Podcast26030_PlaylistManager.ACTION_PREFIX;
  /**
   * Prefix for the manager's extra keys, both in intents sent to it and in its broadcasts.
   */
  private static final String EXTRA = "cloud.torviria.yusufkalo.PlaylistManager.extra.";
  private static final String PLAYLIST_FILE = "Podcast26030_playlist.json";
  private static final String PLAYLIST_ID = "cloud.torviria.yusufkalo.Podcast26030_Episode";

  private final Application app = RuntimeEnvironment.getApplication();
  private final ServiceHost host = new ServiceHost();
  private final List<Intent> received = new ArrayList<>();

  @Before
  public void setUp() {
    ScreenFixture.onBroadcast(received, intent -> intent, MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
        MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.ERROR",
        BROADCAST_STATE_CHANGED, BROADCAST_TRACK_CHANGED);
    // The loaded playlist is static and outlives a single test, so it is cleared before each one.
    Podcast26030_PlaylistManager.setLoadedPlaylist(null);
    // MediaInfo(duration, preparationDelay): episode 1 lasts 2000 ms and episode 2 lasts 3000 ms,
    // each preparing after 10 ms.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PodcastHost.EPISODE_1), new ShadowMediaPlayer.MediaInfo(2000, 10));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PodcastHost.EPISODE_2), new ShadowMediaPlayer.MediaInfo(3000, 10));
  }

  /**
   * Returns the latest broadcast with that action, after waiting for at least one.
   */
  private Intent await(String action) {
    host.runUntil(() -> indexOf(action) >= 0);
    return received.get(indexOf(action));
  }

  /** The index of the latest broadcast of that action, or -1. */
  private int indexOf(String action) {
    for (int i = received.size() - 1; i >= 0; i--) {
      if (received.get(i).getAction().equals(action)) {
        return i;
      }
    }
    return -1;
  }

  /** The intents Podcast26030 sends the manager. */
  private Intent managerIntent(String action, String fileName) {
    Intent intent = new Intent(MANAGER + "action." + action, null, app, Podcast26030_PlaylistManager.class);
    intent.putExtra(EXTRA + "FILENAME", fileName);
    // 86400000 ms is 24 hours; the stale test overrides it with 1 ms.
    intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast26030_track_files);
    intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast26030_track_titles);
    intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast26030_track_descriptions);
    intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast26030_track_types);
    intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    return intent;
  }

  /**
   * Built from the application context with only an id set, as a loaded playlist whose tracks come
   * from the configured arrays.
   */
  private static void expandConfiguredPlaylist() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
    expander.id = PLAYLIST_ID;
    Podcast26030_PlaylistManager.setLoadedPlaylist(expander.build());
  }

  private Playlist feedPlaylist() throws Exception {
    // The feed is expanded while the host is open; the host closes as soon as build() returns.
    try (PodcastHost podcast = new PodcastHost()) {
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PLAYLIST_ID, "Podcast");
      return expander.withTracks(new String[] {PodcastHost.FEED}, new String[] {""}, new String[] {""},
          new String[] {"FEED"}).build();
    }
  }

  @Test
  public void theManagerRefusesAStalePlaylistAndReportsAFeedItCannotFetch() throws Exception {
    new Playlist.PlaylistLoader(feedPlaylist()).save(app, PLAYLIST_FILE);
    // Sleeping 5 ms guarantees the saved playlist is older than the 1 ms maximum age.
    Thread.sleep(5);
    app.startService(managerIntent("LOAD", PLAYLIST_FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
    assertEquals("STALE", await(MANAGER + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

    // With the podcast host gone, the feed cannot be fetched.
    expandConfiguredPlaylist();
    app.startService(managerIntent("EXPAND", PLAYLIST_FILE));
    assertEquals("ERROR_EXPANDING", await(MANAGER + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void theServicePlaysSeeksSkipsAndStops() throws Exception {
    AudioService service = host.bind(AudioService.class, ACTION_START);
    service.setPlaylist(feedPlaylist());
    // Index 1 of the newest-first feed list is episode 1.
    app.startService(new Intent(ACTION_PLAY, null, app, AudioService.class).putExtra(EXTRA_TRACK_INDEX, 1)
        .putExtra(EXTRA_PLAYER_TYPE, 2));
    host.runUntil(service::isPlaying);
    assertEquals(PodcastHost.EPISODE_1, service.getCurrentItem().uri);
    // The remote URI is played as a stream because nothing is cached.
    assertTrue(service.isStreaming());
    Intent playing = await(BROADCAST_STATE_CHANGED);
    assertEquals("Playing", playing.getStringExtra(EXTRA_STATE));
    assertEquals(PodcastHost.EPISODE_1, ((AudioItem) playing.getParcelableExtra(EXTRA_CURRENT_ITEM)).uri);
    assertEquals(1, await(BROADCAST_TRACK_CHANGED).getIntExtra(EXTRA_TRACK_INDEX, -1));

    // 1500 ms is within episode 1's 2000 ms duration.
    service.seekTo(1500);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(service.getCurrentPosition() >= 1500);

    app.startService(new Intent(ACTION_PREVIOUS, null, app, AudioService.class));
    // Previous from index 1 moves to 0, and next returns to 1.
    host.runUntil(() -> service.trackIndex == 0 && service.isPlaying());
    app.startService(new Intent(ACTION_NEXT, null, app, AudioService.class));
    host.runUntil(() -> service.trackIndex == 1 && service.isPlaying());
    app.startService(new Intent(ACTION_STOP, null, app, AudioService.class));
    host.runUntil(service::isStopped);
    // Once stopped, the position reads -1.
    assertEquals(-1, service.getCurrentPosition());
  }

  @Test
  public void theEndOfTheLastTrackStartsTheFirstOnlyWithRepeatAll() throws Exception {
    AudioService service = host.bind(AudioService.class, ACTION_START);
    Playlist playlist = feedPlaylist();
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    service.setPlaylist(playlist);
    // Index 1 is the last track; when its 2000 ms end, ALL_TRACKS wraps playback to index 0.
    app.startService(new Intent(ACTION_PLAY, null, app, AudioService.class).putExtra(EXTRA_TRACK_INDEX, 1));
    host.runUntil(() -> service.trackIndex == 0 && service.isPlaying());

    // With repeat switched off, the same last track plays and then the service stops.
    service.setRepeatMode(Playlist.RepeatMode.OFF);
    app.startService(new Intent(ACTION_PLAY, null, app, AudioService.class).putExtra(EXTRA_TRACK_INDEX, 1));
    host.runUntil(() -> service.trackIndex == 1 && service.isPlaying());
    host.runUntil(service::isStopped);
  }

  @Test
  public void aPlayForAPlaylistTheServiceLacksLoadsItThenPlays() throws Exception {
    Playlist playlist = feedPlaylist();
    // Saved to the manager's file while the bound service still has no playlist.
    new Playlist.PlaylistLoader(playlist).save(app, PLAYLIST_FILE);
    AudioService service = host.bind(AudioService.class, ACTION_START);
    // The intent that a download-and-play sends once the file is in.
    Podcast26030.createPlayPendingIntent(app, playlist, 1, "Episode 1", 7).send();
    // Playback starting shows the service loaded the saved playlist before playing.
    host.runUntil(service::isPlaying);
    assertNotNull(service.getPlaylist());
    assertEquals(PodcastHost.EPISODE_1, service.getCurrentItem().uri);
  }

  @Test
  public void aPlayWaitingOnAPlaylistPlaysOnceTheManagerExpandsIt() throws Exception {
    AudioService service = host.bind(AudioService.class, ACTION_START);
    // The play names a playlist id that no component has loaded yet.
    app.startService(new Intent(ACTION_PLAY, null, app, AudioService.class).putExtra(EXTRA_TRACK_INDEX, 1)
        .putExtra(EXTRA_PLAYLIST_ID, PLAYLIST_ID));
    // Delivered now, so the play is already waiting when the manager expands.
    host.deliverStarted();
    expandConfiguredPlaylist();
    // The host must stay open during EXPAND so the feed can be fetched.
    try (PodcastHost podcast = new PodcastHost()) {
      app.startService(managerIntent("EXPAND", PLAYLIST_FILE));
      host.runUntil(service::isPlaying);
    }
    assertEquals(PodcastHost.EPISODE_1, service.getCurrentItem().uri);
  }
}
