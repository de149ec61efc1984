/*
 * Static look-ups for the screens: the theme's accent colour, the application label, and a parent
 * activity's label found by index in a string array of class names. Nothing is kept between calls.
 */
package cloud.torviria.yusufkalo;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;

/**
 * Theme and label look-ups the screens share.
 */
final class ActivityHelper {
  private ActivityHelper() {
  }

  /** The theme's android:colorAccent. */
  static int getAccentColor(Context context) {
    TypedValue value = new TypedValue();
    // With resolveRefs true, a colour given by reference is followed to its final value. When the
    // theme lacks the attribute, the fresh TypedValue is left untouched and 0 is returned.
    context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
    return value.data;
  }

  /** The application's label. The callers pass their accent colour, which the label does not use. */
  static String getAppName(Context context, int color) {
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }

  /**
   * The label of the activity named at parentClassIndex of R.array.activity_000_classes, "" when
   * the index is out of range.
   */
  static String getParentActivityTitle(Context context, int parentClassIndex) {
    String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
    if (parentClassIndex < 0 || parentClassIndex >= classNames.length) {
      return "";
    }
    // The class name is joined to context.getPackageName(), so index 1 of {"MainActivity",
    // "Detail"} names context.getPackageName() + ".Detail".
    ComponentName component = new ComponentName(context,
        context.getPackageName() + "." + classNames[parentClassIndex]);
    PackageManager packageManager = context.getPackageManager();
    try {
      // An activity that is not declared in the manifest throws NameNotFoundException, which gives
      // the same "" as a bad index.
      return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }
}
