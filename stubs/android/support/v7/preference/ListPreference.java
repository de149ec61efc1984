/*
 * Stand-in for the support library's ListPreference: a tap offers the entries, and the chosen
 * entry's value is stored under the key in the default shared preferences.
 */
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;

public class ListPreference extends Preference {
    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private final String defaultValue;

    ListPreference(Context context, String key, CharSequence title, CharSequence[] entries,
            CharSequence[] entryValues, String defaultValue) {
        super(context, key, title);
        this.entries = entries;
        this.entryValues = entryValues;
        this.defaultValue = defaultValue;
    }

    private int valueIndex() {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** The entry of the stored value, or null when the value is none of the entries. */
    public CharSequence getEntry() {
        int index = valueIndex();
        return index >= 0 ? entries[index] : null;
    }

    @Override
    void onClick() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, valueIndex(), (dialog, which) -> {
                    // The value goes straight to the default shared preferences with no
                    // change-listener call, unlike the support library, which asks
                    // callChangeListener before storing it.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString(key, entryValues[which].toString()).apply();
                    dialog.dismiss();
                })
                .show();
    }
}
