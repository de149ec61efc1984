/*
 * Stand-in for the support library's LinearLayoutManager: the two calls this app makes, answered
 * by the list view it is set on.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        // Ignored before setLayoutManager, unlike the support library, which keeps the position
        // for the next layout.
        if (recyclerView != null) {
            recyclerView.setSelection(position);
        }
    }

    /** -1 when no row is wholly on screen. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                if (child.getTop() >= 0 && child.getBottom() <= recyclerView.getHeight()) {
                    return recyclerView.getFirstVisiblePosition() + i;
                }
            }
        }
        return -1;
    }
}
