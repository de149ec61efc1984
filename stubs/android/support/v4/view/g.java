/*
 * Stand-in for the support library's menu item helper (short name g): a refresh item's progress
 * is its collapsible action view (a ProgressBar, declared in the menu XML), expanded while the
 * work runs.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    /** Stops the item's progress. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** Starts the item's progress. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
