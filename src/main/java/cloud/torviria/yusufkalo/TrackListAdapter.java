/*
 * Adapts a Playlist to a RecyclerView. The row count and items come from the playlist, and there
 * are none while it is null. Each row is inflated from track_list_item. Binding fills the title
 * and a second line taken from the cache provider's status or the track's date. Clicks and
 * context-menu requests are forwarded with the row position to the listeners given to the
 * constructor. Replacing the playlist or the cache provider rebinds every row.
 */
package cloud.torviria.yusufkalo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The episode list's rows: a track's title and, below it, its cache status, or its date when
 * there is no status to show. A tap opens the track and a long press offers its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView titleText;
		final TextView statusText;

		TrackViewHolder(View itemView) {
			super(itemView);
			titleText = (TextView) itemView.findViewById(R.id.title_text);
			statusText = (TextView) itemView.findViewById(R.id.status_text);
		}
	}

	private final Context context;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	/**
	 * May be null, in which case getItem and getItemCount report nothing.
	 */
	private Playlist playlist;
	/**
	 * May be null, in which case every row is treated as status NONE.
	 */
	private AudioCacheListener cacheProvider;

	public TrackListAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextMenuListener contextMenuListener, Playlist playlist, AudioCacheListener cacheProvider) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.cacheProvider = cacheProvider;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setCacheProvider(AudioCacheListener cacheProvider) {
		this.cacheProvider = cacheProvider;
		notifyDataSetChanged();
	}

	@Override
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// With attachToRoot false, the RecyclerView adds the row itself. The parent is passed only
		// so the layout's parameters are applied.
		return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.track_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, final int position) {
		AudioItem item = getItem(position);
		holder.titleText.setText(item.title);
		CacheItem.Status status = cacheProvider != null ? cacheProvider.getStatus(item.uri) : CacheItem.Status.NONE;
		// Like the episode screen, NONE, READY and STOPPED show no label.
		if (status != CacheItem.Status.NONE && status != CacheItem.Status.READY && status != CacheItem.Status.STOPPED) {
			holder.statusText.setText(status.getLabel(context));
		} else {
			// A date that DateParser cannot parse is shown as its raw text, and a missing date
			// leaves the line empty.
			Date date = item.date != null ? DateParser.parse(item.date) : null;
			holder.statusText.setText(date != null
					? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)
					: item.date);
		}
		// Listeners are replaced on every bind because a recycled holder still carries the
		// listeners of the row it showed before.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickListener.onTrackClick(position);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				// The listener builds the menu itself. The adapter only reports which position was
				// long-pressed.
				contextMenuListener.onCreateTrackContextMenu(menu, position);
			}
		});
	}
}
