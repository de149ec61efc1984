/*
 * Counts up from 1 in a static atomic counter, so ids are unique across threads within one
 * process.
 */
package cloud.torviria.yusufkalo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct, increasing ids for notifications and PendingIntent request codes.
 */
final class NotificationIds {
  private static final AtomicInteger lastId = new AtomicInteger();

  private NotificationIds() {
  }

  static int nextId() {
    return lastId.incrementAndGet();
  }
}
