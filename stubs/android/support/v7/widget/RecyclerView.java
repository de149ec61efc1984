/*
 * Stand-in for the support library's RecyclerView, with only the members this app calls: a
 * framework ListView whose adapter creates and binds view holders.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * A ListView here, unlike the support library's RecyclerView, which is a ViewGroup and no
 * AbsListView, so ListView calls work on it only in this stub.
 */
public class RecyclerView extends ListView {
    private Adapter adapter;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter);
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    /** Replaces the adapter; the views of the old one are not kept in either case. */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        setAdapter(adapter);
    }

    /** A size hint that a list view does not need. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /**
     * The list's rows come from onCreateViewHolder and onBindViewHolder; a row view keeps its
     * holder as its tag so that it is reused.
     */
    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public final int getCount() {
            return getItemCount();
        }

        @Override
        public long getItemId(int position) {
            // Gives the position, unlike the support library's default getItemId, which gives
            // NO_ID.
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public final View getView(int position, View convertView, ViewGroup parent) {
            VH holder = convertView != null ? (VH) convertView.getTag()
                    : onCreateViewHolder(parent, getItemViewType(position));
            holder.itemView.setTag(holder);
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
