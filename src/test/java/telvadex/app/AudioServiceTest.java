/*
 * Plays a two-track playlist through AudioService under Robolectric and checks the state
 * broadcasts in order. The bundled asset is registered with ShadowMediaPlayer so the shadow player
 * can prepare it. The test then binds to the service to get the instance. Play, pause, next and
 * stop are sent as start intents, each followed by a wait for the matching state, and finally the
 * recorded BROADCAST_STATE_CHANGED extras are compared with the expected sequence.
 */
package telvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  private final ServiceHost host = new ServiceHost();
  private AudioService service;

  @After
  public void resetDataSources() {
    // Clearing DataSource after each test keeps the file-descriptor transform and media info from
    // carrying over into the next one.
    DataSource.reset();
  }

  @Test
  public void playPauseNextStopOnTwoBundledTracks() throws Exception {
    // Bundled tracks are opened as asset file descriptors: name them by their offset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    try (AssetFileDescriptor chime = host.app.getAssets().openFd("chime.wav")) {
      // One registration covers both tracks because they open the same asset. The MediaInfo gives
      // a 60000 ms duration and zero preparation delay.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chime.getFileDescriptor(),
          chime.getStartOffset(), chime.getLength()), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }
    // Two "file" tracks titled One and Two with empty descriptions. The four arrays are read in
    // parallel by index.
    Playlist playlist = new Playlist.PlaylistExpander("AudioServiceTest/playlist", "Chimes")
        .expand(new String[] { "chime.wav", "chime.wav" }, new String[] { "One", "Two" },
            new String[] { "", "" }, new String[] { "file", "file" }).build();
    host.listen(AudioService.BROADCAST_STATE_CHANGED);

    Intent start = new Intent("telvadex.app.audio.action.START", null, host.app, AudioService.class);
    host.answerBind(start);
    host.app.bindService(start, new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is a ServiceBinder, and its serviceReference yields the service instance.
        service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      }

      @Override public void onServiceDisconnected(ComponentName name) {
      }
    }, Context.BIND_AUTO_CREATE);
    // The connection callback arrives asynchronously, so the test waits for it before using the
    // service.
    host.waitFor(() -> service != null);

    service.setPlaylist(playlist);
    send(service.getPlayAction(), () -> service.isPlaying());
    assertSame(playlist.getItem(0), service.getCurrentItem());
    // The now-playing text is the current track's title.
    assertEquals("One", service.getNowPlayingText());
    send(service.getPauseAction(), () -> service.isPaused());
    // A screen hands over a reloaded copy of the playlist: play resumes the paused track.
    service.setPlaylist(new Playlist.PlaylistExpander("AudioServiceTest/playlist", "Chimes")
        .expand(new String[] { "chime.wav", "chime.wav" }, new String[] { "One", "Two" },
            new String[] { "", "" }, new String[] { "file", "file" }).build());
    send(service.getPlayAction(), () -> service.isPlaying());
    // After next, the current item is the second track, and the playlist's current index moves
    // with it.
    send(service.getNextAction(), () -> service.isPlaying());
    assertSame(service.getPlaylist().getItem(1), service.getCurrentItem());
    assertEquals(1, service.getPlaylist().getCurrentIndex());
    send(service.getStopAction(), () -> service.isStopped());
    // Stopping clears the current item.
    assertNull(service.getCurrentItem());

    List<String> states = new ArrayList<>();
    for (Intent intent : host.broadcasts) {
      states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
    }
    // Only the first play and next go through Preparing, because resuming a paused track plays
    // without preparing it again. That makes seven broadcasts for the five actions.
    assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Stopped"),
        states);
  }

  private void send(String action, Callable<Boolean> until) throws Exception {
    Intent intent = new Intent(action, null, host.app, AudioService.class);
    // Every action carries track index 0, yet next still lands on index 1, as the assertions above
    // check.
    intent.putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
    host.app.startService(intent);
    host.waitFor(until);
  }
}
