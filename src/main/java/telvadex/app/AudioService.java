package telvadex.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service
{
  /**
   * What the player is doing; copied into Playlist.playerState.
   */
  public enum PlaybackState
  {
    Stopped, Preparing, Playing, Paused
  }
  
  @Override
  public IBinder onBind(Intent paramIntent)
  {
    return null;
  }
}
