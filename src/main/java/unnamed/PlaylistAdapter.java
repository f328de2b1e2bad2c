/*
 * Binds a playlist that may be null to rows. The item count and each row's text come from the
 * playlist, and its current index decides which row is activated. Each holder listens for taps and
 * context-menu requests on its own row and forwards them with the row's adapter position. The
 * layout id is fixed at construction; only the playlist can be swapped later.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev241078.app226431.AudioItem;
import com.mivorio.dev241078.app226431.Playlist;
import com.mivorio.dev241078.app226431.R;

/**
 * Shows a station's playlist in a RecyclerView: one row per track, inflated from the station's
 * row layout, whose {@code R.id.title} and {@code R.id.description} text views get the track's
 * title and description; the current track's row is activated. A tap and a long press on a row are
 * handed to the screen with the track's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /** Told of a tap on a track's row. */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    /** Fills the context menu of a track's row. */
    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * The only mutable field; when it is null the list shows no rows instead of failing.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist,
                           int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /** Shows another playlist. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also moves the activated highlight to the new playlist's
        // current track.
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(int position) {
        // Binding reads through this method, so a null here leaves both text views empty.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Either view may be absent from the row layout and is then skipped; a missing item clears
        // the text instead of leaving a recycled row's old text.
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : null);
        }
        if (holder.description != null) {
            holder.description.setText(item != null ? item.description : null);
        }
        // Set on every bind, true or false, because holders are recycled and would otherwise keep
        // another row's highlight.
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
    }

    /** One track's row. */
    public class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            // findViewById gives null when the row layout lacks the id, which the null checks in
            // binding allow for.
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            // The holder is its own click and context-menu listener, so one object serves the row
            // for as long as it exists.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is the row's current position, or RecyclerView.NO_POSITION (-1)
            // while the row is being removed or is not yet laid out; that value is passed on
            // unchanged.
            if (clickListener != null) {
                clickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
