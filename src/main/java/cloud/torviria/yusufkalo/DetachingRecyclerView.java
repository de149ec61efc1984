package cloud.torviria.yusufkalo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that clears its adapter, via swapAdapter(null, true), when it is detached from its window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }
    public DetachingRecyclerView(Context context,AttributeSet attrs) {
        super(context, attrs);
    }
    public DetachingRecyclerView(Context context,AttributeSet attrs,int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    /**
     * Runs the base detach first, then swaps to a null adapter so the view stops holding the
     * adapter and its views while off-window.
     */
    @Override public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        swapAdapter(null, true);
    }
}
