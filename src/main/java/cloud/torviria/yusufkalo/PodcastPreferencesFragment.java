/*
 * Inflates the podcast preference screen into the preference manager and keeps the summary of each
 * list preference showing its selected entry. onCreatePreferences installs the screen and finds
 * the play-mode preference. onResume then sets that preference's summary and registers this
 * fragment on the default shared preferences. onPause unregisters it, so changes update summaries
 * only while the fragment is resumed.
 */
package cloud.torviria.yusufkalo;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the podcast preferences and keeps the summaries of list preferences up to date.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  private ListPreference playModePreference;

  @Override
  public final void onCreatePreferences() {
    // Fails fast when the preference manager isn't set up yet, since inflation needs it.
    if (this.preferenceManager == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    }

    PreferenceScreen preferenceScreen =
        this.preferenceManager.inflateFromResource(R.xml.podcast_preferences, getPreferenceScreen());

    boolean result = false;
    // Only a different screen is installed: the old one is detached first, and result records that
    // a swap happened.
    if (preferenceScreen != preferenceManager.preferenceScreen) {
      if (preferenceManager.preferenceScreen != null) {
        preferenceManager.preferenceScreen.onDetached();
      }

      preferenceManager.preferenceScreen = preferenceScreen;
      result = true;
    }
    if (result && preferenceScreen != null) {
      havePreferences = true;
      // Posts message 1 only after init and only if none is queued, so repeated swaps don't stack
      // duplicates.
      if (initDone && !handler.hasMessages(1)) {
        handler.obtainMessage(1).sendToTarget();
      }
    }

    // The cast requires the DEFAULT_PLAY_MODE preference in the XML to be a ListPreference.
    playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onPause() {
    super.onPause();

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (preferences != null) {
      preferences.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Relies on onCreatePreferences() having set playModePreference before the first resume.
    playModePreference.setSummary(playModePreference.getEntry().toString());

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (preferences != null) {
      preferences.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    Preference preference = findPreference(key);
    // A key with no preference on this screen gives null, which fails instanceof and is ignored,
    // as are changes to preferences that are not list preferences.
    if (preference instanceof ListPreference) {
      ListPreference listPreference = (ListPreference) preference;
      preference.setSummary(listPreference.getEntry());
    }
  }
}
