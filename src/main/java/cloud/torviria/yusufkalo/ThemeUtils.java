/*
 * Stateless static helpers. Two read values from a theme, and getContrastColor picks black or
 * white for a given background.
 */
package cloud.torviria.yusufkalo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes and picks a tint that contrasts with a background colour.
 */
final class ThemeUtils {
  private ThemeUtils() {
  }

  /** The resource id that the theme attribute points at, 0 when the theme lacks it. */
  static int getAttributeResourceId(Context context, int attr) {
    TypedValue value = new TypedValue();
    // Passing true follows attribute references, so the id is that of the final resource.
    if (!context.getTheme().resolveAttribute(attr, value, true)) {
      return 0;
    }
    return value.resourceId;
  }

  /**
   * The background colour (android:colorPrimary) that a view themed with styleResId shows: the
   * style laid over the context's theme, as android:theme does for the toolbar.
   */
  static int getThemeColor(Context context, int styleResId) {
    ContextThemeWrapper themed = new ContextThemeWrapper(context, styleResId);
    TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.colorPrimary });
    try {
      // Black is returned when the themed context has no colorPrimary.
      return a.getColor(0, Color.BLACK);
    } finally {
      // Recycled in finally, so the TypedArray is handed back even if getColor throws.
      a.recycle();
    }
  }

  /** White on dark colours, black on light ones (perceived brightness). */
  static int getContrastColor(int color) {
    // The weights sum to 1000, so brightness stays in 0..255. Pure red gives 299*255/1000 = 76,
    // below 128, so white. Yellow (255,255,0) gives 886*255/1000 = 225, so black.
    int brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
    return brightness >= 128 ? Color.BLACK : Color.WHITE;
  }
}
