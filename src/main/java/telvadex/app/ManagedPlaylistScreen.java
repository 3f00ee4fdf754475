/*
 * Shows a playlist and, on request, one track's info, for subclasses that supply the manager
 * service, the prefix and the resources. On creation it registers for the manager's broadcasts and
 * asks it to LOAD the saved list. A NOT_LOADED reply makes it EXPAND the resource arrays instead,
 * and LOADED or EXPANDED hand the manager's playlist to the adapter. Track info flows from the
 * context menu to dialog 3, whose preparation starts a fetch; results return through the listeners
 * and steps the subclass supplies.
 */
package telvadex.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The screens Audio62398 and Audio62582: a playlist that the screen's own manager loads (or, when
 * it has no recent copy, expands from the screen's arrays). A row's context menu shows the track's
 * info: dialog 3 runs the fetch through the screen's helpers $16..$19, dialog 2 shows the
 * trackInfo* fields. Each screen names its manager, resources and helpers.
 */
abstract class ManagedPlaylistScreen extends AndromoActivity
    implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {
  /**
   * Ids for showDialog and removeDialog: 2 is the result dialog, and 3 is the progress dialog that
   * starts each fetch.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Extra names always use this fixed prefix, unlike action and broadcast names, which use the
   * screen's own prefix.
   */
  private static final String EXTRA = "telvadex.app.PlaylistManager.extra.";

  private final String name;
  private final Class<?> manager;
  /**
   * Action and broadcast names are built on this, e.g. prefix + "action.LOAD" and prefix +
   * "broadcast.PLAYLIST_LOADED".
   */
  private final String prefix;
  private final int titleId;
  private final int rowLayout;
  /**
   * Array resource ids in the order files, titles, descriptions, types; expandPlaylist reads them
   * by index.
   */
  private final int[] trackArrays;

  /** Created on the main thread, so the track-info steps posted to it run there. */
  private final Handler handler = new Handler();
  private PlaylistAdapter adapter;
  /**
   * Null until the first LOADED or EXPANDED broadcast that finds a manager playlist. Its folder
   * locates bundled files.
   */
  private Playlist playlist;

  /**
   * Set when dialog 2 is first created; until then updateTrackInfoViews returns at once.
   */
  private View trackInfoView;
  /**
   * Dialog 2's content is kept in fields so every refill of the views shows the latest values. The
   * fields are package-private, so other code in the package can set them.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True from showTrackInfo until dialog 2 is closed with OK or cancelled.
   */
  boolean showingTrackInfo;
  /** The track whose info is being fetched, and the task fetching it. */
  AudioItem pendingItem;
  /**
   * Kept so that cancelling dialog 3, or onDestroy, can stop the fetch; clearTrackInfo drops it.
   */
  TrackInfoTask infoTask;
  /** The live stream whose status page failed last; it is not asked again. */
  volatile String lastBadHtml;

  /** name: the screen's class name, which names its playlist file and path. */
  ManagedPlaylistScreen(String name, Class<?> manager, String prefix, int titleId, int rowLayout,
      int files, int titles, int descriptions, int types) {
    this.name = name;
    this.manager = manager;
    this.prefix = prefix;
    this.titleId = titleId;
    this.rowLayout = rowLayout;
    this.trackArrays = new int[] { files, titles, descriptions, types };
  }

  /** The manager's current playlist (each manager holds its own). */
  abstract Playlist getCurrentPlaylist();

  /**
   * expandPlaylist passes a newly built playlist through this before it asks the manager to
   * expand.
   */
  abstract void setCurrentPlaylist(Playlist playlist);

  /** The helpers: $16 for a live stream's status, $17 for tags, $18 and $19 as posted below. */
  abstract DialogHost.DialogListener newStatusListener(AudioItem item);

  abstract TrackInfoListener newTagListener(AudioItem item);

  /**
   * Posted instead of a fetch when a live stream has no URI or its URI equals lastBadHtml.
   */
  abstract Runnable newKnownBadStreamStep(AudioItem item);

  /**
   * Posted when the bundled file cannot be opened, after the request has been cleared.
   */
  abstract Runnable newUnreadableAssetStep();

  /** LOADED and EXPANDED bring the manager's playlist; NOT_LOADED asks it to expand one. */
  private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The other registered actions, LOADED and EXPANDED, are acted on only when the manager
      // holds a playlist; otherwise the list on screen stays as it is.
      if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
        expandPlaylist();
      } else if (getCurrentPlaylist() != null) {
        playlist = getCurrentPlaylist();
        adapter.setPlaylist(playlist);
      }
    }
  };

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(titleId);
    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    adapter = new PlaylistAdapter(this, this, this, null, rowLayout, false);
    recyclerView.setAdapter(adapter);

    // Registered before LOAD is sent, so the manager's reply cannot be missed.
    IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
    filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
    filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
    // With CATEGORY_DEFAULT in the filter, broadcasts carrying that category match, and so do
    // broadcasts with no category.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, filter);

    // A saved copy younger than a day is taken as it is.
    Intent load = new Intent(prefix + "action.LOAD", null, this, manager);
    // For name Audio62398 this is Audio62398_playlist.json, the same file that EXPAND saves to.
    load.putExtra(EXTRA + "FILENAME", name + "_playlist.json");
    load.putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
    startService(load);
  }

  @Override
  protected void onDestroy() {
    // Unregisters the receiver and cancels any running fetch, with interruption.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
    if (infoTask != null) {
      infoTask.cancel(true);
    }
    super.onDestroy();
  }

  /** The manager expands the screen's arrays into the playlist it hands over, and saves it. */
  private void expandPlaylist() {
    // Builds a playlist at path name + "/playlist", e.g. Audio62398/playlist, owned by the
    // concrete class. It is set as the manager's playlist before EXPAND is sent.
    Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
    pb.path = name + "/playlist";
    pb.ownerClassName = getClass().getName();
    setCurrentPlaylist(pb.build());

    Intent expand = new Intent(prefix + "action.EXPAND", null, this, manager);
    expand.putExtra(EXTRA + "FILES_RES_ID", trackArrays[0]);
    expand.putExtra(EXTRA + "TITLES_RES_ID", trackArrays[1]);
    expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", trackArrays[2]);
    expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackArrays[3]);
    expand.putExtra(EXTRA + "FILENAME", name + "_playlist.json");
    expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    startService(expand);
  }

  /** The screen lists tracks and shows their info; it plays nothing, so a tap does nothing. */
  @Override
  public void onTrackSelected(int position) {
  }

  @Override
  public void onCreateTrackMenu(ContextMenu menu, int position) {
    AudioItem item = adapter.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      // Group 6 marks the track-info item, and its id is the row position, which
      // onContextItemSelected reads back.
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // Other menus, and a position that no longer maps to an item, go to the default handling.
    if (menuItem.getGroupId() != 6 || adapter.getItem(menuItem.getItemId()) == null) {
      return super.onContextItemSelected(menuItem);
    }
    // This must be set before showDialog, because preparing dialog 3 starts the fetch for this
    // item.
    pendingItem = adapter.getItem(menuItem.getItemId());
    showDialog(DIALOG_GETTING_TRACK_INFO);
    return true;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    if (id == DIALOG_TRACK_INFO) {
      // Dialog 2 is never removed, so this view is inflated once and later showings refill it in
      // place.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
    }
    if (id == DIALOG_GETTING_TRACK_INFO) {
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Cancelling dialog 3 stops the fetch, forgets the item and removes the dialog, so the
          // next request builds a new one.
          if (infoTask != null) {
            infoTask.cancel(true);
          }
          clearTrackInfo();
          removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
      });
      return progressDialog;
    }
    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Runs on every showDialog, even for a cached dialog. Each opening of dialog 3 therefore
    // starts a fetch, and each opening of dialog 2 refreshes its views.
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      updateTrackInfoViews();
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      fetchTrackInfo();
    }
  }

  /**
   * A live stream's status page is asked unless it failed last time; any other track's tags are
   * read, a bundled file's from the assets (under the playlist's folder when it has one).
   */
  private void fetchTrackInfo() {
    final AudioItem item = pendingItem;
    // With no item, the removal is posted so it runs after the current showDialog call has
    // returned.
    if (item == null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
      });
    } else if (item.type.isLiveStream()) {
      // A stream with no URI, or with the URI that failed last, goes to the subclass step and
      // sends no request.
      if (item.uri != null && !item.uri.equals(lastBadHtml)) {
        DialogHost task = new DialogHost(newStatusListener(item));
        infoTask = task;
        task.execute(item.uri);
      } else {
        handler.post(newKnownBadStreamStep(item));
      }
    } else if (item.isAsset()) {
      AssetTrackInfoTask task = new AssetTrackInfoTask(newTagListener(item));
      infoTask = task;
      try {
        String folder = playlist.folder;
        // Folder "music" and uri "a.mp3" open music/a.mp3; a null or empty folder opens a.mp3 from
        // the assets root.
        task.execute(getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri));
      } catch (IOException e) {
        // The task was created but never run, so the request is cleared before the failure step is
        // posted.
        clearTrackInfo();
        handler.post(newUnreadableAssetStep());
      }
    } else {
      StreamTrackInfoTask task = new StreamTrackInfoTask(newTagListener(item));
      infoTask = task;
      task.execute(item.uri);
    }
  }

  /**
   * Shows a live stream's status: the title gets the song playing, the stream block its status,
   * listeners, peak, maximum and bitrate; with no status (TrackInfo2.empty()) the item's own.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    // Cleared at once on the calling thread. The dialog work is posted, so it runs on the main
    // thread after the caller returns.
    clearTrackInfo();
    handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        String newline = System.getProperty("line.separator");
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        // Only a non-null info that is not the same object TrackInfo2.empty() returns here fills
        // the title and the stream block.
        if (info != null && info != TrackInfo2.empty()) {
          if (info.getSongTitle().length() > 0) {
            // An item "Radio One" playing "Tune" gives "Radio One", a blank line, then "Tune".
            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
          }
          // A non-zero streamStatus reads as online and zero as offline; the five lines are joined
          // with the system line separator.
          trackInfoShoutcast = getString(info.streamStatus != 0
              ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
              + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
              + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
              + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
              + getString(R.string.metadata_bitrate, info.bitrate);
        }
        // The tag sections are emptied so values from an earlier track do not show; empty sections
        // are then hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        // Fills an existing view now. On the first showing trackInfoView is still null, and
        // onPrepareDialog fills it right after onCreateDialog inflates it.
        updateTrackInfoViews();
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
      }
    });
  }

  /** The helpers' first step once a result is in: the request is over. */
  void clearTrackInfo() {
    // Nulling infoTask keeps a later cancel or onDestroy from reaching a finished task.
    infoTask = null;
    pendingItem = null;
  }

  /**
   * Puts the trackInfo* fields into dialog 2's views, once it has them; an empty section is
   * hidden with its heading and line, an empty title reads "no title".
   */
  void updateTrackInfoViews() {
    // Null until dialog 2 has been created once; a null title is treated like an empty one.
    if (trackInfoView == null) {
      return;
    }
    ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
        trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
    showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
    showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
    showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
    showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
    showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
  }

  private void showSection(int headingId, int lineId, int textId, String text) {
    // Null text counts as empty. GONE rather than INVISIBLE means a hidden section takes no space
    // in the layout.
    int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
    trackInfoView.findViewById(headingId).setVisibility(visibility);
    trackInfoView.findViewById(lineId).setVisibility(visibility);
    TextView textView = (TextView) trackInfoView.findViewById(textId);
    textView.setText(text);
    textView.setVisibility(visibility);
  }

  /** The helpers' step just before dialog 2 is shown; its views are filled as it is prepared. */
  void prepareTrackInfoDialog() {
  }
}
