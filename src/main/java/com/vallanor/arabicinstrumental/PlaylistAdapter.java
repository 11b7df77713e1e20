package com.vallanor.arabicinstrumental;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row a track, with the current track in bold.
 * A tap on a row goes to AdHostListener.onItemClick, a long press opens the row's context menu,
 * filled by AdHostListener.onCreateItemContextMenu; the chosen item reaches the activity's
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ActivityClassesSource {
		String[] getActivityClasses();
	}

	public interface AdHostListener {
		void onItemClick(int position);

		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final AdHostListener listener;
	private Playlist playlist;

	// The app has no ad network, so the activity classes (used to place ads) are not needed.
	public PlaylistAdapter(Context context, ActivityClassesSource classesSource,
			AdHostListener listener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.listener = listener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at position, or null when there is none. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(R.layout.playlist_row, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		holder.itemView.setActivated(current);
	}

	class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		RowHolder(View view) {
			super(view);
			title = view.findViewById(R.id.row_title);
			description = view.findViewById(R.id.row_description);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onItemClick(getAdapterPosition());
				}
			});
			// Makes the row long-clickable; a long press shows this menu through the window.
			view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
					listener.onCreateItemContextMenu(menu, getAdapterPosition());
				}
			});
		}
	}
}
