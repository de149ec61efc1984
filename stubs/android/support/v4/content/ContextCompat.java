/*
 * Stand-in for the support library's ContextCompat: the calls this app makes, on the framework
 * Context.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent) {
        // Always calls startForegroundService, unlike the support library's ContextCompat, which
        // calls startService before API 26.
        context.startForegroundService(intent);
    }
}
