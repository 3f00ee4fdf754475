/*
 * Handles each request on the IntentService worker thread. onHandleIntent checks the item;
 * setSound builds the MediaStore row and writes the file; open picks the source stream; copy moves
 * the bytes. Storage follows one of two paths by API level. From Android 10, MediaStore creates
 * the file and hands out its output stream; before that, the file is written directly and then
 * registered. Every failure, whether thrown or returned, ends in the same ERROR broadcast, so the
 * sender learns only success or failure.
 */
package telvadex.app;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a playlist track as the default ringtone, notification or alarm sound: copies it (from
 * the assets under AUDIO_FOLDER, the audio cache or its URL) to the matching public folder of
 * external storage (Ringtones, Notifications or Alarms, with AUDIO_FOLDER below it), adds it to
 * MediaStore flagged for that use, makes it the default with RingtoneManager, and broadcasts RINGTONE_SET, or ERROR when any step fails. A live stream is
 * refused.
 */
public class SetRingtoneService extends IntentService {
  static final String EXTRA_AUDIO_ITEM = "telvadex.app.SetRingtoneService.AUDIO_ITEM";
  static final String EXTRA_AUDIO_FOLDER = "telvadex.app.SetRingtoneService.AUDIO_FOLDER";
  static final String EXTRA_RINGTONE_TYPE = "telvadex.app.SetRingtoneService.RINGTONE_TYPE";
  static final String BROADCAST_RINGTONE_SET = "telvadex.app.SetRingtoneService.RINGTONE_SET";
  static final String BROADCAST_ERROR = "telvadex.app.SetRingtoneService.ERROR";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    // Without a type extra the track becomes the ringtone.
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    boolean set = false;
    // Items without a type or uri, and live streams, go straight to the ERROR broadcast.
    if (item != null && item.type != null && !item.type.isLiveStream() && item.uri != null) {
      try {
        set = setSound(item, folder, type);
      } catch (IOException | RuntimeException e) {
        e.printStackTrace();
      }
    }
    Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
    // Because the broadcast carries CATEGORY_DEFAULT, a receiver's filter must list that category
    // to match it.
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  private boolean setSound(AudioItem item, String folder, int type) throws IOException {
    // Any type other than notification or alarm goes to Ringtones; for example, an alarm with
    // folder "x" goes under Alarms/x.
    String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
    if (folder != null && folder.length() > 0) {
      directory = directory + "/" + folder;
    }
    // The file name is the uri's last path segment, and the MIME type is guessed from it below.
    String name = Uri.parse(item.uri).getLastPathSegment();
    ContentValues values = new ContentValues();
    // An empty or missing title falls back to the file name.
    values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
    // Gives null for an extension it does not know.
    values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
    // Only the flag for the chosen use is true, so the file is listed as that one kind of sound
    // and not as music.
    values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
    ContentResolver resolver = getContentResolver();
    Uri uri;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Scoped storage: MediaStore makes the file under the public folder, and the track is
      // written through it.
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
      uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      if (uri == null) {
        return false;
      }
      // copy closes both streams, even when reading fails.
      copy(open(item, folder), resolver.openOutputStream(uri));
    } else {
      File dir = Environment.getExternalStoragePublicDirectory(directory);
      // An existing folder is reused; if it cannot be created, this returns false and ends in
      // ERROR.
      if (!dir.isDirectory() && !dir.mkdirs()) {
        return false;
      }
      File file = new File(dir, name);
      copy(open(item, folder), new FileOutputStream(file));
      String path = file.getAbsolutePath();
      // Before Android 10 the row points at the written file through the DATA column.
      values.put(MediaStore.MediaColumns.DATA, path);
      Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
      // A file set before is listed once: its old row goes.
      resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
      uri = resolver.insert(table, values);
      if (uri == null) {
        return false;
      }
    }
    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    return true;
  }

  /**
   * Closes both streams in every case, so callers hand over both streams to it.
   */
  private static void copy(InputStream in, OutputStream out) throws IOException {
    try {
      byte[] buffer = new byte[8192];
      for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
        out.write(buffer, 0, n);
      }
    } finally {
      in.close();
      out.close();
    }
  }

  /**
   * The track's bytes: a bundled asset, the audio cache's copy, or the file at its URL.
   */
  private InputStream open(AudioItem item, String folder) throws IOException {
    if (item.isAsset()) {
      // Asset paths are relative: with folder "f" and uri "a.mp3" the asset read is f/a.mp3.
      return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
    }
    // The cached copy is used only when its file still exists; otherwise the track is downloaded
    // from its URL.
    AudioCacheMap map = AudioCacheService.getCacheMap(AudioService.CACHE_FILENAME);
    if (map != null && map.isCached(item.uri) && new File(map.getPath(item.uri)).isFile()) {
      return new FileInputStream(map.getPath(item.uri));
    }
    // On success the connection stays open for the returned stream, which copy closes.
    HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      connection.disconnect();
      throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
    }
    return connection.getInputStream();
  }
}
