/*
 * Runs Audio64815_PlaylistManager through start intents and its broadcasts against the local
 * podcast server. A load finds no file at first and reports NOT_FOUND, then finds a file that is
 * no playlist and reports ERROR_LOADING. Next a seeded playlist is expanded from the Audio64815
 * track arrays, saved to FILENAME and loaded back. The order matters: EXPAND works on the playlist
 * set through setCurrentPlaylist, and LOAD reads the file that SAVE wrote.
 */
package telvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A playlist manager run as Android starts it, against the stand-in podcast server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Actions and broadcasts share this prefix, while the extras use the generic PlaylistManager
   * prefix below.
   */
  private static final String PREFIX = "telvadex.app.Audio64815.PlaylistManager.";
  private static final String EXTRA = "telvadex.app.PlaylistManager.extra.";
  private static final String FILENAME = "Audio64815_playlist.json";

  @Rule
  public StubServerRule stubServer = new StubServerRule();

  private final ServiceHost host = new ServiceHost();

  @Test
  public void loadingAMissingFileFailsAndAnExpandedSavedPlaylistLoadsBack() throws Exception {
    host.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
        PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED");
    host.app.startService(Audio64815_PlaylistManager.createLoadIntent(host.app, FILENAME));
    Intent notLoaded = host.waitForBroadcast(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
    // The STATUS extra tells the failure reasons apart, and here it is NOT_FOUND.
    assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

    // A file that is no playlist fails without an exception: the reason says so, and the
    // manager is not left loading.
    try (OutputStream out = host.app.openFileOutput(FILENAME, Context.MODE_PRIVATE)) {
      // The garbage file uses the same private file name that LOAD reads.
      out.write("no playlist".getBytes("UTF-8"));
    }
    // Clearing makes the next wait match the new NOT_LOADED broadcast rather than the first one.
    host.broadcasts.clear();
    host.app.startService(Audio64815_PlaylistManager.createLoadIntent(host.app, FILENAME));
    notLoaded = host.waitForBroadcast(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
    assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
    assertFalse(Audio64815_PlaylistManager.isLoadingOrExpanding(host.app));

    Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(host.app);
    seed.path = "Audio64815/playlist_467161_477809_64815";
    // EXPAND works on the manager's current playlist, so the seed has to be set first.
    Audio64815_PlaylistManager.setCurrentPlaylist(seed.build());
    Intent expand = managerIntent("action.EXPAND");
    // The four extras are array resource IDs, matching the four parallel arrays
    // PlaylistExpander.expand takes.
    expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio64815_track_files);
    expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio64815_track_titles);
    expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio64815_track_descriptions);
    expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio64815_track_types);
    host.app.startService(expand);
    host.waitForBroadcast(PREFIX + "broadcast.PLAYLIST_EXPANDED");
    // The expanded playlist is kept so it can be compared with the copy loaded back later.
    Playlist expanded = Audio64815_PlaylistManager.getCurrentPlaylist();

    host.app.startService(managerIntent("action.SAVE"));
    host.waitForBroadcast(PREFIX + "broadcast.PLAYLIST_SAVED");
    // This LOAD reads the file SAVE has just written to FILENAME.
    host.app.startService(Audio64815_PlaylistManager.createLoadIntent(host.app, FILENAME));
    Intent loaded = host.waitForBroadcast(PREFIX + "broadcast.PLAYLIST_LOADED");

    Playlist playlist = Audio64815_PlaylistManager.getCurrentPlaylist();
    // The loaded playlist is a new object, yet it has the same id, title, track URIs and
    // five-track size as the saved one.
    assertNotSame(expanded, playlist);
    assertEquals(expanded.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals("Stand-in Podcast", playlist.title);
    assertEquals(PlaylistTest.uris(expanded), PlaylistTest.uris(playlist));
    assertEquals(5, playlist.size());
  }

  /**
   * Every manager intent here is explicit and carries FILENAME, so SAVE and LOAD use the same
   * file.
   */
  private Intent managerIntent(String action) {
    Intent intent = new Intent(PREFIX + action, null, host.app, Audio64815_PlaylistManager.class);
    intent.putExtra(EXTRA + "FILENAME", FILENAME);
    return intent;
  }
}
