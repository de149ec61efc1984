/*
 * Stand-in for the support library's PreferenceScreen: the preferences of one screen and the
 * list adapter that shows them.
 */
package android.support.v7.preference;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Not a Preference here, unlike the support library, where PreferenceScreen is a PreferenceGroup
 * and so itself a Preference.
 */
public class PreferenceScreen {
    private final List<Preference> preferences = new ArrayList<>();

    final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return preferences.size();
        }

        @Override
        public Preference getItem(int position) {
            return preferences.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
            Preference preference = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(preference.title);
            ((TextView) view.findViewById(android.R.id.text2)).setText(preference.summary);
            return view;
        }
    };

    void add(Preference preference) {
        preference.screen = this;
        preferences.add(preference);
    }

    /** Finds a preference by key; null when there is none. */
    public Preference findPreference(CharSequence key) {
        for (Preference preference : preferences) {
            if (preference.key != null && preference.key.contentEquals(key)) {
                return preference;
            }
        }
        return null;
    }

    /** Detaches the screen: its preferences no longer redraw it. */
    public void onDetached() {
        for (Preference preference : preferences) {
            preference.screen = null;
        }
    }
}
