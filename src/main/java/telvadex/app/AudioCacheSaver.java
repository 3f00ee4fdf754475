/*
 * One IntentService worker writes maps one request at a time while the service runs in the
 * foreground with the notification built here, which AudioCacheUpdater reuses. The map comes from
 * AudioCacheService's registry, so a name must be loaded or registered there first; the reply
 * carries FILENAME so the sender can match it.
 */
package telvadex.app;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app file of that name, on its own thread. It
 * replies SAVED, CANCELLED when no map is registered under the name, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
  /**
   * Distinct from AudioCacheUpdater's id 2, so the two services' notifications stay separate.
   */
  private static final int NOTIFICATION_ID = 1;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * The service is started with startForegroundService, so it enters the foreground at once.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Called on every start command before super queues the intent for the worker thread; a
    // service started with startForegroundService must call startForeground promptly.
    startForeground(NOTIFICATION_ID, buildNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override protected void onHandleIntent(Intent intent) {
    final String fileName = intent.getStringExtra("telvadex.app.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
    String action = "telvadex.app.AudioCacheSaver.broadcast.SAVED";
    // Nothing is written for an unregistered name, so the file on disk keeps its earlier contents.
    if (map == null) {
      action = "telvadex.app.AudioCacheSaver.broadcast.CANCELLED";
    } else {
      try {
        // save holds the map's lock for the whole write.
        map.save(getFileStreamPath(fileName));
      } catch (IOException | JSONException e) {
        action = "telvadex.app.AudioCacheSaver.broadcast.ERROR";
      }
    }
    Intent reply = new Intent(action);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("telvadex.app.extra.FILENAME", fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

  /**
   * The notification of the cache's foreground work, on the channel AudioCacheService makes.
   */
  static Notification buildNotification(Context context) {
    // The channel id must match the one AudioCacheService creates; setShowWhen(false) hides the
    // time stamp.
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setShowWhen(false)
        .build();
  }
}
