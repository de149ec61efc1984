/*
 * Answers two yes-or-no questions from static methods: whether a network connection is up, and
 * whether external storage is mounted for writing. The network check reads the context stored by
 * setContext; isStorageAvailable needs none.
 */
package cloud.torviria.yusufkalo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Tells whether the device is online, from Android's connectivity service, and whether external
 * storage can be written. The app's classes hand it their application context as they start.
 */
final class ConnectionChecker {
    /**
     * Meant to hold an application context, since it sits in a static field for the life of the
     * process.
     */
    private static Context context;

    private ConnectionChecker() {
    }

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * False until a context has been set.
     */
    static boolean isOnline() {
        if(context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both give false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
