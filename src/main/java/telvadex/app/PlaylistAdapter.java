/*
 * Binds each playlist position to a row that shows its title and, on the current position, a play
 * or pause icon. Rows are TextViews held by RowHolder, which passes taps and long presses, with
 * the holder's adapter position, to the two listeners given to the constructor. setPlaylist swaps
 * the data and redraws every row, so it is also how a changed current index or player state
 * reaches the marks.
 */
package telvadex.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist screen. The row layout's root is a TextView: it shows the track title, and
 * on the playlist's current track a play or pause mark from playlist.playerState. A tap selects the
 * track; a long press opens its context menu, which the screen fills; a cacheable track's menu
 * also offers the cache actions, unless the screen has none.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
  /** Told when a row is tapped. */
  public interface TrackClickListener {
    void onTrackSelected(int position);
  }

  /** Fills the context menu of a long-pressed row. */
  public interface ItemContextMenuListener {
    void onCreateTrackMenu(ContextMenu menu, int position);
  }

  private final LayoutInflater inflater;
  private final TrackClickListener clickListener;
  private final ItemContextMenuListener menuListener;
  /**
   * A layout resource whose root must be a TextView, or the cast in onCreateViewHolder fails.
   */
  private final int rowLayout;
  private final boolean cacheActions;
  private Playlist playlist;

  public PlaylistAdapter(Context context, TrackClickListener clickListener,
      ItemContextMenuListener menuListener, Playlist playlist, int rowLayout) {
    // Cache actions are offered unless the other constructor turns them off.
    this(context, clickListener, menuListener, playlist, rowLayout, true);
  }

  /** cacheActions: whether a cacheable track's menu offers the cache actions. */
  public PlaylistAdapter(Context context, TrackClickListener clickListener,
      ItemContextMenuListener menuListener, Playlist playlist, int rowLayout,
      boolean cacheActions) {
    this.cacheActions = cacheActions;
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  /** The track at a position, or null without a playlist or for a position it lacks. */
  public AudioItem getItem(int position) {
    return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
  }

  /** Shows another playlist (or the same one after a change) in the same list. */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new RowHolder((TextView) inflater.inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    AudioItem item = getItem(position);
    // A position the playlist lacks shows an empty title.
    holder.title.setText(item != null ? item.title : "");
    // 0 means no drawable, which clears a mark left over from the row's earlier binding when the
    // row is reused.
    int mark = 0;
    // playlist cannot be null here, because getItemCount is 0 without one and no row is bound.
    if (playlist.isCurrentIndex(position)) {
      // Preparing shows the play mark as well; Stopped and any other state show none.
      switch (playlist.playerState) {
        case Preparing:
        case Playing:
          mark = android.R.drawable.ic_media_play;
          break;
        case Paused:
          mark = android.R.drawable.ic_media_pause;
          break;
        default:
          break;
      }
    }
    holder.title.setCompoundDrawablesWithIntrinsicBounds(mark, 0, 0, 0);
  }

  final class RowHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;

    RowHolder(TextView view) {
      super(view);
      title = view;
      view.setOnClickListener(this);
      view.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View v) {
      // getAdapterPosition can be NO_POSITION (-1) while the data is changing, and the listener
      // receives it unchanged.
      clickListener.onTrackSelected(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
      int position = getAdapterPosition();
      menuListener.onCreateTrackMenu(menu, position);
      // The screens handle the cache actions as groups 11 to 19 (item id = position).
      AudioItem item = getItem(position);
      if (cacheActions && item != null && item.isCacheable()) {
        // The menu titles come from the cache_actions array, and each title's index in it decides
        // its group.
        String[] actions = v.getResources().getStringArray(R.array.cache_actions);
        for (int i = 0; i < actions.length; i++) {
          menu.add(11 + i, position, 0, actions[i]);
        }
      }
    }
  }
}
