/*
 * Handles one request at a time on the IntentService worker, in the foreground with
 * AudioCacheSaver's notification under its own id. When the cache file is registered with
 * AudioCacheService the live map is changed, so memory and disk agree; otherwise a map is built
 * just for this write and dropped afterwards. The reply echoes KEY in both outcomes so the
 * requester can match it.
 */
package telvadex.app;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: KEY becomes cached and
 * DOWNLOADED at PATH in AUDIO_CACHE_FILENAME, through the map registered under that name if there
 * is one, else through the file's contents; the file is then written. It replies SAVED with KEY,
 * PATH and the request's AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
  private static final int NOTIFICATION_ID = 2;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  /**
   * The service is started with startForegroundService, so it enters the foreground at once.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override protected void onHandleIntent(Intent intent) {
    final String key = intent.getStringExtra("telvadex.app.extra.KEY");
    final String path = intent.getStringExtra("telvadex.app.extra.PATH");
    final String fileName = intent.getStringExtra("telvadex.app.extra.AUDIO_CACHE_FILENAME");
    File file = getFileStreamPath(fileName);
    Intent reply = new Intent("telvadex.app.AudioCacheUpdater.broadcast.SAVED");
    try {
      // A missing file starts from an empty map, so the first recorded download creates the file.
      AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
      if (map == null) {
        map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
      }
      // Path and flag are set before setState because setState tells the status listener, which
      // then sees a complete record.
      map.setPath(key, path);
      map.setFlag(key, true);
      map.setState(key, CacheItem.CacheState.DOWNLOADED);
      // Writes the whole map, not just this key.
      map.save(file);
      // These extras go only on a successful reply; an ERROR reply carries KEY alone.
      reply.putExtra("telvadex.app.extra.PATH", path);
      reply.putExtra("telvadex.app.extra.AUTOPLAY",
          intent.getBooleanExtra("telvadex.app.extra.AUTOPLAY", false));
      reply.putExtra("telvadex.app.extra.AUTOPLAY_INTENT",
          (PendingIntent) intent.getParcelableExtra("telvadex.app.extra.AUTOPLAY_INTENT"));
    } catch (IOException | JSONException | IllegalArgumentException e) {
      // The same intent is kept and only its action changed, so the category and KEY below are
      // added in both cases.
      reply.setAction("telvadex.app.AudioCacheUpdater.broadcast.ERROR");
    }
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("telvadex.app.extra.KEY", key);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
