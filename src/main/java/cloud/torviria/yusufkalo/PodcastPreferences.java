/*
 * Shows the podcast preferences fragment under a toolbar-backed action bar whose Up button closes
 * the screen, and offers a static lookup of the play mode stored under DEFAULT_PLAY_MODE.
 */
package cloud.torviria.yusufkalo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Activity hosting the podcast preferences fragment.
 */
public class PodcastPreferences extends AppCompatActivity {
  protected Toolbar toolbar;

  /**
   * Given a context, get the default play mode.
   *
   *
   * @param context The context in which to get the default play mode.
   * @return The default play mode.
   */
  public static PlayMode getDefaultPlayMode(Context context) {
    // STREAM is returned when nothing is stored under DEFAULT_PLAY_MODE; a stored value must be a
    // PlayMode constant name, since valueOf throws otherwise.
    PlayMode playMode = PlayMode.STREAM;
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    if (preferences != null) {
      playMode = PlayMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE", playMode.name()));
    }

    return playMode;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.podcast_preferences_layout);

    // The fragment replaces whatever is in the podcast_pref_content container.
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.podcast_pref_content
            , new PodcastPreferencesFragment())
            .commit();

    // The toolbar becomes the support action bar only if the layout has one; otherwise the action
    // bar configured below is whatever the theme provides, if any.
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.show();
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      // Up finishes this activity rather than navigating to a parent, returning to whatever
      // launched it.
      case android.R.id.home:
        finish();
        break;
      default:
        break;
    }

    return super.onOptionsItemSelected(menuItem);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Reported after the superclass has stopped the activity.
    ActivityHelper2.onActivityStopped(this);
  }
}
