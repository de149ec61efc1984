/*
 * Base class of the screen tests and StartApp. Before each test it starts PodcastHost, clears the
 * static and stored playlist and cache state, gives the media shadow the two episodes, and has
 * ServiceHost bind the audio services; after each test it stops the server. Subclasses then call
 * launchList, wait through host.runUntil, and may record local broadcasts with onBroadcast.
 */
package cloud.torviria.yusufkalo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Shared setup of the screen tests: the stand-in podcast host (stubs/podcast) on the address the
 * app's feed names, the services hosted for the screens, media info for the two episodes, and
 * the static state of earlier tests cleared.
 */
abstract class ScreenFixture {
  static final String EPISODE1 = PodcastHost.EPISODE_1;
  static final String EPISODE2 = PodcastHost.EPISODE_2;
  /**
   * JUnit builds a new instance for each test, so each test gets its own ServiceHost and no
   * service instance carries over.
   */
  final ServiceHost host = new ServiceHost();
  PodcastHost podcast;

  @Before
  public void startHost() throws Exception {
    podcast = new PodcastHost();
    Podcast26030_PlaylistManager.setLoadedPlaylist(null);
    RuntimeEnvironment.getApplication().getSharedPreferences(
        "cloud.torviria.yusufkalo.Podcast26030.PlaylistManager", 0).edit().clear().commit();
    AudioCacheService.putCache("audio_cache.dat", null);
    AudioCacheService.putCache("Podcast26030_cache.dat", null);
    // Reports external storage as mounted to any code that checks it.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    for (String uri : new String[] {EPISODE1, EPISODE2}) {
      // ShadowMediaPlayer rejects a data source it has no info for; each episode gets a 3000 ms
      // duration and a 50 ms preparation delay.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(3000, 50));
    }
    // The bindings are set before any screen launches, so the screen's first bindService already
    // connects.
    host.bind(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
    host.bind(AudioCacheService.class, AudioCacheService.ACTION_START);
  }

  @After
  public void stopHost() {
    // Frees port 8000 for the next test's PodcastHost.
    podcast.close();
  }

  /** Launches the episode list and waits until it shows the feed's two episodes. */
  Podcast26030 launchList() {
    Podcast26030 list = Robolectric.buildActivity(Podcast26030.class).setup().get();
    // Loading is asynchronous, so it waits for the two rows rather than returning right after
    // setup.
    host.runUntil(() -> rows(list) == 2);
    return list;
  }

  static int rows(Podcast26030 list) {
    // Before loading, the list has no adapter, which counts as 0 rows.
    return list.recyclerView.getAdapter() != null ? list.recyclerView.getAdapter().getCount() : 0;
  }

  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  static Intent nextStarted(Activity activity) {
    return shadowOf(activity).getNextStartedActivity();
  }

  /** Records into `into` what `what` reads when each broadcast of these actions arrives. */
  static <T> void onBroadcast(List<T> into, java.util.function.Function<Intent, T> what, String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    // IntentFilter.match fails when an intent has a category the filter lacks, so the default
    // category is accepted here.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // The receiver is never unregistered, so it records every later matching broadcast of the
    // test.
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        into.add(what.apply(intent));
      }
    }, filter);
  }
}
