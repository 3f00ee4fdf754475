/*
 * IntentService hands each intent to one worker thread in turn, so loads never overlap; the result
 * goes out as a local broadcast whose FILENAME lets a receiver match it to its request.
 */
package telvadex.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new map on its own thread and registers the map under that
 * name before it replies LOADED, so the cache service finds it with getCacheMap. It replies
 * FILE_NOT_FOUND or ERROR otherwise. Every reply repeats MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override protected void onHandleIntent(Intent intent) {
    final String fileName = intent.getStringExtra("telvadex.app.extra.FILENAME");
    // Resolves the name inside the app's private files directory, the same place AudioCacheSaver
    // writes to.
    File file = getFileStreamPath(fileName);
    String action = "telvadex.app.AudioCacheLoader.broadcast.LOADED";
    if (!file.exists()) {
      action = "telvadex.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    } else {
      try {
        // The map is registered only after a full parse, so a failed load leaves any earlier
        // registration as it was.
        AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(file));
      } catch (IOException | JSONException | IllegalArgumentException e) {
        action = "telvadex.app.AudioCacheLoader.broadcast.ERROR";
      }
    }
    Intent reply = new Intent(action);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("telvadex.app.extra.FILENAME", fileName);
    // Passed through unchanged; the loader itself does not act on the flag.
    reply.putExtra("telvadex.app.extra.MERGE_AND_DELETE",
        intent.getBooleanExtra("telvadex.app.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
