/*
 * Stand-in for the support library's MenuItemCompat: a refresh item's progress is its
 * collapsible action view (a ProgressBar, declared in the menu XML), expanded while the work runs.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    /** Stops the item's progress. */
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }

    /** Starts the item's progress. */
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }
}
