/*
 * Passes this screen's name, Audio62582_PlaylistManager's class and action prefix, title, row
 * layout and four track arrays up to ManagedPlaylistScreen. Reads and writes of the current
 * playlist go to that manager's static state, so it is shared by all instances of this screen and
 * kept apart from other screens, and each factory override returns a fresh Audio62582$16..$19
 * object bound to this screen.
 */
package telvadex.app;

/**
 * A playlist screen whose playlist Audio62582_PlaylistManager loads (or, when it has no recent
 * copy, expands from the screen's arrays); track info runs through the helpers Audio62582$16..$19.
 */
public class Audio62582 extends ManagedPlaylistScreen {
  public Audio62582() {
    super("Audio62582", Audio62582_PlaylistManager.class, Audio62582_PlaylistManager.getActionPrefix(),
        R.string.Audio62582_activity_title, R.layout.audio_list_row_audio62582,
        R.array.Audio62582_track_files, R.array.Audio62582_track_titles,
        R.array.Audio62582_track_descriptions, R.array.Audio62582_track_types);
  }

  @Override
  Playlist getCurrentPlaylist() {
    // Static on the manager, so a recreated screen sees the playlist its previous instance set.
    return Audio62582_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist) {
    Audio62582_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  DialogHost.DialogListener newStatusListener(AudioItem item) {
    // One new object per call; nothing is reused between items.
    return new Audio62582$16(this, item);
  }

  @Override
  TrackInfoListener newTagListener(AudioItem item) {
    return new Audio62582$17(this, item);
  }

  @Override
  Runnable newKnownBadStreamStep(AudioItem item) {
    return new Audio62582$18(this, item);
  }

  @Override
  Runnable newUnreadableAssetStep() {
    return new Audio62582$19(this);
  }
}
