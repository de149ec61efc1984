/*
 * Robolectric tests of the episode list screen Podcast26030, run against the HTTP server that
 * ScreenFixture starts and the services that its ServiceHost creates and binds. Each test launches
 * the list and waits with host.runUntil, which delivers started service intents and advances the
 * main looper until a condition holds. The test then drives the screen through its context menu,
 * options menu or player-bar buttons. Results are read from AudioService and AudioCacheService,
 * from local broadcasts, from the intents the screen starts and from dialogs. The loaded playlist
 * is static in Podcast26030_PlaylistManager, so the fixture clears it before every test, and one
 * test clears it itself between two launches.
 */
package cloud.torviria.yusufkalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The episode list: the podcast's loading, a row's context menu, the options menu. */
@RunWith(RobolectricTestRunner.class)
public class Podcast26030Test extends ScreenFixture {
  /**
   * Reads the text of view id in the row-th laid-out child of the list, so row counts on-screen
   * children from the top. A row that is not laid out gives a null child, and the call throws.
   */
  private static String row(Podcast26030 list, int row, int id) {
    return ((TextView) list.recyclerView.getChildAt(row).findViewById(id)).getText().toString();
  }

  /** Long-presses a row: its context menu, as the row builds it. */
  private static ContextMenuBuilder longPress(Podcast26030 list, int row) {
    ContextMenuBuilder menu = new ContextMenuBuilder(list);
    // View.createContextMenu has the view, and then its parents, add their entries, which yields
    // the menu a long-press would open without any touch events.
    list.recyclerView.getChildAt(row).createContextMenu(menu);
    return menu;
  }

  private static String entries(Menu menu) {
    List<String> entries = new ArrayList<>();
    for (int i = 0; i < menu.size(); i++) {
      // Each entry is written as its group id and title, so a menu with Stream and Rewind reads
      // "14 Stream, 18 Rewind"; the assertions below tell the actions apart by these group ids.
      entries.add(menu.getItem(i).getGroupId() + " " + menu.getItem(i).getTitle());
    }
    return String.join(", ", entries);
  }

  @Test
  public void opensOnTheFeedsEpisodesThenOnTheSavedPlaylist() {
    List<String> broadcasts = new ArrayList<>();
    String prefix = Podcast26030_PlaylistManager.ACTION_PREFIX + "broadcast.";
    // Each broadcast is recorded by the part of its action after the prefix, so an action of
    // ACTION_PREFIX + "broadcast.PLAYLIST_SAVED" is stored as "PLAYLIST_SAVED".
    onBroadcast(broadcasts, i -> i.getAction().substring(prefix.length()), Podcast26030_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
        Podcast26030_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, Podcast26030_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
        Podcast26030_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    ActivityController<Podcast26030> first = Robolectric.buildActivity(Podcast26030.class).setup();
    // The first launch has no stored playlist, so it waits until the feed's two episodes show and
    // the playlist has been saved once.
    host.runUntil(() -> rows(first.get()) == 2 && broadcasts.contains("PLAYLIST_SAVED"));
    assertEquals("Episode 2: A higher tone", row(first.get(), 0, R.id.title_text));
    assertEquals("Episode 1: A tone", row(first.get(), 1, R.id.title_text));
    // The wait below expects a second save after the screen is destroyed.
    first.pause().stop().destroy();
    host.runUntil(() -> Collections.frequency(broadcasts, "PLAYLIST_SAVED") == 2);

    // With the server stopped the feed can't be fetched, and with the in-memory playlist cleared
    // the second launch can only show rows from what was saved.
    podcast.close();
    Podcast26030_PlaylistManager.setLoadedPlaylist(null);
    Podcast26030 second = Robolectric.buildActivity(Podcast26030.class).setup().get();
    host.runUntil(() -> rows(second) == 2);
    assertEquals("Episode 1: A tone", row(second, 1, R.id.title_text));
    // The first five broadcasts, in order: the first launch finds nothing stored, expands the feed
    // and saves, the destroy saves again, and the second launch loads the stored playlist.
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED",
        "PLAYLIST_LOADED"), broadcasts.subList(0, 5));
  }

  @Test
  public void aRowsContextMenuStreamsRewindsAndDeletes() {
    Podcast26030 list = launchList();
    AudioService audio = host.service(AudioService.class);
    AudioCacheService cache = host.service(AudioCacheService.class);
    // Row 1 is Episode 1, since the list shows the newer episode first.
    ContextMenuBuilder menu = longPress(list, 1);
    assertEquals("Episode 1: A tone", menu.getHeaderTitle());
    // An episode that is neither downloaded nor partly played offers only Stream, group 14.
    assertEquals("14 Stream", entries(menu));
    list.onContextItemSelected(menu.getItem(0));
    host.runUntil(audio::isPlaying);
    assertEquals(EPISODE1, audio.getCurrentItem().uri);
    // While Episode 1 plays, its menu offers Pause and Stop (groups 16 and 17).
    assertTrue(entries(longPress(list, 1)).contains("16 Pause, 17 Stop"));

    // A stored position of 5000 makes the menu add Rewind, group 18; choosing it, the second item,
    // sets the position back to 0.
    cache.setProgress(EPISODE2, 5000);
    menu = longPress(list, 0);
    assertEquals("14 Stream, 18 Rewind", entries(menu));
    list.onContextItemSelected(menu.getItem(1));
    assertEquals(0, cache.getProgress(EPISODE2));

    // The download runs in the cache service, and the row's status text changes to the DOWNLOADED
    // label once it ends.
    cache.download(EPISODE2, false);
    String downloaded = CacheItem.Status.DOWNLOADED.getLabel(list);
    host.runUntil(() -> row(list, 0, R.id.status_text).equals(downloaded));
    File file = new File(cache.getFilePath(EPISODE2));
    assertTrue(file.exists());
    menu = longPress(list, 0);
    // A downloaded episode offers Play and Delete download (groups 15 and 19) instead of Stream.
    assertEquals("15 Play, 19 Delete download", entries(menu));
    list.onContextItemSelected(menu.getItem(1));
    // Deleting removes both the file and the cache entry, which the wait checks together.
    host.runUntil(() -> !file.exists() && !cache.isCached(EPISODE2));
  }

  @Test
  public void theMenuRefreshesSetsRepeatGoesToTheTrackAndOpensPreferences() {
    Podcast26030 list = launchList();
    AudioService audio = host.service(AudioService.class);
    Menu menu = shadowOf(list).getOptionsMenu();
    // Kept so the wait below can see the refresh replace the playlist object.
    Playlist loaded = Podcast26030_PlaylistManager.getLoadedPlaylist();
    list.onOptionsItemSelected(menu.findItem(R.id.refresh));
    // Refresh loads the feed again into a new playlist object; the next wait checks that the
    // list's adapter shows items of that new playlist and not of the old one.
    host.runUntil(() -> Podcast26030_PlaylistManager.getLoadedPlaylist() != loaded);
    host.runUntil(() -> list.recyclerView.getAdapter().getItem(1) == Podcast26030_PlaylistManager.getLoadedPlaylist().getItem(1));

    // Streaming Episode 1 first gives AudioService a playlist whose repeat mode the options menu
    // can set.
    list.onContextItemSelected(longPress(list, 1).getItem(0));
    host.runUntil(audio::isPlaying);
    list.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    // The player bar's repeat button moves on from the mode in use.
    list.findViewById(R.id.indicator_repeat).performClick();
    // From ALL_TRACKS, one click of the repeat button gives OFF.
    assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);

    list.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
    // goto_current_track starts Podcast26030_Episode. The started intent is handed to a new
    // activity, as the system would do, and the main looper is idled so that activity shows the
    // playing episode.
    Intent episode = nextStarted(list);
    assertEquals(Podcast26030_Episode.class.getName(), episode.getComponent().getClassName());
    Podcast26030_Episode playing = Robolectric.buildActivity(Podcast26030_Episode.class, episode).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Episode 1: A tone", text(playing, R.id.title_text));
    // The pause button shows because Episode 1 is still playing.
    assertEquals(View.VISIBLE, playing.findViewById(R.id.pause).getVisibility());
    list.onOptionsItemSelected(menu.findItem(R.id.preferences));
    assertEquals(PodcastPreferences.class.getName(), nextStarted(list).getComponent().getClassName());
  }

  @Test
  public void thePlayerBarPlaysTheFirstEpisodeMovesToTheNextAndPauses() {
    Podcast26030 list = launchList();
    AudioService audio = host.service(AudioService.class);
    // With nothing chosen, Play starts at the first row, Episode 2, and Next moves down the list
    // to Episode 1.
    list.findViewById(R.id.play).performClick();
    host.runUntil(() -> audio.isPlaying() && EPISODE2.equals(audio.getCurrentItem().uri));
    list.findViewById(R.id.next).performClick();
    host.runUntil(() -> audio.isPlaying() && EPISODE1.equals(audio.getCurrentItem().uri));
    list.findViewById(R.id.pause).performClick();
    host.runUntil(audio::isPaused);
    assertEquals(EPISODE1, audio.getCurrentItem().uri);
  }

  @Test
  public void shareSendsTheEpisodePlaying() {
    Podcast26030 list = launchList();
    list.findViewById(R.id.play).performClick();
    host.runUntil(host.service(AudioService.class)::isPlaying);
    // The code's flag keeps Share out of the options menu; its handler is run here.
    list.onOptionsItemSelected(new RoboMenuItem(R.id.share));
    Intent send = nextStarted(list);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // The text sent holds the title of the playing episode, which Play made Episode 2.
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Episode 2: A higher tone"));
  }

  @Test
  public void trackInfoShowsTheStatusOfALiveStream() {
    // HttpServer routes a request to the context with the longest matching path prefix, so this
    // handler answers /7.html while "/" still serves the other files.
    podcast.server.createContext("/7.html", exchange -> {
      // Traced through the assertions below: the fields come out as 5 listeners, 9 peak, 50
      // maximum, 7 unique, 128 kbps and the song "Live song".
      byte[] body = "<html><body>5,1,9,50,7,128,Live song</body></html>".getBytes();
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    Podcast26030 list = launchList();
    AudioItem.Builder live = new AudioItem.Builder();
    // The stream is on the same server, whose /7.html handler is the only source of the "Live
    // song" that the dialog shows.
    live.uri = "http://127.0.0.1:8000/stream";
    live.title = "Live";
    live.type = AudioItem.AudioType.LIVE_STREAM;
    // The live item becomes index 2 of the loaded playlist, after the two episodes.
    Podcast26030_PlaylistManager.getLoadedPlaylist().items.add(live.build());
    // Group 6 with item id 2; the id matches the live item's index 2, as id 1 matches Episode 1's
    // index in the notification test below.
    list.onContextItemSelected(new ContextMenuBuilder(list).add(6, 2, 0, "Info"));
    // The wait needs the dialog to be showing and to hold shoutcast_text, not only to exist,
    // before the texts are read.
    host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals("Live\n\nLive song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    assertEquals("The stream is online\nListeners: 5 (7 unique)\nPeak listeners: 9\nMaximum listeners: 50\nBitrate: 128 kbps",
        ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString());
  }

  @Test
  public void setsATrackAsTheNotificationSound() throws Exception {
    Podcast26030 list = launchList();
    // Granted before the handler runs, so a check for this permission finds it granted.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // The code's flag keeps the entry out of the menu and its handler off; the handler is run here.
    java.lang.reflect.Field flag = Podcast26030.class.getDeclaredField("notificationEnabled");
    flag.setAccessible(true);
    flag.setBoolean(list, true);
    list.onContextItemSelected(new ContextMenuBuilder(list).add(2, 1, 0, "Notification"));
    // Waits until a default notification sound has been set.
    host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(list, RingtoneManager.TYPE_NOTIFICATION) != null);
    Uri tone = RingtoneManager.getActualDefaultRingtoneUri(list, RingtoneManager.TYPE_NOTIFICATION);
    assertEquals("episode1.mp3", tone.getLastPathSegment());
    // The sound's file must hold exactly the bytes the server sent for episode1.mp3.
    assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/podcast/episode1.mp3")),
        Files.readAllBytes(Paths.get(tone.getPath()))));
  }
}
