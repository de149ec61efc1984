/*
 * Abstract ContentProvider base holding one private per-thread Boolean, null until a thread sets
 * it.
 */
package cloud.torviria.yusufkalo;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
  private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();
}
