/*
 * Robolectric test of PodcastPreferences. It opens the screen, reads the toolbar and the summary
 * of the first preference, and picks another play mode in the dialog that row opens. It then
 * checks both the stored default and the summary. It ends by pressing the toolbar's home button,
 * which must finish the activity.
 */
package cloud.torviria.yusufkalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
  @Test
  public void showsThePlayModeAndStoresTheOneThatIsPicked() {
    PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
    // Runs pending main-thread work so the screen is filled before it is read.
    shadowOf(Looper.getMainLooper()).idle();

    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    assertEquals(activity.getString(R.string.options_menu_preferences), toolbar.getTitle().toString());
    assertNotNull(toolbar.getNavigationIcon());

    // The preference list is the first child of podcast_pref_content.
    ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.podcast_pref_content)).getChildAt(0);
    assertEquals(activity.getString(R.string.play_mode_stream), summary(list));

    // Clicking row 0 opens the play-mode dialog; its item 1 is Download, as the stored value
    // checked next shows.
    list.performItemClick(null, 0, 0);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    shadowOf(dialog).clickOnItem(1);
    // Idles the main looper so work posted by the click runs before the checks.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    assertEquals(activity.getString(R.string.play_mode_download), summary(list));

    shadowOf(activity).clickMenuItem(android.R.id.home);
    assertTrue(activity.isFinishing());
  }

  private static String summary(ListView list) {
    // Builds a fresh view for row 0 from the adapter on each call, so the summary reflects the
    // adapter's current data rather than an earlier laid-out row.
    View row = list.getAdapter().getView(0, null, list);
    return ((TextView) row.findViewById(android.R.id.text2)).getText().toString();
  }
}
