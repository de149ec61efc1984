/*
 * Turns millisecond and second counts into clock strings, and byte counts into short localized
 * sizes placed in format strings that the caller supplies.
 */
package cloud.torviria.yusufkalo;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Formats playback times ("0:00", "m:ss", "h:mm:ss") and download sizes for the screens.
 */
final class FormatUtils {
  private FormatUtils() {
  }

  /** A time in milliseconds, e.g. 3599000 gives "59:59" and 3600000 gives "1:00:00". */
  static String formatTime(int millis) {
    return formatSeconds(millis / 1000);
  }

  static String formatSeconds(int seconds) {
    int hours = seconds / 3600;
    int minutes = seconds / 60 % 60;
    // Seconds always get two digits: 3725 gives hours 1, minutes 2 and ":05", so "1:02:05", while
    // 65 gives "1:05" with the minutes unpadded.
    String secs = (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
    if (hours > 0) {
      return hours + (minutes < 10 ? ":0" : ":") + minutes + secs;
    }
    return minutes + secs;
  }

  /** format takes the two sizes as %1$s (done) and %2$s (total). */
  static String formatProgress(Context context, long bytes, long total, String format) {
    return String.format(format, Formatter.formatShortFileSize(context, bytes),
        Formatter.formatShortFileSize(context, total));
  }

  /** format takes the size as %1$s. */
  static String formatSize(Context context, long bytes, String format) {
    return String.format(format, Formatter.formatShortFileSize(context, bytes));
  }

  static int toKilobytes(long bytes) {
    // Integer division rounds down: 1536 bytes gives 1.
    return (int) (bytes / 1024);
  }
}
