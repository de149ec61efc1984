/*
 * Tests the episode screen reached from the list through ScreenFixture: open(row) launches the
 * list, taps a row and builds the episode activity from the intent the list started. The looper is
 * then idled so the screen's services connect. One test plays, pauses and resumes through the
 * screen's buttons, and checks that a download of the other episode records no playback position.
 * The other switches the default play mode to DOWNLOAD, follows the status text through a
 * download, and then plays the cached copy.
 */
package cloud.torviria.yusufkalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The episode screen, opened by tapping a row of the list. */
@RunWith(RobolectricTestRunner.class)
public class Podcast26030EpisodeTest extends ScreenFixture {
  private Podcast26030_Episode open(int row) {
    Podcast26030 list = launchList();
    list.recyclerView.getChildAt(row).performClick();
    // nextStarted(list) supplies the intent the tapped row launched, extras included.
    Podcast26030_Episode episode = Robolectric.buildActivity(Podcast26030_Episode.class, nextStarted(list)).setup().get();
    shadowOf(Looper.getMainLooper()).idle(); // the services connect
    return episode;
  }

  @Test
  public void showsTheTappedEpisodeAndPlaysAndPausesIt() {
    Podcast26030_Episode episode = open(1);
    assertEquals("Episode 1: A tone", text(episode, R.id.title_text));
    assertTrue(text(episode, R.id.date_text).contains("2024"));
    // Row 1 opens the second of two tracks.
    assertEquals("2 of 2", text(episode, R.id.track_text));
    assertEquals("A two-second tone at 440 Hz.", text(episode, R.id.description_text));
    View play = episode.findViewById(R.id.play);
    View pause = episode.findViewById(R.id.pause);
    SeekBar seekBar = episode.findViewById(R.id.seekbar);
    AudioService audio = host.service(AudioService.class);

    play.performClick();
    // The buttons swap visibility once playback has begun.
    host.runUntil(() -> pause.getVisibility() == View.VISIBLE && play.getVisibility() == View.GONE);
    assertEquals(EPISODE1, audio.getCurrentItem().uri);
    // The seek bar advances as playback time passes; its maximum is shown in milliseconds.
    host.runUntil(() -> seekBar.getProgress() >= 1000);
    assertEquals(3000, seekBar.getMax());
    assertEquals("0:01", text(episode, R.id.time_current));

    pause.performClick();
    host.runUntil(() -> play.getVisibility() == View.VISIBLE && pause.getVisibility() == View.GONE);
    // Taken once paused, so resuming can be checked against it.
    int pausedAt = audio.getCurrentPosition();
    assertTrue(audio.isPaused() && pausedAt >= 1000);
    // Play again goes on from there.
    play.performClick();
    host.runUntil(audio::isPlaying);
    assertTrue(audio.getCurrentPosition() >= pausedAt);

    // A download of the other episode ending while this one plays records no position for it.
    Intent second = new Intent(episode, Podcast26030_Episode.class).putExtra("TRACK_INDEX", 0);
    Podcast26030_Episode other = Robolectric.buildActivity(Podcast26030_Episode.class, second).setup().get();
    AudioCacheService cache = host.service(AudioCacheService.class);
    cache.download(EPISODE2, false);
    String downloaded = CacheItem.Status.DOWNLOADED.getLabel(other);
    host.runUntil(() -> text(other, R.id.status_text).equals(downloaded));
    // -1 means no position was saved for the downloaded episode.
    assertEquals(-1, cache.getProgress(EPISODE2));
  }

  @Test
  public void inDownloadFirstModePlayDownloadsTheEpisodeAndShowsItsProgress() throws Exception {
    // commit() writes synchronously, so the screen sees DOWNLOAD mode when it opens.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
    Podcast26030_Episode episode = open(0);
    List<String> shown = new ArrayList<>();
    // Each progress broadcast is stored as the status text visible at that moment.
    onBroadcast(shown, i -> text(episode, R.id.status_text), FileDownloader.BROADCAST_PROGRESS);
    episode.findViewById(R.id.play).performClick();
    AudioCacheService cache = host.service(AudioCacheService.class);
    String downloaded = CacheItem.Status.DOWNLOADED.getLabel(episode);
    host.runUntil(() -> text(episode, R.id.status_text).equals(downloaded));
    // The small file arrives in a single progress update.
    assertEquals("[Downloading 6.3 kB of 6.3 kB]", shown.toString());
    assertTrue(host.service(AudioService.class).isStopped());
    // With downloads switched on (the code's flag keeps them off), its menu offers Delete.
    Field flag = Podcast26030_Episode.class.getDeclaredField("downloadsEnabled");
    flag.setAccessible(true);
    flag.setBoolean(null, true);
    try {
      Menu menu = shadowOf(episode).getOptionsMenu();
      episode.onPrepareOptionsMenu(menu);
      assertTrue(menu.findItem(R.id.delete).isVisible());
    } finally {
      // The flag is static, so it is restored even if the assertion fails.
      flag.setBoolean(null, false);
    }
    // Play again plays the downloaded copy.
    String path = cache.getFilePath(EPISODE2);
    // The downloaded path needs its own MediaInfo before the shadow player can prepare it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 50));
    episode.findViewById(R.id.play).performClick();
    AudioService audio = host.service(AudioService.class);
    host.runUntil(audio::isPlaying);
    // The second play uses the cached file instead of streaming.
    assertTrue(audio.isPlayingLocally());
  }
}
