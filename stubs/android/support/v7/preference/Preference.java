/*
 * Stand-in for the support library's Preference: a titled row with a summary.
 */
package android.support.v7.preference;

import android.content.Context;

public class Preference {
    final Context context;
    final String key;
    final CharSequence title;
    CharSequence summary;
    PreferenceScreen screen;

    Preference(Context context, String key, CharSequence title) {
        this.context = context;
        this.key = key;
        this.title = title;
    }

    /** Sets the summary and redraws the row. */
    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (screen != null) {
            screen.adapter.notifyDataSetChanged();
        }
    }

    /** Called when the row is tapped. */
    void onClick() {
    }
}
