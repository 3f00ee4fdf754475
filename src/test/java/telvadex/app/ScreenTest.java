/*
 * Runs every screen listed in screens() through the same user tasks under Robolectric: tapping
 * rows, the player buttons and seek bar, shuffle and repeat buttons and menus, the row
 * context-menu groups, sharing, caching and refresh. launch() prepares the ServiceHost, builds the
 * screen through its whole lifecycle and waits until a playlist is loaded and rows are laid out.
 * Because the screen reaches its services only through intents and binds, every check after an
 * action goes through host.waitFor, which keeps delivering started-service intents and idling the
 * main looper. The @After methods stop the server if one ran, reset DataSource and destroy every
 * screen started.
 */
package telvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The jobs of the playlist screens, each started as Android starts it, with ServiceHost doing the
 * host's part. Each screen adds itself to screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
  /**
   * The parameterized runner builds one ScreenTest per listed class and runs every test for each;
   * the name pattern labels each run by its class.
   */
  @Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return Arrays.asList(new Object[][] {
        { Audio62399.class },
        { Audio62401.class },
        { Audio62872.class },
        { Audio64581.class },
        { Audio64808.class },
        { Audio64815.class },
        { Audio65226.class },
        { Audio74356.class },
        { Audio74897.class },
        { Audio115927.class },
    });
  }

  /** The stand-in server, run only where a test reaches it: port 8765 is shared with other runs. */
  private final StubServerRule server = new StubServerRule();
  /**
   * Set once before() has run, so after() only stops a server that started, and runServer can be
   * called from both launch() and a test.
   */
  private boolean serverRunning;

  private final Class<? extends Activity> screen;
  private final ServiceHost host = new ServiceHost();
  private Activity activity;
  /**
   * Every controller start() built, including the second screen some tests start, so stopScreens
   * can destroy them all.
   */
  private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
  /**
   * The single AudioService instance that ServiceHost hands the screen's bind and start intents
   * to.
   */
  private AudioService audio;

  public ScreenTest(Class<? extends Activity> screen) {
    this.screen = screen;
  }

  @Before
  public void launch() throws Throwable {
    String name = screen.getSimpleName();
    // A screen whose track arrays form an expandable playlist needs the server at launch, because
    // the playlist is expanded while the screen starts; resource gives 0 when the screen has no
    // such array.
    if (Playlist.isExpandable(host.app, resource(name + "_track_types"), resource(name + "_track_files"))) {
      runServer();
    }
    // hostScreen must run before the screen is built: it sets up the answers to the binds the
    // screen makes while it is being created.
    host.hostScreen();
    // Returns the instance hostScreen already created for the audio bind, so the test and the
    // screen see the same service.
    audio = host.service(AudioService.class);
    activity = start();
    // Waits for both the service's playlist and laid-out rows, since the tests read rows by
    // position straight away.
    host.waitFor(() -> audio.getPlaylist() != null && rows().getChildCount() > 0);
  }

  /** Runs the stand-in server until the test ends. */
  private void runServer() throws Throwable {
    // Guards against a second before() when launch and a test both ask for the server.
    if (!serverRunning) {
      server.before();
      serverRunning = true;
    }
  }

  @After
  public void stopServer() {
    if (serverRunning) {
      server.after();
    }
  }

  @After
  public void resetDataSources() {
    // Resets DataSource's static state, which hostScreen changes with setFileDescriptorTransform
    // and which would otherwise carry into the next test.
    DataSource.reset();
  }

  /**
   * Stops the screens the test started, as leaving them does: a running screen would otherwise
   * stay registered for the app's broadcasts, which outlive the test.
   */
  @After
  public void stopScreens() {
    for (ActivityController<? extends Activity> controller : started) {
      // Pause, stop, then destroy is the order Android uses when a screen is left.
      controller.pause().stop().destroy();
    }
  }

  private Activity start() {
    // setup() takes the screen through create, start and resume until it is visible, so it binds
    // and lays out rows as it would on a device.
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
    started.add(controller);
    return controller.get();
  }

  @Test
  public void rowsShowTheTrackTitles() {
    PlaylistAdapter adapter = (PlaylistAdapter) rows().getAdapter();
    // The child count must equal the playlist size: every track has a row on screen at once, so
    // row(i) finds a holder for each.
    assertEquals(audio.getPlaylist().size(), rows().getChildCount());
    for (int i = 0; i < adapter.getItemCount(); i++) {
      assertEquals(adapter.getItem(i).title, text(row(i)));
    }
  }

  @Test
  public void tappingARowPlaysIt() throws Exception {
    // A FILE track plays from a bundled asset, which hostScreen makes a minute of sound.
    int position = rowOf(TrackType.FILE);
    row(position).performClick();
    host.waitFor(() -> audio.isPlaying());
    assertEquals(position, audio.getPlaylist().getCurrentIndex());
    assertEquals(View.GONE, view(R.id.play).getVisibility());
    assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    assertEquals(audio.getPlaylist().getItem(position).title, text(view(R.id.track_title)));
    // The playing row carries ic_media_play as its leading mark.
    assertEquals(android.R.drawable.ic_media_play, markOf(position));

    // Three seconds of main-looper time move the player and the screen's progress updates along,
    // so progress has reached at least 2000 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    SeekBar seekBar = (SeekBar) view(R.id.seekbar);
    // The maximum is the track length in milliseconds: 60000 from the media info hostScreen sets,
    // which the screen shows as "1:00".
    assertEquals(60000, seekBar.getMax());
    assertTrue(seekBar.getProgress() >= 2000);
    assertEquals(TimeFormatter.format(seekBar.getProgress()), text(view(R.id.time_current)));
    assertEquals("1:00", text(view(R.id.time_total)));
  }

  @Test
  public void playPauseNextAndPrevious() throws Exception {
    // Play with no track chosen starts the first one, index 0.
    view(R.id.play).performClick();
    host.waitFor(() -> audio.isPlaying());
    assertEquals(0, audio.getPlaylist().getCurrentIndex());

    view(R.id.pause).performClick();
    host.waitFor(() -> audio.isPaused());
    assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    // A paused track's row is marked with ic_media_pause instead.
    assertEquals(android.R.drawable.ic_media_pause, markOf(0));

    view(R.id.next).performClick();
    host.waitFor(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 1);
    view(R.id.prev).performClick();
    host.waitFor(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 0);
    // After next and then previous, the service's current item is again the playlist's item 0.
    assertEquals(audio.getPlaylist().getItem(0), audio.getCurrentItem());
  }

  @Test
  public void shuffleAndRepeatButtonsAreKept() throws Exception {
    List<String> shown = rowTitles();
    view(R.id.indicator_shuffle).performClick();
    // The first click turns shuffle on, shows the toast and stores SHUFFLE under PLAYLIST_MODE.
    assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
    // Off and on again until the shuffle has moved a track; then the rows show the new order.
    for (int i = 0; i < 20 && playlistTitles().equals(shown); i++) {
      // Each pair turns shuffle off and on again, which reshuffles; at most 20 pairs are tried.
      view(R.id.indicator_shuffle).performClick();
      view(R.id.indicator_shuffle).performClick();
    }
    // Lets the adapter's pending update run before the rows are read back.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(playlistTitles(), rowTitles());

    // Repeat steps through modes: the first click gives ONE_TRACK, the second ALL_TRACKS with its
    // toast, and the service takes the mode as well.
    view(R.id.indicator_repeat).performClick();
    assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
    view(R.id.indicator_repeat).performClick();
    assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
  }

  @Test
  public void shuffleAndRepeatMenusAreKept() throws Exception {
    // The menu route sets the same modes as the buttons: SHUFFLE on the service's playlist and
    // ONE_TRACK in the preferences.
    shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
    shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
    assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));

    // A new start of the screen reads them back: its menu checks them.
    activity = start();
    host.waitFor(() -> rows().getChildCount() > 0);
    android.view.Menu menu = shadowOf(activity).getOptionsMenu();
    // Called by hand, as opening the menu would do, so the checks are set from the saved modes.
    activity.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
  }

  @Test
  public void draggingTheSeekBarSeeks() throws Exception {
    view(R.id.play).performClick();
    host.waitFor(() -> audio.isPlaying());
    SeekBar seekBar = (SeekBar) view(R.id.seekbar);
    // The listener is called with fromUser true, as a drag does: 30000 ms of the 60000 maximum,
    // shown as "0:30".
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    host.waitFor(() -> audio.getCurrentPosition() >= 30000);
    assertEquals("0:30", text(view(R.id.time_current)));
  }

  @Test
  public void trackInfoShowsTheTagsOfABundledFile() throws Exception {
    int position = rowOf(TrackType.FILE);
    // The tags are keyed by the data source the player sees for the asset, which assetSource
    // builds the same way.
    DataSource source = host.assetSource(audio.getPlaylist().getItem(position).uri);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

    // Group 6 is the track-info entry; it shows the progress dialog before the info dialog.
    select(position, 6);
    Dialog dialog = trackInfoDialog();
    assertEquals(audio.getPlaylist().getItem(position).title, text(dialog.findViewById(R.id.title_text)));
    assertEquals("Bell", text(dialog.findViewById(R.id.artist_text)));
    assertEquals("2001", text(dialog.findViewById(R.id.year_text)));
    // No album tag was added, so its line is hidden.
    assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());

    // Turned while the tags are read again: Android shows the progress dialog (3) again before an
    // expanded playlist is back (Robolectric leaves that to the test), and the fetch starts anew.
    select(position, 6);
    // started.get(0) is the controller launch() built; recreate swaps in a new activity, so the
    // field has to be read again.
    ActivityController<? extends Activity> controller = started.get(0);
    controller.recreate();
    activity = controller.get();
    activity.showDialog(3);
    // The new screen reads the tags again and shows the same artist.
    assertEquals("Bell", text(trackInfoDialog().findViewById(R.id.artist_text)));
  }

  @Test
  public void trackInfoShowsTheTagsOfTheRemoteFile() throws Exception {
    int position = rowOf(TrackType.URL);
    AudioItem item = audio.getPlaylist().getItem(position);
    // A URL track's tags are keyed by a data source made from its URI string.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item.uri),
        MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");

    select(position, 6);
    Dialog dialog = trackInfoDialog();
    assertEquals(item.title, text(dialog.findViewById(R.id.title_text)));
    assertEquals("Talks", text(dialog.findViewById(R.id.album_text)));
    assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
  }

  @Test
  public void trackInfoShowsTheStatusOfTheLiveStream() throws Throwable {
    // A LIVE track's status is fetched from the server, so the server is started here even when
    // launch did not start it.
    runServer();
    select(rowOf(TrackType.LIVE), 6);
    Dialog dialog = trackInfoDialog();
    // The status text has five lines: the online status first, then the listener line with both
    // counts zero.
    String[] lines = text(dialog.findViewById(R.id.shoutcast_text)).split("\n");
    assertEquals(activity.getString(R.string.metadata_status_online), lines[0]);
    assertEquals(activity.getString(R.string.metadata_current_listeners, 0, 0), lines[1]);
    assertEquals(5, lines.length);
  }

  @Test
  public void ringtoneNotificationAndAlarmSoundAfterThePermissionAnswer() throws Exception {
    int position = rowOf(TrackType.FILE);
    // Group 1 sets the ringtone; it first asks for WRITE_EXTERNAL_STORAGE.
    select(position, 1);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    // Granting in the shadow app and then delivering the result to the screen is what a user's yes
    // does; the ringtone is only set after that.
    shadowOf(host.app).grantPermissions(request.requestedPermissions);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] { PackageManager.PERMISSION_GRANTED });
    // SetRingtoneService runs through the started-service delivery inside host.waitFor.
    host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null);

    // With the permission held, the other two are set at once.
    select(position, 2);
    // Groups 2 and 3 set the notification and alarm sounds.
    select(position, 3);
    host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) != null &&
        RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM) != null);
  }

  @Test
  public void shareFromARow() throws Exception {
    int position = rowOf(TrackType.URL);
    AudioItem item = audio.getPlaylist().getItem(position);
    // Group 4 shares the row; for a URL track the shared text holds the title followed by the URI.
    select(position, 4);
    Intent send = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(activity.getString(R.string.listening_to, item.title + " " + item.uri),
        send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void shareFromTheOptionsMenu() throws Exception {
    row(rowOf(TrackType.FILE)).performClick();
    host.waitFor(() -> audio.isPlaying());
    shadowOf(activity).clickMenuItem(R.id.share);
    Intent send = shadowOf(activity).getNextStartedActivity();
    // Sharing from the options menu uses the current track's title alone.
    assertEquals(activity.getString(R.string.listening_to, audio.getCurrentItem().title),
        send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void stopAndGoToCurrentTrack() throws Exception {
    view(R.id.play).performClick();
    host.waitFor(() -> audio.isPlaying());
    shadowOf(activity).clickMenuItem(R.id.stop);
    host.waitFor(() -> audio.isStopped());
    assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    // A stop blanks the title of the track that played.
    assertEquals("", text(view(R.id.track_title)));

    // After the stop there is no current track to scroll to, so a toast says so.
    shadowOf(activity).clickMenuItem(R.id.goto_current_track);
    assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  /** Groups 11 to 19: the cache actions of the remote file's row. */
  @Test
  public void cacheActionsOnTheRemoteFile() throws Throwable {
    runServer();
    int position = rowOf(TrackType.URL);
    String uri = audio.getPlaylist().getItem(position).uri;
    AudioCacheService cache = host.service(AudioCacheService.class);

    // The waits pin down each group: after 14 the remote file plays by streaming, and after 17 it
    // has stopped.
    select(position, 14);
    host.waitFor(() -> audio.isPlaying() && audio.isStreaming());
    select(position, 17);
    host.waitFor(() -> audio.isStopped());

    // After 12 the file is cached, and 15 then plays it from the cache, not streaming.
    select(position, 12);
    host.waitFor(() -> cache.getCacheItem(uri).cached);
    select(position, 15);
    host.waitFor(() -> audio.isPlaying() && !audio.isStreaming());
    // Two seconds of playback give group 18 a nonzero position to reset.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // After 16 playback is paused; after 18 the position and the cache item's progress are both 0.
    select(position, 16);
    host.waitFor(() -> audio.isPaused());
    select(position, 18);
    host.waitFor(() -> audio.getCurrentPosition() == 0);
    assertEquals(0, cache.getCacheItem(uri).progress);

    // After 19 the file is no longer cached; 11 then caches it and plays it from the cache in one
    // step.
    select(position, 19);
    host.waitFor(() -> !cache.getCacheItem(uri).cached);
    select(position, 11);
    host.waitFor(() -> cache.getCacheItem(uri).cached && audio.isPlaying() && !audio.isStreaming());

    select(position, 19);
    host.waitFor(() -> !cache.getCacheItem(uri).cached);
    // The cancel of a queued download goes to the downloader; the race between the two is its own.
    select(position, 12);
    select(position, 13);
    // The cancel is the last started intent; it is read before any waitFor, whose
    // getNextStartedService calls would take it off the list.
    List<Intent> started = shadowOf(host.app).getAllStartedServices();
    Intent cancel = started.get(started.size() - 1);
    assertEquals("telvadex.app.FileDownloader.action.CANCEL", cancel.getAction());
    assertEquals(uri, cancel.getStringExtra("telvadex.app.extra.FROM_URI"));
    // Either outcome is accepted, since which one wins depends on the downloader.
    host.waitFor(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED ||
        cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADED);
  }

  /**
   * A playlist with a podcast feed offers refresh: the manager expands the feed again, with the
   * spinner on the menu item meanwhile, and the rows follow the new playlist. A fixed playlist
   * offers no refresh.
   */
  @Test
  public void refreshExpandsThePlaylistAgain() throws Exception {
    // Only an expandable screen's menu has a refresh item.
    MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    String name = screen.getSimpleName();
    if (!Playlist.isExpandable(activity, resource(name + "_track_types"), resource(name + "_track_files"))) {
      assertNull(refresh);
      return;
    }
    Playlist before = audio.getPlaylist();
    assertFalse(refresh.isActionViewExpanded());

    shadowOf(activity).clickMenuItem(R.id.refresh);
    // The click expands the item's action view, the spinner, at once.
    assertTrue(refresh.isActionViewExpanded());
    // The service's playlist must be a new object, not the old one changed in place, and the
    // spinner collapses once the new playlist is in.
    host.waitFor(() -> audio.getPlaylist() != before && !refresh.isActionViewExpanded());
    PlaylistAdapter adapter = (PlaylistAdapter) rows().getAdapter();
    assertEquals(audio.getPlaylist().size(), adapter.getItemCount());
    for (int i = 0; i < adapter.getItemCount(); i++) {
      assertEquals(audio.getPlaylist().getItem(i), adapter.getItem(i));
    }
    // The rows hold the new playlist's items, not the old objects.
    assertNotSame(before.getItem(0), adapter.getItem(0));
  }

  private int resource(String arrayName) {
    // getIdentifier returns 0 when the screen defines no array by that name.
    return host.app.getResources().getIdentifier(arrayName, "array", host.app.getPackageName());
  }

  private RecyclerView rows() {
    return (RecyclerView) activity.findViewById(R.id.recycler);
  }

  private List<String> rowTitles() {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < rows().getChildCount(); i++) {
      titles.add(text(row(i)));
    }
    return titles;
  }

  private List<String> playlistTitles() {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < audio.getPlaylist().size(); i++) {
      titles.add(audio.getPlaylist().getItem(i).title);
    }
    return titles;
  }

  private View row(int position) {
    // Only positions with a laid-out row have a holder; launch waits for rows before any test
    // calls this.
    return rows().findViewHolderForAdapterPosition(position).itemView;
  }

  /** The resource of the mark at the start of a row, 0 for none. */
  private int markOf(int position) {
    // Index 0 of getCompoundDrawables is the drawable on the left of the text.
    Drawable mark = ((TextView) row(position)).getCompoundDrawables()[0];
    return mark == null ? 0 : shadowOf(mark).getCreatedFromResId();
  }

  /** The first row of a track of this type. */
  private int rowOf(TrackType type) {
    Playlist playlist = audio.getPlaylist();
    for (int i = 0; i < playlist.size(); i++) {
      if (playlist.getItem(i).type == type) {
        return i;
      }
    }
    throw new AssertionError("no " + type + " track");
  }

  private View view(int id) {
    return activity.findViewById(id);
  }

  private static String text(View view) {
    return ((TextView) view).getText().toString();
  }

  private SharedPreferences prefs() {
    // The preferences file in which the screen keeps its shuffle and repeat modes; mode 0 is
    // private.
    return activity.getSharedPreferences("telvadex.app.AudioActivity", 0);
  }

  /** Long-presses a row and picks its context-menu entry of this group, as the window would. */
  private void select(int position, int group) {
    // The menu is built from the row as a long press builds it, and the first item of the given
    // group goes to onContextItemSelected.
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    row(position).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.getGroupId() == group) {
        activity.onContextItemSelected(item);
        return;
      }
    }
    throw new AssertionError("no entry of group " + group);
  }

  /** Waits for the track-info dialog (2) to show after the progress dialog (3). */
  private Dialog trackInfoDialog() throws Exception {
    // Dialog 2 can exist before it shows, so the wait checks isShowing as well; waitFor keeps the
    // tag fetch and the looper running until then.
    host.waitFor(() -> shadowOf(activity).getDialogById(2) != null &&
        shadowOf(activity).getDialogById(2).isShowing());
    Dialog dialog = shadowOf(activity).getDialogById(2);
    assertNotNull(dialog);
    return dialog;
  }
}
