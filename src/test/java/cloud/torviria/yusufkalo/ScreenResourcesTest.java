package cloud.torviria.yusufkalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenResourcesTest {
  @Test
  public void screenLayoutsInflateWithTheViewsTheScreensLookUp() {
    Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    LayoutInflater inflater = LayoutInflater.from(context);

    View list = inflater.inflate(R.layout.audio_main, null);
    assertTrue(list.findViewById(R.id.recycler) instanceof DetachingRecyclerView);
    for (int id : new int[] {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next,
        R.id.indicator_shuffle, R.id.indicator_repeat}) {
      assertTrue(list.findViewById(id) instanceof ImageButton);
    }

    // The episode screen inflates its stub keeping the controls' own root id.
    View episode = inflater.inflate(R.layout.audio_episode_main, null);
    ViewStub stub = episode.findViewById(R.id.music_controls);
    stub.setLayoutResource(R.layout.episode_controls);
    stub.setInflatedId(View.NO_ID);
    stub.inflate();
    assertTrue(episode.findViewById(R.id.music_controls) instanceof LinearLayout);
    assertTrue(episode.findViewById(R.id.episode_header) instanceof LinearLayout);
    assertTrue(episode.findViewById(R.id.buttons).findViewById(R.id.pause) instanceof ImageButton);

    View info = inflater.inflate(R.layout.audio_track_info, null);
    assertEquals(R.id.scrollview, info.getId());
    assertTrue(info instanceof ScrollView);
    inflater.inflate(R.layout.track_list_item, null);
  }
}
