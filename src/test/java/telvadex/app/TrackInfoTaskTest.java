/*
 * Runs each track-info task against the stub server or Robolectric's media retriever and checks
 * what its listener receives. The status test opens live connections first, so the server's counts
 * are already set when the task queries it, and it closes them only after the result has arrived.
 * Results are asserted only after run() has finished the background work and flushed the main
 * looper.
 */
package telvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info tasks: a live stream's status page and the tags of a bundled file. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
  /** Records what a DialogHost reports, in order. */
  static class Recorder implements DialogHost.DialogListener {
    /**
     * Error reports are kept as "url code" strings and results as the TrackInfo2 objects, in one
     * list, so tests can check both order and count.
     */
    final List<Object> calls = new ArrayList<>();

    @Override public void onLoadError(String url, int code) {
      calls.add(url + " " + code);
    }

    @Override public void onTrackInfo(TrackInfo2 info) {
      calls.add(info);
    }
  }

  /** Runs a task's background work, then the main thread's delivery of its result. */
  @SafeVarargs static <P> void run(TrackInfoTask<P> task, P... params) throws Exception {
    task.execute(params).get();
    // Delivery of the result waits on the main looper, and idle() runs everything queued there, so
    // the listener has been called before the assertions.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Rule
  public StubServerRule stubServer = new StubServerRule();

  /** Opens the live stream and reads its first bytes, so that the server counts the listener. */
  static HttpURLConnection listen() throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765/live").openConnection();
    // 'R' is the first byte of the RIFF header, and the server counts a listener before it sends
    // headers, so once this byte arrives the count includes this connection.
    assertEquals('R', connection.getInputStream().read());
    return connection;
  }

  @Test
  public void theStatusPageGivesTheStationsListenersAndSong() throws Exception {
    // A title that holds commas checks that the song is read as the whole rest of the line after
    // the sixth comma.
    stubServer.server.songTitle = "Night Train, Live, at 9";
    HttpURLConnection first = listen();
    HttpURLConnection second = listen();
    Recorder recorder = new Recorder();
    run(new DialogHost(recorder), "http://localhost:8765/live");
    first.disconnect();
    second.disconnect();

    assertEquals(1, recorder.calls.size());
    TrackInfo2 info = (TrackInfo2) recorder.calls.get(0);
    // Both connections come from the same loopback address, so the server counts 2 listeners but 1
    // host. 128 is 8000 * 16 / 1000, and 32 is the server's default maximum.
    assertEquals(2, info.currentListeners);
    assertEquals(1, info.uniqueListeners);
    assertEquals(2, info.peakListeners);
    assertEquals(32, info.maxListeners);
    assertEquals(128, info.bitrate);
    assertEquals(1, info.streamStatus);
    assertEquals("Night Train, Live, at 9", info.getSongTitle());
  }

  @Test
  public void anUnreachableStatusPageReportsTheStreamUrlThenTheEmptyStatus() throws Exception {
    Recorder recorder = new Recorder();
    // The connection to port 1 is expected to fail, giving code -1 against the stream URL, then
    // the shared empty TrackInfo2, which is checked by identity.
    run(new DialogHost(recorder), "http://localhost:1/live");
    assertEquals(2, recorder.calls.size());
    assertEquals("http://localhost:1/live -1", recorder.calls.get(0));
    assertSame(TrackInfo2.empty(), recorder.calls.get(1));
  }

  @Test
  public void theAssetTaskGivesTheTagsOfABundledFile() throws Exception {
    AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("chime.wav");
    // Robolectric's retriever returns metadata only for a registered data source, so this one uses
    // the same descriptor, offset and length the task gets. The album is never registered and is
    // expected back as an empty string.
    DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    final TrackInfo[] loaded = new TrackInfo[1];
    run(new AssetTrackInfoTask(new TrackInfoListener() {
      @Override public void onTrackInfoLoaded(TrackInfo info) {
        loaded[0] = info;
      }
    }), file);
    assertEquals("Bell", loaded[0].artist);
    assertEquals("", loaded[0].album);
    assertEquals("2001", loaded[0].year);
  }
}
