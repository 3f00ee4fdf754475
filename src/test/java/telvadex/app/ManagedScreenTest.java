/*
 * Runs the same launch, list and track-info checks on each screen class listed in screens(),
 * paired with a Callable that reads that screen's manager playlist. launch sets up ServiceHost,
 * listens for the manager's result broadcasts, starts the activity through its lifecycle and waits
 * for the first rows. The tests then compare the RecyclerView rows with the manager's playlist and
 * open track-info dialogs through the row context menu. stop tears the activity down and clears
 * DataSource afterwards.
 */
package telvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * The screens that show only what their manager loads or expands and the track info of its rows
 * (Audio62398, Audio62582), started as Android starts them, with ServiceHost doing the host's part.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ManagedScreenTest {
  @Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return Arrays.asList(new Object[][] {
        { Audio62398.class, (Callable<Playlist>) Audio62398_PlaylistManager::getCurrentPlaylist },
        { Audio62582.class, (Callable<Playlist>) Audio62582_PlaylistManager::getCurrentPlaylist },
    });
  }

  /**
   * The rule serves the podcast feed and the live stream's status that the screens fetch.
   */
  @Rule public StubServerRule server = new StubServerRule();

  private final Class<? extends Activity> screen;
  private final Callable<Playlist> managerPlaylist;
  private final ServiceHost host = new ServiceHost();
  private ActivityController<? extends Activity> controller;
  private Activity activity;

  public ManagedScreenTest(Class<? extends Activity> screen, Callable<Playlist> managerPlaylist) {
    this.screen = screen;
    this.managerPlaylist = managerPlaylist;
  }

  @Before
  public void launch() throws Exception {
    host.hostScreen();
    // The prefix is built from the screen's full class name, for example
    // telvadex.app.Audio62398.PlaylistManager.broadcast.
    String prefix = screen.getName() + ".PlaylistManager.broadcast.";
    // Listening starts before the activity is built, so broadcasts sent while it starts are
    // recorded.
    host.listen(prefix + "PLAYLIST_NOT_LOADED", prefix + "PLAYLIST_EXPANDED");
    // setup() takes the activity through create, start and resume.
    controller = Robolectric.buildActivity(screen).setup();
    activity = controller.get();
    // Rows appear only after the playlist is expanded, so launch returns once the list is showing.
    host.waitFor(() -> rows().getChildCount() > 0);
  }

  @After
  public void stop() {
    // Tearing the activity down through pause, stop and destroy lets it release what it bound or
    // registered before the next run.
    controller.pause().stop().destroy();
    DataSource.reset();
  }

  /** No saved copy: the manager's LOAD finds none, its EXPAND reads the feed, the rows follow. */
  @Test
  public void listsThePlaylistFromItsManager() throws Exception {
    String prefix = screen.getName() + ".PlaylistManager.broadcast.";
    assertNotNull(host.lastBroadcast(prefix + "PLAYLIST_NOT_LOADED"));
    assertNotNull(host.lastBroadcast(prefix + "PLAYLIST_EXPANDED"));
    Playlist playlist = managerPlaylist.call();
    PlaylistAdapter adapter = (PlaylistAdapter) rows().getAdapter();
    // The bundled file, the live stream and the feed's two episodes.
    assertEquals(4, playlist.size());
    // All four items are checked as laid-out children, not just in the adapter.
    assertEquals(4, rows().getChildCount());
    for (int i = 0; i < playlist.size(); i++) {
      assertEquals(playlist.getItem(i), adapter.getItem(i));
      // text() casts the row's itemView to TextView, so each row view shows the track title
      // directly.
      assertEquals(playlist.getItem(i).title, text(rows().findViewHolderForAdapterPosition(i).itemView));
    }
    assertEquals("Episode 2", text(rows().findViewHolderForAdapterPosition(3).itemView));
  }

  @Test
  public void trackInfoOfTheBundledFileAndTheLiveStream() throws Exception {
    PlaylistAdapter adapter = (PlaylistAdapter) rows().getAdapter();
    AudioItem file = adapter.getItem(0);
    assertEquals(TrackType.FILE, file.type);
    // Only the artist key is registered for the asset's data source, so the other tags come back
    // empty.
    ShadowMediaMetadataRetriever.addMetadata(host.assetSource(file.uri),
        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell");

    Dialog dialog = trackInfo(0);
    assertEquals(file.title, text(dialog.findViewById(R.id.title_text)));
    assertEquals("Bell", text(dialog.findViewById(R.id.artist_text)));
    // A file track shows tags and hides the live status view.
    assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

    // The first dialog has already been closed with its positive button before the live row is
    // tried.
    assertEquals(TrackType.LIVE, adapter.getItem(1).type);
    dialog = trackInfo(1);
    // For a live stream it is the other way round: the tag views are hidden and the status view
    // shows the lines from the status page.
    assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    String[] lines = text(dialog.findViewById(R.id.shoutcast_text)).split("\n");
    assertEquals(activity.getString(R.string.metadata_status_online), lines[0]);
    // The first line is the online status string, and the test expects five lines in all.
    assertEquals(5, lines.length);
  }

  private RecyclerView rows() {
    return (RecyclerView) activity.findViewById(R.id.recycler);
  }

  private static String text(View view) {
    return ((TextView) view).getText().toString();
  }

  /**
   * Long-presses a row, picks its track-info entry as the window would, and waits for dialog 2
   * to show after the progress dialog (3).
   */
  private Dialog trackInfo(int position) throws Exception {
    // Filling a ContextMenuBuilder through createContextMenu gives the same menu a long press
    // would open on that row.
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    rows().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
    MenuItem item = menu.getItem(0);
    assertEquals(activity.getString(R.string.audio_context_menu_track_info), item.getTitle());
    activity.onContextItemSelected(item);
    // The dialog is looked up by the ID the screen manages, and it is checked to be showing, not
    // just created.
    host.waitFor(() -> shadowOf(activity).getDialogById(2) != null &&
        shadowOf(activity).getDialogById(2).isShowing());
    return shadowOf(activity).getDialogById(2);
  }
}
