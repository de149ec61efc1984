/*
 * A Runnable that starts the given intent from the given context, so starting an activity can be
 * handed to code that takes a Runnable, such as runAfterInterstitial.
 */
package cloud.torviria.yusufkalo;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run, e.g. after an interstitial.
 */
final class ActivityStarter implements Runnable {
  private final Context context;
  private final Intent intent;

  ActivityStarter(Context context, Intent intent) {
    this.context = context;
    this.intent = intent;
  }

  @Override
  public void run() {
    context.startActivity(intent);
  }
}
