/*
 * Stand-in for the support library's PreferenceFragmentCompat, with the members this app uses:
 * a framework fragment that shows its preference screen as a list, where a tap on a row
 * goes to that preference.
 */
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Rows show in a ListView here, and onCreatePreferences takes no arguments, unlike the support
 * library, where the list is a RecyclerView and onCreatePreferences gets a Bundle and a root key.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
    /** The preference manager, made in onCreate. */
    public PreferenceManager preferenceManager;
    /** Set once there is a screen to show. */
    public boolean havePreferences;
    /** Set while the list view exists. */
    public boolean initDone;
    /** Message 1 binds the screen to the list. */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                bindPreferences();
            }
        }
    };

    private ListView list;

    /** Adds the preferences; called from onCreate. */
    public abstract void onCreatePreferences();

    /** The screen shown, or null. */
    public PreferenceScreen getPreferenceScreen() {
        return preferenceManager.preferenceScreen;
    }

    /** Finds a preference by key; null when there is none. */
    public Preference findPreference(CharSequence key) {
        return preferenceManager.preferenceScreen != null ? preferenceManager.preferenceScreen.findPreference(key) : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity());
        onCreatePreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(inflater.getContext());
        list.setOnItemClickListener((parent, view, position, id) ->
                ((Preference) parent.getItemAtPosition(position)).onClick());
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initDone = true;
        if (havePreferences) {
            bindPreferences();
        }
    }

    @Override
    public void onDestroyView() {
        initDone = false;
        handler.removeMessages(1);
        list = null;
        super.onDestroyView();
    }

    private void bindPreferences() {
        if (list != null && preferenceManager.preferenceScreen != null) {
            list.setAdapter(preferenceManager.preferenceScreen.adapter);
        }
    }
}
