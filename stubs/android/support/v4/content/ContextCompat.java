/*
 * Stand-in for the support library's ContextCompat: the one call this app makes, on the
 * framework Context.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
