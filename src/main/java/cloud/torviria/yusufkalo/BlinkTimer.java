/*
 * Repeats a runnable on the main looper: start posts a tick that reposts itself, stop removes it,
 * and the running flag keeps a second start from queueing a second tick.
 */
package cloud.torviria.yusufkalo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second between start() and stop().
 */
final class BlinkTimer {
  private static final long INTERVAL_MILLIS = 500L;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable runnable;
  private boolean running;

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      runnable.run();
      // Reposting from inside the tick keeps it going until stop removes it; the first run comes
      // one interval after start, not at once.
      handler.postDelayed(this, INTERVAL_MILLIS);
    }
  };

  BlinkTimer(Runnable runnable) {
    this.runnable = runnable;
  }

  void start() {
    if (!running) {
      running = true;
      handler.postDelayed(tick, INTERVAL_MILLIS);
    }
  }

  void stop() {
    running = false;
    handler.removeCallbacks(tick);
  }
}
