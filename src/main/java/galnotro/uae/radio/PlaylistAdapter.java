/*
 * Fills a list view with one row per track of the current playlist, using the platform's two-line
 * row for the title and the description. setPlaylist swaps the playlist and tells the list to
 * redraw, and a null playlist counts as zero rows.
 */
package galnotro.uae.radio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of the station list: each track's title over its description.
 */
public class PlaylistAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private Playlist playlist;

	public PlaylistAdapter(Context context, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the row's index, so it follows the position, not the track.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when the list offers one; otherwise inflates a new one unattached,
		// since the list adds it to the parent itself.
		View row = convertView != null ? convertView : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		AudioItem item = playlist.getItem(position);
		((TextView)row.findViewById(android.R.id.text1)).setText(item.getTitle());
		((TextView)row.findViewById(android.R.id.text2)).setText(item.getDescription());
		return row;
	}
}
