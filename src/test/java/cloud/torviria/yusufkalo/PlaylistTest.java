/*
 * Tests Playlist's navigation at the ends of the list under each repeat mode and under shuffle.
 * Also checks a JSON save and load round trip through PlaylistLoader, and feed expansion through
 * PlaylistExpander against PodcastHost. playlist(count) builds a COMPLETED playlist of ASSET_FILE
 * items named t0.mp3, t1.mp3 and so on. expand() pairs a feed URL with one asset track, so a
 * successful expansion yields the feed's episodes followed by the asset.
 */
package cloud.torviria.yusufkalo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import java.time.Instant;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloud.torviria.yusufkalo.AudioItem.AudioType;
import cloud.torviria.yusufkalo.Playlist.RepeatMode;
import cloud.torviria.yusufkalo.Playlist.SkipReason;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  private static final String ID = "cloud.torviria.yusufkalo.Podcast26030_Episode";
  private final Context context = RuntimeEnvironment.getApplication();

  /** A context named like the list screen, so its configured track arrays are found. */
  static class Podcast26030 extends ContextWrapper {
    Podcast26030(Context base) {
      super(base);
    }
  }

  @Test
  public void nextAndPreviousFollowTheRepeatModeAtTheEnds() {
    Playlist playlist = playlist(3);
    // OFF: no track before the first or after the last; the index stays.
    assertEquals(-1, playlist.previous());
    assertEquals(1, playlist.next(SkipReason.MANUAL));
    assertEquals(2, playlist.next(SkipReason.COMPLETED));
    // After the last of three tracks, next() gives -1 and the index stays at 2, as the next line
    // checks.
    assertEquals(-1, playlist.next(SkipReason.COMPLETED));
    assertTrue(playlist.isCurrentIndex(2));
    // ONE_TRACK: a completed track plays again, a manual skip moves on.
    playlist.repeatMode = RepeatMode.ONE_TRACK;
    playlist.setCurrentIndex(1);
    // ONE_TRACK keeps index 1 when the track completes; a manual skip moves to 2, and another
    // manual skip past the end gives -1.
    assertEquals(1, playlist.next(SkipReason.COMPLETED));
    assertEquals(2, playlist.next(SkipReason.MANUAL));
    assertEquals(-1, playlist.next(SkipReason.MANUAL));
    // ALL_TRACKS wraps at both ends.
    playlist.repeatMode = RepeatMode.ALL_TRACKS;
    // ALL_TRACKS from index 2: completing wraps to 0, and previous from 0 wraps back to 2.
    assertEquals(0, playlist.next(SkipReason.COMPLETED));
    assertEquals(2, playlist.previous());
    // SHUFFLE always gives another track in range.
    playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
    playlist.repeatMode = RepeatMode.OFF;
    // Thirty shuffled steps, each checked to be in range and to differ from the step before.
    for (int i = 0; i < 30; i++) {
      int before = playlist.getCurrentIndex();
      int after = playlist.next(SkipReason.COMPLETED);
      assertTrue(playlist.isValidIndex(after) && after != before);
    }
    // An empty playlist has no next track.
    assertEquals(-1, playlist(0).next(SkipReason.MANUAL));
  }

  @Test
  public void savesAndLoadsThePlaylistAsJson() throws Exception {
    Playlist saved = playlist(2);
    AudioItem.Builder builder = new AudioItem.Builder();
    builder.uri = "http://host/e.mp3";
    builder.title = "E";
    builder.description = "D";
    builder.type = AudioType.REMOTE_FILE;
    builder.artist = "A";
    builder.album = "B";
    builder.date = "Tue, 09 Jan 2024 08:00:00 GMT";
    builder.duration = 125;
    saved.items.add(builder.build());
    saved.folder = "pod";
    saved.link = "http://host/";
    saved.repeatMode = RepeatMode.ALL_TRACKS;
    // Index 2 is the added third item, so the current index must survive the round trip.
    saved.setCurrentIndex(2);
    saved.timestamp = 1700000000000L;

    Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(saved);
    saver.save(context, "list.json");
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(context, "list.json");
    assertEquals(Playlist.PlaylistLoader.LoaderState.COMPLETED, loader.state);
    // The loader reports the saved timestamp before any Playlist is built from it.
    assertEquals(saved.timestamp, loader.timestampMillis);
    Playlist loaded = new Playlist(loader, context);
    assertEquals(saved.items, loaded.items);
    assertArrayEquals(fields(saved), fields(loaded));
    // author was never set, so it comes back null rather than empty.
    assertNull(loaded.author);
  }

  @Test
  public void expandsAFeedIntoItsEpisodesAndFailsWhenItCannotBeFetched() throws Exception {
    // Only a context with the list screen's class name finds the configured track arrays.
    assertTrue(Playlist.isExpandable(new Podcast26030(context)));
    assertFalse(Playlist.isExpandable(context));

    String host = "http://127.0.0.1:8000";
    try (PodcastHost podcast = new PodcastHost()) {
      Playlist playlist = expand(new Playlist.PlaylistExpander(ID, "Podcast"), host + "/feed.xml");
      // The feed's two episodes plus the intro asset make three items.
      assertEquals(3, playlist.size());
      // The feed's atom:link and media:title are not the channel's link or the episode's title;
      // the HTML description comes out as its text.
      AudioItem newest = playlist.getItem(0);
      assertArrayEquals(new Object[] {"Episode 2: A higher tone", "A three-second tone at 660 Hz.",
              "Tue, 09 Jan 2024 08:00:00 GMT", "http://127.0.0.1:8000/episode2.mp3", 3, "Stand-in Host",
              "Stand-in Podcast", AudioType.REMOTE_FILE},
          new Object[] {newest.title, newest.description, newest.date, newest.uri, newest.duration,
              newest.artist, newest.album, newest.type});
      AudioItem older = playlist.getItem(1);
      assertArrayEquals(new Object[] {"Episode 1: A tone", "http://127.0.0.1:8000/episode1.mp3", 2, "Guest Host"},
          new Object[] {older.title, older.uri, older.duration, older.artist});
      // The older episode's date string parses to the same instant as the ISO form.
      assertEquals(Instant.parse("2024-01-02T07:00:00Z").toEpochMilli(), DateParser.parse(older.date).getTime());
      AudioItem plain = playlist.getItem(2);
      assertArrayEquals(new Object[] {"intro.mp3", "Intro", "Welcome", AudioType.ASSET_FILE},
          new Object[] {plain.uri, plain.title, plain.description, plain.type});
      assertArrayEquals(new Object[] {"Stand-in Podcast", "Stand-in Host", "en", "Technology",
              "http://127.0.0.1:8000/", Playlist.PlaylistExpander.ExpanderState.COMPLETED, ID, "Podcast26030_Episode"},
          new Object[] {playlist.title, playlist.author, playlist.language, playlist.category, playlist.link,
              playlist.expansionState, playlist.ownerClassName, playlist.ownerName});

      // What the manager reads as ERROR_EXPANDING: no playlist from build().
      assertNull(expand(new Playlist.PlaylistExpander(ID, "Podcast"), host + "/missing.xml"));
      Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander(ID, "Podcast");
      // Cancelled before build(), so expansion produces no playlist.
      cancelled.cancel();
      assertNull(expand(cancelled, host + "/feed.xml"));
    }
  }

  private static Playlist expand(Playlist.PlaylistExpander expander, String feedUrl) {
    return expander.withTracks(new String[] {feedUrl, "intro.mp3"}, new String[] {"Podcast", "Intro"},
        new String[] {"", "Welcome"}, new String[] {"FEED", "ASSET_FILE"}).build();
  }

  /**
   * Timestamp 42 and a COMPLETED state are set so build() returns the given items unchanged.
   */
  private static Playlist playlist(int count) {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Podcast");
    expander.items = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      AudioItem.Builder builder = new AudioItem.Builder();
      builder.uri = "t" + i + ".mp3";
      builder.type = AudioType.ASSET_FILE;
      expander.items.add(builder.build());
    }
    expander.timestamp = 42;
    expander.state = Playlist.PlaylistExpander.ExpanderState.COMPLETED;
    return expander.build();
  }

  /**
   * getCurrentIndex() is included so that the round trip also preserves the position.
   */
  private static Object[] fields(Playlist p) {
    return new Object[] {p.id, p.title, p.name, p.folder, p.author, p.language, p.category, p.link,
        p.sortOrder, p.playOrder, p.repeatMode, p.timestamp, p.expansionState, p.ownerClassName,
        p.ownerName, p.getCurrentIndex()};
  }
}
