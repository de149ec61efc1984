/*
 * Hooks the screens call around ads and their lifecycle. All of them do nothing except
 * runAfterInterstitial, which runs the runnable on the calling thread before it returns.
 */
package cloud.torviria.yusufkalo;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad and analytics helper: no ad is loaded or shown and nothing is reported.
 * The runnable given to runAfterInterstitial runs at once.
 */
final class ActivityHelper2 {
  private ActivityHelper2() {
  }

  static void loadContentAd(Activity activity, LinearLayout adLayout) {
  }

  static void runAfterInterstitial(Activity activity, Runnable runnable) {
    runnable.run();
  }

  static void onActivityStopped(Activity activity) {
  }

  static void onActivityRestart() {
  }
}
