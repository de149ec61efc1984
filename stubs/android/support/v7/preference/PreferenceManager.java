/*
 * Stand-in for the support library's PreferenceManager: it holds the screen shown and inflates preference XML (Preference and ListPreference elements
 * with android:key, title, entries, entryValues and defaultValue).
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class PreferenceManager {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** The screen shown. */
    public PreferenceScreen preferenceScreen;

    private final Context context;

    PreferenceManager(Context context) {
        this.context = context;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Inflates the XML resource into root, or into a new screen when root is null. */
    public PreferenceScreen inflateFromResource(int xmlResId, PreferenceScreen root) {
        PreferenceScreen screen = root != null ? root : new PreferenceScreen();
        try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            int depth = 0;
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                // Every element below the root becomes a row of one flat list, so a category and
                // its children would all be rows here, unlike the support library, which nests
                // them.
                if (type == XmlPullParser.START_TAG && depth++ > 0) {
                    String key = attrs.getAttributeValue(ANDROID_NS, "key");
                    CharSequence title = text(attrs, "title");
                    if (parser.getName().endsWith("ListPreference")) {
                        screen.add(new ListPreference(context, key, title,
                                context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID_NS, "entries", 0)),
                                context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID_NS, "entryValues", 0)),
                                attrs.getAttributeValue(ANDROID_NS, "defaultValue")));
                    } else {
                        screen.add(new Preference(context, key, title));
                    }
                } else if (type == XmlPullParser.END_TAG) {
                    depth--;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Cannot read preferences XML", e);
        }
        return screen;
    }

    private CharSequence text(AttributeSet attrs, String name) {
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return resId != 0 ? context.getText(resId) : attrs.getAttributeValue(ANDROID_NS, name);
    }
}
