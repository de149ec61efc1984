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
  /** The preferences XML this fragment shows. */
  private final int d_3 = R.xml.podcast_preferences;

  @Override
  public final void a() {
    // Throws if the preference manager does not exist yet, that is, before super.onCreate.
    if (this.a == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    }

    PreferenceScreen preferenceScreen =
        this.a.a(d_3, b());

    PreferenceManager preferenceManager = this.a;

    boolean result = false;
    if (preferenceScreen != preferenceManager.c) {
      if (preferenceManager.c != null) {
        preferenceManager.c.l();
      }

      preferenceManager.c = preferenceScreen;
      result = true;
    }
    if (result && preferenceScreen != null) {
      b = true;
      if (c && !e.hasMessages(1)) {
        e.obtainMessage(1).sendToTarget();
      }
    }

    // Same key as getDefaultPlayMode. The cast fails if that preference is not a ListPreference.
    playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onPause() {
    super.onPause();

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (preferences != null) {
      // Unregistered while paused and registered again in onResume, so only a visible fragment
      // updates summaries.
      preferences.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Relies on a() having set playModePreference before the first resume.
    playModePreference.a((CharSequence) playModePreference.f().toString());

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (preferences != null) {
      preferences.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
    // Only list preferences get their summary refreshed; other keys are ignored.
    Preference preference = a(s);
    if (preference instanceof ListPreference) {
      ListPreference listPreference = (ListPreference) preference;
      preference.a(listPreference.f());
    }
  }
}
