/*
 * Ties one screen's resources to ManagedPlaylistScreen: the constructor passes the screen name,
 * its manager class and action prefix, the title, the row layout and the file, title, description
 * and type arrays. The overrides route the current playlist through Audio62398_PlaylistManager's
 * static methods and build a new helper object per request, each bound to this screen.
 */
package telvadex.app;

/**
 * A playlist screen whose playlist Audio62398_PlaylistManager loads (or, when it has no recent
 * copy, expands from the screen's arrays); track info runs through the helpers Audio62398$16..$19.
 */
public class Audio62398 extends ManagedPlaylistScreen {
  public Audio62398() {
    super("Audio62398", Audio62398_PlaylistManager.class, Audio62398_PlaylistManager.getActionPrefix(),
        R.string.Audio62398_activity_title, R.layout.audio_list_row_audio62398,
        R.array.Audio62398_track_files, R.array.Audio62398_track_titles,
        R.array.Audio62398_track_descriptions, R.array.Audio62398_track_types);
  }

  @Override
  Playlist getCurrentPlaylist() {
    // Held statically by the manager, so every instance of this screen reads the same playlist.
    return Audio62398_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist) {
    Audio62398_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  DialogHost.DialogListener newStatusListener(AudioItem item) {
    // A new listener on each call, tied to this screen and the given item.
    return new Audio62398$16(this, item);
  }

  @Override
  TrackInfoListener newTagListener(AudioItem item) {
    return new Audio62398$17(this, item);
  }

  @Override
  Runnable newKnownBadStreamStep(AudioItem item) {
    return new Audio62398$18(this, item);
  }

  @Override
  Runnable newUnreadableAssetStep() {
    return new Audio62398$19(this);
  }
}
